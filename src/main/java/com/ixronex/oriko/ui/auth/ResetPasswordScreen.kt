package com.ixronex.oriko.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import kotlinx.coroutines.launch

/**
 * Redeems a reset code with a new password. [initialToken] comes from a reset link and pre-fills
 * the code field. A successful reset signs the account in, after which [onDone] runs.
 */
@Composable
fun ResetPasswordScreen(
    session: Session,
    initialToken: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isBusy by session.isBusy.collectAsState()
    val error by session.errorMessage.collectAsState()
    var token by rememberSaveable(initialToken) { mutableStateOf(initialToken) }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var localError by rememberSaveable { mutableStateOf<Int?>(null) }

    LaunchedEffect(Unit) { session.clearError() }

    fun submit() {
        localError =
            when {
                password.length < MIN_PASSWORD_LENGTH -> R.string.auth_password_too_short
                password != confirm -> R.string.auth_passwords_dont_match
                else -> null
            }
        if (localError != null) return
        scope.launch {
            if (session.confirmPasswordReset(token.trim(), password)) onDone()
        }
    }

    AuthForm(
        title = stringResource(R.string.auth_reset_title),
        subtitle = stringResource(R.string.auth_reset_subtitle),
        onBack = onBack,
    ) {
        AuthTextField(
            value = token,
            onValueChange = { token = it },
            label = stringResource(R.string.auth_reset_code_label),
        )
        AuthTextField(
            value = password,
            onValueChange = {
                password = it
                localError = null
            },
            label = stringResource(R.string.auth_new_password_with_length_label),
            keyboardType = KeyboardType.Password,
        )
        AuthTextField(
            value = confirm,
            onValueChange = {
                confirm = it
                localError = null
            },
            label = stringResource(R.string.auth_new_password_confirm_label),
            keyboardType = KeyboardType.Password,
        )
        AuthError(localError?.let { stringResource(it) } ?: error)
        AuthButton(
            label = stringResource(R.string.auth_save_password_button),
            busy = isBusy,
            enabled = token.isNotBlank(),
            onClick = ::submit,
        )
    }
}
