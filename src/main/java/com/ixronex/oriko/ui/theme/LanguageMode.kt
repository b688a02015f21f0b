/*
 * Stores the chosen UI language under its own key in the same preferences file that AppearanceMode
 * uses, and builds a Context with that locale. No in-memory state is kept: current rereads the
 * preference on every call. A change made by set therefore reaches only contexts that are wrapped
 * after it.
 */
package com.ixronex.oriko.ui.theme

import android.content.Context
import android.content.res.Configuration
import com.ixronex.oriko.R
import java.util.Locale

enum class LanguageMode(val storageValue: String) {
    SYSTEM("system"),
    RU("ru"),
    EN("en");

    val titleRes: Int
        get() = when (this) {
            SYSTEM -> R.string.language_system
            RU -> R.string.language_ru
            EN -> R.string.language_en
        }

    companion object {
        const val PREFS_FILE = "oriko_prefs"
        const val KEY = "language_mode"

        fun from(storageValue: String?): LanguageMode =
            entries.find { it.storageValue == storageValue } ?: SYSTEM

        fun current(context: Context): LanguageMode =
            from(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY, null))

        fun set(context: Context, mode: LanguageMode) {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putString(KEY, mode.storageValue).apply()
        }

        /** Wrap context with the selected locale overriding the system/app locale. */
        fun wrap(base: Context, mode: LanguageMode): Context {
            if (mode == SYSTEM) return base
            // storageValue doubles as the language tag, so EN builds Locale("en").
            val locale = Locale(mode.storageValue)
            // Setting the default changes locale-sensitive formatting for the whole process, not
            // just the returned context.
            Locale.setDefault(locale)
            // Copies the configuration, so base's own resources keep their locale.
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
