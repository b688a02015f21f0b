package com.ixronex.oriko.ui.auth

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.Spacing

/**
 * Shows a freshly minted recovery code to write down or copy; [onContinue] leaves the screen.
 */
@Composable
fun RecoveryCodeRevealScreen(code: String, onContinue: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val copiedMessage = stringResource(R.string.recovery_copied)

    AuthForm(
        title = stringResource(R.string.recovery_reveal_title),
        subtitle = stringResource(R.string.recovery_reveal_message),
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth(),
        ) {
            SelectionContainer {
                Text(
                    code,
                    style = MaterialTheme.typography.titleLarge,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(Spacing.lg),
                )
            }
        }
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(code))
                Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.recovery_copy))
        }
        AuthButton(label = stringResource(R.string.recovery_saved_button), busy = false, onClick = onContinue)
    }
}
