/*
 * Lists the language choices through ChoiceListScreen and applies a new pick by storing it with
 * LanguageMode and recreating the hosting activity.
 */
package com.ixronex.oriko.ui.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.LanguageMode

/**
 * Picks the app language. The choice is stored and the activity is recreated, so its
 * attachBaseContext wraps the new context with the chosen locale.
 */
@Composable
fun LanguageSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered locally so the checked row updates immediately, before the recreate rebuilds the
    // screen.
    val current = remember { mutableStateOf(LanguageMode.current(context)) }
    ChoiceListScreen(R.string.language_title, LanguageMode.entries, current.value, { it.titleRes }, onBack) { mode ->
        if (mode != current.value) {
            LanguageMode.set(context, mode)
            current.value = mode
            context.findActivity()?.recreate()
        }
    }
}

/**
 * Unwraps ContextWrapper layers until it reaches an Activity; a chain with no Activity yields
 * null, and the recreate is then skipped.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
