package com.velsavio.baconandroidsdk.model.config

/**
 * Token configuration.
 *
 * @property tokenSource
 *  the token source
 * @property userToken
 *  the user token; empty if not set
 * @property offlineTokenGeneratorConfig
 *  the offline token generator settings
 */
class TokenConfig(
    val tokenSource: TokenSource,
    userToken: String? = null,
    val offlineTokenGeneratorConfig: OfflineTokenGeneratorConfig? = null
) {

    val userToken: String

    init {
        // Null is stored as "", so userToken is never null and cannot tell unset apart from empty.
        this.userToken = userToken ?: ""
    }

}
