package com.ixronex.oriko.ui.chats

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.ui.common.AvatarCropScreen
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Radius
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Adds 16dp of horizontal inset around the card. Callers place rows directly into its Column.
 */
@Composable
internal fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(Radius.medium),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column { content() }
    }
}

@Composable
private fun SettingsRow(
    label: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is applied before padding, so the touch target and ripple cover the padded area
    // too. Rows without onClick are not clickable at all, and enabled has no effect on them.
    val base = modifier.fillMaxWidth()
    Row(
        modifier = (if (onClick != null) base.clickable(enabled = enabled, onClick = onClick) else base)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp).padding(end = 12.dp),
                tint = tint,
            )
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            // Disabled rows are dimmed
            color = tint.copy(alpha = if (enabled) 1f else 0.4f),
            style = MaterialTheme.typography.bodyLarge,
        )
        content?.invoke()
    }
}

/**
 * A getter rather than a stored value because TextFieldDefaults.colors reads the current theme and
 * must be called during composition. The fields have no container or underline, so they blend into
 * the card.
 */
internal val transparentTextFieldColors: TextFieldColors
    @Composable get() = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
    )

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupSettingsScreen(
    conversation: ConversationDto,
    currentUserId: String,
    onBack: () -> Unit,
    onConversationUpdated: (ConversationDto) -> Unit,
    onLeftOrDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on the id only, so a new conversation object with the same id keeps the old
    // controller. The conversation passed in only seeds the controller once; later updates have to
    // come through controller.conversation.
    val controller = remember(conversation.id) {
        GroupSettingsController(
            ServiceLocator.conversationsApi,
            ServiceLocator.conversationKeyStore,
            ServiceLocator.socketClient,
            currentUserId,
            conversation,
            onConversationUpdated,
        )
    }
    // start and stop are paired with the controller's lifetime. Switching to another conversation
    // stops the old controller before the new one starts.
    DisposableEffect(controller) {
        controller.start()
        onDispose { controller.stop() }
    }

    val conv by controller.conversation.collectAsState()
    val inviteCode by controller.inviteCode.collectAsState()
    val isBusy by controller.isBusy.collectAsState()
    val errorMessage by controller.errorMessage.collectAsState()

    // Keyed on the id, so conversation updates for the same group do not overwrite text the user
    // is typing. The fields are reset only when the id changes.
    var name by remember(conv.id) { mutableStateOf(conv.name.orEmpty()) }
    var description by remember(conv.id) { mutableStateOf(conv.description.orEmpty()) }

    var showAddMembers by remember { mutableStateOf(false) }
    var showMediaFiles by remember { mutableStateOf(false) }
    var showLeaveBlockedDialog by remember { mutableStateOf(false) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var pendingAvatarUri by remember { mutableStateOf<Uri?>(null) }
    var isUploadingAvatar by remember { mutableStateOf(false) }
    // The picker returns null when the user backs out. That is ignored, so no crop screen opens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pendingAvatarUri = uri
    }
    // Resolved here because stringResource is composable and cannot be called inside the share
    // click handler.
    val shareLabel = stringResource(R.string.group_settings_share_link)

    // Runs in the screen's scope and is not tied to the controller. A failed upload becomes null
    // through runCatching, so the avatar stays as it was, no error is shown, and the spinner is
    // still cleared.
    fun uploadAvatar(bytes: ByteArray) {
        scope.launch {
            isUploadingAvatar = true
            // The part is always sent as field "file" with name "avatar.jpg" and a JPEG media
            // type, whatever bytes the crop screen returns.
            val part = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()).let { body ->
                MultipartBody.Part.createFormData("file", "avatar.jpg", body)
            }
            val uploaded = runCatching { apiCall { ServiceLocator.upload(part) } }.getOrNull()
            if (uploaded != null) {
                controller.updateAvatar(uploaded.url)
            }
            isUploadingAvatar = false
        }
    }

    // Keyed on the controller, so the invite code is loaded again only when the conversation id
    // changes.
    LaunchedEffect(controller) {
        controller.loadInviteCode()
    }

    // Each overlay replaces the whole screen by returning early, which sets the priority: crop,
    // then media files, then add members. The scaffold leaves composition while an overlay is up,
    // so its scroll position and any open participant menu are reset on return. State declared
    // above these returns is kept.
    pendingAvatarUri?.let { uri ->
        BackHandler(onBack = { pendingAvatarUri = null })
        AvatarCropScreen(
            imageUri = uri,
            onCancel = { pendingAvatarUri = null },
            onCropped = { bytes ->
                pendingAvatarUri = null
                uploadAvatar(bytes)
            },
        )
        // The dialogs at the end of this function are skipped too, so none of them can show over
        // the crop screen.
        return
    }

    if (showMediaFiles) {
        BackHandler(onBack = { showMediaFiles = false })
        GroupMediaFilesScreen(conv.id) { showMediaFiles = false }
        return
    }

    if (showAddMembers) {
        BackHandler(onBack = { showAddMembers = false })
        AddMembersScreen(
            currentUserId = currentUserId,
            excludeUserIds = conv.participants.map { it.userId }.toSet(),
            onBack = { showAddMembers = false },
            onConfirm = { ids ->
                scope.launch {
                    controller.addMembers(ids)
                    showAddMembers = false
                }
            },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_settings_title)) },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        val me = conv.participants.firstOrNull { it.userId == currentUserId }
        val isOwner = me?.isOwner == true
        // An owner counts as an admin even when the admin flag is false.
        val isAdmin = isOwner || me?.isAdmin == true

        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(AvatarSize.xxl)
                            .then(
                                if (isAdmin) {
                                    // Disabled during an upload so a second pick cannot start a
                                    // parallel upload.
                                    Modifier.clickable(enabled = !isUploadingAvatar) {
                                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    }
                                } else Modifier,
                            ),
                    ) {
                        Avatar(
                            conv.name.orEmpty(),
                            conv.id,
                            avatarUrl = conv.avatarUrl,
                            size = AvatarSize.xxl,
                        )
                        // Dims the avatar and shows a spinner while isUploadingAvatar is true. The
                        // flag is cleared whether or not the upload succeeds.
                        if (isUploadingAvatar) {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 2.dp, color = Color.White)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = conv.name.orEmpty(),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = run {
                            // Only a count of exactly 1 uses the singular string. 0, 2 or 25 all
                            // use the "few" form, e.g. 3 gives the "few" label with 3.
                            val count = conv.participants.size
                            val mem = if (count == 1) {
                                R.string.conversations_members_one
                            } else {
                                R.string.conversations_members_few
                            }
                            stringResource(R.string.group_settings_members_total, count, stringResource(mem))
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Shown only while the controller has an error, and placed above the sections so
                // it is seen first.
                errorMessage?.let { msg ->
                    SettingsCard {
                        Text(
                            text = msg,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                SectionLabel(stringResource(R.string.group_settings_section_general))
                SettingsCard {
                    if (isAdmin) {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(
                                text = stringResource(R.string.group_settings_details_label),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(8.dp))
                            // Every keystroke stores the text locally first, so the field does not
                            // wait on the controller. It then hands the full current text to the
                            // controller.
                            TextField(
                                value = name,
                                onValueChange = {
                                    name = it
                                    controller.scheduleNameUpdate(it)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                shape = RoundedCornerShape(Radius.medium),
                                colors = transparentTextFieldColors,
                            )
                            TextField(
                                value = description,
                                onValueChange = {
                                    description = it
                                    controller.scheduleDescriptionUpdate(it)
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                shape = RoundedCornerShape(Radius.medium),
                                colors = transparentTextFieldColors,
                                minLines = 2,
                            )
                        }
                    } else {
                        // Read-only view for non-admins. A null name shows "—", and a blank
                        // description is left out entirely.
                        SettingsRow(label = stringResource(R.string.group_settings_info_title))
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = conv.name ?: "—",
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            conv.description?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    SettingsRow(
                        label = stringResource(R.string.group_settings_media_files),
                        icon = Icons.Default.PhotoLibrary,
                        onClick = { showMediaFiles = true },
                    )
                }

                SectionLabel(stringResource(R.string.group_settings_section_invite))
                SettingsCard {
                    // Shows "—" when the code is null or blank. Sharing and revoking are disabled
                    // in that case, and the click handler checks the code again before sending it.
                    SettingsRow(
                        label = inviteCode?.takeIf { it.isNotBlank() } ?: "—",
                        icon = Icons.Default.Link,
                        content = {
                            TextButton(
                                enabled = !isBusy && !inviteCode.isNullOrBlank(),
                                onClick = {
                                    val code = inviteCode
                                    if (!code.isNullOrBlank()) {
                                        // Sends the bare code as plain text through the system
                                        // chooser. Nothing is copied to the clipboard, whatever
                                        // the button label says.
                                        context.startActivity(
                                            Intent.createChooser(
                                                Intent(Intent.ACTION_SEND).apply {
                                                    type = "text/plain"
                                                    putExtra(Intent.EXTRA_TEXT, code)
                                                },
                                                shareLabel,
                                            )
                                        )
                                    }
                                },
                            ) {
                                Text(stringResource(R.string.group_settings_copy_link))
                            }
                        },
                    )
                    Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // Creating is allowed whether or not a code exists. Only revoking needs an
                        // existing code.
                        Button(
                            enabled = !isBusy,
                            onClick = { scope.launch { controller.refreshInviteLink() } },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(stringResource(R.string.invite_link_create))
                        }
                        OutlinedButton(
                            enabled = !isBusy && !inviteCode.isNullOrBlank(),
                            onClick = { scope.launch { controller.revokeInviteLink() } },
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                        ) {
                            Text(stringResource(R.string.invite_link_revoke))
                        }
                    }
                }

                // The member count in this header comes from the participant list, the same source
                // as the subtitle.
                SectionLabel(
                    stringResource(R.string.group_settings_section_members, conv.participants.size),
                )
                SettingsCard {
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        // Both flags come from isOwner, so an admin who is not the owner gets no
                        // per-member actions.
                        conv.participants.forEach { p ->
                            ParticipantRow(
                                participant = p,
                                isCurrentUser = p.userId == currentUserId,
                                canManage = isOwner,
                                canGrantRoles = isOwner,
                                onToggleAdmin = { scope.launch { controller.toggleAdmin(p) } },
                                onTransferOwnership = { scope.launch { controller.transferOwnership(p) } },
                                onRemove = { scope.launch { controller.removeMember(p.userId) } },
                            )
                        }
                    }
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    SettingsRow(
                        label = stringResource(R.string.manage_group_members),
                        icon = Icons.Default.PersonAdd,
                        tint = MaterialTheme.colorScheme.primary,
                        onClick = { showAddMembers = true },
                    )
                }

                Spacer(Modifier.height(24.dp))
                SettingsCard {
                    // An owner is never sent to the leave confirmation. They get an explanation
                    // dialog instead.
                    SettingsRow(
                        label = stringResource(R.string.group_settings_leave_group),
                        icon = Icons.Default.ExitToApp,
                        tint = MaterialTheme.colorScheme.error,
                        // The owner has to hand over ownership before leaving
                        onClick = {
                            if (isOwner) showLeaveBlockedDialog = true else showLeaveConfirm = true
                        },
                    )
                    // Only the owner sees delete. Non-owners can only leave.
                    if (isOwner) {
                        SettingsRow(
                            label = stringResource(R.string.group_settings_delete_group),
                            icon = Icons.Default.DeleteForever,
                            tint = MaterialTheme.colorScheme.error,
                            onClick = { showDeleteConfirm = true },
                        )
                    }
                }

                Spacer(Modifier.height(48.dp))
            }
        }
    }

    // The dialogs are outside the scaffold so they draw above it. They appear only while no
    // overlay is shown, because of the early returns above.
    if (showLeaveBlockedDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveBlockedDialog = false },
            confirmButton = { TextButton(onClick = { showLeaveBlockedDialog = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(stringResource(R.string.transfer_ownership_before_leave)) },
        )
    }
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLeaveConfirm = false
                        scope.launch { controller.leaveOrDelete(onLeftOrDeleted) }
                    },
                ) { Text(stringResource(R.string.leave_group)) }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirm = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(stringResource(R.string.confirm_leave_message)) },
        )
    }
    // Leaving and deleting both go through leaveOrDelete. The two dialogs differ only in their
    // wording.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        scope.launch { controller.leaveOrDelete(onLeftOrDeleted) }
                    },
                ) { Text(stringResource(R.string.delete_group)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_group)) },
            text = { Text(stringResource(R.string.confirm_delete_group_message)) },
        )
    }
}

