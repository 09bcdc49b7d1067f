package com.velsavio.baconandroidsdk.model.config

/**
 * Where the consent server's token comes from: generated offline by the SDK, or given by the game.
 */
enum class TokenSource {
    AUTO_GENERATED,
    EXTERNAL
}
