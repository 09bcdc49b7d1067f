package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for SafeDK's touch reporting, which no registry serves. It sends nothing anywhere: each
 * reported touch is only logged under the tag "SafeDK".
 */
public class DetectTouchUtils
{
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent motionEvent)
    {
        Log.d("SafeDK", sdkPackage + " touch " + MotionEvent.actionToString(motionEvent.getAction()) + " in " + activity.getClass().getSimpleName());
    }
}
