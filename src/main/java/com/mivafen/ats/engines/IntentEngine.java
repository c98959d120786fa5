package com.mivafen.ats.engines;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens other screens through intents. Singleton; each call keeps the latest activity.
 */
public class IntentEngine extends BaseEngine {
    private static IntentEngine intentEngine;

    private IntentEngine(Activity activity) {
        super(activity);
    }

    public static IntentEngine getInstance(Activity activity) {
        if (intentEngine == null) {
            intentEngine = new IntentEngine(activity);
        }
        intentEngine.activity = activity;
        return intentEngine;
    }

    /**
     * Opens the system's settings page of this app.
     */
    public void openDefaultApplicationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
