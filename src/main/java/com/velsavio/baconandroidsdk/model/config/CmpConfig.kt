package com.velsavio.baconandroidsdk.model.config

/**
 * CMP configuration.
 *
 * @property cmpType
 *  the CMP type
 * @property underAgeOfConsent
 *  whether the user is considered to be under the age of consent of the country's user privacy regulation
 */
class CmpConfig(
    val cmpType: CmpType,
    val underAgeOfConsent: Boolean
)
