package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.fragments.subviews.SplashFragment;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

/**
 * Runs the app as its host would: a fresh process state and the stub server on the port the
 * api_url setting names, with the main looper (where HTTP replies land) run until something comes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void freshProcess() throws Exception {
        // AppManager and SplashFragment keep static state that a real process would start without.
        setStatic(AppManager.class, "isRunning", false);
        setStatic(AppManager.class, "isRegistered", false);
        setStatic(AppManager.class, "mPrefs", null);
        setStatic(SplashFragment.class, "AlreadyRun", false);
        // FileProvider keeps the roots it read once per process; each test has folders of its own.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        Context app = RuntimeEnvironment.getApplication();
        AppManager.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        AppManager.getInstance().CustomerID = 0;
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Replies still on their way are handled here, not in the next test's fresh process.
        settle();
        server.stop();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the supplier gives something other than null or false. */
    protected static <T> T waitFor(Supplier<T> result) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Nothing came within 20 s");
    }

    /** Lets the pending replies and main-looper work settle. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the given one started last, as the system would. */
    protected static <A extends Activity> A follow(Activity from, Class<A> expected) {
        Intent next = waitFor(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Logs in through the login screen and returns the main screen it opens. */
    protected static MainActivity logIn(String uniqueID, String password, String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.unique_id, uniqueID);
        type(login, R.id.txt_password, password);
        type(login, R.id.txtPin, pin);
        login.findViewById(R.id.btn_login).performClick();
        MainActivity main = follow(login, MainActivity.class);
        settle();
        return main;
    }

    /** Keeps a login on this device as "remember me" on the login screen does. */
    protected static void rememberLogin(String uniqueID, String password, String pin) {
        SecureData data = new SecureData(AppManager.getSharedPreferences());
        data.setUserLoginData(uniqueID, password, pin);
        data.save();
    }

    /** The screen in front on the main screen's current tab. */
    protected static Fragment front(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Shows the account's page on Home, taps its tile and gives the screen it opens. */
    protected static Fragment openTile(MainActivity main, int account, int tile) {
        Spinner accounts = waitFor(() -> main.findViewById(R.id.spinner1));
        waitFor(() -> accounts.getCount() > account);
        accounts.setSelection(account);
        settle();
        Fragment home = front(main);
        home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.accounts_pager + ":" + account)
                .requireView().findViewById(tile).performClick();
        settle();
        assertNotSame(home, front(main));
        return front(main);
    }

    /** Picks the date in a form's date field through its picker (month from 0). */
    protected static void pickDate(View form, int field, int year, int month, int day) {
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A call straight to the server at the api_url setting, as another device would make it. */
    protected static HttpURLConnection post(String call, String fields) throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + call;
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }

    /** The values shown on the confirmation screen. */
    protected static List<String> shownRows(Fragment confirm) {
        ListView list = confirm.requireView().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.tx_value));
        return rows;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Grants the location permissions and gives the device a last known position there. */
    protected static void locatedAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
