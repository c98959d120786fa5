/*
 * Each test builds a fresh LoginActivity, acts on it through its views, and checks the result in
 * the toasts and views, the next started activity, and the backend's request log read through
 * logged.
 */
package com.mivafen.ats.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.models.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.mivafen.ats.start.AppStart.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base class clears the app's singletons and starts the backend before each test, and
 * afterwards fails the test if any thread threw.
 */
public class LoginActivityTest extends AppTestSupport {

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.loginActivityEditTestCustomerName) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginActivityEditTestUsername) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginActivityEditTestPassword) instanceof EditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginActivityButtonLogin).getVisibility());
    }

    @Test
    public void signInStoresTheUserSubscribesAndOpensTheMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "demo", "ayse", "filo123");
        // The progress view R.id.test appears right after the click, before the request answers.
        assertEquals(View.VISIBLE, login.findViewById(R.id.test).getVisibility());
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it for the
        // checks below.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The stored customer id differs from the typed name, so it comes from the sign-in
        // response.
        assertEquals("1207", CurrentUser.getInstance(login).getCUSTOMER_ID());
        assertTrue(CurrentUser.getInstance(login).checkIfUserIsAlreadyLogin());
        // The topic is read from the FirebaseMessaging instance whose statics the base class
        // resets.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("northtrack"));
    }

    @Test
    public void emptyFieldShowsToastAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "demo", "", "filo123");
        // The empty field is caught before any request, so the toast can be read at once.
        assertEquals(login.getString(R.string.loginActivityMessageFillInformation), ShadowToast.getTextOfLatestToast());
        assertFalse(logged("/login"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndHidesProgress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "demo", "ayse", "nope");
        // The toast appears only once the server rejects the password, hence the wait.
        waitFor(() -> login.getString(R.string.Wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login.findViewById(R.id.test).getVisibility());
        // A rejected sign-in starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedLoginSignsInAgainAtStart() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first activity only provides a context for storing a saved login; the second reads
        // it when created.
        CurrentUser.getInstance(first).login("demo", "ayse", "filo123", "id", "old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ayse", ((EditText) login.findViewById(R.id.loginActivityEditTestUsername)).getText().toString());
        // Proves the saved credentials were sent again without any typing.
        waitFor(() -> logged("POST /login customer=demo user=ayse -> 200"));
    }

    @Test
    public void termsAndPrivacyOpenTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginActivityTextViewTermsOfService).performClick();
        // A click starts an ACTION_VIEW intent whose data is the URL from the string resources, so
        // it can be checked without a browser.
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(login.getString(R.string.loginActivityUrlTermsOfService), terms.getDataString());
        login.findViewById(R.id.loginActivityTextViewPrivacyPolicy).performClick();
        assertEquals(login.getString(R.string.loginActivityUrlPrivacyPolicy),
                shadowOf(login).getNextStartedActivity().getDataString());
    }
}
