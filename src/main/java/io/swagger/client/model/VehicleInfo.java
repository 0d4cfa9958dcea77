package io.swagger.client.model;

/** One tariff: start fare for the initial meters, then per km and per waiting minute. */
public class VehicleInfo {
    private Double initialMetersAmount;
    private Double amountPerKm;
    private Double trafficWaitingAmountPerMin;
    private Double normalWaitingAmountPerMin;
    private Integer initialMeters;

    public Double getInitialMetersAmount() {
        return initialMetersAmount;
    }

    public Double getAmountPerKm() {
        return amountPerKm;
    }

    public Double getTrafficWaitingAmountPerMin() {
        return trafficWaitingAmountPerMin;
    }

    public Double getNormalWaitingAmountPerMin() {
        return normalWaitingAmountPerMin;
    }

    public Integer getInitialMeters() {
        return initialMeters;
    }
}
