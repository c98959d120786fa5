/*
 * Holds one recorded position of a tracked vehicle: time, speed, coordinates, heading, distance
 * and descriptive text, all kept as unparsed strings set once in the constructor. Only some of the
 * stored fields have getters here.
 */
package com.mivafen.ats.models;

public class LocationPoint {
    private String date;
    private String engine;
    private String speed;
    /**
     * Coordinates are kept as the text given, with no numeric parsing or range check, so any
     * numeric use has to parse them.
     */
    private String latitude;
    private String longitude;
    private  String vehicleName;
    private  String address;
    private String course;
    private String totalKm;
    private String dataDescription;

    /**
     * The ninth argument is dataDescription and the tenth totalKm. Every parameter is a String, so
     * the compiler cannot catch a swapped order at a call site.
     */
    public LocationPoint(String date,
                         String engine,
                         String speed,
                         String latitude,
                         String longitude,
                         String vehicleName,
                         String address,
                         String course,
                         String dataDescription,
                         String totalKm) {
        this.date = date;
        this.engine = engine;
        this.speed = speed;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vehicleName = vehicleName;
        this.address = address;
        this.course = course;
        this.totalKm = totalKm;
        this.dataDescription = dataDescription;
    }

    public String getTotalKm() {
        return totalKm;
    }
    public String getDataDescription() {
        return dataDescription;
    }

    public String getDate() {
        return date;
    }

    public String getSpeed() {
        return speed;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCourse() {
        return course;
    }
}
