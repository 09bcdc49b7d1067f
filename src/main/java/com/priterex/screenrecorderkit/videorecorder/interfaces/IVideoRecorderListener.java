package com.priterex.screenrecorderkit.videorecorder.interfaces;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;

/**
 * What the recording service reports of a recording. Calls may come on any thread.
 */
public interface IVideoRecorderListener {
    void onStartRecordingSuccess();

    void onStartRecordingFailed(@Error String error, String errorMessage);

    void onPauseRecordingSuccess();

    void onResumeRecordingSuccess();

    void onStopRecordingSuccess();

    void onRecordingAvailable(String path);

    void onDiscardRecordingSuccess();

    void onRecordingFailed(@Error String error, String errorMessage);
}
