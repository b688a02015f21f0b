/*
 * Shows a signed-in user's account-deletion status and lets them either request deletion or
 * withdraw a pending request. The user comes from the session's state flow, and whether it carries
 * a deletion timestamp picks the request branch or the pending branch. Both actions open one
 * confirmation dialog. Its confirm button starts a coroutine that calls the users API through
 * apiCall, passes the returned user to the session, and tracks busy and error flags. StatusRow
 * lays out an icon beside two lines of text, and deletionDeadline turns the request timestamp into
 * the date shown in the pending subtitle.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(session: Session, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Collecting as state recomposes the screen whenever the session changes, so after
    // applyUpdatedUser the new deletionRequestedAt is read here again.
    val state by session.state.collectAsState()
    // Null when the session is not SignedIn; pendingDate is then null too, so the screen falls to
    // the request branch.
    val user = (state as? Session.State.SignedIn)?.user
    // Plain remember, not rememberSaveable: these flags reset to their defaults whenever the
    // composable leaves composition.
    val isBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Checked first in the when below, so after a successful request the success row wins even
    // though the updated user now has a pending date.
    val didSubmit = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val pendingDate = user?.deletionRequestedAt

    // Clears any earlier error and sets busy, which disables the buttons, before the call. On
    // success it stores the new user and shows the success row. Any Exception keeps its message as
    // the error; a null message shows no text, because the let blocks skip null. The finally block
    // clears busy on both paths.
    fun submit() {
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                val updated = apiCall { ServiceLocator.usersApi.requestAccountDeletion() }
                session.applyUpdatedUser(updated.user)
                didSubmit.value = true
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                isBusy.value = false
            }
        }
    }

    // Same busy/error pattern as submit, but on success it returns the user to the previous screen
    // through onBack instead of setting a flag.
    fun cancel() {
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                val updated = apiCall { ServiceLocator.usersApi.cancelAccountDeletion() }
                session.applyUpdatedUser(updated.user)
                onBack()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                isBusy.value = false
            }
        }
    }

    // Excluding navigation-bar insets means the scaffold padding covers the safe-drawing area
    // apart from the bottom navigation bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_delete_account)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.menu_back),
                        )
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The order matters: a just-submitted request, then an existing pending request, then
            // the initial intro with the request button.
            when {
                didSubmit.value ->
                    StatusRow(
                        icon = Icons.Filled.CheckCircle,
                        tint = MaterialTheme.colorScheme.primary,
                        title = stringResource(R.string.delete_account_submitted_title),
                        subtitle = stringResource(R.string.delete_account_submitted_subtitle),
                    )
                pendingDate != null -> {
                    StatusRow(
                        icon = Icons.Filled.Schedule,
                        tint = MaterialTheme.colorScheme.tertiary,
                        title = stringResource(R.string.delete_account_pending_title),
                        subtitle =
                            stringResource(
                                R.string.delete_account_pending_subtitle,
                                deletionDeadline(pendingDate),
                            ),
                    )
                    // Only a failed cancel sets this error while a request is pending, because the
                    // confirm button calls cancel whenever pendingDate is set.
                    error.value?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Opens the confirmation dialog and does not cancel directly; the dialog's
                    // confirm button calls cancel in this branch.
                    OutlinedButton(
                        onClick = { confirmDelete.value = true },
                        enabled = !isBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.delete_account_cancel_button))
                    }
                }
                else -> {
                    Text(
                        text = stringResource(R.string.delete_account_intro),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    error.value?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Error-coloured so the irreversible request stands out. Like the outlined
                    // button, it only sets confirmDelete.
                    Button(
                        onClick = { confirmDelete.value = true },
                        enabled = !isBusy.value,
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                            ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Only this branch swaps its label for a spinner while busy; the pending
                        // branch's button is just disabled.
                        if (isBusy.value) {
                            CircularProgressIndicator()
                        } else {
                            Text(stringResource(R.string.delete_account_button))
                        }
                    }
                }
            }
        }
    }

    // Every title, message and confirm action below switches on pendingDate from this composition:
    // null means a new request, non-null means withdrawing one.
    if (confirmDelete.value) {
        // Confirming hides the dialog before it launches the call, so a second tap cannot start
        // another call. Dismissing just clears the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = {
                Text(
                    stringResource(
                        if (pendingDate == null) {
                            R.string.delete_account_confirm_title
                        } else {
                            R.string.delete_account_cancel_confirm_title
                        },
                    ),
                )
            },
            text = {
                Text(
                    stringResource(
                        if (pendingDate == null) {
                            R.string.delete_account_confirm_message
                        } else {
                            R.string.delete_account_cancel_confirm_message
                        },
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        if (pendingDate == null) submit() else cancel()
                    },
                ) {
                    Text(
                        stringResource(
                            if (pendingDate == null) {
                                R.string.delete_account_button
                            } else {
                                R.string.delete_account_cancel_button
                            },
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    // Labels the dismiss button; it closes the dialog without calling either
                    // action.
                    Text(stringResource(R.string.delete_account_cancel))
                }
            },
        )
    }
}

@Composable
private fun StatusRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
) {
    Row(verticalAlignment = Alignment.Top) {
        // No content description, since the title beside it carries the meaning. The 2 dp top
        // padding lines the icon up with the title's first line.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.padding(top = 2.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(start = 12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * An Instant has no time zone, so withZone supplies the device's zone for formatting. The pattern
 * gives an unpadded day, the full month name in the default locale, and a four-digit year.
 */
private val DEADLINE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM yyyy").withZone(ZoneId.systemDefault())

// Date 30 days after the request; empty if the timestamp can't be parsed.
private fun deletionDeadline(requestedAtIso: String): String {
    // If the string does not parse as an ISO-8601 instant, the function returns "" early, so the
    // pending subtitle is built with an empty date and nothing is thrown.
    val requested =
        runCatching { Instant.parse(requestedAtIso) }.getOrNull() ?: return ""
    // Adds exactly 30 × 24 hours before converting to local time, so a request on day 1 of a
    // 31-day month shows day 31. A request near midnight UTC can show a different day, depending
    // on the device's zone offset.
    return DEADLINE_FORMATTER.format(requested.plus(30, ChronoUnit.DAYS))
}
