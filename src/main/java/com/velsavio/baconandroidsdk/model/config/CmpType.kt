package com.velsavio.baconandroidsdk.model.config

/**
 * The CMP that shows the targeted ads consent form: Google's UMP, or the game's own.
 */
enum class CmpType {
    UMP,
    EXTERNAL
}
