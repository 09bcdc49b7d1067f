package com.velsavio.baconandroidsdk.model.consent

import com.velsavio.baconandroidsdk.model.validation.BaseDataDateExpiryValidation
import kotlinx.serialization.Serializable

/**
 * A consent entry: its type, popup, regulation policy and form behaviour,
 * together with the user's answer and the related consent mode and TCF string.
 */
@Serializable
data class Consent @JvmOverloads constructor(
    val consentType: ConsentType,
    val popupType: ConsentPopupType = ConsentPopupType.Unknown,
    val regulationPolicy: RegulationPolicyType = RegulationPolicyType.Unknown,
    val behaviour: ConsentFormBehaviourType = ConsentFormBehaviourType.ALWAYS_YES,
    var userConsent: UserConsent = UserConsent.UNKNOWN,
    var boolConsent: Boolean = false,
    var readOnly: Boolean = false,
    var consentMode: ConsentMode = ConsentMode(),
    var tcfString: String = ""
) : BaseDataDateExpiryValidation()
