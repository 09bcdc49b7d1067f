/*
 * Exposes the SDK's public entry points as one stateless object. Each call is passed on to
 * ConsentApi, except the two test-device settings, which go to UmpDebugSettings. Setup takes the
 * token, endpoint and CMP configuration together with an ApiListener. That listener declares
 * success and failure callbacks for setup, consent data, showing or managing forms, and user
 * answers.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import com.velsavio.baconandroidsdk.api.ApiListener
import com.velsavio.baconandroidsdk.internal.api.ConsentApi
import com.velsavio.baconandroidsdk.internal.consent.ump.UmpDebugSettings
import com.velsavio.baconandroidsdk.model.config.ApiConfig
import com.velsavio.baconandroidsdk.model.config.CmpConfig
import com.velsavio.baconandroidsdk.model.config.TokenConfig
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.UMPDebugGeography

object BaconSDK {

	fun setTestDeviceGeography(context: Context, geography: UMPDebugGeography): Unit =
		UmpDebugSettings.setTestDeviceGeography(context, geography)

	fun setTestDeviceAdvertisingIdentifiers(context: Context, deviceIdentifiers: Collection<String>): Unit =
		UmpDebugSettings.setTestDeviceAdvertisingIdentifiers(context, deviceIdentifiers)

	fun setLoggingDebug(debugLogs: Boolean): Unit = ConsentApi.setLoggingDebug(debugLogs)

	/**
	 * Returns false whatever ConsentApi.reset does.
	 */
	fun reset(context: Context): Boolean {
		ConsentApi.reset(context)
		return false
	}

	fun setup(
		activity: Activity,
		userId: String,
		tokenConfig: TokenConfig,
		apiConfig: ApiConfig,
		cmpConfig: CmpConfig,
		listener: ApiListener
	): Unit = ConsentApi.setup(activity, userId, tokenConfig, apiConfig, cmpConfig, listener)

	/**
	 * The public order is type, then activity, but ConsentApi takes the activity first, so the
	 * arguments are swapped here.
	 */
	fun showConsentFormIfRequired(type: ConsentType, activity: Activity): Unit =
		ConsentApi.showConsentFormIfRequired(activity, type)

	fun manageConsentForm(type: ConsentType, activity: Activity): Unit =
		ConsentApi.manageConsentForm(activity, type)

	fun setUserAnswer(type: ConsentType, answer: Boolean): Unit =
		ConsentApi.setUserAnswer(type, answer)

	/**
	 * Returns nothing; ApiListener declares onConsentDataSuccess and onConsentDataFailure for
	 * consent data results.
	 */
	fun getConsentData(): Unit = ConsentApi.getConsentData()

	fun setDebugNetworkOrigin(xForwardedFor: String?, cloudFrontViewerAddress: String?): Boolean {
		ConsentApi.setDebugNetworkOrigin(xForwardedFor, cloudFrontViewerAddress)
		return true
	}

}
