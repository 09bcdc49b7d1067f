package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.util.DisplayMetrics;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;

/**
 * The frame size, bit rate and frame rate the recorder encodes at.
 */
public class RecorderProfile {
    private static final int FRAME_RATE = 30;

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;

    /**
     * Keeps the screen's aspect with the shorter side at the quality's size, never above the
     * screen's own, and both sides even as the encoder needs.
     */
    public static RecorderProfile getRecorderProfile(Context context, VideoQualityType quality, float customBitrateFactor) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenShortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float scale = Math.min(1f, (float) quality.shortSide / screenShortSide);

        RecorderProfile profile = new RecorderProfile();
        profile.width = Math.round(metrics.widthPixels * scale) & ~1;
        profile.height = Math.round(metrics.heightPixels * scale) & ~1;
        profile.videoFrameRate = FRAME_RATE;
        float bitrateFactor = customBitrateFactor > 0 ? customBitrateFactor : quality.bitrateFactor;
        profile.videoBitRate = (int) (profile.width * profile.height * FRAME_RATE * bitrateFactor);
        return profile;
    }
}
