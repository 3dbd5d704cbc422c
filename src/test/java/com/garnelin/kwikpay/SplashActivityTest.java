/*
 * Starts the splash screen under Robolectric and checks three things: the login it leads to, the
 * configuration tables it fills, and that it stops after a failed request or when destroyed early.
 * Table row counts are compared with the arrays in the stub server's seed file, so each table must
 * hold one row per seed entry.
 */
package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.InputDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.KYCDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.ProductsDB;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start (J1): the splash brings every configuration table from the server, then opens the
 * login; with no server it says the request failed and goes no further.
 */
public class SplashActivityTest extends AppTestBase {

    @Test
    public void syncsEveryTableFromTheServerThenOpensTheLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // waitFor returns the first started intent once one exists, and that intent must name the
        // login screen.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The seed file is read by a path relative to the test's working directory.
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
        Context ctx = RuntimeEnvironment.getApplication();
        // The settings table is checked through one key's value instead of a row count.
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
        // Stopping the server before the splash starts makes its first request fail.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView message = splash.findViewById(R.id.feedback_txt);
        String failed = splash.getString(R.string.problem_request_failed);

        // Polls until the feedback text equals the request-failed message. No activity may have
        // been started by then.
        waitFor(() -> failed.contentEquals(message.getText()) ? message : null);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void closedDuringItsCountdownItOpensNothingLater() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        TextView message = controller.get().findViewById(R.id.feedback_txt);
        String starting = controller.get().getString(R.string.loading_start);
        // The loading message shows that the countdown is running.
        waitFor(() -> starting.contentEquals(message.getText()));
        // Destroying the splash and then idling three seconds on the main looper would run any
        // pending start, so none may appear afterwards.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
