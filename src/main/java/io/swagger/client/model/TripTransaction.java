/*
 * Body for the trip-end call that is only written to: values are set here and Gson turns them into
 * JSON, leaving out any that stay null.
 */
package io.swagger.client.model;

/** The payment recorded when a trip ends. */
public class TripTransaction {
    private Double amount;
    private Double baseAmount;
    private Double waitingFee;
    private String type;

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setBaseAmount(Double baseAmount) {
        this.baseAmount = baseAmount;
    }

    public void setWaitingFee(Double waitingFee) {
        this.waitingFee = waitingFee;
    }

    public void setType(String type) {
        this.type = type;
    }
}
