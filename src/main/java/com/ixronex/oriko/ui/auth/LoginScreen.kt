package com.ixronex.oriko.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import kotlinx.coroutines.launch

/**
 * Sign-in with an e-mail, username or phone and a password. Failures show Session's error
 * message; on success the session turns SignedIn and the caller swaps this graph out.
 */
@Composable
fun LoginScreen(session: Session, onGoRegister: () -> Unit, onGoForgot: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isBusy by session.isBusy.collectAsState()
    val error by session.errorMessage.collectAsState()
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(Unit) { session.clearError() }

    AuthForm(
        title = stringResource(R.string.auth_login_title),
        subtitle = stringResource(R.string.auth_login_subtitle),
    ) {
        AuthTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = stringResource(R.string.auth_identifier_label),
            keyboardType = KeyboardType.Email,
        )
        AuthTextField(
            value = password,
            onValueChange = { password = it },
            label = stringResource(R.string.auth_password_label),
            keyboardType = KeyboardType.Password,
        )
        AuthError(error)
        AuthButton(label = stringResource(R.string.auth_login_button), busy = isBusy) {
            scope.launch { session.signIn(identifier.trim(), password) }
        }
        TextButton(onClick = onGoForgot) {
            Text(stringResource(R.string.auth_forgot_password))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.auth_no_account),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onGoRegister) {
                Text(stringResource(R.string.auth_register_link))
            }
        }
    }
}
