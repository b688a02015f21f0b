/*
 * Builds the whole group settings screen as one lazy list, choosing which rows appear from the
 * controller's permission flags and the current value of the live conversation. This function
 * reads the State holders it receives and passes them down, so the rows and the caller share the
 * same objects. The show* flags and the name and description fields are MutableStates that child
 * rows write. Avatar editing, the invite section and the add-members row appear only when
 * controller.canManage is true. The error text is added as the last row whenever errorMessage
 * holds a value.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationDto
import kotlinx.coroutines.CoroutineScope

/**
 * Every State parameter is read during composition, so a change to any of them recomposes the list
 * and can add or remove rows. The MutableState parameters are only handed on to child rows.
 */
@Composable
internal fun GroupSettingsContent(
    innerPadding: PaddingValues,
    controller: GroupSettingsController,
    pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    live: State<ConversationDto>,
    isBusy: State<Boolean>,
    name: MutableState<String>,
    scope: CoroutineScope,
    description: MutableState<String>,
    inviteCode: State<String?>,
    shareLinkLabel: String,
    context: Context,
    currentUserId: String,
    errorMessage: State<String?>,
    isUploadingAvatar: MutableState<Boolean>,
    showMediaFiles: MutableState<Boolean>,
    showAddMembers: MutableState<Boolean>,
    showLeaveBlockedDialog: MutableState<Boolean>,
    showLeaveConfirm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // imePadding is applied after the scaffold's innerPadding so that, while the keyboard is open,
    // the rows can still scroll clear of it. The final 24dp pads the bottom of the list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .imePadding()
            .padding(bottom = 24.dp),
    ) {
        // ── Avatar (only when the group can be managed) ───────
        if (controller.canManage) {
            // Tapping the avatar opens the system photo picker limited to images. The chosen Uri
            // goes to pickAvatar's own result callback, not to this function, and
            // isUploadingAvatar only drives the hero's uploading state.
            item {
                HeroSection(
                    live = live.value,
                    onAvatarClick = {
                        pickAvatar.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
                    isUploading = isUploadingAvatar.value,
                )
            }
        }

        // ── Group info card ───────────────────────────────────
        item {
            SectionLabel(stringResource(R.string.group_settings_section_info))
        }

        item {
            // name and description are the caller's MutableStates, so edits made in the info card
            // are kept by the caller across recompositions.
            GroupSettingsItemContent(controller, isBusy, name, live, scope, description)
        }

        // ── Share link ────────────────────────────────────────
        if (controller.canManage) {
            item { SectionLabel(stringResource(R.string.group_settings_section_invite)) }

            item { ShareLinkItem(shareLinkLabel, controller, context, scope, inviteCode, isBusy) }
        }

        // ── Members ───────────────────────────────────────────
        item { MembersLabelItem(live) }

        item { ParticipantsCardItem(live, currentUserId, controller, scope) }

        // Hint shown once when at least one member can be removed or handed ownership
        if (live.value.participants.any { controller.canRemove(it) || (controller.isOwner && !it.isOwner) }) {
            item {
                Text(
                    text = stringResource(R.string.group_settings_participants_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }

        item { MediaFilesItem(showMediaFiles) }

        if (controller.canManage) {
            item { AddMembersItem(showAddMembers) }
        }

        item {
            SettingsCardItem(
                controller,
                isBusy,
                showLeaveBlockedDialog,
                showLeaveConfirm,
                showDeleteConfirm
            )
        }

        // The error row exists only while errorMessage is non-null, and it always stays below the
        // action card.
        errorMessage.value?.let { msg ->
            item {
                Text(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
    }
}
