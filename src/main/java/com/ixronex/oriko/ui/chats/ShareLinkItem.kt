/*
 * Builds the invite-link card from the controller's invite URL and two State holders owned by the
 * caller. The copy row writes to the system clipboard, the share row hands the URL to the Android
 * chooser, and the new-link row launches regenerateInviteCode on the caller's scope. The
 * inviteCode state only decides which rows and chevrons appear, while the link text comes from
 * controller.inviteUrl, so both must change together for the card to show a new link.
 */
package com.ixronex.oriko.ui.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One card for the invite link: the link with a copy button, a share row, a row that issues a new code, and a note about old
 * links. Reading the State values here recomposes the card when the code or busy flag changes.
 */
@Composable
internal fun LazyItemScope.ShareLinkItem(
    shareLinkLabel: String,
    controller: GroupSettingsController,
    context: Context,
    scope: CoroutineScope,
    inviteCode: State<String?>,
    isBusy: State<Boolean>,
) = SettingsCard {
    // With no code there is nothing to copy, so the copy row and its divider are skipped.
    if (inviteCode.value != null) {
        // orEmpty keeps the label non-null if inviteUrl is null while a code exists.
        val url = controller.inviteUrl.orEmpty()
        // Copy uses shareLinkLabel as the clip description and does nothing when no
        // ClipboardManager is returned.
        SettingsRow(
            label = url,
            icon = Icons.Filled.Link,
            content = {
                TextButton(
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(shareLinkLabel, url))
                    },
                ) {
                    Text(stringResource(R.string.group_settings_copy_link))
                }
            },
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }

    // The share row is always shown and clickable, and only its chevron depends on a code being
    // present.
    SettingsRow(
        label = shareLinkLabel,
        tint = MaterialTheme.colorScheme.primary,
        icon = Icons.Filled.IosShare,
        showChevron = inviteCode.value != null,
        onClick = {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // inviteUrl is read at tap time, so the shared text is the URL current then, not
                // at composition.
                putExtra(Intent.EXTRA_TEXT, controller.inviteUrl)
            }

            context.startActivity(Intent.createChooser(send, shareLinkLabel))
        },
    )

    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )

    // While isBusy is true the chevron gives way to a small spinner, and the launched regeneration
    // is tied to the caller's scope.
    SettingsRow(
        label = stringResource(R.string.group_settings_new_link),
        tint = MaterialTheme.colorScheme.primary,
        showChevron = !isBusy.value,
        content = {
            if (isBusy.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            }
        },
        onClick = { scope.launch { controller.regenerateInviteCode() } },
    )

    // This note is shown whether or not a code exists.
    Text(
        text = stringResource(R.string.group_settings_old_link_note),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
    )
}
