/*
 * A serializable enum with three constants, read and written by name.
 */
package com.velsavio.baconandroidsdk.model.consent

import kotlinx.serialization.Serializable

@Serializable
enum class RegulationPolicyType {
    Unknown,
    GDPR,
    CCPA
}
