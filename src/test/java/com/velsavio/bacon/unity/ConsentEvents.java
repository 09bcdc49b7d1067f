package com.velsavio.bacon.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unity's side of the consent callback: each call is kept as its name and its arguments, a consent
 * snapshot as "[TargetedAds] {consent mode} tcf [PrivacyPolicy] country/subdivision".
 */
public class ConsentEvents implements UnityConsentCallback {
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Waits, running the main looper, for the next event, and takes it. */
    public String next() throws InterruptedException {
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.isEmpty() ? null : events.remove(0);
    }

    private static String snapshot(int[] taConsent, Map<String, Integer> taConsentMode, String taTcfString,
            int[] ppConsent, String fbCountryCode, String fbSubdivisionCode) {
        return Arrays.toString(taConsent) + " " + new TreeMap<>(taConsentMode) + " " + taTcfString + " "
                + Arrays.toString(ppConsent) + " " + fbCountryCode + "/" + fbSubdivisionCode;
    }

    @Override
    public void onSetupSuccess(int[] taConsent, Map<String, Integer> taConsentMode, String taTcfString, int[] ppConsent,
            String fbCountryCode, String fbSubdivisionCode) {
        events.add("onSetupSuccess " + snapshot(taConsent, taConsentMode, taTcfString, ppConsent, fbCountryCode, fbSubdivisionCode));
    }

    @Override
    public void onSetupFailure(int errorCode, String errorMsg) {
        events.add("onSetupFailure " + errorCode + " " + errorMsg);
    }

    @Override
    public void onSetUserAnswerFailure(int errorCode, String errorMsg) {
        events.add("onSetUserAnswerFailure " + errorCode + " " + errorMsg);
    }

    @Override
    public void onShowConsentFormIfRequiredSuccess(int consentType, int[] taConsent, Map<String, Integer> taConsentMode,
            String taTcfString, int[] ppConsent, String fbCountryCode, String fbSubdivisionCode) {
        events.add("onShowConsentFormIfRequiredSuccess " + consentType + " "
                + snapshot(taConsent, taConsentMode, taTcfString, ppConsent, fbCountryCode, fbSubdivisionCode));
    }

    @Override
    public void onShowConsentFormIfRequiredFailure(int consentType, int[] taConsent, Map<String, Integer> taConsentMode,
            String taTcfString, int[] ppConsent, String fbCountryCode, String fbSubdivisionCode, int errorCode, String errorMsg) {
        events.add("onShowConsentFormIfRequiredFailure " + consentType + " " + errorCode + " " + errorMsg);
    }

    @Override
    public void onShowConsentFormIfRequiredExternally(int consentType) {
        events.add("onShowConsentFormIfRequiredExternally " + consentType);
    }

    @Override
    public void onManageConsentFormSuccess(int consentType, int[] taConsent, Map<String, Integer> taConsentMode,
            String taTcfString, int[] ppConsent, String fbCountryCode, String fbSubdivisionCode) {
        events.add("onManageConsentFormSuccess " + consentType + " "
                + snapshot(taConsent, taConsentMode, taTcfString, ppConsent, fbCountryCode, fbSubdivisionCode));
    }

    @Override
    public void onManageConsentFormFailure(int consentType, int[] taConsent, Map<String, Integer> taConsentMode,
            String taTcfString, int[] ppConsent, String fbCountryCode, String fbSubdivisionCode, int errorCode, String errorMsg) {
        events.add("onManageConsentFormFailure " + consentType + " " + errorCode + " " + errorMsg);
    }

    @Override
    public void onManageConsentFormExternally(int consentType) {
        events.add("onManageConsentFormExternally " + consentType);
    }

    @Override
    public void onConsentDataSuccess(int[] taConsent, Map<String, Integer> taConsentMode, String taTcfString, int[] ppConsent,
            String fbCountryCode, String fbSubdivisionCode) {
        events.add("onConsentDataSuccess " + snapshot(taConsent, taConsentMode, taTcfString, ppConsent, fbCountryCode, fbSubdivisionCode));
    }

    @Override
    public void onConsentDataFailure(int errorCode, String errorMsg) {
        events.add("onConsentDataFailure " + errorCode + " " + errorMsg);
    }
}
