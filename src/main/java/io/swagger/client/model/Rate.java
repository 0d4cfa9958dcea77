package io.swagger.client.model;

/** A rating given by one user to another. */
public class Rate {
    private Integer raterId;
    private Integer rateeId;
    private Integer rate;

    public void setRaterId(Integer raterId) {
        this.raterId = raterId;
    }

    public void setRateeId(Integer rateeId) {
        this.rateeId = rateeId;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }
}
