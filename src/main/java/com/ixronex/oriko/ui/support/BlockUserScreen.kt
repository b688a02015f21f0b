/*
 * Shows a form for blocking one user: an explanatory message, a reason field and a button that
 * sends the request. The four remembered states tie the form to the request. block() raises
 * isBusy, which disables the field and button and swaps the button label for a spinner, and clears
 * any earlier error. It then calls the block API through apiCall and either hands control to
 * onBlocked or stores the exception message for display. The coroutine runs in the composition's
 * scope, so it is cancelled if the screen leaves composition.
 */
package com.ixronex.oriko.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.BlockUserRequestDto
import kotlinx.coroutines.launch

/**
 * Blocks [userId] with an optional free-text reason. [onBlocked] runs only after the server
 * accepted the block; a failure keeps the screen open with the error shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockUserScreen(
    userId: String,
    displayName: String,
    onBack: () -> Unit,
    onBlocked: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    // True while a request is in flight. The field and button read it, so once the screen
    // recomposes a second tap cannot start a parallel request.
    val isBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun block() {
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                // Whitespace is trimmed and an empty result becomes null, so a reason of only
                // spaces is sent as no reason rather than a blank string.
                val text = reason.value.trim().ifEmpty { null }
                apiCall { ServiceLocator.blockApi.block(userId, BlockUserRequestDto(reason = text)) }
                // Reached only when apiCall returns without throwing. isBusy is still true here
                // and is reset by finally afterwards.
                onBlocked()
            } catch (e: Exception) {
                // An exception whose message is null stores null, which hides the error text, so
                // such a failure only re-enables the form.
                error.value = e.message
            } finally {
                isBusy.value = false
            }
        }
    }

    // Content padding takes the safeDrawing insets, such as the status bar and keyboard, minus the
    // navigation bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(displayName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.block_user_message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                label = { Text(stringResource(R.string.block_user_reason_header)) },
                enabled = !isBusy.value,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            error.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Button(
                onClick = ::block,
                enabled = !isBusy.value,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (isBusy.value) {
                    // Shown instead of the label while busy. The button is disabled at the same
                    // time, so it cannot be pressed again until the request ends.
                    CircularProgressIndicator()
                } else {
                    Text(stringResource(R.string.block_user_action))
                }
            }
        }
    }
}
