/*
 * setup must run first: it stores the listener, the CMP settings and the preferences, then on a
 * background thread reuses the saved ConsentData if it is still valid, or else POSTs to the
 * endpoint for a fresh copy, signing the bearer token itself unless the game supplies one. The
 * in-memory consentData is what every later call reads, and save writes it both to memory and as
 * JSON to the bacon_sdk preferences. Answers arrive in three ways: through setUserAnswer, through
 * a UMP form for TargetedAds when the CMP is UMP, or through an Externally callback that tells the
 * game to show its own form.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.velsavio.baconandroidsdk.api.ApiListener
import com.velsavio.baconandroidsdk.internal.consent.ump.UmpDebugSettings
import com.velsavio.baconandroidsdk.internal.log.Logger
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.config.ApiConfig
import com.velsavio.baconandroidsdk.model.config.CmpConfig
import com.velsavio.baconandroidsdk.model.config.CmpType
import com.velsavio.baconandroidsdk.model.config.TokenConfig
import com.velsavio.baconandroidsdk.model.config.TokenSource
import com.velsavio.baconandroidsdk.model.consent.Consent
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentFormBehaviourType
import com.velsavio.baconandroidsdk.model.consent.ConsentMode
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.UserConsent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Fetches the consent policies, keeps the consent data in the app's preferences and runs the
 * consent forms. Every listener call is posted to the main looper.
 */
internal object ConsentApi {

    /**
     * Private preferences file that holds the saved ConsentData JSON under KEY_CONSENT_DATA.
     */
    private const val PREFERENCES = "bacon_sdk"
    private const val KEY_CONSENT_DATA = "consentData"
    private const val NOT_SET_UP = "Bacon SDK is not set up."

    /**
     * encodeDefaults writes every field, so a saved copy decodes with the same values;
     * ignoreUnknownKeys lets server responses and saved JSON carry fields that ConsentData does
     * not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Volatile because setup's background thread writes consentData through save while the
     * caller's threads read these fields.
     */
    @Volatile private var listener: ApiListener? = null
    @Volatile private var cmpConfig: CmpConfig? = null
    @Volatile private var preferences: SharedPreferences? = null
    @Volatile private var consentData: ConsentData? = null
    /**
     * Optional headers for the fetch request; null leaves each one out.
     */
    @Volatile private var xForwardedFor: String? = null
    @Volatile private var cloudFrontViewerAddress: String? = null

    fun setLoggingDebug(debugLogs: Boolean) {
        Logger.debugLogs = debugLogs
    }

    fun reset(context: Context) {
        // Clears only the stored copy and the memory copy; the listener, cmpConfig and preferences
        // stay, so public calls report NOT_SET_UP until setup runs again.
        preferences(context).edit().remove(KEY_CONSENT_DATA).apply()
        consentData = null
    }

    fun setDebugNetworkOrigin(xForwardedFor: String?, cloudFrontViewerAddress: String?) {
        this.xForwardedFor = xForwardedFor
        this.cloudFrontViewerAddress = cloudFrontViewerAddress
    }

    fun setup(
        activity: Activity,
        userId: String,
        tokenConfig: TokenConfig,
        apiConfig: ApiConfig,
        cmpConfig: CmpConfig,
        listener: ApiListener
    ) {
        // These fields are set before the thread starts, so save and post on that thread find
        // them.
        this.listener = listener
        this.cmpConfig = cmpConfig
        val preferences = preferences(activity)
        this.preferences = preferences
        Thread {
            try {
                // A saved copy that fails to decode throws into the generic catch below, so setup
                // fails with code -1 instead of fetching.
                val saved = preferences.getString(KEY_CONSENT_DATA, null)
                    ?.let { json.decodeFromString<ConsentData>(it) }
                val data = if (saved != null && saved.isValid()) {
                    Logger.debug(this, "Using the saved consent data.")
                    saved
                } else {
                    fetch(userId, tokenConfig, apiConfig, cmpConfig)
                }
                // Even a reused copy is saved, which is also what sets consentData for the other
                // calls.
                save(data)
                post { onSetupSuccess(data) }
            } catch (e: FailureException) {
                post { onSetupFailure(e.failure) }
            } catch (e: Exception) {
                Logger.warning(this, "Setup failed: $e")
                post { onSetupFailure(Failure(-1, e.message ?: e.toString())) }
            }
        }.start()
    }

    fun setUserAnswer(type: ConsentType, answer: Boolean) {
        // Rejected answers are reported to the listener; a stored answer produces no listener
        // call.
        val data = consentData ?: return post { onSetUserAnswerFailure(Failure(-1, NOT_SET_UP)) }
        val consent = data.consents[type]
            ?: return post { onSetUserAnswerFailure(Failure(-1, "There is no $type consent.")) }
        if (consent.readOnly) {
            return post { onSetUserAnswerFailure(Failure(-1, "The $type consent is read-only.")) }
        }
        consent.userConsent = if (answer) UserConsent.ACCEPTED else UserConsent.DENIED
        // grant sets boolConsent and all four consent mode flags to the answer; save then persists
        // it.
        consent.grant(answer)
        save(data)
    }

