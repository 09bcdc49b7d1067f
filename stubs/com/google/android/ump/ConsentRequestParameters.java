/*
 * Unlike UMP's, this stub's builder takes only debug settings, with no under-age-of-consent tag.
 */
package com.google.android.ump;

/**
 * Stand-in for UMP's request parameters (see UserMessagingPlatform): only the debug settings.
 */
public class ConsentRequestParameters {
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
