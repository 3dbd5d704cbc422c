package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.InputDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.KYCDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.ProductsDB;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.garnelin.kwikpay.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The start (J1): the splash brings every configuration table from the server, then opens the
 * login; with no server it says the request failed and goes no further.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void freshStart() throws Exception {
        // AppManager keeps "already running" for the whole JVM, and a splash that sees it skips the sync.
        Field running = AppManager.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        running.set(null, false);
    }

    @Test
    public void syncsEveryTableFromTheServerThenOpensTheLogin() throws Exception {
        StubServer server = StubServer.start(18089);
        Intent next;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        } finally {
            server.stop();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("1", new SettingsDB(ctx, null).getSetting("RemittanceAllowed"));
        assertEquals(seed.getAsJsonArray("CurrencyInfo").size(), new CurrenciesDB(ctx, null).getRowCount());
        assertEquals(seed.getAsJsonArray("KYCInfo").size(), new KYCDefinitionsDB(ctx, null).getRowCount());
        assertEquals(seed.getAsJsonArray("ProductInputs").size(), new InputDefinitionsDB(ctx, null).getRowCount());
        assertEquals(seed.getAsJsonArray("Products").size(), new ProductsDB(ctx, null).getRowCount());
        assertEquals(seed.getAsJsonArray("Translations").size(), new TranslationsDB(ctx, null).getRowCount());
        assertEquals(seed.getAsJsonArray("TransactionTypes").size(), new TxTypesDB(ctx, null).getRowCount());
    }

    @Test
    public void showsTheRequestFailedMessageWhenTheServerIsDown() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView message = splash.findViewById(R.id.feedback_txt);
        String failed = splash.getString(R.string.problem_request_failed);

        waitFor(() -> failed.contentEquals(message.getText()) ? message : null);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Runs the main looper (where the HTTP replies land) until the supplier gives something. */
    private static <T> T waitFor(Supplier<T> result) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = result.get();
            if (value != null)
                return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Nothing came within 20 s");
    }
}
