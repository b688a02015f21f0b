/*
 * Shows a dialog saying the action needs the caller's public profile. The only button, OK, calls
 * onOpenSettings. A tap outside or the back key calls onDismiss.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

/** Shown when the server answers 403: the action needs the caller's public profile first. */
@Composable
fun NeedsPublicProfileDialog(onOpenSettings: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_gate_title)) },
        text = { Text(stringResource(R.string.profile_gate_message)) },
        confirmButton = { TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.ok)) } },
    )
}
