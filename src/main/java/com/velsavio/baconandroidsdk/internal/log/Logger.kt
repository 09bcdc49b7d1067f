package com.velsavio.baconandroidsdk.internal.log

import android.util.Log

/**
 * Logs under the source's class name; debug lines only while debug logging is on.
 */
internal object Logger {

    @Volatile
    var debugLogs: Boolean = false

    fun debug(source: Any, message: String) {
        if (debugLogs) Log.d(source.javaClass.simpleName, message)
    }

    fun warning(source: Any, message: String) {
        Log.w(source.javaClass.simpleName, message)
    }

}
