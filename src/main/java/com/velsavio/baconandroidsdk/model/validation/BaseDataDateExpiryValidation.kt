/*
 * Lets subclasses decide whether cached data is still fresh, using whole epoch days.
 */
package com.velsavio.baconandroidsdk.model.validation

import com.velsavio.baconandroidsdk.internal.compat.TimeUtil
import kotlinx.serialization.Serializable

@Serializable
open class BaseDataDateExpiryValidation(
    var ttlEpochDays: Long = -1L,
    var dateCachedEpochDays: Long = TimeUtil.currentEpochDays(),
    var disableExpiryValidation: Boolean = false
) {
    open fun isValid(): Boolean {
        if (disableExpiryValidation) return true
        // Example: cached on day 100 with a ttl of 7, the data is valid through day 106. The
        // default ttl of -1 makes it invalid at once.
        return dateCachedEpochDays + ttlEpochDays > TimeUtil.currentEpochDays()
    }
}
