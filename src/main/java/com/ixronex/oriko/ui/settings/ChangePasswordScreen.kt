/*
 * Collects the current and new password, checks the new one's length on the device and submits
 * both through the session. Remembered MutableState holders are read both by the fields and by
 * submit. isBusy disables the fields, the back button and the submit button while the request
 * runs. On refusal, the localized failure text is combined with the session's own error message.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.ui.auth.MIN_PASSWORD_LENGTH
import kotlinx.coroutines.launch

/**
 * Changes the password through [Session.changePassword]. [onDone] runs once the server accepted
 * the new password; a refusal keeps the screen open with the session's error message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(
    session: Session,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // Tied to this composition, so a pending submit is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val isBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the launched coroutine.
    val failed = stringResource(R.string.change_password_failed)
    // The length warning appears only once typing starts, so an empty field is not flagged; with a
    // minimum of n, a password of n-1 characters is flagged and one of n characters is not.
    val tooShort = new.value.isNotEmpty() && new.value.length < MIN_PASSWORD_LENGTH

    fun submit() {
        scope.launch {
            isBusy.value = true
            // Clears the previous refusal so that a stale message is not shown during the new
            // attempt.
            error.value = null
            // Returns a Boolean; on false, the reason is read from session.errorMessage
            // afterwards.
            val changed = session.changePassword(current.value, new.value)
            // Cleared before branching, so the busy state ends both when onDone navigates away and
            // when the error is shown.
            isBusy.value = false
            if (changed) {
                onDone()
            } else {
                // For example, a failure text "X" with the session message "wrong password" shows
                // "X: wrong password"; with no session message, only "X" is shown.
                error.value = session.errorMessage.value?.let { "$failed: $it" } ?: failed
            }
        }
    }

    // The back button is disabled while busy, so the screen cannot be left through the top bar in
    // the middle of a request.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.change_password_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !isBusy.value) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Both fields mask their input, ask for a password keyboard and are locked while the
            // change runs.
            OutlinedTextField(
                value = current.value,
                onValueChange = { current.value = it },
                label = { Text(stringResource(R.string.change_password_current_label)) },
                singleLine = true,
                enabled = !isBusy.value,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // Turns red and shows the too-short hint under the same rule as tooShort.
            OutlinedTextField(
                value = new.value,
                onValueChange = { new.value = it },
                label = { Text(stringResource(R.string.change_password_new_label)) },
                singleLine = true,
                enabled = !isBusy.value,
                isError = tooShort,
                supportingText = if (tooShort) {
                    { Text(stringResource(R.string.auth_password_too_short)) }
                } else {
                    null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(R.string.change_password_backup_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Appears only after a refused submit and disappears when the next submit starts.
            error.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Unlike tooShort, this also blocks an empty new password; the current password only
            // needs to be non-empty.
            Button(
                onClick = ::submit,
                enabled = !isBusy.value && current.value.isNotEmpty() && new.value.length >= MIN_PASSWORD_LENGTH,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces the label while busy, and the button is disabled during
                // that time.
                if (isBusy.value) {
                    CircularProgressIndicator()
                } else {
                    Text(stringResource(R.string.settings_change_password))
                }
            }
        }
    }
}