    fun showConsentFormIfRequired(activity: Activity, type: ConsentType) {
        val data = consentData
            ?: return post { onShowConsentFormIfRequiredFailure(type, ConsentData(), Failure(-1, NOT_SET_UP)) }
        val consent = data.consents[type]
        // Success is reported at once, with no form, when the consent is missing, is not ASK,
        // already has an answer, or is read-only.
        if (consent == null || consent.behaviour != ConsentFormBehaviourType.ASK ||
            consent.userConsent != UserConsent.UNKNOWN || consent.readOnly
        ) {
            return post { onShowConsentFormIfRequiredSuccess(type, data) }
        }
        // Only TargetedAds with a UMP CMP is handled here; every other case is handed to the game
        // through the Externally callback.
        if (!usesUmp(type)) {
            return post { onShowConsentFormIfRequiredExternally(type) }
        }
        showUmpForm(activity, consent, data, UserMessagingPlatform::loadAndShowConsentFormIfRequired,
            { post { onShowConsentFormIfRequiredSuccess(type, data) } },
            { failure -> post { onShowConsentFormIfRequiredFailure(type, data, failure) } })
    }

    /**
     * Unlike showConsentFormIfRequired, this opens the form whatever the current answer or
     * behaviour, so the user can change an earlier choice.
     */
    fun manageConsentForm(activity: Activity, type: ConsentType) {
        val data = consentData
            ?: return post { onManageConsentFormFailure(type, ConsentData(), Failure(-1, NOT_SET_UP)) }
        val consent = data.consents[type]
            ?: return post { onManageConsentFormFailure(type, data, Failure(-1, "There is no $type consent.")) }
        if (consent.readOnly) {
            return post { onManageConsentFormFailure(type, data, Failure(-1, "The $type consent is read-only.")) }
        }
        if (!usesUmp(type)) {
            return post { onManageConsentFormExternally(type) }
        }
        showUmpForm(activity, consent, data, UserMessagingPlatform::showPrivacyOptionsForm,
            { post { onManageConsentFormSuccess(type, data) } },
            { failure -> post { onManageConsentFormFailure(type, data, failure) } })
    }

    fun getConsentData() {
        val data = consentData ?: return post { onConsentDataFailure(Failure(-1, NOT_SET_UP)) }
        post { onConsentDataSuccess(data) }
    }

