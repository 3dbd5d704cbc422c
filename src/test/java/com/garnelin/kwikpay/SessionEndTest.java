/*
 * Checks how a session ends from the Settings tab, and how the main screen registers its push
 * token, by what the server and the device's stores hold afterwards. Server state is probed with
 * direct calls that carry the token the app saved in preferences: a 200 means the session is live
 * and a 401 means it has ended. The push-token tests read the server stub's token list for the
 * customer and the app's registered flag.
 */
package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.customer.AccountsDB;
import com.garnelin.kwikpay.data.customer.CustomerInfoDB;
import com.garnelin.kwikpay.data.customer.PushMessageDB;
import com.garnelin.kwikpay.data.customer.TransactionsDB;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.services.MyFirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.List;

/**
 * The session's end from the Settings tab: log out (J5), forget me (J6); and the push token the
 * main screen registers on the server when it resumes.
 */
public class SessionEndTest extends AppTestBase {
    /**
     * Customer ID of the ANN01 login. It is used both in direct server calls and as the key of the
     * per-customer local tables.
     */
    private static final long ANN = 2;

    /** A call straight to the server with the given session: the HTTP status it answers. */
    private static int call(String name, String fields) {
        // Only the HTTP status is read. An I/O failure fails the test instead of returning a code.
        try {
            return post(name, fields).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Selects tab 3 of the bottom bar and waits for the button to appear, because the page's views
     * exist only once the tab switch has run.
     */
    private static View settingsButton(MainActivity main, int id) {
        ((TabLayout) main.findViewById(R.id.bottom_tab_layout)).getTabAt(3).select();
        return waitFor(() -> main.findViewById(id));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndOpensThePinLogin() {
        // The login is remembered first, so log-out lands on the PIN login. The uid is then typed
        // in lower case.
        rememberLogin("ANN01", "ann-pass", "1234");
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        String token = "Token=" + AppManager.LoadPreference("api_session_token", "") + "&CustomerID=" + ANN;
        assertEquals(200, call("getaccountlistall", token));

        settingsButton(main, R.id.btn_logout).performClick();

        follow(main, ShortLoginActivity.class);
        // The app's tokens are invalid at once. The server's answer is polled until it gives 401.
        assertFalse(new APIManager(main).checkTokensAreStillValid());
        waitFor(() -> call("getaccountlistall", token) == 401);
    }

    @Test
    public void forgetMeDropsThePushTokenAndThisDevicesDataThenOpensTheLogin() {
        Context ctx = RuntimeEnvironment.getApplication();
        rememberLogin("ANN01", "ann-pass", "1234");
        AppManager.setPhoneNumber("6785550101");
        AppManager.setVerified(true);
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        // A push message for customer 2 is delivered through the messaging service, so the
        // push-message table has a row that forget-me must clear.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder()
                .setNotification("Paid", "You paid").addData("customerID", "2").addData("accountID", "10").build());
        // Opening transactions fills the transaction and customer-info tables. Both must hold rows
        // before forget-me, so that their emptying afterwards means something.
        main.findViewById(R.id.but_transactions).performClick();
        waitFor(() -> new TransactionsDB(ctx, null).getRowCount(ANN) > 0 && new CustomerInfoDB(ctx, null).getRowCount(ANN) > 0);
        waitFor(() -> server.pushTokens(ANN).size() == 1 && AppManager.isRegistered());

        settingsButton(main, R.id.btn_forget).performClick();
        // Forget-me asks for confirmation, and the positive button of the latest dialog gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(main, LoginActivity.class);
        waitFor(() -> server.pushTokens(ANN).isEmpty() && !AppManager.isRegistered());
        // After forget-me the stored login, the phone number, the verified flag and all four
        // per-customer tables must be empty.
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        stored.load();
        assertFalse(stored.isValid());
        assertEquals("", AppManager.getPhoneNumber(""));
        assertFalse(AppManager.getVerified(false));
        assertEquals(0, new PushMessageDB(ctx, null).getRowCount(ANN));
        assertEquals(0, new TransactionsDB(ctx, null).getRowCount(ANN));
        assertEquals(0, new CustomerInfoDB(ctx, null).getRowCount(ANN));
        assertEquals(0, new AccountsDB(ctx, null).getRowCount(ANN));
    }

    @Test
    public void theMainScreenRegistersItsPushTokenOnceAsTheServerAnswers() {
        MainActivity started = logIn("ann01", "ann-pass", "1234");
        // waitFor returns the token list once the server holds exactly one token for the customer.
        // That token must equal the one saved under FBM_token.
        List<String> tokens = waitFor(() -> server.pushTokens(ANN).size() == 1 ? server.pushTokens(ANN) : null);
        assertEquals(AppManager.LoadPreference("FBM_token", ""), tokens.get(0));
        assertTrue(AppManager.isRegistered());

        // The server forgets it behind the app's back; a later resume does not send it again.
        String session = "Token=" + AppManager.LoadPreference("api_session_token", "") + "&CustomerID=" + ANN;
        // Deregisters the token directly on the server with Register=false, leaving the app's
        // registered flag set.
        assertEquals(200, call("messagingregistration", session + "&PushToken=" + tokens.get(0) + "&Register=false"));
        // A new activity built from the started intent is paused and resumed. The server list
        // staying empty shows that the resume relies on the registered flag and sends nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started.getIntent()).setup();
        controller.pause().resume();
        settle();
        assertTrue(server.pushTokens(ANN).isEmpty());
    }
}
