package com.ixronex.oriko.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import kotlinx.coroutines.launch

/**
 * Shown after a password reset on a device without the identity key: the recovery code restores
 * the key and re-wraps it under [newPassword]. Skip starts a fresh key instead, which leaves
 * earlier encrypted chats unreadable. Both clear Session's prompt once they are done; a wrong code
 * keeps the screen and shows an error.
 */
@Composable
fun RecoveryCodeRestoreScreen(session: Session, newPassword: String) {
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var failed by rememberSaveable { mutableStateOf(false) }

    AuthForm(
        title = stringResource(R.string.recovery_restore_title),
        subtitle = stringResource(R.string.recovery_restore_message),
    ) {
        AuthTextField(
            value = code,
            onValueChange = {
                code = it
                failed = false
            },
            label = stringResource(R.string.recovery_code_label),
            enabled = !busy,
        )
        AuthError(if (failed) stringResource(R.string.recovery_code_failed) else null)
        AuthButton(
            label = stringResource(R.string.recovery_restore_button),
            busy = busy,
            enabled = code.isNotBlank(),
        ) {
            scope.launch {
                busy = true
                failed = !session.restoreIdentityWithRecoveryCode(code.trim(), newPassword)
                busy = false
            }
        }
        TextButton(
            onClick = {
                scope.launch {
                    busy = true
                    session.startFreshIdentity(newPassword)
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.recovery_skip_button))
        }
    }
}
