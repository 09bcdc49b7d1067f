package com.priterex.screenrecorderkit.videorecorder.datatypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The error codes the recorder reports to its listener.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Error {
    String UNKNOWN = "UNKNOWN";
}
