/*
 * Builds the group settings screen and the small building blocks it shares with other settings
 * views: section labels, cards, rows, transparent text field colours, the avatar header and the
 * member row. GroupSettingsScreen keeps one GroupSettingsController per conversation id, starts it
 * while the screen is composed, and reads the controller's conversation, invite code, busy and
 * error flows as Compose state. Local flags choose what is shown. The avatar crop screen comes
 * first, then media files, then the add-members picker, and otherwise a Scaffold holding
 * GroupSettingsContent with the leave and delete dialogs drawn above it. A new avatar goes from
 * the photo picker as a Uri to the crop screen, which returns JPEG bytes; these are uploaded as
 * multipart, and the returned URL is passed to the controller.
 */
package com.ixronex.oriko.ui.chats

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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

/**
 * Header text placed above a group of settings cards; the padding is 24dp on top and 8dp below, so
 * the label sits closer to the card it names than to the card above it.
 */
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
 * Rounded, full-width surface inset 16dp on each side; its content goes into a Column, so the
 * ColumnScope receiver lets callers use weight and alignment among the rows.
 */
@Composable
internal fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(Radius.Medium),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column { content() }
    }
}

/**
 * One settings line: an optional leading icon, a label that takes all free width, optional
 * trailing content and an optional chevron. A click handler is attached only when onClick is
 * non-null, so rows without one get no ripple and no touch target. The enabled flag affects only
 * the clickable and the label's alpha; the icon keeps its full tint.
 */
@Composable
internal fun SettingsRow(
    label: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // clickable is applied before padding, so the whole padded area responds to taps and shows the
    // ripple, not just the inner content.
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
                modifier = Modifier.padding(end = 12.dp).size(24.dp),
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
        // The trailing content is measured after the weighted label has been set aside, so it
        // keeps its own size at the right end and the label shrinks instead.
        content?.invoke()
        if (showChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The getter is composable because TextFieldDefaults.colors reads the current theme. Only the
 * container and indicator colours are cleared, in the focused, unfocused and disabled states
 * alike, so the field shows the card surface behind it; text and cursor colours keep their
 * defaults.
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
    // The controller is keyed on the conversation id alone. A new ConversationDto with the same id
    // keeps the existing controller, and that newer object is not handed to it; only a different
    // id builds a fresh controller.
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
    // Keyed on the controller, so when the id changes the old controller's stop runs before the
    // new one's start, and stop also runs when the screen leaves composition.
    DisposableEffect(controller) {
        controller.start()
        onDispose { controller.stop() }
    }

    val live = controller.conversation.collectAsState()
    val inviteCode = controller.inviteCode.collectAsState()
    val isBusy = controller.isBusy.collectAsState()
    val errorMessage = controller.errorMessage.collectAsState()

    // The editable name and description start from the live conversation (an empty string when
    // null) and reset only when the id changes. Later emissions for the same group do not
    // overwrite what the user is typing.
    val name = remember(live.value.id) { mutableStateOf(live.value.name.orEmpty()) }
    val description = remember(live.value.id) { mutableStateOf(live.value.description.orEmpty()) }

    val showAddMembers = remember { mutableStateOf(false) }
    val showMediaFiles = remember { mutableStateOf(false) }
    val showLeaveBlockedDialog = remember { mutableStateOf(false) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // A non-null value means the crop screen is showing; clearing it returns to the settings.
    var pendingAvatarUri by remember { mutableStateOf<Uri?>(null) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    // The picker returns null when the user backs out without choosing, and that case leaves the
    // screen as it is.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pendingAvatarUri = uri
    }
    val shareLabel = stringResource(R.string.group_settings_share_link)

    // Runs in the screen's coroutine scope. It raises the upload flag, wraps the cropped bytes as
    // an image/jpeg part named "file" with the filename avatar.jpg, and sends it. runCatching
    // turns any exception into null, so a failed upload only clears the flag, leaves the avatar
    // unchanged and shows no message. A successful result's url goes to controller.updateAvatar.
    fun uploadAvatar(bytes: ByteArray) {
        scope.launch {
            isUploadingAvatar.value = true
            val part = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()).let { body ->
                MultipartBody.Part.createFormData("file", "avatar.jpg", body)
            }
            val uploaded = runCatching { apiCall { ServiceLocator.uploadsApi.upload(part) } }.getOrNull()
            if (uploaded != null) {
                controller.updateAvatar(uploaded.url)
            }
            // The flag is reset on both the success and the failure path, after updateAvatar has
            // been called.
            isUploadingAvatar.value = false
        }
    }

    // The invite code is requested once for each controller, after the screen first enters
    // composition.
    LaunchedEffect(controller) {
        controller.loadInviteCode()
    }

    // Overlay order matters: a pending crop wins over media files, which win over adding members.
    // Each branch returns early, so the Scaffold and the dialogs are not composed underneath. Each
    // BackHandler makes the system back gesture close only the overlay instead of leaving the
    // settings.
    pendingAvatarUri?.let { uri ->
        BackHandler(onBack = { pendingAvatarUri = null })
        // onCropped clears the Uri before starting the upload, so the crop screen goes away at
        // once. Progress is then carried by isUploadingAvatar, which is passed down to
        // GroupSettingsContent.
        AvatarCropScreen(
            imageUri = uri,
            onCancel = { pendingAvatarUri = null },
            onCropped = { bytes ->
                pendingAvatarUri = null
                uploadAvatar(bytes)
            },
        )
        return
    }

    if (showMediaFiles.value) {
        BackHandler(onBack = { showMediaFiles.value = false })
        GroupMediaFilesScreen(live.value.id) { showMediaFiles.value = false }
        return
    }

    if (showAddMembers.value) {
        BackHandler(onBack = { showAddMembers.value = false })
        // The current participants' user ids are handed over as a set so the picker knows who is
        // already in the group.
        AddMembersScreen(
            currentUserId = currentUserId,
            existingMemberIds = live.value.participants.map { it.userId }.toSet(),
            onBack = { showAddMembers.value = false },
            onConfirm = { ids ->
                scope.launch {
                    // The picker is closed only after addMembers returns inside the launched
                    // coroutine, so it stays open while that call runs.
                    controller.addMembers(ids)
                    showAddMembers.value = false
                }
            },
        )
        return
    }

    // The navigation button calls onBack directly, and no overlay is open at this point.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_settings_title)) },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        GroupSettingsContent(
            innerPadding = padding,
            controller = controller,
            pickAvatar = avatarPicker,
            live = live,
            isBusy = isBusy,
            name = name,
            scope = scope,
            description = description,
            inviteCode = inviteCode,
            shareLinkLabel = shareLabel,
            context = context,
            currentUserId = currentUserId,
            errorMessage = errorMessage,
            isUploadingAvatar = isUploadingAvatar,
            showMediaFiles = showMediaFiles,
            showAddMembers = showAddMembers,
            showLeaveBlockedDialog = showLeaveBlockedDialog,
            showLeaveConfirm = showLeaveConfirm,
            showDeleteConfirm = showDeleteConfirm,
        )
    }

    // Informational only: it is opened through the flag passed to GroupSettingsContent, and OK or
    // dismiss simply closes it.
    if (showLeaveBlockedDialog.value) {
        AlertDialog(
            onDismissRequest = { showLeaveBlockedDialog.value = false },
            confirmButton = { TextButton(onClick = { showLeaveBlockedDialog.value = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(stringResource(R.string.transfer_ownership_before_leave)) },
        )
    }
    // The dialog is hidden before the coroutine starts, so a second tap cannot reach the button
    // while leaveGroup runs with the controller and the exit callback.
    if (showLeaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLeaveConfirm.value = false
                        scope.launch { leaveGroup(controller, onLeftOrDeleted) }
                    },
                ) { Text(stringResource(R.string.leave_group)) }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(stringResource(R.string.confirm_leave_message)) },
        )
    }
    // onLeftOrDeleted fires only when deleteForEveryone reports true. Otherwise the screen stays
    // open with the dialog already closed.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                        scope.launch { if (controller.deleteForEveryone()) onLeftOrDeleted() }
                    },
                ) { Text(stringResource(R.string.delete_group)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_group)) },
            text = { Text(stringResource(R.string.confirm_delete_group_message)) },
        )
    }
}

