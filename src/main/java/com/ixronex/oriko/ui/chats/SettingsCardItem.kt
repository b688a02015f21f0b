/*
 * Renders the destructive-actions card. It shows a leave row to everyone and, only for owners, a
 * divider and a delete-for-everyone row. Neither row performs its action directly. Each only sets
 * one of the caller's show* flags, so a confirmation or explanation appears first.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R

@Composable
internal fun SettingsCardItem(
    controller: GroupSettingsController,
    isBusy: State<Boolean>,
    showLeaveBlockedDialog: MutableState<Boolean>,
    showLeaveConfirm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // ── Actions ───────────────────────────────────────────
    SettingsCard(
        modifier = Modifier.padding(top = 16.dp),
    ) {
        // enabled reads isBusy.value, so both rows stay disabled while a controller operation is
        // pending and re-enable on the next recomposition after it clears.
        SettingsRow(
            label = stringResource(R.string.group_settings_leave),
            tint = MaterialTheme.colorScheme.error,
            enabled = !isBusy.value,
            onClick = {
                // An owner who must hand ownership over first gets the explanation instead of the
                // leave confirmation.
                if (controller.mustTransferOwnershipBeforeLeaving) {
                    showLeaveBlockedDialog.value = true
                } else {
                    showLeaveConfirm.value = true
                }
            },
        )

        // The divider is drawn only with the owner-only delete row, so a non-owner's card holds a
        // single row with no trailing separator.
        if (controller.isOwner) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            SettingsRow(
                label = stringResource(R.string.group_settings_delete_for_everyone),
                tint = MaterialTheme.colorScheme.error,
                enabled = !isBusy.value,
                onClick = { showDeleteConfirm.value = true },
            )
        }
    }
}
