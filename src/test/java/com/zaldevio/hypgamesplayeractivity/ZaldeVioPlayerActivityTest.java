/*
 * Checks ZaldeVioPlayerActivity under Robolectric: its static getNativeString hands out the launch
 * intent once and then null until onNewIntent stores the next, and its lifecycle and touch
 * overrides log instead of failing.
 */
package com.zaldevio.hypgamesplayeractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZaldeVioPlayerActivityTest
{
    @Test
    public void launchUriIsHandedOutOnceAndANewIntentReplacesIt()
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://course/7"));
        ActivityController<ZaldeVioPlayerActivity> controller = Robolectric.buildActivity(ZaldeVioPlayerActivity.class, launch).setup();

        // The value is the whole intent in URI form with its component, not just the data URI.
        assertEquals("ultimategolf://course/7#Intent;component=com.zaldevio.ultimategolf/"
                + "com.zaldevio.hypgamesplayeractivity.ZaldeVioPlayerActivity;end", ZaldeVioPlayerActivity.getNativeString());
        // Taking the value clears it, so a second read gives null.
        assertNull(ZaldeVioPlayerActivity.getNativeString());

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://course/9"));
        controller.newIntent(next);
        // Both the stored string and getIntent follow the new intent, so onNewIntent also replaces
        // the activity's intent.
        assertEquals(next.toUri(Intent.URI_ALLOW_UNSAFE), ZaldeVioPlayerActivity.getNativeString());
        assertEquals(next, controller.get().getIntent());
    }

    @Test
    public void survivesThrowsFromSuperPauseAndStopAndReportsEveryTouch()
    {
        // Never attached, so the framework's own onPause and onStop throw on the missing application.
        ZaldeVioPlayerActivity detached = new ZaldeVioPlayerActivity();
        detached.onPause();
        detached.onStop();
        // One log line per swallowed throw, so two calls give two lines.
        assertEquals(2, ShadowLog.getLogsForTag("ZaldeVioPlayerActivity").size());

        ZaldeVioPlayerActivity activity = Robolectric.buildActivity(ZaldeVioPlayerActivity.class).setup().get();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 10, 10, 0));
        // Each dispatched event, down and up, is reported once to the touch reporter, one line
        // each.
        assertEquals(2, ShadowLog.getLogsForTag("SafeDK").size());
    }
}
