/*
 * Drives LoginActivity's sign-in form against the gateway that AppTest starts, and checks the
 * outcome through toasts, field errors, the KEYS preferences and the next started activity. It
 * covers a correct password, rejected input, a wrong password, an unreachable gateway, the
 * permission prompt before sign-in, a returning user, and the sign-up and forgot-password pages
 * shown in WebPages.
 */
package com.caldalor.caldalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {
    /**
     * With both of these granted, sign-in goes ahead without a permission prompt; the test that
     * withholds them sees request code 1 instead.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_EXTERNAL_STORAGE};

    LoginActivity signIn(String username, String password) {
        // setupActivity takes the activity through create, start and resume, so the form is ready
        // to fill.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The request made by the click completes inline, and idle() delivers its result to the
        // activity before the assertions read toasts or preferences.
        idle();
        return login;
    }

    @Test
    public void signInWithTheRightPasswordKeepsTheAccountAndOpensSendSms() {
        gateway.accounts.put("9876543210", "secret");
        shadowOf(app).grantPermissions(PERMISSIONS);
        LoginActivity login = signIn("9876543210", "secret");
        // Toast texts are compared exactly as the activity shows them.
        assertEquals("LoginSucessful", ShadowToast.getTextOfLatestToast());
        assertEquals("9876543210", keys.getString("Username", null));
        assertEquals("secret", keys.getString("Password", null));
        assertTrue(keys.getBoolean("Firstrun", false));
        // On success the app opens SendSMS and finishes the login screen.
        assertEquals(SendSMS.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() {
        // An empty username and a three-character password are each flagged on their own field,
        // and no toast appears, so the form stopped before any gateway request.
        LoginActivity login = signIn("", "abc");
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError());
        assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aWrongPasswordOrNoGatewayLeavesTheUserSignedOut() throws Exception {
        gateway.accounts.put("9876543210", "secret");
        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn("9876543210", "wrong");
        assertEquals("LoginUnsucessful", ShadowToast.getTextOfLatestToast());
        // Stopping the gateway makes the second attempt fail to connect, which the activity
        // reports as "Facing Error"; Firstrun still being false shows that neither attempt signed
        // the user in.
        gateway.stop();
        signIn("9876543210", "secret");
        assertEquals("Facing Error", ShadowToast.getTextOfLatestToast());
        assertFalse(keys.getBoolean("Firstrun", false));
    }

    @Test
    public void signInAsksForThePermissionsAndGoesOnOnceGranted() {
        gateway.accounts.put("9876543210", "secret");
        LoginActivity login = signIn("9876543210", "secret");
        // Without the permissions the click only requests them, so no toast has appeared yet.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The callback is called directly with request code 1 and both grants, after which sign-in
        // continues and succeeds.
        login.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("LoginSucessful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReturningUserGoesStraightToTheMainScreen() {
        // Setting Firstrun before the activity starts sends it straight to MainActivity without
        // showing the form.
        keys.edit().putBoolean("Firstrun", true).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheGatewaysPages() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        int[] buttons = {R.id.sign_up_button, R.id.forgot_password_button};
        String[] pages = {"signup", "frgtpswd"};
        for (int i = 0; i < pages.length; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(pages[i], intent.getStringExtra("category"));
            // Each started intent is used to build a WebPages, so the URL made from its category
            // can be checked.
            WebPages web = Robolectric.buildActivity(WebPages.class, intent).setup().get();
            // WebPages sets a bare WebView as its content, so it is the first child of the content
            // frame.
            WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("https://sms-gateway.example/" + pages[i] + ".php", shadowOf(view).getLastLoadedUrl());
        }
    }
}
