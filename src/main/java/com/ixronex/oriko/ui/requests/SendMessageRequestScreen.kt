/*
 * Lets the user write an intro and send a message request to one recipient. The text, busy flag
 * and last error live in remembered state. The send button launches a coroutine that trims the
 * text, posts it through the requests API and then calls onSent; a failure shows the exception
 * message under the field. While a send runs, both the field and the button are disabled.
 */
package com.ixronex.oriko.ui.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreateMessageRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.chats.PillTextField
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * A message request to [recipient], who takes new chats only through requests: a short intro
 * text, sent with RequestsApi.create; [onSent] follows once the server has it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendMessageRequestScreen(
    recipient: UserDto,
    onBack: () -> Unit,
    onSent: () -> Unit,
) {
    // Tied to this composition, so a pending send is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the text exactly as typed; it is trimmed only when sending.
    var introText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    // Null hides the error line. It is cleared when a send starts and set from the exception
    // message on failure, so an exception with no message leaves the line hidden.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun send() {
        // The text is captured and trimmed before launching, so edits made during the request do
        // not change what is sent; for example, "  hi  " is sent as "hi".
        val text = introText.trim()
        scope.launch {
            isSending = true
            errorMessage = null
            try {
                apiCall { ServiceLocator.requestsApi.create(CreateMessageRequestDto(recipient.id, text)) }
                // Called only after apiCall returns without throwing; isSending stays true until
                // the finally block runs.
                onSent()
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isSending = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = SendMessageRequestScreenSlots.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = SendMessageRequestScreenSlots.backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).imePadding().padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Header row with the recipient's avatar, using the id as its seed, followed by the
            // display name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(recipient.displayName, recipient.id, recipient.avatarUrl, AvatarSize.Large)
                Text(
                    recipient.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = Spacing.md),
                )
            }
            Text(
                stringResource(R.string.requests_send_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Multi-line input that is locked while a send is in flight.
            PillTextField(
                value = introText,
                onValueChange = { introText = it },
                placeholder = stringResource(R.string.requests_send_placeholder),
                enabled = !isSending,
                singleLine = false,
            )
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Enabled only when nothing is in flight and the text contains a non-whitespace
            // character, so the trimmed text that gets sent is never empty.
            Button(
                onClick = ::send,
                enabled = !isSending && introText.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = SendMessageRequestScreenSlots.sendButtonLabel,
            )
        }
    }
}
