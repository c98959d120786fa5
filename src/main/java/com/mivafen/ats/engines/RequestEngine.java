/*
 * Sends the app's server calls: login, logout, check-in, the vehicle list, a single vehicle, a
 * location report, location uploads and vehicle commands. Login, getVehicle and
 * makeCommandRequest2 use Volley requests on one shared, lazily built queue, so their callbacks
 * run on the main thread. The other calls post JSON by hand over HttpURLConnection on plain
 * threads or AsyncTasks. Results go back through the listener interfaces declared at the bottom of
 * the class, which callers install through setters before the matching request completes. Login
 * stores the session id in CurrentUser, and every later request reads it from there.
 */
package com.mivafen.ats.engines;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.LoginActivity;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.api.ApiKeys;
import com.mivafen.ats.api.ApiRequests;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.models.LocationPoint;
import com.mivafen.ats.models.Vehicle;
import com.mivafen.ats.tools.BatteryTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestEngine extends BaseEngine {
    /**
     * The one shared engine; getInstance creates it on the first call and returns it on every
     * later call.
     */
    private static RequestEngine requestEngine;

    private final static String TAG = "RequestEngine";

    /**
     * Receives the parsed vehicle list from RequestGetVehiclesList.onPostExecute; it is
     * dereferenced without a check, so it must be set before that task finishes.
     */
    private UpdateListVehicleInterface updateListVehicleInterface;

    private CurrentUser currentUser;

    /**
     * Receives the points from RequestGetLocationReport.onPostExecute; it must be set before a
     * report task completes.
     */
    private UpdateLocationPointsList updateLocationPointsList;

    /**
     * Used by makeCommandRequest after a 200 and by showErrorMessage after a 400; both call it
     * without a null check.
     */
    private ShowSnackBarInterface showSnackBarInterface;

    /**
     * Called by showErrorMessage right after the snackbar, so it must be set whenever a
     * vehicle-list request can get a 400.
     */
    private StopUpdateThreadInterface stopUpdateThreadInterface;

    /**
     * Receives the vehicle built by getVehicle's Volley response listener.
     */
    private UpdateSingleVehicleInterface updateSingleVehicleInterface;

    /**
     * Built on the first getRequestQueue call and reused by all three Volley-based requests.
     */
    private RequestQueue requestQueue;

    public void setUpdateSingleVehicleInterface(UpdateSingleVehicleInterface updateSingleVehicleInterface){
        this.updateSingleVehicleInterface = updateSingleVehicleInterface;
    }

    public void setUpdateListVehicleInterface(UpdateListVehicleInterface updateListVehicleInterface){
        this.updateListVehicleInterface = updateListVehicleInterface;
    }

    public void setShowSnackBarInterface(ShowSnackBarInterface showSnackBarInterface){
        this.showSnackBarInterface = showSnackBarInterface;
    }

    private RequestEngine(Context context, Activity activity){
        super(context, activity);
    }

    /**
     * Only the first call's arguments reach the constructor; later arguments are ignored by this
     * method.
     */
    public static RequestEngine getInstance(Context context, Activity activity){
        if(requestEngine == null){
            requestEngine = new RequestEngine(context, activity);
        }
        return requestEngine;
    }

    /**
     * The Volley requests share one queue, so its dispatcher threads are started once.
     */
    private RequestQueue getRequestQueue(){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Shows the progress view, then posts the credentials together with the device's ANDROID_ID.
     * On a response that carries a session id, it records the user in CurrentUser, copies the
     * profile fields, saves the satellite URL, subscribes to the retailer's push topic and starts
     * MainActivity. Errors are turned into toasts, and the progress view is hidden.
     */
    public void makeLoginRequest(final String customerName, final String userName, final String password){
        setProgressBarVisible(true);
        // ANDROID_ID is sent as the installation id and is also passed to CurrentUser.login.
        // Check-in sends the same value.
        final String installationId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestQueue queue = getRequestQueue();
        JSONObject jsonParams = new JSONObject();
        try{
            jsonParams.put("InstallationId", installationId);
            jsonParams.put("CustomerName", customerName);
            jsonParams.put("Username", userName);
            jsonParams.put("Password", password);
        }catch(org.json.JSONException e){}
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiRequests.POST_REQUEST_LOGIN,
                jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An empty string means "no session". If the key is missing, getString
                        // throws, the value stays empty, and the branch at 149 skips login and
                        // navigation.
                        String sessionId = "";
                        try{
                            sessionId = response.getString(ApiKeys.SESSION_ID);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        Boolean isAdmin = false;
                        try{
                            // The admin flag is true only when the value's string form is exactly
                            // "true"; a missing key or any other value leaves it false.
                            isAdmin = "true".equals(response.getString(ApiKeys.ADMIN));
                        }catch (org.json.JSONException e){
                            e.printStackTrace();
                        }
                        // Login is recorded before the profile fields are set, so the user counts
                        // as logged in even if a later field is missing.
                        if(!"".equals(sessionId)){
                            currentUser = CurrentUser.getInstance(context);
                            currentUser.login(customerName,userName,password,installationId,sessionId);
                            // The setters run in order, and the first missing key throws out of
                            // the block. That skips every later setter and the satellite URL save,
                            // but the login itself stays recorded.
                            try {
                                currentUser.setADMIN(isAdmin);
                                currentUser.setPICTURE(response.getString(ApiKeys.PICTURE));
                                currentUser.setVEHICLE_ID(response.getString(ApiKeys.VEHICLE_ID));
                                currentUser.setCUSTOMER_ID(response.getString(ApiKeys.CUSTOMER_ID));
                                currentUser.setUSER_ID(response.getString(ApiKeys.USER_ID));
                                currentUser.setCustomerTitle(response.getString(ApiKeys.CUSTOMER_TITLE));
                                currentUser.setRETAILER_ID(response.getString(ApiKeys.RETAILER_ID));
                                currentUser.setRETAILER_NAME(response.getString(ApiKeys.RETAILER_NAME));
                                String satellite_url = response.getString("SATELITE_URL");
                                // The satellite URL goes into the default SharedPreferences under
                                // "sateliteUrl"; commit writes it synchronously on the main
                                // thread.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                                editor.putString("sateliteUrl", satellite_url);
                                editor.commit();
                            }catch (org.json.JSONException e){

                            }
                            // The lowercased retailer name is the push topic name.
                            // makeLogoutRequest builds the same lowercase form to unsubscribe, so
                            // both must stay in step.
                            final String retailerNameLowercase = CurrentUser.getInstance(context).getRETAILER_NAME().toLowerCase();
                            if(!retailerNameLowercase.isEmpty()) {
                                // The subscription completes asynchronously; its result is only
                                // logged and does not delay the navigation below.
                                FirebaseMessaging.getInstance().subscribeToTopic(retailerNameLowercase)
                                        .addOnCompleteListener(
                                                new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            Log.d("MyFirebaseMsgService", "subscribed to topic: " + retailerNameLowercase);
                                                        }
                                                    }
                                                });
                            }
                            // MainActivity is launched from the engine's stored activity; the
                            // login screen is not finished here.
                            activity.startActivity(new Intent(context,MainActivity.class));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no connection, the progress view is hidden here and again at 215,
                        // which is harmless.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context, getStringResourceByName("no_internet"), Toast.LENGTH_SHORT).show();
                            activity.findViewById(R.id.test).setVisibility(View.GONE);
                        } else {
                            NetworkResponse networkResponse = error.networkResponse;
                            // A missing network response, as on a timeout, gets the same "no
                            // internet" text.
                            if (networkResponse == null) {
                                Toast.makeText(context, getStringResourceByName("no_internet"), Toast.LENGTH_SHORT).show();
                            } else if(networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST){
                                String responseBody = new String(networkResponse.data);
                                String s = trimMessage(responseBody,"Message");
                                if(s != null) {
                                    s = s.replace(" ", "_");
                                }
                                Log.d(TAG, "onErrorResponse: " + s);
                                if(s != null) {
                                    try{
                                        String messageText = getStringResourceByName(s);
                                        Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();}
                                    catch (Exception e){Toast.makeText(context, s, Toast.LENGTH_LONG).show();}
                                }
                            }



                        }
                        // Every error path ends here and hides the progress view. Status codes
                        // other than 400 get no toast, only this.
                        error.printStackTrace();
                        setProgressBarVisible(false);
                    }
                });
        queue.add(jsonObjectRequest);
    }

    /**
     * Toggles the view with id test in the stored activity; it does nothing when no activity is
     * held.
     */
    private void setProgressBarVisible(boolean isVisible){
        if(activity == null){
            return;
        }
        if(isVisible){
            activity.findViewById(R.id.test).setVisibility(View.VISIBLE);
        }else{
            activity.findViewById(R.id.test).setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new task on each call because an AsyncTask can be executed only once. The caller
     * executes it with at least one View.
     */
    public RequestGetVehiclesList getVehiclesList(){
        return new RequestGetVehiclesList();
    }

    public void setUpdateLocationPointsList(UpdateLocationPointsList updateLocationPointsList){
        this.updateLocationPointsList = updateLocationPointsList;
    }

    /**
     * Handles only a 400. It reads the error stream character by character into result, parses it
     * as JSON and, if a Message is present, shows it and stops the update thread. It runs on the
     * AsyncTask worker thread, so the two callbacks are posted to the UI thread. Both must be set.
     */
    private void showErrorMessage(final int responseCode, HttpURLConnection httpCon, StringBuffer result){
        if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST){
            BufferedReader in = null;
            // UTF-8 is always available on Android, so this catch is not reached.
            try {
                in = new BufferedReader(new InputStreamReader(httpCon.getErrorStream(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                int read;
                while ((read = in.read()) != -1) {
                    result.append((char) read);
                }
            } catch (IOException e) {
            }
            finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The substring check skips the JSON parse for bodies that cannot carry a message.
            // Such bodies produce no feedback at all.
            if(result.toString().contains("Message")){
                JSONObject e = null;
                String mess = "";
                try {
                    e = new JSONObject(result.toString());
                    mess = e.getString("Message");
                } catch (org.json.JSONException e1) {
                    e1.printStackTrace();
                }
                // e is non-null only when the body parsed as a JSON object, and has confirms the
                // key before the stored message is used.
                if(e != null && e.has("Message")){
                    final String mess2 = mess;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSnackBarInterface.showSnackBar(mess2);
                            stopUpdateThreadInterface.stopUpdate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the default time zone's offset at the current instant, daylight saving included, in
     * seconds. For example, UTC+03:00 gives 10800 and UTC-05:00 gives -18000.
     */
    private int getGmtOffsetInSeconds() {
        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;
        return offsetFromUtc;
    }

    /**
     * Wires the views and the listener into a new report task. The caller must execute it with
     * three strings: vehicle id, start date and end date, in that order.
     */
    public RequestGetLocationReport getLocationPointsList(View progressBar, SnackClick listener, View emptyView){
        RequestGetLocationReport request = new RequestGetLocationReport();
        request.setProgressBar(progressBar);
        request.setOnClickListener(listener);
        request.setEmptyView(emptyView);
        return request;
    }

    /**
     * Runs on its own thread and posts the session id. Only a 200 status unsubscribes the retailer
     * topic, clears CurrentUser and opens LoginActivity. Any failure is only printed, and the user
     * stays logged in locally.
     */
    public void makeLogoutRequest(final String sessionId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiRequests.POST_REQUEST_LOGOUT;
                // The body is a hand-built string with single-quoted keys and values, and the
                // session id is inserted as-is.
                String params = "{'sessionid':'" + sessionId + "'}";


                try {
                    URL u = new URL(url);
                    HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");
                    httpCon.setRequestProperty("Accept", "application/json");
                    httpCon.setRequestMethod("POST");
                    httpCon.connect();
                    OutputStream os = httpCon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.close();
                    os.close();

                    // HttpURLConnection.getInputStream throws for status codes of 400 and above,
                    // so a failed logout ends in the IOException catch before the status check.
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                    StringBuffer result = new StringBuffer();
                    int read;
                    try {
                        while ((read = in.read()) != -1) {
                            result.append((char) read);
                        }
                    } catch (IOException e) {
                    }
                    finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The response body has been read, but only the status decides whether logout
                    // proceeds.
                    if(httpCon.getResponseCode()==HttpURLConnection.HTTP_OK) {
                        final String retailerNameLowercase = CurrentUser.getInstance(context).getRETAILER_NAME().toLowerCase();

                        FirebaseMessaging.getInstance().unsubscribeFromTopic(retailerNameLowercase)
                                .addOnCompleteListener(
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    Log.d("MyFirebaseMsgService", "unsubscribed to topic: " + retailerNameLowercase);
                                                }
                                            }
                                        });

                        CurrentUser.getInstance(activity).logout();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the session id and vehicle id through Volley. The response fills a Vehicle with
     * position, course, connection and engine state and hands it to updateSingleVehicleInterface
     * on the main thread.
     */
    public void getVehicle(final String id) {
        RequestQueue queue = getRequestQueue();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID,CurrentUser.getInstance(context).getSessionId());
            jsonParams.put(ApiKeys.REQUEST_VEHICLE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                ApiRequests.POST_REQUEST_VEHICLE, jsonParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Vehicle vehicle = new Vehicle();
                        // The setters stop at the first missing key, and the partly filled Vehicle
                        // is still delivered at 387.
                        try {
                            vehicle.setLatitude(response.getString(ApiKeys.LATITUDE));
                            vehicle.setLongitude(response.getString(ApiKeys.LONGITUDE));
                            vehicle.setCourse(response.getString(ApiKeys.COURSE));
                            vehicle.setConnection(response.getString(ApiKeys.CONNECTION));
                            vehicle.setEngine(response.getString(ApiKeys.ENGINE));
                        }catch(org.json.JSONException e){}
                        updateSingleVehicleInterface.updateVehicle(vehicle);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a lost connection gives feedback, with a fixed English text. Other errors,
                // including HTTP errors, are only printed.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                    activity.findViewById(R.id.test).setVisibility(View.GONE);
                }
                error.printStackTrace();
            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * Runs with a View and posts the session id. It parses the returned JSON array into Vehicles,
     * marks the pinned ones from preferences and sorts pinned vehicles first. The list, or null,
     * is passed to updateListVehicleInterface on the UI thread.
     */
    public class RequestGetVehiclesList extends AsyncTask<View, String, ArrayList<Vehicle>>{
        View fragmentView;
        final String url = ApiRequests.POST_REQUEST_VEHICLES;
        HttpURLConnection httpCon;
        String sessionId;
        String params;
        JSONArray jsonArrayResponse;
        /**
         * Assigned only once a 200 body has parsed as an array, so any earlier failure returns
         * null.
         */
        ArrayList<Vehicle> result;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the session id is taken
            // at execute time.
            sessionId = CurrentUser.getInstance(activity).getSessionId();
            params = "{'sessionid':'" + sessionId + "'}";
        }

        @Override
        protected ArrayList<Vehicle> doInBackground(View... view) {
            // Only the first argument is used, so execute needs at least one View.
            fragmentView = view[0];
            int responseCode = 0;
            StringBuffer result = new StringBuffer();
            try {
                URL u = new URL(url);
                httpCon = (HttpURLConnection) u.openConnection();
                httpCon.setUseCaches(false);
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                httpCon.setRequestProperty("Content-Type", "application/json");
                httpCon.setRequestProperty("Accept", "application/json");
                httpCon.setRequestMethod("POST");
                httpCon.connect();
                OutputStream os = httpCon.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
                // Reading the status completes the exchange; the branches below depend on it.
                responseCode = httpCon.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpCon.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    int read;
                    try {
                        while ((read = reader.read()) != -1) {
                            result.append((char) read);
                        }
                        reader.close();
                    } catch (IOException e) {
                    }
                    // The body must be a top-level JSON array. Any other shape throws before
                    // this.result is assigned, so null is returned.
                    jsonArrayResponse = new JSONArray(result.toString());
                    this.result = new ArrayList<>();
                    String vehicleId;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Pinned ids are stored as one comma-separated string, so "12,40" becomes
                    // ["12", "40"]. A missing key leaves the list null, and nothing is pinned.
                    String pinnedIds = sharedPreferences.getString("pinnedVehicleIds", null);
                    ArrayList<String> pinnedIdsArray = null;
                    if(pinnedIds != null){
                        for(String s : pinnedIds.split(",")){
                            if(pinnedIdsArray == null){
                                pinnedIdsArray = new ArrayList<String>();
                            }
                            pinnedIdsArray.add(s);
                        }
                    }

                    // Each element must carry all seventeen keys. A missing key throws out of the
                    // loop, the sort is skipped, and the vehicles parsed so far are returned.
                    for (int i = 0; i < jsonArrayResponse.length(); i++){
                        JSONObject jsonObject = jsonArrayResponse.getJSONObject(i);
                        String vehicleName = jsonObject.getString(ApiKeys.VEHICLE_NAME);
                        vehicleId = jsonObject.getString(ApiKeys.VEHICLE_ID);
                        String groupName = jsonObject.getString(ApiKeys.GROUP_NAME);
                        String engine = jsonObject.getString(ApiKeys.ENGINE);
                        String connection = jsonObject.getString(ApiKeys.CONNECTION);
                        String satelite = jsonObject.getString(ApiKeys.SATELITE);
                        String timeKontakOn = jsonObject.getString(ApiKeys.TIME_KONTAK_ON);
                        String timeKontakOff = jsonObject.getString(ApiKeys.TIME_KONTAK_OFF);
                        String speed = jsonObject.getString(ApiKeys.SPEED);
                        String TripGpsTotal = jsonObject.getString(ApiKeys.TRIP_GPS_TOTAL);
                        String Address = jsonObject.getString(ApiKeys.ADDRESS);
                        String LocalTime = jsonObject.getString(ApiKeys.LOCAL_TIME);
                        String latitude = jsonObject.getString(ApiKeys.LATITUDE);
                        String longitude = jsonObject.getString(ApiKeys.LONGITUDE);
                        String course = jsonObject.getString(ApiKeys.COURSE);
                        String out0 = jsonObject.getString(ApiKeys.OUT0);
                        // This local params shadows the request-body field and holds the features
                        // string passed to the Vehicle.
                        String params = jsonObject.getString(ApiKeys.FEATURES);
                        Vehicle vehicle = new Vehicle(vehicleName,
                                vehicleId,
                                groupName,
                                engine,
                                connection,
                                satelite,
                                timeKontakOn,
                                timeKontakOff,
                                speed,
                                TripGpsTotal,
                                Address,
                                LocalTime,
                                latitude,
                                longitude,
                                course,
                                out0,
                                params);
                        // Pinning is matched by exact string equality of the vehicle id.
                        if (pinnedIdsArray != null && !pinnedIdsArray.isEmpty() && pinnedIdsArray.contains(vehicleId)){
                            vehicle.setPinned(true);
                        }

                        this.result.add(vehicle);
                    }
                    // Comparing in reverse order puts pinned vehicles first. Collections.sort is
                    // stable, so the server order is kept within each group. For example, A,
                    // B(pinned), C, D(pinned) becomes B, D, A, C.
                    Collections.sort(this.result, new Comparator<Vehicle>() {
                        @Override
                        public int compare(Vehicle vehicle, Vehicle t1) {
                            return t1.getPinned().compareTo(vehicle.getPinned());
                        }
                    });

                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showErrorMessage(responseCode,httpCon,result);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure also goes to showErrorMessage, which acts only on a 400. If the
                // failure happened before the status was read, responseCode is still 0 and nothing
                // is shown.
                showErrorMessage(responseCode, httpCon, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(ArrayList<Vehicle> vehicleList) {
            // Runs on the UI thread; the listener must accept a null list.
            updateListVehicleInterface.updateListVehicle(vehicleList);
        }
    }

    /**
     * Implemented by the screen that shows the vehicle list; it is called on the UI thread, with
     * null when no list could be parsed.
     */
    public interface UpdateListVehicleInterface{
        void updateListVehicle(ArrayList<Vehicle> vehicleList);
    }

    /**
     * Called on the main thread with a Vehicle whose fields may be only partly set.
     */
    public interface UpdateSingleVehicleInterface{
        void updateVehicle(Vehicle vehicle);
    }

    /**
     * Sends one location fix on a new thread and ignores the outcome; a null location sends
     * nothing.
     */
    public void makeLocationRequest(final Location location){
        if(location == null) {
            return;
        }

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                String requestURL = ApiRequests.POST_REQUEST_LOCATION;
                JSONObject jsonParams = new JSONObject();
                try {
                    // The type is "location". Action, accuracy and motion are sent as empty
                    // strings.
                    jsonParams.put(ApiKeys.POST_REQUEST_TYPE,"location");
                    jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID,CurrentUser.getInstance(context).getSessionId());
                    // The formatter writes UTC, which the trailing literal 'Z' designates.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentTimestamp = format.format(new Date());
                    jsonParams.put(ApiKeys.POST_REQUEST_TIMESTAMP, currentTimestamp);
                    jsonParams.put(ApiKeys.POST_REQUEST_ACTION, "");
                    jsonParams.put(ApiKeys.POST_REQUEST_LATITUDE, location.getLatitude());
                    jsonParams.put(ApiKeys.POST_REQUEST_LONGITUDE, location.getLongitude());
                    // Location.getSpeed is in metres per second, and getBearing is in degrees.
                    jsonParams.put(ApiKeys.POST_REQUEST_SPEED, location.getSpeed());
                    jsonParams.put(ApiKeys.POST_REQUEST_COURSE, location.getBearing());
                    jsonParams.put(ApiKeys.POST_REQUEST_HORIZONTAL_ACCURACY, "");
                    jsonParams.put(ApiKeys.POST_REQUEST_VERTICAL_ACCURACY, "");
                    jsonParams.put(ApiKeys.POST_REQUEST_MOTION, "");
                    // The battery state and capacity are read when the thread runs, not when the
                    // method is called.
                    jsonParams.put(ApiKeys.POST_REQUEST_BATTERY_STATE, BatteryTools.getBatteryState(context));
                    jsonParams.put(ApiKeys.POST_REQUEST_BATTERY_LEVEL, BatteryTools.getBatteryCapacity(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the body fails, the thread ends without sending anything.
                    return;
                }
                String params = jsonParams.toString();
                // Only the status is read, which sends the request; I/O errors are dropped, so the
                // caller gets no result.
                try {
                    URL u = new URL(requestURL);
                    HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");
                    httpCon.setRequestProperty("Accept", "application/json");
                    httpCon.setRequestMethod("POST");
                    httpCon.connect();
                    OutputStream os = httpCon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.close();
                    os.close();
                    httpCon.getResponseCode();
                }catch (IOException e){

                }
            }
        });
        thread.start();
    }

    /**
     * Posts a command for one vehicle on a new thread. On a 200, showSnackBar is called directly
     * on that worker thread, so the listener runs off the UI thread. Failures are only printed.
     */
    public void makeCommandRequest(final Vehicle vehicle, final int postRequestId, final String postRequestParameter){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                String requestURL = ApiRequests.POST_REQUEST;
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID,CurrentUser.getInstance(context).getSessionId());
                    jsonParams.put(ApiKeys.REQUEST_VEHICLE_ID,vehicle.getVehicleId());
                    // The request id is sent as a decimal string, so 7 becomes "7".
                    jsonParams.put(ApiKeys.POST_REQUEST_ID, String.valueOf(postRequestId));
                    jsonParams.put(ApiKeys.POST_REQUEST_PARAMETER, postRequestParameter);
                } catch (JSONException e) {
                    // After a put failure, the request still goes out with the fields added so
                    // far.
                    e.printStackTrace();
                }
                String params = jsonParams.toString();
                try {
                    URL u = new URL(requestURL);
                    HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");
                    httpCon.setRequestProperty("Accept", "application/json");
                    httpCon.setRequestMethod("POST");
                    httpCon.connect();
                    OutputStream os = httpCon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.close();
                    os.close();
                    if(httpCon.getResponseCode()==HttpURLConnection.HTTP_OK){
                        showSnackBarInterface.showSnackBar(activity.getResources().getString(R.string.command_send_vehicles_fragment));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Resolves a string resource by name at runtime. getIdentifier returns 0 for an unknown name,
     * and getString(0) then throws Resources.NotFoundException. Callers that pass server text
     * catch this; the fixed "no_internet" lookups do not.
     */
    private String getStringResourceByName(String aString)
    {
        String packageName = activity.getPackageName();
        int resId = activity.getResources()
                .getIdentifier(aString, "string", packageName);
        return activity.getString(resId);
    }

    /**
     * The Volley version of makeCommandRequest, with the same body. Any successful response shows
     * the fixed confirmation toast without reading the body. Errors map to "no internet",
     * UNKNOW_ERROR or the server message as a resource, and other status codes are only printed.
     */
    public void makeCommandRequest2(final Vehicle vehicle, final int postRequestId, final String postRequestParameter){
        RequestQueue queue = getRequestQueue();
        JSONObject jsonParams = new JSONObject();
        try{
            jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID,CurrentUser.getInstance(context).getSessionId());
            jsonParams.put(ApiKeys.REQUEST_VEHICLE_ID,vehicle.getVehicleId());
            jsonParams.put(ApiKeys.POST_REQUEST_ID, String.valueOf(postRequestId));
            jsonParams.put(ApiKeys.POST_REQUEST_PARAMETER, postRequestParameter);
        }catch(org.json.JSONException e){}
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiRequests.POST_REQUEST,
                jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(context,
                                activity.getResources().getString(R.string.command_send_vehicles_fragment),
                                Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context, getStringResourceByName("no_internet"), Toast.LENGTH_LONG).show();
                            activity.findViewById(R.id.test).setVisibility(View.GONE);
                        } else {
                            NetworkResponse networkResponse = error.networkResponse;
                            // Without a network response, such as on a timeout, the command failed.
                            if (networkResponse == null) {
                                String messageText = activity.getResources().getString(R.string.UNKNOW_ERROR);
                                Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
                            } else if (networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                String responseBody = new String(networkResponse.data);
                                String s = trimMessage(responseBody, "Message");
                                if (s != null) {
                                    s = s.replace(" ", "_");
                                }
                                if (s != null) {
                                    try {
                                        String messageText = getStringResourceByName(s);
                                        Log.d("MYLOG", "onErrorResponse: "+messageText);
                                        Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        String messageText = activity.getResources().getString(R.string.UNKNOW_ERROR);
                                        Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The progress view is hidden only here and in the no-connection
                                // branch.
                                activity.findViewById(R.id.test).setVisibility(View.GONE);
                            }
                        }
                        error.printStackTrace();
                    }
                });
        queue.add(jsonObjectRequest);
    }

    /**
     * Returns the string value of key in a JSON object body. For example, {"Message":"Wrong
     * password"} gives "Wrong password". It returns null when the body is not a JSON object or
     * lacks the key.
     */
    private String trimMessage(String json, String key){
        String trimmedString = null;
        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(org.json.JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Runs with vehicle id, start date and end date. It posts them with report type "0" and the
     * device's GMT offset, then parses the returned array into LocationPoints. On the UI thread it
     * hands the list to updateLocationPointsList and switches between the empty view and the list.
     */
    public class RequestGetLocationReport extends AsyncTask<String, View, ArrayList<LocationPoint>>{
        View progressBar;
        View emptyView;
        SnackClick listener;
        final String url = ApiRequests.POST_REQUEST_REPORT;
        HttpURLConnection httpCon;
        String sessionId;
        JSONObject jsonParams;
        JSONArray jsonArrayResponse;
        /**
         * Assigned at the start of doInBackground, so every return hands back a list, empty on
         * failure.
         */
        ArrayList<LocationPoint> result;
        String vehicleId;
        String startDate;
        String endDate;

        @Override
        protected void onPreExecute() {
            // The session id is read on the UI thread, and the body object is created before
            // doInBackground fills it.
            sessionId = CurrentUser.getInstance(activity).getSessionId();
            jsonParams = new JSONObject();
        }

        public void setProgressBar(View progressBar){
            this.progressBar = progressBar;

        }

        public void setEmptyView(View emptyView){
            this.emptyView = emptyView;
        }

        public void setOnClickListener(SnackClick listener){
            this.listener = listener;
        }

        @Override
        protected ArrayList<LocationPoint> doInBackground(String[] params) {
            // Creating the list before any network work lets every exit path return a non-null
            // list.
            result = new ArrayList<>();
            vehicleId = params[0];
            startDate = params[1];
            endDate = params[2];
            try{
                jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID, sessionId);
                jsonParams.put(ApiKeys.REQUEST_REPORT_TYPE, "0");
                jsonParams.put(ApiKeys.REQUEST_VEHICLE_ID, params[0]);
                jsonParams.put(ApiKeys.REQUEST_START_DATE, params[1]);
                jsonParams.put(ApiKeys.REQUEST_END_DATE, params[2]);
                // The offset is taken when the task runs; for example, a UTC+03:00 device sends
                // 10800.
                jsonParams.put(ApiKeys.REQUEST_SECONDS_FROM_GMT, getGmtOffsetInSeconds());

                URL u = new URL(url);
                httpCon = (HttpURLConnection) u.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setRequestProperty("Content-Type", "application/json");
                httpCon.setRequestProperty("Accept", "application/json");
                httpCon.setRequestMethod("POST");
                httpCon.connect();
                OutputStream os = httpCon.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParams.toString());
                writer.close();
                os.close();
                // getInputStream throws for status codes of 400 and above, so such responses end
                // in the IOException catch with an empty list; the status check at 798 mainly sees
                // 200.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                StringBuffer result = new StringBuffer();
                int read;
                try {
                    while ((read = in.read()) != -1) {
                        result.append((char) read);
                    }
                } catch (IOException e) {
                }
                finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                int responseCode = httpCon.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try{
                        // A 200 body that is a JSON object carrying Message returns the empty
                        // list. For a normal array body, this parse fails, and the exception is
                        // swallowed so the array parse below runs.
                        JSONObject jObj = new JSONObject(result.toString());
                        if(jObj.has("Message")){
                            return this.result;
                        }
                    }catch (JSONException e){}
                    jsonArrayResponse = new JSONArray(result.toString());
                    // Each point needs all ten keys. A missing key stops the loop, and the points
                    // parsed so far are returned.
                    for (int i = 0; i < jsonArrayResponse.length(); i++){
                        JSONObject jsonObject = jsonArrayResponse.getJSONObject(i);
                        String localTime = jsonObject.getString(ApiKeys.LOCAL_TIME);
                        String engine = jsonObject.getString(ApiKeys.ENGINE);
                        String speed = jsonObject.getString(ApiKeys.SPEED);
                        String latitude = jsonObject.getString(ApiKeys.LATITUDE);
                        String longitude = jsonObject.getString(ApiKeys.LONGITUDE);
                        String vehicleName = jsonObject.getString(ApiKeys.VEHICLE_NAME);
                        String address = jsonObject.getString(ApiKeys.ADDRESS);
                        String course = jsonObject.getString(ApiKeys.COURSE);
                        String dataDescription = jsonObject.getString(ApiKeys.DATA_DESCRIPTION);
                        String TripGpsTotal = jsonObject.getString(ApiKeys.TRIP_GPS_TOTAL);
                        LocationPoint locationPoint = new LocationPoint(
                                localTime,
                                engine,
                                speed,
                                latitude,
                                longitude,
                                vehicleName,
                                address,
                                course,
                                dataDescription,
                                TripGpsTotal
                        );
                        this.result.add(locationPoint);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(ArrayList<LocationPoint> locationPoints) {
            // The listener is called before the views are switched. The listener, emptyView and
            // progressBar must all be set, or this throws on the UI thread.
            updateLocationPointsList.update(locationPoints);
            if(locationPoints == null || locationPoints.isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else{
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the report points on the UI thread; the list is empty on failure.
     */
    public interface UpdateLocationPointsList{
        void update(ArrayList<LocationPoint> locationPoints);
    }

    /**
     * Called on the UI thread from showErrorMessage, but on a worker thread from
     * makeCommandRequest.
     */
    public interface ShowSnackBarInterface{
        void showSnackBar(String message);
    }

    /**
     * Kept by RequestGetLocationReport through setOnClickListener.
     */
    public interface SnackClick{
        void onSnackClick(String message);
    }

    /**
     * Posts a check-in on a new thread. The body holds the session and installation ids, the app
     * id "android_ats", the version name and code, the location-sharing setting, the permission
     * and notification states, the device token and the locale. The response is read and
     * discarded, and failures are only printed.
     */
    public void makeCheckinRequest(final String deviceToken){

        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                String params = "";
                String url = ApiRequests.POST_REQUEST_CHECKIN;
                String sessionId = CurrentUser.getInstance(context).getSessionId();
                String installationId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String appId = "android_ats";

                PackageManager manager = activity.getPackageManager();
                PackageInfo info = null;
                String version = "";
                String build = "";
                try {
                    info = manager.getPackageInfo(activity.getPackageName(), 0);
                    version = info.versionName;
                    // versionCode is sent as a decimal string. If the package lookup fails,
                    // version and build stay empty.
                    build = String.valueOf(info.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String canUserLocationServiceDetect = "";
                // Sent as "1" when notifications are enabled for the app, otherwise "0".
                String canUserNotificationsDetect = NotificationManagerCompat.from(context).areNotificationsEnabled() ? "1":"0";
                String canAppSentUserLocations = "";
                // Mirrors the app's own location-sharing setting as "1" or "0".
                if(LocalVariablesEngine.getInstance(context).isEnableLocationSharing()){
                    canAppSentUserLocations = "1";
                }else{
                    canAppSentUserLocations = "0";
                }

                // Sends "authorized" only when both coarse and fine location are granted; any
                // other case, including an explicit denial, sends "notdetermined".
                if( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    canUserLocationServiceDetect = "authorized";
                }else{
                    canUserLocationServiceDetect = "notdetermined";
                }
                // Locale.toString joins language and country, as in "en_US".
                String language = Locale.getDefault().toString();

                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put(ApiKeys.POST_REQUEST_SESSION_ID,sessionId);
                    jsonParams.put(ApiKeys.POST_REQUEST_INSTALLATION_ID,installationId);
                    jsonParams.put(ApiKeys.POST_REQUEST_APP_ID,appId);
                    jsonParams.put(ApiKeys.POST_REQUEST_APP_VERSION,version);
                    jsonParams.put(ApiKeys.POST_REQUEST_APP_BUILD, build);
                    jsonParams.put(ApiKeys.POST_REQUEST_LOCATIONS, canAppSentUserLocations);
                    jsonParams.put(ApiKeys.POST_REQUEST_LOCATION_SERVICE, canUserLocationServiceDetect);
                    jsonParams.put(ApiKeys.POST_REQUEST_NOTIFICATIONS, canUserNotificationsDetect);
                    // The device token goes under the push-user key, and the push-token field is
                    // sent empty.
                    jsonParams.put(ApiKeys.POST_REQUEST_PUSH_USER, deviceToken);
                    jsonParams.put(ApiKeys.POST_REQUEST_PUSH_TOKEN, "");
                    jsonParams.put(ApiKeys.POST_REQUEST_LANGUAGE, language);

                } catch (JSONException e) {
                }
                params = jsonParams.toString();
                try {
                    URL u = new URL(url);
                    HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");
                    httpCon.setRequestProperty("Accept", "application/json");
                    httpCon.setRequestMethod("POST");
                    httpCon.connect();
                    OutputStream os = httpCon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.close();
                    os.close();
                    // The body is read to completion but unused. An error status makes
                    // getInputStream throw, which ends in the IOException catch.
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                    StringBuffer result = new StringBuffer();
                    int c;
                    try {
                        while ((c = in.read()) != -1) {
                            result.append((char) c);
                        }
                    } catch (IOException e) {
                    }
                    finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Called on the UI thread by showErrorMessage right after a 400 message is shown.
     */
    public interface StopUpdateThreadInterface{
        void stopUpdate();
    }

    /**
     * Must be set before a vehicle-list request can get a 400, because showErrorMessage calls the
     * listener without a check.
     */
    public void setStopUpdateThreadInterface(StopUpdateThreadInterface stopUpdateThreadInterface){
        this.stopUpdateThreadInterface = stopUpdateThreadInterface;
    }
}
