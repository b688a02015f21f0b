/*
 * A toolbar-style back button: tapping it calls the onBack callback given at construction, and the
 * arrow icon has no accessibility label.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CreateProfilePromptIconButton(val onBack: () -> Unit) {
    @Composable
    public operator fun invoke() {
        IconButton(
            onClick = onBack,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
    }
}
