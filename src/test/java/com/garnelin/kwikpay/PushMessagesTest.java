package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.services.MyFirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Push messages (J24, and J1's start from a tray notification): the test plays Google's push
 * service, starting the app's service and handing it messages and tokens. Ann is customer 2; her
 * personal account 10 made transaction 1007 (TX1007) in the seed's history.
 */
public class PushMessagesTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void realSpinnerSelection() {
        // Robolectric's spinner tells its listener of every setSelection, even of the row already
        // chosen, where Android stays silent; MessagesFragment.InitList would then call itself.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void robolectricSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aPushIsStoredNotifiedCountedAndListedWithItsPositionSentThenReadAndDeleted() {
        locatedAt(-17.7412, 168.3121);
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        ListView list = openMessages(main);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder().setMessageId("m-1").setNotification("Transfer", "You moved USD 5.00")
                .addData("customerID", "2").addData("accountID", "10").addData("headerID", "1007").addData("transactionRef", "TX1007").build());
        settle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Transfer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1", badge(main).getText().toString());
        assertEquals(1, list.getCount());
        assertEquals("You moved USD 5.00", ((TextView) list.getChildAt(0).findViewById(R.id.msg_body)).getText().toString());
        // The server keeps where the phone was against the transaction.
        JsonObject line = waitFor(() -> server.accountLines(10).stream()
                .filter(l -> l.get("HeaderID").getAsLong() == 1007 && l.has("_Latitude")).findFirst().orElse(null));
        assertEquals(-17.7412, line.get("_Latitude").getAsDouble(), 1e-9);
        assertEquals(168.3121, line.get("_Longitude").getAsDouble(), 1e-9);

        // A tap reads it, a second tap makes it unread again.
        tap(list);
        assertEquals(View.GONE, badge(main).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.avatar).getVisibility());
        tap(list);
        assertEquals(View.VISIBLE, badge(main).getVisibility());

        // A long press asks to delete, and leaves the read state alone; OK deletes.
        longPress(list.getChildAt(0));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_delete_msg_title), shadowOf(prompt).getTitle().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getCount());
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void aNewTokenIsKeptAndSentWhenTheMainScreenResumesNext() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        waitFor(AppManager::isRegistered);

        // The push service gives the device a new token (kept by the instance id stand-in) and tells the app.
        app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().putString("token", "token-2").commit();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", AppManager.LoadPreference(MyFirebaseMessagingService.FBM_TOKEN, ""));

        // The main screen opened again, as the splash opens it for a logged-in user.
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        waitFor(() -> server.pushTokens(2).contains("token-2"));
    }

    @Test
    public void aNotificationTappedInTheTrayIsStoredWhenTheAppStarts() {
        Intent tap = new Intent(app, SplashActivity.class)
                .putExtra("google.message_id", "m-2").putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("customerID", "2").putExtra("accountID", "10").putExtra("title", "Transfer").putExtra("body", "Seen in the tray");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        assertTrue(waitFor(() -> shadowOf(splash).getNextStartedActivity()).getComponent().getClassName().endsWith("LoginActivity"));
        // a tapped push that names no account or customer opens the app all the same
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)
                .putExtra("google.message_id", "m-3").putExtra("title", "News").putExtra("body", "For everyone")).setup().get();
        assertTrue(shadowOf(again).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));

        MainActivity main = logIn("ann01", "ann-pass", "1234");
        ListView list = openMessages(main);
        assertEquals("1", badge(main).getText().toString());
        assertEquals("Seen in the tray", ((TextView) list.getChildAt(0).findViewById(R.id.msg_body)).getText().toString());
    }

    @Test
    public void aPushOnTheMessagesTabWithNoAccountsLeftIsKept() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        // A resync while the server is out of reach leaves no accounts here.
        server.stop();
        ((TabLayout) main.findViewById(R.id.bottom_tab_layout)).getTabAt(3).view.performClick();
        settle();
        main.findViewById(R.id.btn_resync).performClick();
        settle();
        ListView list = openMessages(main);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder()
                .setMessageId("m-3").setNotification("Transfer", "You moved USD 5.00").addData("customerID", "2").addData("accountID", "10").build());
        settle();
        assertEquals("1", badge(main).getText().toString());
        assertEquals(0, list.getCount());
    }

    /** Taps the Messages tab and returns its list. */
    private static ListView openMessages(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        tabs.getTabAt(1).view.performClick();
        settle();
        return main.findViewById(R.id.list);
    }

    private static TextView badge(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        return tabs.getTabAt(1).getCustomView().findViewById(R.id.message_count);
    }

    /** A tap on the first row; the list then lays out what it reloaded. */
    private static void tap(ListView list) {
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the row past the long-press time, then lifted. */
    private static void longPress(View row) {
        ListView list = (ListView) row.getParent();
        long down = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
