/*
 * Renders a screen that asks a Session to replace the recovery code and passes any new code to the
 * caller. One busy flag, remembered across recompositions, is set when regeneration starts and
 * cleared once the Session call returns. While it is true, the back button is disabled and the
 * Regenerate action is swapped for a spinner. The local regenerate function is the only route to
 * the Session call, and the body shows only fixed warning text.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.auth.Session
import kotlinx.coroutines.launch

/**
 * UI for regenerating a recovery code.
 *
 * Tapping "Regenerate" calls [Session.regenerateRecoveryCode] and, on success,
 * hands the freshly-revealed code to [onRegenerated].
 *
 * A null result leaves the user on this screen so they can retry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegenerateRecoveryCodeScreen(session: Session, onBack: () -> Unit, onRegenerated: (String) -> Unit) {
    // The scope is tied to this composition, so the launched call is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // Held in remembered state so a change recomposes the top bar. It gates the back button, picks
    // spinner or button, and guards regenerate against re-entry.
    val busy = remember { mutableStateOf(false) }

    fun regenerate() {
        // Set before launching, so a second tap before the coroutine runs starts nothing.
        if (busy.value) return
        busy.value = true
        scope.launch {
            val newCode = session.regenerateRecoveryCode()
            // Cleared before the callback runs, so the flag is already false for either result.
            busy.value = false
            // let skips null, so a null code sends nothing onward and the screen stays usable.
            newCode?.let(onRegenerated)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Regenerate recovery code") },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !busy.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (busy.value) {
                        // Takes the Regenerate button's place while busy, which removes the tap
                        // target until the call returns.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp).padding(end = 16.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        TextButton(onClick = ::regenerate) {
                            Text("Regenerate")
                        }
                    }
                },
            )

        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "This will invalidate your current recovery code and generate a new one. " +
                        "Anyone who has the old code will no longer be able to recover your vault.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Uses the theme's error color to set this warning apart from the explanation above
            // it.
            Text(
                "You will need to save the new code again — and you should NOT reuse the old one.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
