/*
 * Reply of the earnings call. Gson fills the private fields by name, and any key absent from the
 * reply leaves its field null.
 */
package io.swagger.client.model;

import java.util.List;

/** Today's earning, trip count and finished trips. */
public class EarningModel {
    private Double earning;
    private Integer tripsCount;
    private List<TripLot> trips;

    public Double getEarning() {
        return earning;
    }

    public Integer getTripsCount() {
        return tripsCount;
    }

    public List<TripLot> getTrips() {
        return trips;
    }
}
