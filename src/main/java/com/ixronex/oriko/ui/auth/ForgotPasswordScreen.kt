package com.ixronex.oriko.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import kotlinx.coroutines.launch

/**
 * Asks the server to send a reset code for an account. Once the request went through, the
 * "sent" message and the button to enter the code appear under the form, which stays usable for
 * sending again.
 */
@Composable
fun ForgotPasswordScreen(session: Session, onGoReset: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isBusy by session.isBusy.collectAsState()
    val error by session.errorMessage.collectAsState()
    var identifier by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(Unit) { session.clearError() }

    AuthForm(
        title = stringResource(R.string.auth_forgot_title),
        subtitle = stringResource(R.string.auth_forgot_subtitle),
        onBack = onBack,
    ) {
        AuthTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = stringResource(R.string.auth_identifier_label),
            keyboardType = KeyboardType.Email,
        )
        AuthError(error)
        AuthButton(
            label = stringResource(R.string.auth_send_button),
            busy = isBusy,
            enabled = identifier.isNotBlank(),
        ) {
            scope.launch {
                sent = false
                session.requestPasswordReset(identifier.trim())
                sent = session.errorMessage.value == null
            }
        }
        if (sent) {
            Text(
                stringResource(R.string.auth_forgot_sent_message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            OutlinedButton(onClick = onGoReset, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.auth_have_code_button))
            }
        }
    }
}
