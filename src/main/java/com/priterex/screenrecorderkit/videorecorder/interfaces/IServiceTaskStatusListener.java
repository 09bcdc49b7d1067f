package com.priterex.screenrecorderkit.videorecorder.interfaces;

/**
 * Told when the recording service starts its task and when it ends it.
 */
public interface IServiceTaskStatusListener {
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
