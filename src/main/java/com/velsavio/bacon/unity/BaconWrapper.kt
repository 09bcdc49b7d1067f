/*
 * Bridges Unity's integer- and string-based calls to the Bacon Android consent SDK, and turns the
 * SDK's results back into flat values for Unity. Enum arguments arrive as ordinals and become SDK
 * enums by indexing values(), so both sides must keep the same enum order. setup builds the token,
 * API and CMP configs and registers one listener, and every callback of that listener reports
 * through the given UnityConsentCallback. The other entry points return nothing to Unity except
 * setDebugNetworkOrigin's Boolean, so any result they produce can reach Unity only through that
 * listener.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import android.util.Log
import com.velsavio.baconandroidsdk.BaconSDK
import com.velsavio.baconandroidsdk.api.ApiListener
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.config.ApiConfig
import com.velsavio.baconandroidsdk.model.config.CmpConfig
import com.velsavio.baconandroidsdk.model.config.CmpType
import com.velsavio.baconandroidsdk.model.config.HashingAlgorithm
import com.velsavio.baconandroidsdk.model.config.OfflineTokenGeneratorConfig
import com.velsavio.baconandroidsdk.model.config.TokenConfig
import com.velsavio.baconandroidsdk.model.config.TokenSource
import com.velsavio.baconandroidsdk.model.consent.Consent
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentMode
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.UMPDebugGeography

object BaconWrapper {

    private const val logTag: String = "BaconUnity"

    /**
     * Packs one consent into seven ints in a fixed order: the ordinals of consentType, popupType,
     * regulationPolicy, behaviour and userConsent, then boolConsent and readOnly as 1 or 0. For
     * example, boolConsent true and readOnly false end the array with 1, 0. The receiver reads by
     * position, so adding or reordering entries changes what every index means.
     */
    private fun serializeConsent(consent: Consent): IntArray {
        return intArrayOf(
            consent.consentType.ordinal,
            consent.popupType.ordinal,
            consent.regulationPolicy.ordinal,
            consent.behaviour.ordinal,
            consent.userConsent.ordinal,
            serializeBoolean(consent.boolConsent),
            serializeBoolean(consent.readOnly)
        )
    }

    /**
     * When the SDK data holds no consent of this type, a new Consent(consentType) is serialized
     * instead, so callers always get a seven-element array and never null.
     */
    private fun serializeConsent(consentType: ConsentType, consentData: ConsentData): IntArray {
        val consent = consentData.consents[consentType] ?: Consent(consentType)
        return serializeConsent(consent)
    }

    /**
     * Consent mode is read only from the TargetedAds consent, and a default ConsentMode() is used
     * when that consent or its consentMode is missing. Each of the four flags becomes 1 or 0 under
     * a fixed key that the receiver looks up by name.
     */
    private fun serializeConsentMode(consentData: ConsentData): Map<String, Int> {
        val consentMode = consentData.consents[ConsentType.TargetedAds]?.consentMode ?: ConsentMode()
        return mapOf(
            "analyticsStorage" to serializeBoolean(consentMode.analyticsStorage),
            "adStorage" to serializeBoolean(consentMode.adStorage),
            "adUserData" to serializeBoolean(consentMode.adUserData),
            "adPersonalization" to serializeBoolean(consentMode.adPersonalization)
        )
    }

    //region Setup
    @JvmStatic
    fun setup(
        activity: Activity,
        userId: String,
        tokenSource: Int,
        userToken: String?,
        offlineTokenKey: String?,
        offlineGameId: String?,
        userDateOfBirthEpochSecs: Long?,
        offlineTokenExpirationTimeSecs: Long?,
        hashingAlgorithm: Int?,
        endpointUrl: String,
        country: String?,
        includePlatformData: Boolean?,
        fetchTimeoutSeconds: Int?,
        cmpType: Int,
        underAgeOfConsent: Boolean,
        callback: UnityConsentCallback
    ) {
        Log.d(logTag, "Test1")
        val tokenConfig = if (TokenSource.values()[tokenSource] == TokenSource.EXTERNAL) {
            TokenConfig(
                TokenSource.EXTERNAL,
                userToken ?: ""
            )
        } else {
            TokenConfig(
                TokenSource.AUTO_GENERATED,
                offlineTokenGeneratorConfig = OfflineTokenGeneratorConfig(
                    offlineTokenKey ?: "",
                    offlineGameId ?: "",
                    userDateOfBirthEpochSecs,
                    offlineTokenExpirationTimeSecs,
                    hashingAlgorithm?.let { HashingAlgorithm.values()[it] }
                )
            )
        }
        Log.d(logTag, "Test2")

        // ApiConfig takes its arguments unchanged, and cmpType is an ordinal into CmpType. The
        // anonymous ApiListener below is the only listener this wrapper gives the SDK, so it is
        // the wrapper's only route for sending SDK results to Unity.
        BaconSDK.setup(
            activity,
            userId,
            tokenConfig,
            ApiConfig(endpointUrl, country, includePlatformData, fetchTimeoutSeconds),
            CmpConfig(CmpType.values()[cmpType], underAgeOfConsent),
            object : ApiListener {
                // Every data-carrying callback sends the same bundle: the TargetedAds consent
                // array, its consent mode map and its TCF string (empty when absent), the
                // PrivacyPolicy consent array, then the country and subdivision codes from
                // facebookLDUData, each empty when that data is null.
                override fun onSetupSuccess(consentData: ConsentData) {
                    Log.d(logTag, "Test4")
                    callback.onSetupSuccess(
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: ""
                    )
                }

                // Failures pass the SDK's numeric code and message through unchanged.
                override fun onSetupFailure(failure: Failure) {
                    Log.d(logTag, "onSetupFailure")
                    callback.onSetupFailure(failure.code, failure.message)
                }

                override fun onSetUserAnswerFailure(failure: Failure) {
                    Log.d(logTag, "onSetUserAnswerFailure")
                    callback.onSetUserAnswerFailure(failure.code, failure.message)
                }

                // consentType tells Unity which form the event concerns, but the arrays sent are
                // still the TargetedAds and PrivacyPolicy consents, whatever consentType is.
                override fun onShowConsentFormIfRequiredSuccess(
                    consentType: ConsentType,
                    consentData: ConsentData
                ) {
                    Log.d(logTag, "onShowConsentFormIfRequiredSuccess")
                    callback.onShowConsentFormIfRequiredSuccess(
                        consentType.ordinal,
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: ""
                    )
                }

                // Sends the same consent bundle as the success callback, followed by the error
                // code and message.
                override fun onShowConsentFormIfRequiredFailure(
                    consentType: ConsentType,
                    consentData: ConsentData,
                    failure: Failure
                ) {
                    Log.d(logTag, "onShowConsentFormIfRequiredFailure")
                    callback.onShowConsentFormIfRequiredFailure(
                        consentType.ordinal,
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: "",
                        failure.code,
                        failure.message
                    )
                }

                // Only the consent type ordinal is forwarded, and no consent data accompanies this
                // event.
                override fun onShowConsentFormIfRequiredExternally(consentType: ConsentType) {
                    Log.d(logTag, "onShowConsentFormIfRequiredExternally")
                    callback.onShowConsentFormIfRequiredExternally(consentType.ordinal)
                }

                override fun onManageConsentFormSuccess(
                    consentType: ConsentType,
                    consentData: ConsentData
                ) {
                    Log.d(logTag, "onManageConsentFormSuccess")
                    callback.onManageConsentFormSuccess(
                        consentType.ordinal,
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: ""
                    )
                }

                override fun onManageConsentFormFailure(
                    consentType: ConsentType,
                    consentData: ConsentData,
                    failure: Failure
                ) {
                    Log.d(logTag, "onManageConsentFormFailure")
                    callback.onManageConsentFormFailure(
                        consentType.ordinal,
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: "",
                        failure.code,
                        failure.message
                    )
                }

                override fun onManageConsentFormExternally(consentType: ConsentType) {
                    Log.d(logTag, "onManageConsentFormExternally")
                    callback.onManageConsentFormExternally(consentType.ordinal)
                }

                // Same bundle as onSetupSuccess, with no consent type attached.
                override fun onConsentDataSuccess(consentData: ConsentData) {
                    Log.d(logTag, "onConsentDataSuccess")
                    callback.onConsentDataSuccess(
                        serializeConsent(ConsentType.TargetedAds, consentData),
                        serializeConsentMode(consentData),
                        consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        consentData.facebookLDUData?.countryCode ?: "",
                        consentData.facebookLDUData?.subdivisionCode ?: ""
                    )
                }

                override fun onConsentDataFailure(failure: Failure) {
                    Log.d(logTag, "onConsentDataFailure")
                    callback.onConsentDataFailure(failure.code, failure.message)
                }
            }
        )
    }
    //endregion

    //region SetUserAnswer
    @JvmStatic
    fun setUserAnswer(type: Int, answer: Boolean) {
        // type is a ConsentType ordinal and must be in range, or the lookup throws before the SDK
        // is called.
        BaconSDK.setUserAnswer(ConsentType.values()[type], answer)
    }
    //endregion

    //region Consent Forms
    @JvmStatic
    fun showConsentFormIfRequired(type: Int, activity: Activity) {
        // type is a ConsentType ordinal. The outcome arrives through the setup listener's
        // onShowConsentFormIfRequired callbacks, not as a return value.
        BaconSDK.showConsentFormIfRequired(ConsentType.values()[type], activity)
    }

    @JvmStatic
    fun manageConsentForm(type: Int, activity: Activity) {
        // type is a ConsentType ordinal. The outcome arrives through the setup listener's
        // onManageConsentForm callbacks.
        BaconSDK.manageConsentForm(ConsentType.values()[type], activity)
    }
    //endregion

    //region ConsentData
    @JvmStatic
    fun consentData() {
        // Any value the SDK returns is discarded, and this method returns nothing, so consent data
        // can reach Unity only through the setup listener.
        BaconSDK.getConsentData()
    }
    //endregion

    //region Debug Testing
    @JvmStatic
    fun setTestDeviceGeography(activity: Activity, geo: Int) {
        // geo is an ordinal into UMPDebugGeography and must be in range.
        BaconSDK.setTestDeviceGeography(activity, UMPDebugGeography.values()[geo])
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, ids: Array<String>) {
        // Copies the Java array into a List for the SDK. An empty array passes an empty list.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(activity, ids.toList())
    }
    //endregion

    //region Debug
    @JvmStatic
    fun setDebugNetworkOrigin(forward: String?, viewer: String?): Boolean {
        // Both origins may be null, and the SDK's Boolean is returned unchanged.
        return BaconSDK.setDebugNetworkOrigin(forward, viewer)
    }

    @JvmStatic
    fun setLoggingDebug(debugLogs: Boolean) {
        BaconSDK.setLoggingDebug(debugLogs)
    }
    //endregion

    private fun serializeBoolean(bool: Boolean): Int {
        // Every array and map sent to Unity encodes booleans this way, 1 for true and 0 for false.
        return if (bool) 1 else 0
    }
}
