/*
 * Holds the string keys that name fields in request bodies and in replies, plus a few integer
 * codes. Lowercase values name outgoing request fields: app identity and session, location
 * samples, battery readings and report parameters. Uppercase values are read from replies. Callers
 * use only the values, so changing a value changes the field name sent or looked up, while
 * renaming a constant does not.
 */
package com.mivafen.ats.api;

public class ApiKeys {
    // post request field key
    public static String POST_REQUEST_ACTION = "action";
    public static String POST_REQUEST_APP_ID = "app_id";
    public static String POST_REQUEST_APP_VERSION = "app_version";
    public static String POST_REQUEST_APP_BUILD = "app_build";
    public static String POST_REQUEST_LANGUAGE = "language";
    public static String POST_REQUEST_TIMESTAMP = "timestamp";
    /**
     * Spellings mix styles: some keys run words together, as requestid and sessionid, while others
     * use underscores, as horizontal_accuracy. Each must match the exact field name, so keep them
     * as they are.
     */
    public static String POST_REQUEST_ID = "requestid";
    public static String POST_REQUEST_SESSION_ID = "sessionid";
    public static String POST_REQUEST_NOTIFICATIONS = "notifications";
    public static String POST_REQUEST_PUSH_TOKEN = "pushtoken";
    public static String POST_REQUEST_PUSH_USER = "pushuser";
    public static String POST_REQUEST_LOCATION_SERVICE = "locationservice";
    public static String POST_REQUEST_LOCATIONS = "locations";
    public static String POST_REQUEST_LATITUDE = "latitude";
    public static String POST_REQUEST_LONGITUDE = "longitude";
    public static String POST_REQUEST_SPEED = "speed";
    public static String POST_REQUEST_COURSE = "course";
    public static String POST_REQUEST_HORIZONTAL_ACCURACY = "horizontal_accuracy";
    public static String POST_REQUEST_VERTICAL_ACCURACY = "vertical_accuracy";
    public static String POST_REQUEST_LOCALTIME = "localtime";
    public static String POST_REQUEST_MOTION = "motion";
    public static String POST_REQUEST_BATTERY_LEVEL = "battery_level";
    public static String POST_REQUEST_BATTERY_STATE = "battery_state";
    public static String POST_REQUEST_PARAMETER = "parameter";

    public static String POST_REQUEST_TYPE = "type";

    public static String POST_REQUEST_INSTALLATION_ID = "installationid";

    /**
     * These request keys drop the POST_ prefix, and secondsFromGMT alone is camel case; only the
     * value is sent, not the constant name.
     */
    public static String REQUEST_VEHICLE_ID = "vehicleid";
    public static String REQUEST_REPORT_TYPE = "reporttype";
    public static String REQUEST_SECONDS_FROM_GMT = "secondsFromGMT";
    public static String REQUEST_START_DATE = "startdate";
    public static String REQUEST_END_DATE = "enddate";

    //resposne key
    public static String POST_FEEDBACK_BODY = "body";

    /**
     * From here down to COURSE, each value equals its own constant name, so every uppercase key is
     * the literal field name.
     */
    public static String CUSTOMER_ID = "CUSTOMER_ID";
    public static String RETAILER_ID = "RETAILER_ID";
    public static String SESSION_ID = "SESSION_ID";
    public static String ADMIN = "ADMIN";
    public static String USER_ID = "USER_ID";
    public static String CUSTOMER_TITLE = "CUSTOMER_TITLE";
    public static String RETAILER_NAME = "RETAILER_NAME";
    public static String REAL_NAME = "REAL_NAME";
    public static String FEATURES = "FEATURES";

    public static String DATA_DESCRIPTION = "DATA_DESCRIPTION";

    public static String FEEDBACK_ID = "FEEDBACK_ID";
    public static String FEEDBACK_DATE = "FEEDBACK_DATE";
    public static String FEEDBACK_SUBJECT = "FEEDBACK_SUBJECT";
    public static String FEEDBACK_BODY = "FEEDBACK_BODY";

    public static String VEHICLE_ID = "VEHICLE_ID";

    public static String VEHICLE_NAME = "VEHICLE_NAME";
    public static String GROUP_NAME = "GROUP_NAME";
    public static String TRIP_GPS_TOTAL = "TRIP_GPS_TOTAL";

    public static String ADDRESS = "ADDRESS";

    public static String LATITUDE = "LATITUDE";
    public static String LONGITUDE = "LONGITUDE";

    public static String LOCAL_TIME = "LOCAL_TIME";
    public static String ENGINE = "ENGINE";
    public static String OUT0 = "OUT0";
    public static String SPEED = "SPEED";
    public static String SATELITE = "SATELITE";

    public static String TIME_KONTAK_ON = "TIME_KONTAK_ON";
    public static String TIME_KONTAK_OFF = "TIME_KONTAK_OFF";

    public static String CONNECTION = "CONNECTION";

    public static String PICTURE = "PICTURE";

    public static String COURSE = "COURSE";

    /**
     * These are integer codes rather than field keys; 502 is declared before 501, and only the
     * values matter, not their order.
     */
    public static int REQUEST_FAST_TRACKING = 502;
    public static int UPDATE_LOCATION = 501;
    public static int CANCEL_FAST_TRACKING = 503;

    public static int IMMOBILIZE_LOCK_VEHICLE = 705;
    public static int REMOVE_LOCK = 706;
}
