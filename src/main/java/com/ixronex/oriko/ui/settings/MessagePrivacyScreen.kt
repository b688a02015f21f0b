/*
 * Shows a settings screen that lists each MessagePrivacy option as a radio row and marks the one
 * held by the signed-in user, falling back to EVERYONE when the session is in any other state.
 * Tapping a different row starts a coroutine that sends a profile update carrying only
 * messagePrivacy, then hands the returned user to session.applyUpdatedUser. The radio mark is read
 * only from session state, so it moves only when that state changes, never from the tap itself.
 * isSaving blocks further taps and shows a small spinner while a request runs, and errorMessage
 * holds the exception text shown under the footnote.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.MessagePrivacy
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagePrivacyScreen(
    session: Session,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on each session emission, so current is worked out
    // again from the latest user every time.
    val signedIn = session.state.collectAsState().value as? Session.State.SignedIn
    val current = signedIn?.user?.messagePrivacy ?: MessagePrivacy.EVERYONE
    // Both flags live only as long as this composition, so they start fresh each time the screen
    // is shown.
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.message_privacy_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            Column {
                LazyColumn {
                    // entries yields every constant in declaration order, so adding a constant
                    // adds a row here without any other change to this list.
                    items(MessagePrivacy.entries) { option ->
                        val selected = option == current
                        // The RadioButton has a null onClick, which leaves the row's clickable as
                        // the only tap target and keeps the whole row one touch area.
                        ListItem(
                            headlineContent = { Text(stringResource(option.titleRes)) },
                            supportingContent = { Text(stringResource(option.detailRes)) },
                            leadingContent = {
                                RadioButton(selected = selected, onClick = null)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Ignore taps on the active option or while a save is running.
                                    if (option != current && !isSaving.value) {
                                        // scope belongs to this composable, so leaving the screen
                                        // cancels an unfinished save, and the finally block still
                                        // runs.
                                        scope.launch {
                                            isSaving.value = true
                                            // Clears the message from an earlier failure so a
                                            // retry starts without stale text.
                                            errorMessage.value = null
                                            try {
                                                val updated = apiCall {
                                                    ServiceLocator.usersApi.updateProfile(UpdateProfileRequestDto(messagePrivacy = option))
                                                }
                                                // Only on success does the session receive the new
                                                // user, and the selection above follows from that.
                                                session.applyUpdatedUser(updated.user)
                                            } catch (e: Exception) {
                                                // If the exception carries no message, the value
                                                // stays null and no error line is shown.
                                                errorMessage.value = e.message
                                            } finally {
                                                // Runs on success and on failure alike, so the rows
                                                // accept taps again and the spinner goes away.
                                                isSaving.value = false
                                            }
                                        }
                                    }
                                },
                        )
                    }
                }
                Text(
                    text = stringResource(R.string.message_privacy_footnote),
                    modifier = Modifier.padding(Spacing.lg),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Drawn under the footnote only while errorMessage is non-null.
                errorMessage.value?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = Spacing.lg),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Declared after the Column inside the Box, so the spinner overlays the top-end corner
            // instead of pushing the list down.
            if (isSaving.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Spacing.lg)
                        .size(20.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * The when has no else, so a new MessagePrivacy constant fails to compile until it is given a
 * title string here.
 */
private val MessagePrivacy.titleRes: Int
    get() = when (this) {
        MessagePrivacy.EVERYONE -> R.string.message_privacy_everyone
        MessagePrivacy.REQUESTS -> R.string.message_privacy_requests
    }

/**
 * Same mapping for the supporting line; it must gain a branch for each new constant, as titleRes
 * must.
 */
private val MessagePrivacy.detailRes: Int
    get() = when (this) {
        MessagePrivacy.EVERYONE -> R.string.message_privacy_everyone_detail
        MessagePrivacy.REQUESTS -> R.string.message_privacy_requests_detail
    }
