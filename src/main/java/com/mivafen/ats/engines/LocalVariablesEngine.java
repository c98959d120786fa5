/*
 * Keeps one process-wide preferences store and exposes the location-sharing switch on it.
 * getInstance keeps the first context it is given and ignores later ones. The flag reads false
 * until it is set, and commit writes it synchronously before returning.
 */
package com.mivafen.ats.engines;

import android.content.Context;

public class LocalVariablesEngine extends BaseEngine {
    private static LocalVariablesEngine localVariablesEngine;
    private final String KEY_LOCATION_SHARING = "KEY_LOCATION_SHARING";

    private LocalVariablesEngine(Context context) {
        super(context);
        initSharedPref();
    }

    public static LocalVariablesEngine getInstance(Context context) {
        if (localVariablesEngine == null) {
            localVariablesEngine = new LocalVariablesEngine(context);
        }
        return localVariablesEngine;
    }

    public void enableLocationSharing(boolean enable) {
        editor.putBoolean(KEY_LOCATION_SHARING, enable).commit();
    }

    public boolean isEnableLocationSharing() {
        return sharedPreferences.getBoolean(KEY_LOCATION_SHARING, false);
    }
}