/**
 * The group's avatar, name and member count. Tapping the avatar asks for a new photo; a spinner
 * dims it while an upload runs, and taps are ignored meanwhile.
 */
@Composable
internal fun HeroSection(
    live: ConversationDto,
    onAvatarClick: () -> Unit,
    isUploading: Boolean,
) {
    // The description is resolved here because the semantics lambda is not composable and cannot
    // call stringResource itself.
    val changePhoto = stringResource(R.string.group_settings_change_photo_cd)
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(AvatarSize.XLarge)
                .semantics { contentDescription = changePhoto }
                .clickable(enabled = !isUploading, onClick = onAvatarClick),
        ) {
            Avatar(
                live.name.orEmpty(),
                live.id,
                avatarUrl = live.avatarUrl,
                size = AvatarSize.XLarge,
            )
            if (isUploading) {
                // The dimming layer fills the avatar-sized Box, 40% black, with a white spinner
                // centred on top.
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
            text = live.name.orEmpty(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = run {
                // Only an exact count of 1 picks the singular word; every other count, including
                // 0, uses the "few" string. For example, 5 members gives the total 5 with the
                // "few" word formatted into group_settings_members_total.
                val count = live.participants.size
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
}

/**
 * One member line with a long-press action menu. canGrantRoles adds the admin toggle and ownership
 * transfer, and canActuallyRemove adds removal. Long-press is enabled only when at least one of
 * them holds, so the menu never opens empty. The plain onClick is an empty lambda, so a short tap
 * does nothing.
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

    // The Box holds both the row and the menu, so the DropdownMenu anchors to this row; the 16dp x
    // offset lines it up with the row's horizontal padding.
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
            Avatar(participant.displayName, participant.userId, size = AvatarSize.Medium)
            // The current user's name gets the "you" suffix appended; everyone else's name is
            // shown as is.
            Text(
                text = participant.displayName +
                    if (isCurrentUser) stringResource(R.string.group_settings_you_suffix) else "",
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Owner is checked before admin, so a participant flagged as both shows only the owner
            // badge, and a plain member shows no badge.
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
            shape = RoundedCornerShape(Radius.Medium),
        ) {
            // Both role actions share one gate. The first item's label flips between removing and
            // granting admin according to participant.isAdmin. Every item closes the menu before
            // calling its callback.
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
