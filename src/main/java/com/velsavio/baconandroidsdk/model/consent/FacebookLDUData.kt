/*
 * Holds a country code and a subdivision code as a serializable value, with both defaulting to
 * empty strings. Equality and hashing use both fields, so instances with the same codes match as
 * map keys or set members.
 */
package com.velsavio.baconandroidsdk.model.consent

import kotlinx.serialization.Serializable

@Serializable
class FacebookLDUData @JvmOverloads constructor(
    val countryCode: String = "",
    val subdivisionCode: String = ""
) {
    override fun toString(): String {
        // The second field is labelled subDivCode here, not by its property name.
        return "{countryCode: $countryCode, subDivCode: $subdivisionCode}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FacebookLDUData) {
            return false
        }

        if (this.countryCode != other.countryCode) {
            return false
        }

        if (this.subdivisionCode != other.subdivisionCode) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = countryCode.hashCode()
        // Multiplying by 31 before adding makes the order of the two codes matter, so swapped
        // codes usually hash differently.
        result = 31 * result + subdivisionCode.hashCode()
        return result
    }
}
