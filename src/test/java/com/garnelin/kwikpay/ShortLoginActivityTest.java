package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.models.SecureData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The PIN log-in of a remembered user (J3): the PIN opens the stored password, which logs in; a
 * wrong PIN is refused on the device and counted; "not me" forgets the stored login; a kept
 * picture shows once the permission the screen asks for is granted.
 */
public class ShortLoginActivityTest extends AppTestBase {
    private ShortLoginActivity pinLogin;

    @Before
    public void rememberAnn() {
        // As "remember me" on the login screen keeps it.
        rememberLogin("ANN01", "ann-pass", "1234");
        pinLogin = Robolectric.buildActivity(ShortLoginActivity.class).setup().get();
    }

    private void tryPin(String pin) {
        type(pinLogin, R.id.txtPin, pin);
        pinLogin.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void thePinAloneLogsTheRememberedUserIn() {
        assertEquals("ANN0****", ((TextView) pinLogin.findViewById(R.id.unique_id)).getText().toString());
        tryPin("1234");

        MainActivity main = follow(pinLogin, MainActivity.class);
        assertEquals(2, main.getIntent().getLongExtra("customer_id", 0));
        assertTrue(new APIManager(main).checkTokensAreStillValid());
    }

    @Test
    public void wrongPinsAreRefusedOnTheDeviceAndCountTowardTheLimit() {
        tryPin("123");
        assertEquals(pinLogin.getString(R.string.error_auth_pin_failure), ShadowToast.getTextOfLatestToast());
        for (String pin : new String[]{"9999", "1243"}) {
            tryPin(pin);
            assertEquals(pinLogin.getString(R.string.error_auth_login_failure), ShadowToast.getTextOfLatestToast());
            assertEquals("", ((TextView) pinLogin.findViewById(R.id.txtPin)).getText().toString());
        }
        // The fourth attempt (Constants.FAIL_ATTEMPTS) counts the short PIN too.
        tryPin("4321");
        assertEquals(pinLogin.getString(R.string.error_auth_fail_attempts), ShadowToast.getTextOfLatestToast());

        settle();
        assertNull(shadowOf(pinLogin).getNextStartedActivity());
    }

    @Test
    public void aKeptAvatarShowsOnceThePermissionAskedForIsGranted() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        stored.load();
        stored.setImagePath(photo.getPath());
        stored.save();

        ActivityController<ShortLoginActivity> screen = Robolectric.buildActivity(ShortLoginActivity.class).setup();
        // the user grants what the screen asks for, and comes back to it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        screen.pause().resume();
        assertTrue(((ImageView) screen.get().findViewById(R.id.user_profile)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void notMeForgetsTheStoredLoginAndOpensTheFullLogin() {
        pinLogin.findViewById(R.id.btn_forget).performClick();

        follow(pinLogin, LoginActivity.class);
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        stored.load();
        assertFalse(stored.isValid());
    }
}
