/*
 * Keeps the signed-in user's session and profile values in one private SharedPreferences file
 * named by BaseEngine.CURRENT_USER, behind a lazily created singleton. The preferences object and
 * its editor are static and are opened once by the constructor. Every write commits at once, so
 * values are on disk when the call returns. Login state counts as present only when customer name,
 * user name and password are all non-empty. login and logout write or blank those fields together
 * with the installation and session IDs.
 */
package com.mivafen.ats.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivafen.ats.engines.BaseEngine;

public class CurrentUser {
    /**
     * Created on the first getInstance call and then reused; later calls ignore the context they
     * pass.
     */
    private static CurrentUser currentUser = null;
    /**
     * These strings are the storage keys, so renaming one makes earlier saved values unreadable
     * under the new name.
     */
    private final String ADMIN = "ADMIN";
    private final String PICTURE = "PICTURE";
    private final String VEHICLE_ID = "VEHICLE_ID";
    private final String RETAILER_ID = "RETAILER_ID";
    private final String RETAILER_NAME = "RETAILER_NAME";
    private final String CUSTOMER_ID = "CUSTOMER_ID";
    private final String CUSTOMER_NAME = "CUSTOMER_NAME";
    private final String CUSTOMER_TITLE = "CUSTOMER_TITLE";
    private final String USER_ID = "USER_ID";
    private final String USER_NAME = "USER_NAME";
    private final String PASSWORD = "PASSWORD";
    private final String SESSION_ID = "SESSION_ID";
    private final String INSTALLATION_ID = "INSTALLATION_ID";

    /**
     * Static, so they outlive the instance. Getters and setters other than login, logout and
     * checkIfUserIsAlreadyLogin use them directly and rely on the constructor having run.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private Context context;

    /**
     * The editor is kept open and reused rather than committed here; each writing method commits
     * its own changes.
     */
    @SuppressLint("CommitPrefEdits")
    private CurrentUser(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(BaseEngine.CURRENT_USER, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

    }

    /**
     * Must be called before any other member, since that first call opens the preferences file.
     */
    public static CurrentUser getInstance(Context context) {
        if (currentUser == null)
            currentUser = new CurrentUser(context);
        return currentUser;
    }

    /**
     * Reopens the preferences and editor from the stored context if either static field is null.
     * Only login, logout and checkIfUserIsAlreadyLogin call it.
     */
    private void checkForSharedPreferences() {
        if (sharedPreferences == null)
            sharedPreferences = context.getSharedPreferences(BaseEngine.CURRENT_USER, Context.MODE_PRIVATE);
        if (editor == null)
            editor = sharedPreferences.edit();
    }

    public void login(String customerName, String userName, String password, String installationId, String sessionId) {
        checkForSharedPreferences();
        editor.putString(CUSTOMER_NAME, customerName);
        editor.putString(CUSTOMER_NAME, customerName);
        editor.putString(USER_NAME, userName);
        editor.putString(PASSWORD, password);
        editor.putString(INSTALLATION_ID, installationId);
        editor.putString(SESSION_ID, sessionId);
        // commit writes synchronously and returns a success flag that is not checked here.
        editor.commit();
    }

    /**
     * Writes empty strings rather than removing keys, so the getters' "" default and this cleared
     * state look the same. Title, admin, picture, vehicle, retailer, customer and user IDs are
     * left as they were.
     */
    public void logout() {
        checkForSharedPreferences();
        editor.putString(CUSTOMER_NAME, "");
        editor.putString(USER_NAME, "");
        editor.putString(PASSWORD, "");
        editor.putString(INSTALLATION_ID, "");
        editor.putString(SESSION_ID, "");
        editor.commit();
    }

    public String getCustomerTitle() {
        return sharedPreferences.getString(CUSTOMER_TITLE, "");
    }

    public void setCustomerTitle(String customerTitle) {
        editor.putString(CUSTOMER_TITLE, customerTitle).commit();
    }


    public String getSessionId() {
        return sharedPreferences.getString(SESSION_ID, "");
    }

    public String getCustomerName() {
        return sharedPreferences.getString(CUSTOMER_NAME, "");
    }


    public String getUserName() {
        return sharedPreferences.getString(USER_NAME, "");
    }

    public String getPassword() {
        return sharedPreferences.getString(PASSWORD, "");
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException.
     */
    public void setADMIN(Boolean admin) {
        editor.putBoolean(ADMIN, admin).commit();
    }

    public void setUSER_ID(String USER_ID) {
        editor.putString(this.USER_ID, USER_ID).commit();
    }

    public void setCUSTOMER_ID(String CUSTOMER_ID) {
        editor.putString(this.CUSTOMER_ID, CUSTOMER_ID).commit();
    }

    public void setPICTURE(String PICTURE) {
        editor.putString(this.PICTURE, PICTURE).commit();
    }

    public void setVEHICLE_ID(String VEHICLE_ID) {
        editor.putString(this.VEHICLE_ID, VEHICLE_ID).commit();
    }

    public void setRETAILER_ID(String RETAILER_ID) {
        editor.putString(this.RETAILER_ID, RETAILER_ID).commit();
    }

    public void setRETAILER_NAME(String RETAILER_NAME) {
        editor.putString(this.RETAILER_NAME, RETAILER_NAME).commit();
    }

    /**
     * Returns false when the key was never written.
     */
    public boolean getADMIN() {
        return sharedPreferences.getBoolean(ADMIN, false);
    }

    public String getUSER_ID() {
        return sharedPreferences.getString(USER_ID, "");
    }


    public String getCUSTOMER_ID() {
        return sharedPreferences.getString(CUSTOMER_ID, "");
    }


    public String getRETAILER_ID() {
        return sharedPreferences.getString(RETAILER_ID, "");
    }

    public String getRETAILER_NAME() {
        return sharedPreferences.getString(RETAILER_NAME, "");
    }

    /**
     * Only these three fields decide the result. For example, customer "c1", user "u1" and
     * password "" give false, while the same values with a non-empty password give true.
     */
    public boolean checkIfUserIsAlreadyLogin() {
        checkForSharedPreferences();
        String customerName = sharedPreferences.getString(CUSTOMER_NAME, "");
        String userName = sharedPreferences.getString(USER_NAME, "");
        String password = sharedPreferences.getString(PASSWORD, "");

        return !("".equals(customerName) || "".equals(userName) || "".equals(password));
    }
}
