package com.velsavio.baconandroidsdk.model

/**
 * What went wrong: an HTTP status or a UMP form error code, or -1 for any other error.
 */
data class Failure(
    val code: Int,
    val message: String
)
