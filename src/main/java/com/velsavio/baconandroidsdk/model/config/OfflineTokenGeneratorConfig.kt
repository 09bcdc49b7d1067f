package com.velsavio.baconandroidsdk.model.config

import com.velsavio.baconandroidsdk.internal.log.Logger

/**
 * Settings for the offline token generator.
 *
 * @property offlineTokenKey
 *  the key for the token generator
 * @property offlineGameId
 *  the game ID
 * @property offlineDateOfBirthEpochSecs
 *  the date of birth in epoch seconds; if unset, 18 years of age is assumed
 * @property offlineTokenExpirationTimeSecs
 *  the expiration token in seconds
 * @property hashingAlgorithm
 *  the hashing algorithm to generate the token
 */
class OfflineTokenGeneratorConfig(
    val offlineTokenKey: String,
    val offlineGameId: String,
    userDateOfBirthEpochSecs: Long? = null,
    offlineTokenExpirationTimeSecs: Long? = null,
    hashingAlgorithm: HashingAlgorithm? = null
) {

    val offlineDateOfBirthEpochSecs: Long
    val offlineTokenExpirationTimeSecs: Long
    val hashingAlgorithm: HashingAlgorithm

    init {
        // Null gives a birth date 18 years before construction time, fixed at that moment. Zero or
        // negative is kept, for a birth date at or before the epoch.
        offlineDateOfBirthEpochSecs = if (userDateOfBirthEpochSecs != null) {
            userDateOfBirthEpochSecs
        } else {
            val timeSecs = System.currentTimeMillis() / 1_000L
            // 18 years of 12 months of 31 days is 6696 days, or 578,534,400 seconds, about 18.3
            // calendar years. The trailing 60L keeps the product in Long.
            val eighteenYearsSecs = 18 * 12 * 31 * 24 * 60 * 60L // 18 years at 31 days per month
            Logger.debug(this, "Current time epoch seconds: $timeSecs")
            Logger.debug(this, "18 years in seconds: $eighteenYearsSecs")
            Logger.warning(
                this, "Offline birth date has not been set, assuming 18 years of age, " +
                        "epoch seconds: ${timeSecs - eighteenYearsSecs}"
            )
            timeSecs - eighteenYearsSecs
        }

        // Null or negative falls back to 43,200 seconds (12 hours), and zero is kept.
        this.offlineTokenExpirationTimeSecs = if (offlineTokenExpirationTimeSecs != null &&
            offlineTokenExpirationTimeSecs >= 0
        ) {
            offlineTokenExpirationTimeSecs
        } else {
            val defaultOfflineTokenExpirationTimeSecs = 12 * 60 * 60L
            Logger.warning(
                this, "Using default expiration token value of 12 hours " +
                        "($defaultOfflineTokenExpirationTimeSecs seconds)."
            )
            defaultOfflineTokenExpirationTimeSecs
        }

        // Null falls back to HmacSHA384, and a warning is logged.
        this.hashingAlgorithm = hashingAlgorithm
            ?: run {
                Logger.warning(
                    this, "Using default token hashing algorithm ${HashingAlgorithm.HmacSHA384}."
                )
                HashingAlgorithm.HmacSHA384
            }
    }

    companion object

}
