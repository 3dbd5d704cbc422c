package com.garnelin.kwikpay.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short login rests on this: the remembered password is stored encrypted with the PIN, comes
 * back with that PIN, and a wrong PIN throws (which counts a failed attempt).
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDataTest {

    @Test
    public void storedPasswordOpensOnlyWithItsPin() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("secure_test", Context.MODE_PRIVATE);
        SecureData saved = new SecureData(prefs);
        saved.setUserLoginData("KP123456", "s3cret-pass", "4321");
        saved.save();
        assertFalse(prefs.getAll().toString().contains("s3cret-pass"));

        SecureData loaded = new SecureData(prefs);
        loaded.load();
        assertEquals("s3cret-pass", loaded.validatePassword("4321"));
        try {
            loaded.validatePassword("4322");
            fail("a wrong PIN must throw");
        } catch (Exception expected) {
            // the failed attempt ShortLoginActivity counts
        }
    }
}
