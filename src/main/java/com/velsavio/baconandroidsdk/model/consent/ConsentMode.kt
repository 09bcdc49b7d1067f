package com.velsavio.baconandroidsdk.model.consent

import kotlinx.serialization.Serializable

/**
 * Consent mode class dictating if tracking can be done or not.
 */
@Serializable
data class ConsentMode @JvmOverloads constructor(
    val analyticsStorage: Boolean = false,
    val adStorage: Boolean = false,
    val adUserData: Boolean = false,
    val adPersonalization: Boolean = false
) {
    /**
     * Replaces the data-class default, printing each flag on its own tab-indented line inside
     * brackets.
     */
    override fun toString(): String {
        return "[\n\tanalyticsStorage=${analyticsStorage},\n\tadStorage=${adStorage},\n\tadUserData=${adUserData},\n\tadPersonalization=${adPersonalization}\n]"
    }
}
