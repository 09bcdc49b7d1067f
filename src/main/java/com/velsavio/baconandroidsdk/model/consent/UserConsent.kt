/*
 * The user's answer: UNKNOWN until answered, then ACCEPTED or DENIED.
 */
package com.velsavio.baconandroidsdk.model.consent

import kotlinx.serialization.Serializable

@Serializable
enum class UserConsent {
    UNKNOWN,
    ACCEPTED,
    DENIED
}
