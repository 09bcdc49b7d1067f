/*
 * Robolectric tests that drive ScreenRecordingService through its binder with a SystemProjection
 * grant, and check the order of listener events, the MediaRecorder shadow's settings, the output
 * file and whether the service stops itself. bind builds a fresh service before each test and
 * registers one RecorderEvents as both listeners. start always enables the microphone. A start
 * completes asynchronously, so tests wait for onServiceTaskStarted before going on. The checks
 * right after pause, resume, discard and a recorder error run without waiting, so they expect
 * those callbacks to have come by the time the call returns.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;

import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One SystemProjection per test; its stopped flag shows whether the service stopped the
     * projection.
     */
    private final SystemProjection system = new SystemProjection();
    private final RecorderEvents listener = new RecorderEvents();
    private ScreenRecordingService service;
    private String path;

    @Before
    public void bind() {
        Intent intent = new Intent(app, ScreenRecordingService.class);
        // Checks that the manifest declares the service, so the intent resolves as it would on a
        // device.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ScreenRecordingService created = Robolectric.buildService(ScreenRecordingService.class, intent).create().get();
        // The service is reached through what onBind returns, as a bound client would reach it.
        service = ((ScreenRecordingServiceBinder) created.onBind(intent)).getService();
        service.setListeners(listener, listener);
        // The recordings folder is not created here; the first test checks that starting a
        // recording creates it.
        path = new File(app.getFilesDir(), "recordings/round.mp4").getPath();
    }

    private void start(int quality, float bitrateFactor, SystemProjection projection) {
        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.videoQuality = quality;
        settings.customBitrateFactor = bitrateFactor;
        settings.enableMicrophone = true;
        // Passes RESULT_OK and the Intent carrying SystemProjection's binder, as the consent
        // screen's result.
        service.startRecording(SystemProjection.RESULT_CODE, settings, projection.grant(), path);
    }

    private MediaRecorder recorder() {
        // Reads the private mMediaRecorder field by reflection; the tests expect it to be null
        // once a recording has ended.
        return ReflectionHelpers.getField(service, "mMediaRecorder");
    }

    private void startAndAwait() throws Exception {
        start(VideoQualityType.SD.ordinal(), 0, system);
        assertTrue(listener.await("onServiceTaskStarted"));
    }

    @Test
    public void startRecordsTheScreenIntoTheFileAndABadQualityFails() throws Exception {
        // HD with a custom factor of 0.2, which takes the place of HD's own 0.12.
        start(VideoQualityType.HD.ordinal(), 0.2f, system);
        assertTrue(listener.await("onServiceTaskStarted"));
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted"), listener.events);
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        assertTrue(new File(path).getParentFile().isDirectory());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder.getAudioSource());
        // The default test screen is 320 by 470 pixels; HD's 720 exceeds its short side, so the
        // scale stays 1 and both even sides are kept, giving 320*470*30*0.2 = 902,400 bits per
        // second.
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(470, recorder.getVideoHeight());
        assertEquals((int) (320 * 470 * 30 * 0.2f), recorder.getVideoEncodingBitRate());
        assertEquals(44_100, recorder.getAudioSamplingRate());

        listener.events.clear();
        // values().length is one past the last quality index, so no quality matches: the start
        // must fail with UNKNOWN and the service must stop itself.
        start(VideoQualityType.values().length, 0, system);
        assertTrue(listener.await("onServiceTaskEnded"));
        assertEquals(Arrays.asList("onStartRecordingFailed:UNKNOWN", "onServiceTaskEnded"), listener.events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void profileKeepsTheScreenAspectAtTheQualitySize() {
        // 360 by 640 dp at xxhdpi (3x) is 1080 by 1920 pixels. For SD the scale is 480/1080, so
        // the height is round(853.33) = 853, and clearing the low bit gives 852.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        RecorderProfile sd = RecorderProfile.getRecorderProfile(app, VideoQualityType.SD, 0);
        assertEquals(480, sd.width);
        assertEquals(852, sd.height);
        assertEquals(30, sd.videoFrameRate);
        // SD's own factor of 0.10 applies because the custom factor is 0, about 1.23 million bits
        // per second.
        assertEquals((int) (480 * 852 * 30 * VideoQualityType.SD.bitrateFactor), sd.videoBitRate);
        // Scale min(1, 1080/1080) = 1 keeps the screen size, and the custom 0.3 replaces FULL_HD's
        // 0.15.
        RecorderProfile fullHd = RecorderProfile.getRecorderProfile(app, VideoQualityType.FULL_HD, 0.3f);
        assertEquals(1080, fullHd.width);
        assertEquals(1920, fullHd.height);
        assertEquals((int) (1080 * 1920 * 30 * 0.3f), fullHd.videoBitRate);
    }

    @Test
    public void pauseAndResumeAreReported() throws Exception {
        startAndAwait();
        // Checked with no wait after the calls return.
        service.pauseRecording();
        service.resumeRecording();
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted", "onPauseRecordingSuccess",
                "onResumeRecordingSuccess"), listener.events);
    }

    @Test
    public void stopReportsTheFileAndEndsTheTask() throws Exception {
        startAndAwait();
        service.stopRecording();
        // Stop reports the path before ending the task, and SystemProjection's stopped flag shows
        // that the service stopped the projection.
        assertTrue(listener.await("onServiceTaskEnded"));
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted", "onStopRecordingSuccess",
                "onRecordingAvailable:" + path, "onServiceTaskEnded"), listener.events);
        assertNull(recorder());
        assertTrue(system.stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void discardDeletesTheFileAndEndsTheTask() throws Exception {
        startAndAwait();
        // What the encoder has written so far: Robolectric's recorder writes nothing.
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
        // The bytes written above give discard a file to delete; discard must remove it before
        // reporting.
        service.discardRecording();
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted", "onDiscardRecordingSuccess",
                "onServiceTaskEnded"), listener.events);
        assertNull(recorder());
        assertTrue(system.stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRecorderErrorOrAnOutsideStopEndsTheRecording() throws Exception {
        startAndAwait();
        MediaRecorder recorder = recorder();
        // Fires the recorder's error listener; the teardown is checked right away, with no wait.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted", "onRecordingFailed:UNKNOWN",
                "onServiceTaskEnded"), listener.events);
        assertNull(recorder());
        assertTrue(system.stopped);

        listener.events.clear();
        // A fresh projection whose callback the test can fire; this start also shows that the
        // service records again after an error.
        SystemProjection outside = new SystemProjection();
        start(VideoQualityType.SD.ordinal(), 0, outside);
        assertTrue(listener.await("onServiceTaskStarted"));
        // Ends the projection from outside, and the service must end its task with no stop or
        // discard callback.
        outside.stopFromOutside();
        assertTrue(listener.await("onServiceTaskEnded"));
        assertEquals(Arrays.asList("onStartRecordingSuccess", "onServiceTaskStarted", "onServiceTaskEnded"), listener.events);
        assertNull(recorder());
    }
}
