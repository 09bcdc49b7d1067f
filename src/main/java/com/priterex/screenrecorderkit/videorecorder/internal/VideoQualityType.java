package com.priterex.screenrecorderkit.videorecorder.internal;

/**
 * The qualities that VideoRecorderSettings.videoQuality indexes, by the frame's shorter side and
 * the bits per pixel per frame each encodes at.
 */
public enum VideoQualityType {
    SD(480, 0.10f),
    HD(720, 0.12f),
    FULL_HD(1080, 0.15f);

    public final int shortSide;
    public final float bitrateFactor;

    VideoQualityType(int shortSide, float bitrateFactor) {
        this.shortSide = shortSide;
        this.bitrateFactor = bitrateFactor;
    }
}