    private fun fetch(userId: String, tokenConfig: TokenConfig, apiConfig: ApiConfig, cmpConfig: CmpConfig): ConsentData {
        // The body holds userId, the country only when it is set, and the OS name, OS version and
        // device model only when includePlatformData is on.
        val body = buildJsonObject {
            put("userId", userId)
            apiConfig.country?.let { put("country", it) }
            if (apiConfig.includePlatformData) {
                put("osName", "Android")
                put("osVersion", Build.VERSION.RELEASE)
                put("deviceModel", Build.MODEL)
            }
        }.toString()
        val connection = URL(apiConfig.endpointUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The same timeout bounds the connect and each read.
            connection.connectTimeout = apiConfig.fetchTimeoutMilliseconds
            connection.readTimeout = apiConfig.fetchTimeoutMilliseconds
            connection.setRequestProperty("Content-Type", "application/json")
            // token runs on setup's background thread; a missing offline config throws there and
            // setup fails with code -1.
            connection.setRequestProperty("Authorization", "Bearer ${token(userId, tokenConfig)}")
            xForwardedFor?.let { connection.setRequestProperty("X-Forwarded-For", it) }
            cloudFrontViewerAddress?.let { connection.setRequestProperty("CloudFront-Viewer-Address", it) }
            Logger.debug(this, "POST ${apiConfig.endpointUrl} $body")
            connection.outputStream.use { it.write(body.toByteArray()) }

            val status = connection.responseCode
            // Any status other than 200, including other 2xx codes, becomes a FailureException
            // carrying the error body, or an empty message if there is none.
            if (status != HttpURLConnection.HTTP_OK) {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw FailureException(Failure(status, error))
            }
            val data = json.decodeFromString<ConsentData>(connection.inputStream.bufferedReader().use { it.readText() })
            // A fresh copy grants each consent only when its behaviour is ALWAYS_YES; ASK consents
            // start denied until the user answers.
            data.consents.values.forEach { it.grant(it.behaviour == ConsentFormBehaviourType.ALWAYS_YES) }
            // Under the age of consent, targeted ads are denied and made read-only, so
            // setUserAnswer and manageConsentForm reject them and showConsentFormIfRequired skips
            // them.
            if (cmpConfig.underAgeOfConsent) {
                data.consents[ConsentType.TargetedAds]?.apply {
                    grant(false)
                    readOnly = true
                }
            }
            return data
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The game's token, or a JWT signed offline with the game's key.
     */
    private fun token(userId: String, tokenConfig: TokenConfig): String {
        // EXTERNAL returns the game's token unchanged and needs no offline config.
        if (tokenConfig.tokenSource == TokenSource.EXTERNAL) return tokenConfig.userToken
        val config = tokenConfig.offlineTokenGeneratorConfig
            ?: throw IllegalArgumentException("No offline token generator settings.")
        val algorithm = config.hashingAlgorithm.name
        // Whole seconds, the unit of the iat and exp claims.
        val nowSecs = System.currentTimeMillis() / 1_000L
        val header = buildJsonObject {
            // Maps the Mac name to the JWT alg name, e.g. HmacSHA256 becomes HS256.
            put("alg", "HS" + algorithm.removePrefix("HmacSHA"))
            put("typ", "JWT")
        }
        val claims = buildJsonObject {
            put("userId", userId)
            put("gameId", config.offlineGameId)
            put("dateOfBirth", config.offlineDateOfBirthEpochSecs)
            put("iat", nowSecs)
            // exp is iat plus the lifetime, e.g. iat 1000 with a lifetime of 3600 gives exp 4600.
            put("exp", nowSecs + config.offlineTokenExpirationTimeSecs)
        }
        // header.claims, each part in base64url; this is the string the MAC signs.
        val unsigned = base64Url(header.toString().toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        val mac = Mac.getInstance(algorithm)
        // The key is the UTF-8 bytes of offlineTokenKey, under the same algorithm name as the Mac.
        mac.init(SecretKeySpec(config.offlineTokenKey.toByteArray(), algorithm))
        return unsigned + "." + base64Url(mac.doFinal(unsigned.toByteArray()))
    }

    /**
     * URL_SAFE, NO_PADDING and NO_WRAP give base64url as JWT uses it: - and _ in place of + and /,
     * no = padding and no line breaks.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * A null cmpConfig counts as not UMP.
     */
    private fun usesUmp(type: ConsentType): Boolean =
        type == ConsentType.TargetedAds && cmpConfig?.cmpType == CmpType.UMP

    /**
     * Updates the consent information with the debug settings, shows the form, then takes the
     * answer that UMP leaves in the default preferences.
     */
    private fun showUmpForm(
        activity: Activity,
        consent: Consent,
        data: ConsentData,
        show: (Activity, ConsentForm.OnConsentFormDismissedListener) -> Unit,
        onSuccess: () -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        // The debug settings are read on each call, so a UmpDebugSettings change applies to the
        // next form.
        val parameters = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(UmpDebugSettings.build(activity))
            .build()
        val failed = { error: FormError -> onFailure(Failure(error.errorCode, error.message)) }
        // The form is shown only after the consent info update succeeds; a failure at either step
        // reaches onFailure with UMP's error code and message.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, parameters, {
            show(activity) { error ->
                if (error != null) {
                    failed(error)
                } else {
                    // The answer is read and saved before onSuccess, so the data handed to the
                    // listener already holds it.
                    takeUmpAnswer(activity, consent)
                    save(data)
                    onSuccess()
                }
            }
        }, { error -> failed(error) })
    }

    private fun takeUmpAnswer(context: Context, consent: Consent) {
        val tcf = PreferenceManager.getDefaultSharedPreferences(context)
        // Each character is one purpose, with purpose N at index N-1; a missing or too-short
        // string counts as no consent, e.g. "1010" grants purposes 1 and 3 but not 2 or 4.
        val purposes = tcf.getString("IABTCF_PurposeConsents", null) ?: ""
        fun purpose(number: Int) = purposes.getOrNull(number - 1) == '1'
        consent.tcfString = tcf.getString("IABTCF_TCString", null) ?: ""
        consent.boolConsent = purpose(1)
        consent.userConsent = if (consent.boolConsent) UserConsent.ACCEPTED else UserConsent.DENIED
        // E.g. "1100001" grants both storage flags and adUserData (purposes 1 and 7) but not
        // adPersonalization, since purposes 3 and 4 are '0'.
        consent.consentMode = ConsentMode(
            analyticsStorage = purpose(1),
            adStorage = purpose(1),
            adUserData = purpose(1) && purpose(7),
            adPersonalization = purpose(3) && purpose(4)
        )
    }

    /** Sets the consent and every consent mode flag alike. */
    private fun Consent.grant(granted: Boolean) {
        boolConsent = granted
        consentMode = ConsentMode(granted, granted, granted, granted)
    }

    private fun save(data: ConsentData) {
        // Memory is updated first; before setup the preferences are null and only memory changes.
        consentData = data
        // apply writes in the background and is not awaited.
        preferences?.edit()?.putString(KEY_CONSENT_DATA, json.encodeToString(data))?.apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun post(call: ApiListener.() -> Unit) {
        // With no listener the result is dropped; the listener is captured now, so a later setup
        // with another listener does not redirect this call.
        val listener = listener ?: return
        mainHandler.post { listener.call() }
    }

    /**
     * Carries a Failure out of fetch so setup reports it unchanged.
     */
    private class FailureException(val failure: Failure) : Exception(failure.message)

}
