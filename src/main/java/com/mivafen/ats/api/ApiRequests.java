/*
 * Holds the absolute endpoint addresses the app calls, one per server operation, all on the same
 * host.
 */
package com.mivafen.ats.api;

public class ApiRequests {
    //POST REQUESTS
    public static String POST_REQUEST = "https://api.fleet-backend.example/request/send";

    public static String POST_REQUEST_LOGIN = "https://api.fleet-backend.example/login";
    public static String POST_REQUEST_LOGOUT = "https://api.fleet-backend.example/logout";
    public static String POST_REQUEST_LOCATION = "https://api.fleet-backend.example/location/android";
    public static String POST_REQUEST_VEHICLE = "https://api.fleet-backend.example/vehicle";
    public static String POST_REQUEST_VEHICLES = "https://api.fleet-backend.example/vehicles";
    /**
     * This is the only address that ends in a slash and is named for GET, so whatever a caller
     * appends becomes the next path segment.
     */
    public static String GET_REQUEST_FEEDBACK = "https://api.fleet-backend.example/feedback/get/";
    public static String POST_REQUEST_FEEDBACK = "https://api.fleet-backend.example/feedback/post";
    public static String POST_REQUEST_REPORT = "https://api.fleet-backend.example/report";
    public static String POST_REQUEST_CHECKIN = "https://api.fleet-backend.example/checkin";
}
