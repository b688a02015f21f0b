package com.ixronex.oriko.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.ui.legal.LegalDocumentScreen
import com.ixronex.oriko.ui.legal.TermsOfUseContent
import kotlinx.coroutines.launch

/**
 * Account creation. The create button stays disabled until the Terms are accepted; their text
 * opens on [LegalDocumentScreen]. A password shorter than [MIN_PASSWORD_LENGTH] is rejected here,
 * everything else is checked by the server.
 */
@Composable
fun RegisterScreen(session: Session, onRegistered: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isBusy by session.isBusy.collectAsState()
    val error by session.errorMessage.collectAsState()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    var passwordTooShort by rememberSaveable { mutableStateOf(false) }
    var registered by remember { mutableStateOf(false) }
    var showTerms by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(Unit) { session.clearError() }
    if (registered) LaunchedEffect(Unit) { onRegistered() }

    fun submit() {
        passwordTooShort = password.length < MIN_PASSWORD_LENGTH
        if (passwordTooShort) return
        scope.launch {
            session.register(
                email = email.trim(),
                password = password,
                displayName = displayName.trim(),
                username = username.trim(),
                phone = phone.trim(),
                termsVersion = TermsOfUseContent.VERSION,
            )
            registered = session.state.value is Session.State.SignedIn
        }
    }

    if (showTerms) {
        LegalDocumentScreen(document = TermsOfUseContent.document(), onBack = { showTerms = false })
        return
    }

    AuthForm(
        title = stringResource(R.string.auth_register_title),
        subtitle = stringResource(R.string.auth_register_subtitle),
        onBack = onBack,
    ) {
        AuthTextField(
            value = email,
            onValueChange = { email = it },
            label = stringResource(R.string.auth_email_label),
            keyboardType = KeyboardType.Email,
        )
        AuthTextField(
            value = password,
            onValueChange = {
                password = it
                passwordTooShort = false
            },
            label = stringResource(R.string.auth_password_with_length_label),
            keyboardType = KeyboardType.Password,
        )
        AuthTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = stringResource(R.string.auth_name_label),
        )
        AuthTextField(
            value = username,
            onValueChange = { username = it },
            label = stringResource(R.string.auth_username_label),
        )
        AuthTextField(
            value = phone,
            onValueChange = { phone = it },
            label = stringResource(R.string.auth_phone_label),
            keyboardType = KeyboardType.Phone,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.toggleable(
                    value = termsAccepted,
                    role = Role.Checkbox,
                    onValueChange = { termsAccepted = it },
                ),
        ) {
            Checkbox(checked = termsAccepted, onCheckedChange = null)
            Text(
                stringResource(R.string.auth_accept_terms),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(onClick = { showTerms = true }) {
            Text(stringResource(R.string.terms_title))
        }
        AuthError(if (passwordTooShort) stringResource(R.string.auth_password_too_short) else error)
        AuthButton(
            label = stringResource(R.string.auth_create_account_button),
            busy = isBusy,
            enabled = termsAccepted,
            onClick = ::submit,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.auth_have_account),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onBack) {
                Text(stringResource(R.string.auth_login_button))
            }
        }
    }
}
