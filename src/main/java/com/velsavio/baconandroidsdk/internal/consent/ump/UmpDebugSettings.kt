/*
 * Stores UMP debug options in their own private preferences file and turns them into
 * ConsentDebugSettings on each build call. ConsentApi.showUmpForm calls build before every consent
 * info update, so a setting changed here applies to the next form.
 */
package com.velsavio.baconandroidsdk.internal.consent.ump

import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.velsavio.baconandroidsdk.model.consent.UMPDebugGeography

/**
 * Keeps the debug geography and test device ids in the app's preferences for the next UMP request.
 */
internal object UmpDebugSettings {

    private const val PREFERENCES = "bacon_ump_debug"
    private const val KEY_GEOGRAPHY = "geography"
    private const val KEY_DEVICE_IDS = "deviceIdentifiers"

    fun setTestDeviceGeography(context: Context, geography: UMPDebugGeography) {
        // The ordinal is what gets stored and later sent to UMP, so the enum's order must match
        // UMP's geography values.
        preferences(context).edit().putInt(KEY_GEOGRAPHY, geography.ordinal).apply()
    }

    fun setTestDeviceAdvertisingIdentifiers(context: Context, deviceIdentifiers: Collection<String>) {
        // toSet drops duplicate ids; the new set replaces any earlier one rather than adding to
        // it.
        preferences(context).edit().putStringSet(KEY_DEVICE_IDS, deviceIdentifiers.toSet()).apply()
    }

    fun build(context: Context): ConsentDebugSettings {
        val preferences = preferences(context)
        val builder = ConsentDebugSettings.Builder(context)
            .setDebugGeography(preferences.getInt(KEY_GEOGRAPHY, UMPDebugGeography.DISABLED.ordinal))
        // Nothing stored means no test devices are added.
        preferences.getStringSet(KEY_DEVICE_IDS, emptySet())?.forEach { builder.addTestDeviceHashedId(it) }
        return builder.build()
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

}
