/*
 * Implements both recorder listener interfaces and records every callback as a string, in order,
 * so that a test can compare the whole sequence at once. await lets the test thread block until an
 * event arrives while still running the Robolectric main looper, because callbacks may come on any
 * thread.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caller's listeners: each call is kept as its name, with its arguments after a colon.
 */
public class RecorderEvents implements IVideoRecorderListener, IServiceTaskStatusListener {
    /**
     * A copy-on-write list, because callbacks can add entries from another thread while the test
     * thread reads or clears the list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Waits, running the main looper, until the event has come. */
    public boolean await(String event) throws InterruptedException {
        // At most 500 rounds of 10 ms, so about five seconds, before returning false.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.contains(event);
    }

    @Override public void onStartRecordingSuccess() { events.add("onStartRecordingSuccess"); }
    /**
     * Only the error code is kept, not the message, so that tests match on it exactly.
     */
    @Override public void onStartRecordingFailed(String error, String errorMessage) { events.add("onStartRecordingFailed:" + error); }
    @Override public void onPauseRecordingSuccess() { events.add("onPauseRecordingSuccess"); }
    @Override public void onResumeRecordingSuccess() { events.add("onResumeRecordingSuccess"); }
    @Override public void onStopRecordingSuccess() { events.add("onStopRecordingSuccess"); }
    @Override public void onRecordingAvailable(String path) { events.add("onRecordingAvailable:" + path); }
    @Override public void onDiscardRecordingSuccess() { events.add("onDiscardRecordingSuccess"); }
    @Override public void onRecordingFailed(String error, String errorMessage) { events.add("onRecordingFailed:" + error); }
    @Override public void onServiceTaskStarted() { events.add("onServiceTaskStarted"); }
    @Override public void onServiceTaskEnded() { events.add("onServiceTaskEnded"); }
}
