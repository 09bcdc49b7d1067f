package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

/**
 * Plays the system's side of a media projection, which Robolectric lacks: the Intent that the
 * consent screen returns carries a projection binder, which keeps the callback the app's projection
 * registers, so that the projection can be stopped from outside.
 */
public class SystemProjection {
    public static final int RESULT_CODE = Activity.RESULT_OK;
    private IMediaProjectionCallback callback;
    public volatile boolean stopped;

    public Intent grant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": callback = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": stopped = true; return null;
                        case "asBinder": return binder;
                        case "applyVirtualDisplayFlags": return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /** The user ends the projection from the system's UI. */
    public void stopFromOutside() throws RemoteException {
        callback.onStop();
    }
}
