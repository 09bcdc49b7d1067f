/*
 * Unity player activity that captures the URI form of the intent that launched or relaunched it,
 * keeping the latest in a static field that getNativeString() hands out once. It also logs, rather
 * than rethrows, anything thrown by the superclass's onPause and onStop, and routes touches
 * through a SafeDK helper.
 */
package com.zaldevio.hypgamesplayeractivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class ZaldeVioPlayerActivity extends MessagingUnityPlayerActivity
{
    // Intent URI of the latest launch, consumed once by getNativeString()
    static String lastNativeString;

    /**
     * A synchronized static method locks the class object, the same monitor the intent handlers
     * use, so a read-and-clear cannot interleave with a write; a second call returns null until a
     * new intent arrives.
     */
    static synchronized String getNativeString()
    {
        String last = lastNativeString;
        lastNativeString = null;
        return last;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent); // keeps getIntent returning most recent
        String uri = intent.toUri(Intent.URI_ALLOW_UNSAFE);
        if (uri != null)
        {
            synchronized (ZaldeVioPlayerActivity.class)
            {
                // An unread earlier URI is overwritten, so only the newest is kept.
                lastNativeString = uri; // full intent URI
            }
        }

        // The URI is stored before the superclass handles the intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The launch URI is captured before super.onCreate runs.
        Intent intent = getIntent();
        if (intent != null)
        {
            String uri = intent.toUri(Intent.URI_ALLOW_UNSAFE);
            if (uri != null)
            {
                synchronized (ZaldeVioPlayerActivity.class)
                {
                    lastNativeString = uri; // full intent URI
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        // Guard against crashes thrown by the super implementation
        try
        {
            // Catching Throwable covers Errors as well as exceptions; the activity then carries on
            // without rethrowing.
            super.onPause();
        }
        catch (Throwable throwable)
        {
            Log.wtf("ZaldeVioPlayerActivity", "Something bad happened while trying to process onPause", throwable);
        }
    }

    @Override
    protected void onStop()
    {
        // Handled the same way as onPause()
        try
        {
            super.onStop();
        }
        catch (Throwable throwable)
        {
            Log.wtf("ZaldeVioPlayerActivity", "Something bad happened while trying to process onStop", throwable);
        }
    }

    // Reports touch events to SafeDK before normal dispatch.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        // The string argument names the Firebase Messaging package; the touch is then dispatched
        // as usual, and that result is returned.
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
