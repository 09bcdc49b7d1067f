package com.zaldevio.ultimategolf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.internal.RecorderEvents;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingServiceBinder;
import com.priterex.screenrecorderkit.videorecorder.internal.SystemProjection;
import com.zaldevio.agegating.AgeGatingAndroidPlugin;
import com.zaldevio.hypgamesplayeractivity.ZaldeVioPlayerActivity;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Unity's part against each job and prints what it returns. Run it with
 * mvn -q test -Pexample; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Unity reads the launch URI through a static call, as reflection reaches it.
        Method nativeString = ZaldeVioPlayerActivity.class.getDeclaredMethod("getNativeString");
        nativeString.setAccessible(true);
        ActivityController<ZaldeVioPlayerActivity> controller = Robolectric.buildActivity(ZaldeVioPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://course/7"))).setup();
        ZaldeVioPlayerActivity activity = controller.get();
        System.out.println("getNativeString: " + nativeString.invoke(null));
        System.out.println("getNativeString again: " + nativeString.invoke(null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://challenge/42")));
        System.out.println("getNativeString after a new intent: " + nativeString.invoke(null));

        AgeGatingAndroidPlugin ageGating = new AgeGatingAndroidPlugin(activity);
        for (int testType : new int[] {1, 2, 3, 9, 0}) {
            final String[] result = new String[1];
            ageGating.getDeniedStatus(13, json -> result[0] = json, testType, false);
            for (int i = 0; i < 1000 && result[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("getDeniedStatus(13, testType " + testType + "): " + result[0]);
        }

        // A recording: bind the service, start with the projection the system grants, then stop.
        Intent recorderIntent = new Intent(activity, ScreenRecordingService.class);
        ScreenRecordingService recorder = ((ScreenRecordingServiceBinder) Robolectric.buildService(ScreenRecordingService.class,
                recorderIntent).create().get().onBind(recorderIntent)).getService();
        RecorderEvents events = new RecorderEvents();
        recorder.setListeners(events, events);
        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.videoQuality = 1;
        settings.enableMicrophone = true;
        String path = new File(activity.getFilesDir(), "recordings/round.mp4").getPath();
        recorder.startRecording(SystemProjection.RESULT_CODE, settings, new SystemProjection().grant(), path);
        events.await("onServiceTaskStarted");
        recorder.stopRecording();
        events.await("onServiceTaskEnded");
        System.out.println("screen recording: " + events.events);
    }
}
