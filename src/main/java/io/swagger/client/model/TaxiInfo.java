package io.swagger.client.model;

import java.util.List;

/** Fares of a vehicle type: vehicleInfo 0 day, 1 night, 2 road-pickup day, 3 road-pickup night. */
public class TaxiInfo {
    private List<VehicleInfo> vehicleInfo;
    private TimeInfo timeInfo;

    public List<VehicleInfo> getVehicleInfo() {
        return vehicleInfo;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }
}
