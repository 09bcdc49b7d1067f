package com.velsavio.baconandroidsdk.api

import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentType

/**
 * Bacon SDK responses.
 */
interface ApiListener {

    /**
     * Successful response from setting up the Bacon SDK.
     *
     * @param consentData
     *  the consent data
     */
    fun onSetupSuccess(consentData: ConsentData)

    /**
     * Failure response when setting up the Bacon SDK.
     *
     * @param failure
     *  the type of error
     */
    fun onSetupFailure(failure: Failure)

    /**
     * Successful response when getting the consent data.
     *
     * @param consentData
     *  the consent data
     */
    fun onConsentDataSuccess(consentData: ConsentData)

    /**
     * Failure response when getting the consent data.
     *
     * @param failure
     *  the type of error
     */
    fun onConsentDataFailure(failure: Failure)

    /**
     * Successful response towards showing the consent form if the consent status requires.
     *
     * @param consentType
     *  the consent type
     * @param consentData
     *  the consent data
     */
    fun onShowConsentFormIfRequiredSuccess(consentType: ConsentType, consentData: ConsentData)

    /**
     * Failure response towards showing the consent form if the consent status requires.
     *
     * @param consentType
     *  the consent type that the error applies to
     * @param consentData
     *  the consent data
     * @param failure
     *  the type of error
     */
    fun onShowConsentFormIfRequiredFailure(
        consentType: ConsentType, consentData: ConsentData, failure: Failure
    )

    /**
     * This method notifies an external consent form solution is in place. No consent will
     * be requested for the respective type and must be handled by clients.
     *
     * @param consentType
     *  the consent type
     */
    fun onShowConsentFormIfRequiredExternally(consentType: ConsentType)

    /**
     * Successful response manually launching the consent form.
     *
     * @param consentType
     *  the consent type
     * @param consentData
     *  the consent data
     */
    fun onManageConsentFormSuccess(consentType: ConsentType, consentData: ConsentData)

    /**
     * Failure response towards providing the user answer.
     *
     * @param failure
     *  the type of error
     */
    fun onSetUserAnswerFailure(failure: Failure)

    /**
     * Failure when manually launching the consent form.
     *
     * @param consentType
     *  the consent type
     * @param consentData
     *  the consent data
     * @param failure
     *  the type of error
     */
    fun onManageConsentFormFailure(
        consentType: ConsentType, consentData: ConsentData, failure: Failure
    )

    /**
     * This method notifies an external consent form solution is in place. No consent will
     * be requested for the respective type and must be handled by clients.
     *
     * @param consentType
     *  the consent type
     */
    fun onManageConsentFormExternally(consentType: ConsentType)

}
