package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for UMP's consent information (see UserMessagingPlatform): it keeps the debug geography
 * of the last update and whether consent was obtained in the app's own preferences.
 */
public class ConsentInformation {
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * Real UMP asks its servers here and may call onFailure; this stub never does, only storing
     * the debug geography and calling onSuccess at once.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        preferences.edit().putInt("debugGeography", parameters.debugSettings.debugGeography).apply();
        onSuccess.onConsentInfoUpdateSuccess();
    }

    int getDebugGeography() {
        return preferences.getInt("debugGeography", ConsentDebugSettings.DEBUG_GEOGRAPHY_DISABLED);
    }

    boolean isFormRequired() {
        return getDebugGeography() == ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA && !preferences.getBoolean("consentObtained", false);
    }

    void obtainConsent() {
        preferences.edit().putBoolean("consentObtained", true).apply();
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
