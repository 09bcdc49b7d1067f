package com.zaldevio.agegating;

/**
 * Called once per getDeniedStatus call. Every key is optional, so a reader must tolerate absent
 * ones.
 */
public interface AgeGatingAndroidCallback {
    /**
     * @param result JSON string with the age gating outcome
     *  isEligible -- true when a known status was received
     *  lowerAge -- 0 means unknown
     *  upperAge -- 0 means unknown
     *  isDenied -- true when the upper age is known and below the age limit
     *  errorMessage -- set when the check failed
     *  apiUnavailable -- set when the age signals API could not be used
     */
    void onResult(String result);
}
