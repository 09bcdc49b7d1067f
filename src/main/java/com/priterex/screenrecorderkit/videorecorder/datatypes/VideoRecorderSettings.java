package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * What the caller asks of one recording.
 */
public class VideoRecorderSettings {
    /** Index into VideoQualityType. */
    public int videoQuality;
    /** Bits per pixel per frame; 0 or less keeps the quality's own. */
    public float customBitrateFactor;
    public boolean enableMicrophone;
    public boolean prioritiseAppAudio;
}
