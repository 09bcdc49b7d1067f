package com.velsavio.baconandroidsdk.model.consent

import kotlinx.serialization.Serializable

/**
 * ALWAYS_YES consents without asking; ASK needs the user's answer.
 */
@Serializable
enum class ConsentFormBehaviourType {
    ALWAYS_YES,
    ASK
}
