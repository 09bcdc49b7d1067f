package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform, a consent service for ads that no registry serves.
 * It shows nothing and writes no TCF data: a form is required while the debug geography of the last
 * consent info update is EEA and no consent was obtained yet, and showing a form marks consent
 * obtained.
 */
public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (information.isFormRequired()) {
            information.obtainConsent();
        }
        listener.onConsentFormDismissed(null);
    }

    /** The privacy options form is there only where the debug geography is EEA. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (information.getDebugGeography() != ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA) {
            listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION, "Privacy options form is not required."));
            return;
        }
        information.obtainConsent();
        listener.onConsentFormDismissed(null);
    }
}
