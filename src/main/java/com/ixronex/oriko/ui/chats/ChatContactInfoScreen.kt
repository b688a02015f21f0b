/*
 * Shows a chat contact's info screen, which either replaces itself with one full-screen sub-screen
 * (block flow, media viewer or public profile) or draws a scaffold with a top bar, a hero header
 * and the detail content. All screen state lives in remembered MutableState holders, which are
 * passed down to TopBarMenuContent and ChatContactInfoItemContent instead of plain values. A
 * LaunchedEffect keyed on conversationId loads the block status and a device-contacts phone match
 * once per conversation. ContactHero, OpenProfileButton and ContactInfoRow are the small building
 * blocks of the layout.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.ixronex.oriko.R
import com.ixronex.oriko.contacts.DeviceContacts
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.feed.PublicProfileScreen
import com.ixronex.oriko.ui.support.BlockUserScreen
import com.ixronex.oriko.ui.theme.Radius
import java.util.Locale

/**
 * Экран информации о контакте чата: шапка с аватаром, действия с контактом,
 * отключение уведомлений, блокировка и разблокировка, просмотр медиа и публичного профиля.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatContactInfoScreen(
    conversationId: String,
    currentUserId: String,
    participant: ConversationParticipantDto,
    subtitle: String?,
    initialMutedUntil: String?,
    onBack: () -> Unit,
    onBlocked: () -> Unit,
    onPostClick: (PostDto) -> Unit = {},
    onConversationClick: (ConversationDto) -> Unit = {},
    onUserClick: (UserDto) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Resolved during composition because stringResource is composable and cannot be called from a
    // click lambda; the text is passed down to the item content for the copy feedback.
    val copiedMessage = stringResource(R.string.chat_copied)
    // `null` = не отключено; иначе момент, до которого уведомления чата отключены.
    val mutedUntil = remember { mutableStateOf(initialMutedUntil) }
    // Starts as false until the effect's request returns, and is also set to true from the block
    // screen's success callback.
    val isBlocked = remember { mutableStateOf(false) }
    // Delegated with `by` because it is only read and set inside this function; the other flags
    // stay MutableState objects so they can be handed to helpers as holders.
    var showBlockScreen by remember { mutableStateOf(false) }
    val showBlockConfirm = remember { mutableStateOf(false) }
    val isUnblocking = remember { mutableStateOf(false) }
    val matchedPhone = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val showActionsMenu = remember { mutableStateOf(false) }
    val showMuteMenu = remember { mutableStateOf(false) }
    val showPublicProfile = remember { mutableStateOf(false) }
    // Holds the media list and the index to open at; any non-null value makes this screen render
    // the viewer instead of the scaffold.
    val viewingMedia = remember { mutableStateOf<Pair<List<ConversationMediaItemDto>, Int>?>(null) }

    // При открытии подтягиваем актуальное состояние блокировки и совпадение контакта
    // с адресной книгой устройства.
    LaunchedEffect(conversationId) {
        // Any exception is swallowed, so isBlocked keeps its current value, false on first load or
        // true if the block flow already succeeded.
        try {
            val blocks = apiCall { ServiceLocator.blockApi.blocked() }
            // Blocked only if some entry's userId equals the participant's; for example a list
            // holding ids "a" and "b" with participant "b" gives true, and an empty list gives
            // false.
            isBlocked.value = blocks.blocks.any { it.userId == participant.userId }
        } catch (e: Exception) {
            // Состояние блокировки остаётся прежним.
        }
        // Совпадение по телефону из адресной книги — только при разрешении на чтение контактов.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            // Without the READ_CONTACTS grant this branch is skipped and matchedPhone stays null,
            // so no phone is offered.
            matchedPhone.value = try {
                val matches = DeviceContacts.findAppContacts(
                    context,
                    ServiceLocator.usersApi,
                    currentUserId,
                )
                // Null when the participant is not among the device matches or the match has no
                // normalizedPhone; a failure in the lookup also yields null.
                matches.firstOrNull { it.id == participant.userId }?.normalizedPhone
            } catch (e: Exception) {
                null
            }
        }
    }

    // The early returns are ordered: the block screen wins over the media viewer, which wins over
    // the public profile, so at most one full-screen sub-screen is composed.
    if (showBlockScreen) {
        BlockUserScreen(
            userId = participant.userId,
            displayName = participant.displayName,
            onBack = { showBlockScreen = false },
            onBlocked = {
                showBlockScreen = false
                isBlocked.value = true
                onBlocked()
            },
        )
        // Returning here means neither the scaffold nor the confirm dialog is composed while the
        // block flow is open.
        return
    }

    // Destructures the pair into the item list and the starting index; dismissing clears the
    // state, so the next recomposition falls through to the normal layout.
    viewingMedia.value?.let { (items, start) ->
        ContactMediaViewer(items, start, onDismiss = { viewingMedia.value = null })
        return
    }

    if (showPublicProfile.value) {
        // If the participant has no username, the flag stays set but nothing is shown and
        // composition falls through to the scaffold.
        participant.username?.let { username ->
            // Публичный профиль контакта на весь экран.
            PublicProfileScreen(
                username = username,
                onBack = { showPublicProfile.value = false },
                onOpenPost = onPostClick,
                onOpenConversation = onConversationClick,
                onOpenUser = onUserClick,
            )
            return
        }
    }

    // Подтверждение блокировки.
    if (showBlockConfirm.value) {
        // Composed alongside the scaffold, so it overlays the screen; confirming does not block
        // directly but opens BlockUserScreen, which reports success through onBlocked.
        AlertDialog(
            onDismissRequest = { showBlockConfirm.value = false },
            title = { Text(stringResource(R.string.contact_info_block_confirm_title)) },
            confirmButton = {
                TextButton(onClick = {
                    showBlockConfirm.value = false
                    showBlockScreen = true
                }) {
                    Text(stringResource(R.string.block_user_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { showBlockConfirm.value = false }) {
                    Text(stringResource(R.string.reaction_picker_cancel))
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
                actions = TopBarMenuContent(
                    showMenu = showActionsMenu,
                    showMuteSubmenu = showMuteMenu,
                    scope = scope,
                    conversationId = conversationId,
                    participant = participant,
                    mutedUntil = mutedUntil,
                    errorMessage = actionError,
                    isBlocked = isBlocked,
                    isUnblocking = isUnblocking,
                    isConfirmingBlock = showBlockConfirm,
                ),
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
        ) {
            // The hero sits in its own lazy item so it scrolls away with the content below it.
            item {
                ContactHero(
                    participant = participant,
                    subtitle = subtitle,
                )
            }

            item {
                // All remaining details go into one lazy item; the state holders passed here are
                // the same ones the early returns above check.
                ChatContactInfoItemContent(
                    participant = participant,
                    conversationId = conversationId,
                    isShowingPublicProfile = showPublicProfile,
                    matchedPhone = matchedPhone,
                    clipboardManager = clipboard,
                    context = context,
                    copiedMessage = copiedMessage,
                    viewingMedia = viewingMedia,
                )
            }
        }
    }
}

/** Шапка контакта: аватар во всю ширину с именем и подписью поверх градиента. */
@Composable
fun ContactHero(
    participant: ConversationParticipantDto,
    subtitle: String?,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(320.dp),
    ) {
        // Read once into a local so the null check smart-casts for the branch below.
        val url = participant.avatarUrl
        if (url != null) {
            // Values starting with "http" (which also covers "https") are used as-is, while
            // anything else is treated as relative and prefixed with AppConfig.apiBaseUrl; for
            // example "/files/a.jpg" becomes the base URL followed by "/files/a.jpg".
            AsyncImage(
                model = if (url.startsWith("http")) url else AppConfig.apiBaseUrl + url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an avatar, the background color is derived from userId, so the same user
            // gets the same placeholder color each time.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(avatarColorFor(participant.userId)),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty display name gives an empty string, so the box shows only
                // the color; Locale.ROOT keeps the uppercasing independent of the device locale.
                Text(
                    text = participant.displayName.take(1).uppercase(Locale.ROOT),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.displayLarge,
                )
            }
        }
        // Градиент под подписью.
        Box(
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                    ),
                ),
        )
        // Box stacks children in declaration order, so this column is drawn after the gradient and
        // its text sits on top of the darkened bottom edge.
        Column(
            Modifier
                .align(Alignment.BottomStart).padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text(
                participant.displayName,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // With no subtitle only the name is shown, and the column shrinks toward the bottom
            // edge.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Основное действие: открывает публичный профиль контакта. */
@Composable
fun OpenProfileButton(onClick: () -> Unit) {
    // Surface's onClick overload makes the whole full-width pill the click target, not just the
    // text.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(Radius.Small),
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            stringResource(R.string.contact_info_open_public_profile),
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One labelled value row whose copy action is only on the trailing icon button; the row itself has
 * no click handler, and onClick decides what gets copied.
 */
@Composable
fun ContactInfoRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text column all width left after the icon, so the copy button stays
        // at the end and long values are cut with an ellipsis on one line.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                value,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The caller supplies the action; the row does not touch the clipboard itself.
        IconButton(onClick = onClick) {
            Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.contact_info_copy_cd))
        }
    }
}
