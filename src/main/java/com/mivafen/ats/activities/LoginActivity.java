/*
 * Login screen that collects customer name, username and password and hands them to
 * RequestEngine's login request. When CurrentUser reports an existing login, the stored
 * credentials are filled into the fields and, if none is empty, sent at once without user input. A
 * manual login copies the field text into the str* fields only when all three are filled, and the
 * request reads those fields, so validation must run first. The terms and privacy links open in an
 * external browser.
 */
package com.mivafen.ats.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mivafen.ats.R;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.models.CurrentUser;

public class LoginActivity extends BaseActivity {

    private CurrentUser currentUser;
    private String strCustomerName;
    private String strUsername;
    private String strPassword;
    private EditText loginActivityEditTextCustomerName;
    private EditText loginActivityEditTextUsername;
    private EditText loginActivityEditTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate because the layout
        // is inflated there, and requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // By this point super.onCreate has already run attachViews, so the EditText fields are
        // bound and can be filled.
        currentUser = CurrentUser.getInstance(this);
        if (currentUser.checkIfUserIsAlreadyLogin()) {
            strCustomerName = currentUser.getCustomerName();
            strUsername = currentUser.getUserName();
            strPassword = currentUser.getPassword();

            loginActivityEditTextCustomerName.setText(strCustomerName);
            loginActivityEditTextUsername.setText(strUsername);
            loginActivityEditTextPassword.setText(strPassword);

            // Example: a stored customer and username with an empty password skips the automatic
            // request and leaves the filled fields for manual entry.
            if (!"".equals(strCustomerName) && !"".equals(strUsername) && !"".equals(strPassword))
                RequestEngine.getInstance(this, this).makeLoginRequest(strCustomerName, strUsername, strPassword);
        }
    }

    @Override
    protected void attachViews() {
        loginActivityEditTextCustomerName = findViewById(R.id.loginActivityEditTestCustomerName);
        loginActivityEditTextUsername = findViewById(R.id.loginActivityEditTestUsername);
        loginActivityEditTextPassword = findViewById(R.id.loginActivityEditTestPassword);
        loginActivityEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void initViews() {
        findViewById(R.id.loginActivityTextViewTermsOfService).setOnClickListener(this);
        findViewById(R.id.loginActivityTextViewPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.loginActivityButtonLogin).setOnClickListener(this);
    }

    @Override
    int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
            case R.id.loginActivityTextViewTermsOfService:
                openUrlInBrowser(getResources().getString(R.string.loginActivityUrlTermsOfService));
                break;
            case R.id.loginActivityTextViewPrivacyPolicy:
                openUrlInBrowser(getResources().getString(R.string.loginActivityUrlPrivacyPolicy));
                break;
            case R.id.loginActivityButtonLogin:
                hideKeyboard();
                // A true result means some field is empty; otherwise the str* fields now hold the
                // entered text that this request sends.
                if (!checkForEmptyEditTextFields()) {
                    RequestEngine.getInstance(this, this).makeLoginRequest(strCustomerName, strUsername, strPassword);
                } else {
                    Toast.makeText(this, R.string.loginActivityMessageFillInformation, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //check edittext fields on the screen if they are empty or not
    private boolean checkForEmptyEditTextFields() {
        // Example: customer "a", username "" and password "p" returns true and leaves the str*
        // fields unchanged, including any values filled from a stored login.
        String strCustomerNameEt = loginActivityEditTextCustomerName.getText().toString();
        String strUsernameEt = loginActivityEditTextUsername.getText().toString();
        String strPasswordEt = loginActivityEditTextPassword.getText().toString();
        if ("".equals(strCustomerNameEt) || "".equals(strUsernameEt) || "".equals(strPasswordEt)) {
            return true;
        } else {
            strCustomerName = strCustomerNameEt;
            strUsername = strUsernameEt;
            strPassword = strPasswordEt;
            return false;
        }
    }

    //This method uses to open urls on internet browser!
    private void openUrlInBrowser(String url) {
        // The URL comes from string resources, and ACTION_VIEW lets the system choose the app that
        // handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
