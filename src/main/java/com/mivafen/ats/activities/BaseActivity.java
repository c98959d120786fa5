/*
 * Base class for the app's screens: onCreate inflates the layout from getLayout, then calls
 * attachViews and initViews in that order, so subclasses bind their views before wiring them. Each
 * time a screen pauses, it asks Firebase Messaging for the current registration token. Once that
 * task succeeds, it passes the token to RequestEngine's check-in request. The screen then hides
 * the soft keyboard.
 */
package com.mivafen.ats.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivafen.ats.engines.RequestEngine;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected abstract void attachViews();

    protected abstract void initViews();

    abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        attachViews();
        initViews();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view holds focus; the resulting
            // NullPointerException is caught, so in that case the call does nothing.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        final BaseActivity ctx = this;
        // The token arrives asynchronously, possibly after onPause has returned, and a failed task
        // is dropped without any check-in.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        String newToken = task.getResult();
                        Log.d("newToken", newToken);
                        RequestEngine.getInstance(ctx, ctx).makeCheckinRequest(newToken);
                    }
                });
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        super.onPause();
        hideKeyboard();
    }
}
