/*
 * Supplies a composable back-arrow button that runs the given onBack callback when clicked.
 */
package com.ixronex.oriko.ui.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class MessageRequestsBackIcon(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon is decorative, with a null content description, while the button receives the
        // click.
        IconButton(
    onClick = onBack,
    content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
)
    }
}
