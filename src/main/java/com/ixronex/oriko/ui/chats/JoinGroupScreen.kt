/*
 * Lets the user check a group invite code against the server, shows the returned preview, and then
 * joins or opens that group. All state lives in remembered variables; check() replaces preview or
 * errorMessage, and join() sends the code, prepares the conversation's keys and passes the
 * conversation to onJoined. The join buttons exist only while a preview is held, and editing the
 * code clears it. So join() always sends the same code that produced the shown preview. The
 * isChecking and isJoining flags disable the controls while a request runs, which keeps a second
 * request from starting.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.InvitePreviewDto
import com.ixronex.oriko.ui.theme.AvatarSize

import kotlinx.coroutines.launch

// Check an invite code via the API, show the group preview (name/avatar),
// then join. A pre-filled `initialCode` hides the code field and is
// checked automatically on open.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinGroupScreen(
    onBack: () -> Unit,
    onJoined: (ConversationDto) -> Unit,
    initialCode: String? = null,
) {
    // Both network calls run in this scope, which is cancelled when the screen leaves composition,
    // so a pending request is dropped rather than updating gone state.
    val scope = rememberCoroutineScope()
    // A null initialCode starts the field empty; a given code is used as is and then trimmed on
    // each use.
    var code by remember { mutableStateOf(initialCode.orEmpty()) }
    var isChecking by remember { mutableStateOf(false) }
    var isJoining by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Non-null only after a successful check of the current code; the preview block and its join
    // button depend on it.
    var preview by remember { mutableStateOf<InvitePreviewDto?>(null) }

    // Trims surrounding spaces, so "  abc " is sent as "abc", and a blank code returns before any
    // request starts.
    fun check() {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            isChecking = true
            errorMessage = null
            // Clearing the old preview first hides its join button while the new check runs and
            // after it fails.
            preview = null
            try {
                preview = apiCall { ServiceLocator.conversationsApi.invitePreview(trimmed) }.preview
            } catch (e: Exception) {
                // A failure leaves preview null, so only the error shows. An exception with a null
                // message clears errorMessage and shows no text.
                errorMessage = e.message
            } finally {
                isChecking = false
            }
        }
    }

    // Has no blank guard of its own; it is only reachable from buttons inside the preview, which
    // needs a successful check of this same code.
    fun join() {
        val trimmed = code.trim()
        scope.launch {
            isJoining = true
            errorMessage = null
            try {
                // Keys are prepared only when a signed-in user id is stored. Without one this step
                // is skipped and the conversation still opens.
                val dto = apiCall { ServiceLocator.conversationsApi.join(trimmed) }.conversation
                // Prepare the conversation's encryption keys before opening it.
                ServiceLocator.authTokenStore.user?.id?.let { myId ->
                    ServiceLocator.conversationKeyStore.ensureReady(
                        dto.id,
                        myId,
                        dto.participants.map { p -> p.userId },
                        dto.encryptionEnabled,
                    )
                }
                // Runs only after the join and the key step both succeed. An exception in either
                // goes to the catch and shows its message instead.
                onJoined(dto)
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isJoining = false
            }
        }
    }

    // The Unit key runs this once on first composition, so recompositions never repeat the
    // automatic check.
    LaunchedEffect(Unit) {
        if (!initialCode.isNullOrBlank()) check()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.join_group_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With a pre-filled code the field and check button are hidden, so the user cannot
            // change the code this screen was opened with.
            if (initialCode == null) {
                PillTextField(
                    value = code,
                    onValueChange = {
                        code = it
                        preview = null // stale preview no longer matches
                    },
                    placeholder = stringResource(R.string.join_group_code_placeholder),
                    enabled = !isChecking && !isJoining,
                )
                // Also disabled while the trimmed code is empty, matching the early return in
                // check().
                Button(
                    onClick = ::check,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    enabled = !isChecking && !isJoining && code.trim().isNotEmpty(),
                ) { Text(stringResource(R.string.join_group_check)) }
            }

            if (isChecking) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
            }

            // An error from either check() or join() shows here, and each call clears it when it
            // starts.
            errorMessage?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            preview?.let { p ->
                Column(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Falls back to the localized default name when the preview has none. The
                        // trimmed invite code is passed as the seed.
                        Avatar(
                            name = p.name ?: stringResource(R.string.join_group_fallback_name),
                            seed = code.trim(),
                            avatarUrl = p.avatarUrl,
                            size = AvatarSize.Large,
                        )
                        Column {
                            Text(
                                p.name ?: stringResource(R.string.join_group_fallback_name),
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Text(
                                stringResource(R.string.join_group_participant_count, p.participantCount),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // A blank or whitespace-only description is treated like a missing one, so no
                    // empty text block is drawn.
                    val description = p.description?.takeIf { it.isNotBlank() }
                    if (description != null) {
                        Text(
                            description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    // Both branches call the same join(); only the label differs, so an existing
                    // member also goes through the join request before opening.
                    if (p.alreadyMember) {
                        Text(
                            stringResource(R.string.join_group_already_member),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                        // Disabled while isJoining, so repeated taps cannot send a second join
                        // request.
                        Button(
                            onClick = ::join,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            enabled = !isJoining,
                        ) { Text(stringResource(R.string.join_group_open)) }
                    } else {
                        Button(
                            onClick = ::join,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            enabled = !isJoining,
                        ) { Text(stringResource(R.string.join_group_join)) }
                    }
                }
            }
        }
    }
}
