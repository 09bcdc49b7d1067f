package com.priterex.screenrecorderkit.videorecorder.internal;

import android.os.Binder;

/**
 * What onBind returns: it hands the bound caller the service itself.
 */
public class ScreenRecordingServiceBinder extends Binder {
    private final ScreenRecordingService mService;

    public ScreenRecordingServiceBinder(ScreenRecordingService service) {
        mService = service;
    }

    public ScreenRecordingService getService() {
        return mService;
    }
}
