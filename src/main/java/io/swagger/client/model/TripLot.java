/*
 * One entry in EarningModel's trip list, filled by Gson. date is parsed with JsonUtil's fixed
 * pattern, so a date in another form fails the whole earnings reply as a ParseError.
 */
package io.swagger.client.model;

import java.util.Date;

/** A finished trip in the earnings list. */
public class TripLot {
    private Integer id;
    private String startAddress;
    private String endAddress;
    private Double amount;
    private Date date;

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public Double getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }
}
