/*
 * Lets subclasses decide whether cached data is still fresh, using epoch seconds.
 */
package com.velsavio.baconandroidsdk.model.validation

import kotlinx.serialization.Serializable

@Serializable
abstract class BaseDataTimeExpiryValidation(
    var ttlEpochSecs: Long = -1L,
    var dateCachedEpochSecs: Long = System.currentTimeMillis()/1000,
    var disableExpiryValidation: Boolean = false
) {
    open fun isValid(): Boolean {
        if (disableExpiryValidation) return true

        val currentTimeSecs = System.currentTimeMillis()/1000
        // Integer division drops the milliseconds. Example: cached at 1000 with a ttl of 60, the
        // data stays valid while the current time is below 1060. The default ttl of -1 is never
        // valid.
        return dateCachedEpochSecs + ttlEpochSecs > currentTimeSecs
    }
}
