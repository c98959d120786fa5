/*
 * Represents one vehicle's latest reported state (identity, group, engine, connection, position,
 * distance, lock status) as strings. It also carries two flags, pinned and isVisibleOnList. Only
 * engine, connection, position, course and the two flags have setters, so the other fields stay as
 * constructed. hasFeature checks whether a feature appears in the single features string.
 */
package com.mivafen.ats.models;

@SuppressWarnings("unused")
public class Vehicle {
    private String vehicleName;
    private String vehicleId;
    private String groupName;
    private String engine;
    private String connection;
    private String satellite;
    private String timeContactOn;
    private String timeContactOff;
    private String speed;
    private String km;
    private String address;
    private String lastData;
    private String latitude;
    private String longitude;
    private String course;
    private String lockedStatus;
    /**
     * Defaults to false with either constructor and changes only through setPinned.
     */
    private boolean pinned;
    /**
     * True after the full constructor but false after the no-argument one, until
     * setIsVisibleOnList is called.
     */
    private boolean isVisibleOnList;
    /**
     * All features sit in one string and are matched by substring, not by splitting into separate
     * entries.
     */
    private String features;

    /**
     * Leaves every string null and both flags false, including isVisibleOnList.
     */
    public Vehicle() {
    }


    public Vehicle(String vehicleName,
                   String vehicleId,
                   String groupName,
                   String engine,
                   String connection,
                   String satellite,
                   String timeContactOn,
                   String timeContactOff,
                   String speed,
                   String km,
                   String address,
                   String lastData,
                   String latitude,
                   String longitude,
                   String course,
                   String lockedStatus,
                   String features) {
        this.vehicleName = vehicleName;
        this.vehicleId = vehicleId;
        this.groupName = groupName;
        this.engine = engine;
        this.connection = connection;
        this.satellite = satellite;
        this.timeContactOn = timeContactOn;
        this.timeContactOff = timeContactOff;
        this.speed = speed;
        this.km = km;
        this.address = address;
        this.lastData = lastData;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.lockedStatus = lockedStatus;
        isVisibleOnList = true;
        this.features = features;
    }

    public String getLockedStatus() {
        return lockedStatus;
    }

    public String getCourse() {
        return course;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimeContactOn() {
        return timeContactOn;
    }

    public String getTimeContactOff() {
        return timeContactOff;
    }

    public String getLastData() {
        return lastData;
    }

    public String getAddress() {
        return address;
    }

    public String getSpeed() {
        return speed;
    }

    public String getKm() {
        return km;
    }

    public String getSatellite() {
        return satellite;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getEngine() {
        return engine;
    }

    public String getConnection() {
        return connection;
    }

    /**
     * Both flag getters box the primitive field, so they never return null.
     */
    public Boolean getPinned() {
        return pinned;
    }

    public Boolean getIsVisibleOnList() {
        return isVisibleOnList;
    }

    public String getFeatures() {
        return features;
    }

    // Setter methods ...
    public void setEngine(String engine) {
        this.engine = engine;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setIsVisibleOnList(boolean isVisibleOnList) {
        this.isVisibleOnList = isVisibleOnList;
    }

    /**
     * The empty-string check matters because "".contains("") is true; without it, an empty feature
     * list would report having the empty feature. Matching is by substring: with features
     * "GPS,LOCK", both "LOCK" and "LO" return true. A null feature throws a NullPointerException
     * when features is non-empty.
     */
    public boolean hasFeature(String feature) {
        if (features == null) {
            return false;
        } else if (features.length() == 0) {
            return false;
        } else {
            return features.contains(feature);
        }
    }
}
