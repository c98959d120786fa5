package com.mivafen.ats.engines;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shares one preferences file named CURRENT_USER among subclasses. Each constructor sets only the
 * fields it takes, so context or activity may be null.
 */
public abstract class BaseEngine {
    protected Activity activity;
    protected Context context;

    protected SharedPreferences sharedPreferences;
    protected SharedPreferences.Editor editor;

    public final static String CURRENT_USER = "CURRENT_USER";

    public BaseEngine(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    protected BaseEngine(Activity activity) {
        this.activity = activity;
    }

    protected BaseEngine(Context context) {
        this.context = context;
    }

    /**
     * Needs a non-null context; an engine built with only an activity throws here. Calling it
     * again reuses the existing preferences and editor.
     */
    protected void initSharedPref() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(CURRENT_USER, Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
    }
}
