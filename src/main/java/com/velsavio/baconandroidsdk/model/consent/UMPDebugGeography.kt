package com.velsavio.baconandroidsdk.model.consent

/**
 * The geography UMP assumes on a test device; the ordinals are UMP's debug geography values.
 */
enum class UMPDebugGeography {
    DISABLED,
    EEA,
    NOT_EEA
}
