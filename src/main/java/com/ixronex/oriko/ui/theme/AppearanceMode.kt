/*
 * Keeps the appearance choice in the shared preferences file and mirrors it in a Compose state
 * holder, so anything reading current is notified when set changes it. Call init before reading
 * current, or current reports SYSTEM. set queues the preference write with apply and updates the
 * state at once.
 */
package com.ixronex.oriko.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.ixronex.oriko.R

enum class AppearanceMode(val storageValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    val titleRes: Int
        get() = when (this) {
            SYSTEM -> R.string.theme_system
            LIGHT -> R.string.theme_light
            DARK -> R.string.theme_dark
        }

    companion object {
        private const val PREFS_FILE = "oriko_prefs"
        private const val KEY = "appearance_mode"

        /**
         * A missing key (null) or an unrecognised stored string falls back to SYSTEM.
         */
        private fun from(storageValue: String?): AppearanceMode =
            entries.find { it.storageValue == storageValue } ?: SYSTEM

        private val currentState = mutableStateOf(SYSTEM)

        private fun setCurrent(mode: AppearanceMode) {
            currentState.value = mode
        }

        val current: AppearanceMode get() = currentState.value

        fun init(context: Context) {
            setCurrent(from(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY, null)))
        }

        fun set(context: Context, mode: AppearanceMode) {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putString(KEY, mode.storageValue).apply()
            setCurrent(mode)
        }
    }
}
