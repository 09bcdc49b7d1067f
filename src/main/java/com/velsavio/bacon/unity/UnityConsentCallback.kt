/*
 * Receives BaconWrapper's SDK results as flat values Unity can marshal: enum ordinals as ints,
 * consents as int arrays, consent mode as a name-to-int map, and strings that are empty rather
 * than null.
 */
package com.velsavio.bacon.unity

interface UnityConsentCallback {
    /**
     * taConsent and ppConsent are seven-int arrays in the order serializeConsent writes them.
     * taConsentMode holds four 0 or 1 flags keyed by name, and taTcfString is empty when the
     * TargetedAds consent has none.
     */
    fun onSetupSuccess(
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String
    )

    fun onSetupFailure(errorCode: Int, errorMsg: String)

    fun onSetUserAnswerFailure(errorCode: Int, errorMsg: String)

    /**
     * consentType is a ConsentType ordinal. The consent arrays are always the TargetedAds and
     * PrivacyPolicy ones, whatever type the event concerns.
     */
    fun onShowConsentFormIfRequiredSuccess(
        consentType: Int,
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String
    )

    /**
     * Failure variants append the SDK's error code and message after the same consent fields that
     * success sends.
     */
    fun onShowConsentFormIfRequiredFailure(
        consentType: Int,
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String,
        errorCode: Int,
        errorMsg: String
    )

    /**
     * Carries only the consent type ordinal, with no consent data.
     */
    fun onShowConsentFormIfRequiredExternally(consentType: Int)

    fun onManageConsentFormSuccess(
        consentType: Int,
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String
    )

    fun onManageConsentFormFailure(
        consentType: Int,
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String,
        errorCode: Int,
        errorMsg: String
    )

    fun onManageConsentFormExternally(consentType: Int)

    /**
     * Carries the same fields as onSetupSuccess.
     */
    fun onConsentDataSuccess(
        taConsent: IntArray,
        taConsentMode: Map<String, Int>,
        taTcfString: String,
        ppConsent: IntArray,
        fbCountryCode: String,
        fbSubdivisionCode: String
    )

    fun onConsentDataFailure(errorCode: Int, errorMsg: String)
}
