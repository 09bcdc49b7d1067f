/*
 * Plays the Unity side against each plugin in turn and prints what comes back: the launch URI, the
 * age-gating test types, a screen recording and the consent flow. The activity built first hosts
 * all of them, and each part waits for its callback by idling the main looper, as the tests do.
 * The consent part keeps an order: setup, the privacy-policy form, an answer, the UMP targeted-ads
 * form, then consentData, each event taken with next() before the following call.
 */
package com.zaldevio.ultimategolf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.preference.PreferenceManager;

import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.internal.RecorderEvents;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingServiceBinder;
import com.priterex.screenrecorderkit.videorecorder.internal.SystemProjection;
import com.velsavio.bacon.unity.BaconWrapper;
import com.velsavio.bacon.unity.ConsentEvents;
import com.velsavio.consentserver.ConsentServer;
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
        // setAccessible lets invoke work whatever the method's visibility, and invoke(null) works
        // because the method is static.
        nativeString.setAccessible(true);
        ActivityController<ZaldeVioPlayerActivity> controller = Robolectric.buildActivity(ZaldeVioPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://course/7"))).setup();
        ZaldeVioPlayerActivity activity = controller.get();
        System.out.println("getNativeString: " + nativeString.invoke(null));
        // Prints null, as the launch URI is handed out only once.
        System.out.println("getNativeString again: " + nativeString.invoke(null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ultimategolf://challenge/42")));
        // The new intent is stored, so this read gives the challenge URI in intent form.
        System.out.println("getNativeString after a new intent: " + nativeString.invoke(null));

        AgeGatingAndroidPlugin ageGating = new AgeGatingAndroidPlugin(activity);
        // Types 1 and 3 give fake statuses, 9 the invalid-type error and 0 the real service's
        // error; each result is printed as it comes.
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
        // Creating the service and calling onBind directly gives the service object from its
        // binder with no connection in between.
        ScreenRecordingService recorder = ((ScreenRecordingServiceBinder) Robolectric.buildService(ScreenRecordingService.class,
                recorderIntent).create().get().onBind(recorderIntent)).getService();
        RecorderEvents events = new RecorderEvents();
        // One RecorderEvents takes both listener roles, so all recorder events land in one list.
        recorder.setListeners(events, events);
        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.videoQuality = 1;
        settings.enableMicrophone = true;
        String path = new File(activity.getFilesDir(), "recordings/round.mp4").getPath();
        recorder.startRecording(SystemProjection.RESULT_CODE, settings, new SystemProjection().grant(), path);
        // Stop only after the start event, and print only after the end event, so the list holds
        // the whole recording.
        events.await("onServiceTaskStarted");
        recorder.stopRecording();
        events.await("onServiceTaskEnded");
        System.out.println("screen recording: " + events.events);

        // Consent, against the stand-in server: set up with an offline token under UMP, show the
        // forms, answer the privacy policy and read the consent data.
        ConsentServer server = ConsentServer.start(0, "game-token-key");
        ConsentEvents consent = new ConsentEvents();
        BaconWrapper.setDebugNetworkOrigin("203.0.113.7", null);
        // The key matches the one the server was started with, DE gives GDPR targeted ads with
        // ASK, and cmp type 0 is UMP as BaconWrapperTest names it.
        BaconWrapper.setup(activity, "player-1", 0, null, "game-token-key", "golf", null, 3600L, null, server.getUrl(),
                "DE", true, 10, 0, false, consent.callback);
        System.out.println("consent setup: " + consent.next());
        // Type 1, the privacy policy, goes back to the game even under UMP.
        BaconWrapper.showConsentFormIfRequired(1, activity);
        System.out.println("consent form for the privacy policy: " + consent.next());
        BaconWrapper.setUserAnswer(1, true);
        // UMP's form: the stand-in shows nothing, so the answer it would leave is written here.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "CQTEST").putString("IABTCF_PurposeConsents", "1111111111").commit();
        // EEA debug geography makes the targeted-ads form (type 0) go through UMP and read the
        // preferences written above.
        BaconWrapper.setTestDeviceGeography(activity, 1);
        BaconWrapper.showConsentFormIfRequired(0, activity);
        System.out.println("consent form for targeted ads: " + consent.next());
        BaconWrapper.consentData();
        System.out.println("consent data: " + consent.next());
        server.stop();
    }
}
