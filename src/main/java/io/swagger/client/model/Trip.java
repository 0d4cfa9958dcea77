/*
 * Trip data exchanged with the trip endpoints. Gson fills the fields from replies, and the two
 * setters let the caller change booking and trip status before sending the trip back.
 */
package io.swagger.client.model;

/** A trip asked for by a passenger, with its booking and trip status. */
public class Trip {
    /**
     * Gson matches these by constant name, so server values must be these lowercase words, and an
     * unknown word reads as null.
     */
    public enum BookingStatusEnum {pending, accepted, rejected, cancelled, onmeter, finished}

    /**
     * A separate field from bookingStatus, so a trip carries both states at once.
     */
    public enum StatusEnum {pending, ongoing, complete, cancelled}

    private Integer id;
    private Integer driverId;
    private Integer passengerId;
    private User passenger;
    private String startAddress;
    private String endAddress;
    private Double startLat;
    private Double startLon;
    private Double endLat;
    private Double endLon;
    /**
     * Null fields are not written when the Trip is sent.
     */
    private BookingStatusEnum bookingStatus;
    private StatusEnum status;

    public Integer getId() {
        return id;
    }

    public Integer getPassengerId() {
        return passengerId;
    }

    public User getPassenger() {
        return passenger;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public Double getEndLat() {
        return endLat;
    }

    public Double getEndLon() {
        return endLon;
    }

    public void setBookingStatus(BookingStatusEnum bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }
}
