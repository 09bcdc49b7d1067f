/*
 * Checks AgeGatingAndroidPlugin.getDeniedStatus across its test types, each call on a new
 * Robolectric activity. deniedStatus makes one call, idles the main looper until the callback has
 * fired, requires that the callback ran on the main thread, and parses the JSON it handed over.
 */
package com.zaldevio.agegating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeGatingAndroidPluginTest {

    private JSONObject deniedStatus(int ageLimit, int testType) throws Exception {
        AgeGatingAndroidPlugin plugin = new AgeGatingAndroidPlugin(Robolectric.buildActivity(Activity.class).setup().get());
        // One-element arrays, since a lambda can only write through effectively final locals; the
        // test thread reads them after the loop.
        final String[] result = new String[1];
        final boolean[] onMainThread = new boolean[1];
        plugin.getDeniedStatus(ageLimit, json -> {
            result[0] = json;
            onMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
        }, testType, true);
        // Sleeping before idling lets work posted from another thread reach the main looper; 500
        // rounds of 10 ms give about five seconds before assertNotNull fails.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        assertTrue(onMainThread[0]);
        return new JSONObject(result[0]);
    }

    @Test
    public void fakeStatusesGiveEligibilityAndDenial() throws Exception {
        JSONObject verified = deniedStatus(13, 1);
        assertTrue(verified.getBoolean("isEligible"));
        assertFalse(verified.getBoolean("isDenied"));

        JSONObject under13 = deniedStatus(13, 3);
        assertTrue(under13.getBoolean("isDenied"));
        // Type 3 reports an upper age of 12: denied for an age limit of 13, not for 12.
        assertEquals(12, under13.getInt("upperAge"));
        assertFalse(deniedStatus(12, 3).getBoolean("isDenied"));
    }

    @Test
    public void unknownTestTypeIsApiUnavailable() throws Exception {
        JSONObject result = deniedStatus(13, 9);
        assertTrue(result.getBoolean("apiUnavailable"));
        assertEquals("Invalid test type param", result.getString("errorMessage"));
        assertFalse(result.has("isEligible"));
    }

    @Test
    public void realManagerWithoutPlayStoreReportsTheFailure() throws Exception {
        // Type 0 asks the real age signals service, which fails under Robolectric with an error
        // message but, unlike type 9, without apiUnavailable.
        JSONObject result = deniedStatus(13, 0);
        assertTrue(result.getString("errorMessage").contains("Age Signals Error"));
        assertFalse(result.has("apiUnavailable"));
    }
}
