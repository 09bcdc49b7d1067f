package com.velsavio.baconandroidsdk.model.config

import com.velsavio.baconandroidsdk.internal.log.Logger

/**
 * Api configuration settings for the bacon endpoint.
 *
 * @property endpointUrl
 *  the endpoint URL
 * @property country
 *  the country code override
 * @property includePlatformData
 *  disable or enable platform data on the HTTP request for the consent policies fetching;
 *  set to false by default
 * @property fetchTimeoutSeconds
 *  the http timeout in seconds
 */
class ApiConfig {

    internal val endpointUrl: String
    internal val country: String?
    internal val includePlatformData: Boolean
    internal val fetchTimeoutMilliseconds: Int

    constructor(
        endpointUrl: String,
        country: String? = null,
        includePlatformData: Boolean? = null,
        fetchTimeoutSeconds: Int? = null
    ) {
        this.endpointUrl = endpointUrl
        this.country = country

        // Null or negative falls back to 10 seconds, and zero is kept as 0 ms; for example 15
        // becomes 15_000. Int math overflows above 2_147_483 seconds.
        fetchTimeoutMilliseconds = if (fetchTimeoutSeconds != null && fetchTimeoutSeconds >= 0) {
            fetchTimeoutSeconds * 1_000
        } else {
            val defaultFetchTimeoutMilliseconds = 10_000
            Logger.warning(
                this,
                "Using default http request timeout of $defaultFetchTimeoutMilliseconds milliseconds."
            )
            defaultFetchTimeoutMilliseconds
        }

        // Null means false, and a warning is logged.
        this.includePlatformData = includePlatformData
            ?: run {
                Logger.warning(
                    this, "Not including platform data on http requests for consent policies fetching."
                )
                false
            }
    }

    companion object

}