/**
 * Long press opens a menu of role and removal actions for one member. Which items appear depends
 * only on the two flags and whether the row is the current user.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ParticipantRow(
    participant: ConversationParticipantDto,
    isCurrentUser: Boolean,
    canManage: Boolean,
    canGrantRoles: Boolean,
    onToggleAdmin: () -> Unit,
    onTransferOwnership: () -> Unit,
    onRemove: () -> Unit,
) {
    // Nobody can remove themselves from the member list
    val canActuallyRemove = canManage && !isCurrentUser
    var showActionsMenu by remember { mutableStateOf(false) }

    Box(modifier = Modifier.background(MaterialTheme.colorScheme.surfaceContainer)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = canGrantRoles || canActuallyRemove,
                    onLongClick = { showActionsMenu = true },
                    onClick = {},
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(participant.displayName, participant.userId, size = AvatarSize.medium)
            Text(
                text = participant.displayName +
                    if (isCurrentUser) stringResource(R.string.group_settings_you_suffix) else "",
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Owner wins over admin, so a member with both flags is labeled owner. Members with
            // neither flag get no badge.
            val role = when {
                participant.isOwner -> stringResource(R.string.group_settings_role_owner)
                participant.isAdmin -> stringResource(R.string.group_settings_role_admin)
                else -> null
            }
            role?.let {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        DropdownMenu(
            expanded = showActionsMenu,
            onDismissRequest = { showActionsMenu = false },
            offset = DpOffset(16.dp, 0.dp),
            shape = RoundedCornerShape(Radius.medium),
        ) {
            // Role items depend only on canGrantRoles, not on isCurrentUser or the member's
            // current role.
            if (canGrantRoles) {
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (participant.isAdmin) R.string.group_settings_remove_admin
                                else R.string.group_settings_make_admin,
                            ),
                        )
                    },
                    onClick = {
                        showActionsMenu = false
                        onToggleAdmin()
                    },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.group_settings_transfer_ownership)) },
                    onClick = {
                        showActionsMenu = false
                        onTransferOwnership()
                    },
                )
            }
            if (canActuallyRemove) {
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(R.string.group_settings_remove_member),
                            color = MaterialTheme.colorScheme.error,
                        )
                    },
                    onClick = {
                        showActionsMenu = false
                        onRemove()
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Default.PersonRemove,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
                    },
                )
            }
        }
    }
}
