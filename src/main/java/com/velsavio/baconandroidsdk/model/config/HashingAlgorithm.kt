package com.velsavio.baconandroidsdk.model.config

/**
 * The HMAC that signs an offline token; the names are the javax.crypto Mac names.
 */
enum class HashingAlgorithm {
    HmacSHA256,
    HmacSHA384,
    HmacSHA512
}
