/*
 * Whole days since the Unix epoch, rounded down, from the system clock.
 */
package com.velsavio.baconandroidsdk.internal.compat

import java.util.concurrent.TimeUnit

internal object TimeUtil {

    fun currentEpochDays(): Long = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())

}
