/*
 * Drives the login and activation screens under Robolectric by filling fields, clicking buttons
 * and checking the screen each click opens, the latest toast, or state kept in AppManager and its
 * shared preferences. The first test proves a remembered password is absent as plain text from the
 * stored preferences yet comes back from SecureData with the same PIN. The second shows a
 * three-digit PIN refused at once, then a wrong password refused with no new screen. The third
 * starts at the splash screen so the number settings exist before activation is tried.
 */
package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.models.SecureData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen (J2): unique ID, password and PIN open the main screen, and "remember me" keeps
 * the password encrypted with the PIN; a short PIN is refused before any request, wrong
 * credentials are refused by the server. Activation (J4) starts from here too.
 */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void logInWithRememberMeOpensMainAndKeepsThePasswordUnderThePin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.unique_id, "ann01");
        type(login, R.id.txt_password, "ann-pass");
        type(login, R.id.txtPin, "1234");
        ((CheckBox) login.findViewById(R.id.btn_remember_me)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();

        MainActivity main = follow(login, MainActivity.class);
        // Customer 2 is Ann, so both the started intent's extra and the AppManager singleton must
        // carry that ID.
        assertEquals(2, main.getIntent().getLongExtra("customer_id", 0));
        assertEquals(2, AppManager.getInstance().CustomerID);
        // Searching the whole preference map's string form fails the test if the plain password
        // sits in any key or value.
        assertFalse(AppManager.getSharedPreferences().getAll().toString().contains("ann-pass"));
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        stored.load();
        // The ID typed as "ann01" is kept upper-cased.
        assertEquals("ANN01", stored.getUniqueID());
        // Decrypting with the login PIN "1234" yields the original password.
        assertEquals("ann-pass", stored.validatePassword("1234"));
    }

    @Test
    public void aShortPinIsRefusedAtOnceAndWrongCredentialsByTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.unique_id, "ann01");
        type(login, R.id.txt_password, "ann-pass");
        type(login, R.id.txtPin, "123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_auth_pin_failure), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txtPin, "1234");
        type(login, R.id.txt_password, "bens-pass");
        login.findViewById(R.id.btn_login).performClick();
        TextView pin = login.findViewById(R.id.txtPin);
        // Waiting until the PIN field is emptied gives the server's refusal time to arrive before
        // the toast is read.
        waitFor(() -> pin.getText().length() == 0);
        assertEquals(login.getString(R.string.error_auth_login_failure), ShadowToast.getTextOfLatestToast());
        // No activity started and none finishing means the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void activationKeepsAValidMobileNumberAndReturnsToTheLogin() {
        // The app's start syncs the number settings (country code 678, 10 digits) and opens the login.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = follow(splash, LoginActivity.class);
        login.findViewById(R.id.btn_activate).performClick();
        ActivationActivity activation = follow(login, ActivationActivity.class);
        assertEquals("+678", ((TextView) activation.findViewById(R.id.tx_idd)).getText().toString());

        type(activation, R.id.tx_mobile, "555010");
        activation.findViewById(R.id.btn_activate).performClick();
        // Six digits fall short of the ten-digit rule, so no number is stored.
        assertEquals(activation.getString(R.string.error_required_msidsn), ShadowToast.getTextOfLatestToast());
        assertFalse(activation.isFinishing());
        assertEquals("", AppManager.getPhoneNumber(""));

        type(activation, R.id.tx_mobile, "0555 0101");
        activation.findViewById(R.id.btn_activate).performClick();
        assertTrue(activation.isFinishing());
        assertFalse(login.isFinishing());
        // From "0555 0101" the space and leading zero drop out and the country code 678 is put in
        // front, giving "6785550101".
        assertEquals("6785550101", AppManager.getPhoneNumber(""));
        assertTrue(AppManager.getVerified(false));
    }
}
