/*
 * Reply of the vehicle and online calls, filled by Gson. The three dates use JsonUtil's fixed
 * pattern, and availability is a Boolean, so it is null when the reply omits it.
 */
package io.swagger.client.model;

import java.util.Date;

/** The driver's vehicle; availability is the driver's online state. */
public class Vehicle {
    private Integer id;
    private String type;
    private String model;
    private String regno;
    private String company;
    private String revenueLicenseno;
    private Date expiryDate;
    private Date insuranceDate;
    private Date revenueLicenseDate;
    private Boolean availability;

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getRegno() {
        return regno;
    }

    public String getCompany() {
        return company;
    }

    public String getRevenueLicenseno() {
        return revenueLicenseno;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getInsuranceDate() {
        return insuranceDate;
    }

    public Date getRevenueLicenseDate() {
        return revenueLicenseDate;
    }

    /**
     * May return null, and unboxing that into a boolean throws.
     */
    public Boolean getAvailability() {
        return availability;
    }
}
