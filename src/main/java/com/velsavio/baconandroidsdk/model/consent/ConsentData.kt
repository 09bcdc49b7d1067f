/*
 * Stores consent entries keyed by type plus optional extra data; it is valid only if the inherited
 * expiry check passes and every entry passes its own check.
 */
package com.velsavio.baconandroidsdk.model.consent

import com.velsavio.baconandroidsdk.model.validation.BaseDataDateExpiryValidation
import kotlinx.serialization.Serializable

/**
 * ConsentData model to be saved locally.
 */
@Serializable
data class ConsentData @JvmOverloads constructor(
    val consents: Map<ConsentType, Consent> = mutableMapOf(),
    val facebookLDUData: FacebookLDUData? = null
) : BaseDataDateExpiryValidation() {
    override fun isValid(): Boolean {
        // Returns false if any consent is invalid; an empty map passes, so only the inherited
        // check decides.
        return (super.isValid() && consents.values.firstOrNull { !it.isValid() } == null)
    }
}
