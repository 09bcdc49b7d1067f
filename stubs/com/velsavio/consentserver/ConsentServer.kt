package com.velsavio.consentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velsavio.baconandroidsdk.model.consent.Consent
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentFormBehaviourType
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.FacebookLDUData
import com.velsavio.baconandroidsdk.model.consent.RegulationPolicyType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the consent server behind ApiConfig.endpointUrl, which can't be had here: a small
 * HTTP server on 127.0.0.1. It takes a request signed with a JWT under its key and answers the
 * consent policies of the request's country.
 */
class ConsentServer private constructor(private val tokenKey: String, port: Int) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/consent"

    init {
        server.createContext("/consent") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** A token as the game's backend issues it, signed with this server's key. */
    fun token(userId: String, expiresInSecs: Long): String {
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("userId", userId)
            put("exp", System.currentTimeMillis() / 1_000L + expiresInSecs)
        }
        val unsigned = encode(header.toString().toByteArray()) + "." + encode(claims.toString().toByteArray())
        return unsigned + "." + encode(sign("HmacSHA256", unsigned))
    }

    private fun answer(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        println("consent server: X-Forwarded-For=${headers.getFirst("X-Forwarded-For")}, " +
                "CloudFront-Viewer-Address=${headers.getFirst("CloudFront-Viewer-Address")}")
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        if (!isAuthorised(headers.getFirst("Authorization"))) {
            return respond(exchange, 401, "Unauthorised")
        }
        respond(exchange, 200, Json.encodeToString(consentData(request["country"]?.jsonPrimitive?.content)))
    }

    private fun isAuthorised(authorization: String?): Boolean {
        val parts = authorization?.removePrefix("Bearer ")?.split(".")
        if (authorization?.startsWith("Bearer ") != true || parts?.size != 3) return false
        return try {
            val header = Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[0]).decodeToString()).jsonObject
            val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
            val algorithm = "HmacSHA" + header["alg"]!!.jsonPrimitive.content.removePrefix("HS")
            val signature = sign(algorithm, parts[0] + "." + parts[1])
            MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2])) &&
                    claims["exp"]!!.jsonPrimitive.long > System.currentTimeMillis() / 1_000L
        } catch (e: Exception) {
            false
        }
    }

    /**
     * EEA countries get GDPR and a targeted ads question, US states CCPA with limited data use;
     * the privacy policy is asked for everywhere.
     */
    private fun consentData(country: String?): ConsentData {
        val countryCode = country?.substringBefore("-")?.uppercase()
        val targetedAds = when {
            countryCode in EEA -> Consent(ConsentType.TargetedAds, regulationPolicy = RegulationPolicyType.GDPR,
                behaviour = ConsentFormBehaviourType.ASK)
            countryCode == "US" -> Consent(ConsentType.TargetedAds, regulationPolicy = RegulationPolicyType.CCPA)
            else -> Consent(ConsentType.TargetedAds)
        }
        val privacyPolicy = Consent(ConsentType.PrivacyPolicy, behaviour = ConsentFormBehaviourType.ASK)
        val ldu = if (countryCode == "US") FacebookLDUData("US", country.substringAfter("-", "").uppercase()) else null
        return ConsentData(mapOf(ConsentType.TargetedAds to targetedAds, ConsentType.PrivacyPolicy to privacyPolicy), ldu)
            .apply {
                ttlEpochDays = TTL_EPOCH_DAYS
                consents.values.forEach { it.ttlEpochDays = TTL_EPOCH_DAYS }
            }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sign(algorithm: String, data: String): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(tokenKey.toByteArray(), algorithm))
        return mac.doFinal(data.toByteArray())
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private const val TTL_EPOCH_DAYS = 30L
        private val EEA = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LI",
            "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS"
        )

        /** Starts the server on 127.0.0.1; port 0 takes a free one. */
        @JvmStatic
        fun start(port: Int, tokenKey: String) = ConsentServer(tokenKey, port)
    }

}
