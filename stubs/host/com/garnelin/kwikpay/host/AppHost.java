// Stand-in for the device that hosts the app: runs the launcher under Robolectric against the stub server and prints each screen it reaches.
package com.garnelin.kwikpay.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelin.kwikpay.SplashActivity;
import com.garnelin.kwikpay.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Started with `mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`. It follows
 * every activity the app starts and stops once no new screen has come for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            Activity screen = open(SplashActivity.class, new Intent());
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 3000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    quietSince = System.currentTimeMillis();
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts a screen, prints it, and prints each text that changes on it from then on. */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start();
        Activity screen = controller.get();
        String name = "[" + type.getSimpleName() + "] ";
        System.out.println(name + String.join(" | ", texts(screen.getWindow().getDecorView(), new ArrayList<>())));
        watch(screen.getWindow().getDecorView(), name);
        controller.postCreate(null).resume().visible();
        return screen;
    }

    private static void watch(View view, String name) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            ((TextView) view).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    if (text.length() > 0)
                        System.out.println(name + text);
                }
            });
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                watch(((ViewGroup) view).getChildAt(i), name);
    }

    /** The texts a user sees on the screen, top to bottom (an empty field shows its hint). */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence value = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (value != null && value.length() > 0)
                texts.add(value.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
