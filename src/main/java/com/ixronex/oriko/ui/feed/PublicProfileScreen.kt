/*
 * Shows a public profile and its posts, backed by a PublicProfileController remembered per
 * username. The controller's flows drive the loading, error, follow and gate states. Local flags
 * decide which full-screen overlay replaces the profile, which can be a report, block, follow
 * list, team, edit form or media viewer. Those flags are checked in a fixed order, and the first
 * one set is drawn instead of the Scaffold. Once loaded, the list shows a header, then the posts
 * or an empty or closed state, then any error text. The needs-public-profile dialog is drawn over
 * the normal screen while the controller's flag is set.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.ReportTargetType
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.support.BlockUserScreen
import com.ixronex.oriko.ui.support.ReportContentScreen
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * A public profile by username with its posts, or the private-profile state when they can't be
 * seen. Followers, following, the team, editing, reporting and blocking open over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicProfileScreen(
    username: String,
    onBack: () -> Unit,
    onOpenPost: (PostDto) -> Unit = {},
    onOpenAuthor: (String) -> Unit = {},
    onOpenConversation: (ConversationDto) -> Unit = {},
    onOpenUser: (UserDto) -> Unit = {},
    isOwn: Boolean = false,
) {
    // A new username makes a new controller. Because the effect below is keyed on the controller,
    // a new load starts for it.
    val controller = remember(username) { PublicProfileController(ServiceLocator.profilesApi, ServiceLocator.feedApi, username) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(controller) { PublicProfileLoadAction(controller).run() }

    // Some flows are kept as State objects rather than delegated values, because the State itself
    // is handed to the top bar actions and the header item.
    val profileState = controller.profile.collectAsState()
    val posts by controller.posts.collectAsState()
    val isLoading by controller.isLoading.collectAsState()
    val errorMessage by controller.errorMessage.collectAsState()
    val needsPublicProfile by controller.needsPublicProfile.collectAsState()
    val isFollowing = controller.isFollowing.collectAsState()
    val isFollowRequested = controller.isFollowRequested.collectAsState()
    val isFollowBusy = controller.isFollowBusy.collectAsState()
    // Overlay flags are keyed on username, so they reset when a different profile is opened.
    val isStartingChat = remember(username) { mutableStateOf(false) }
    val isEditing = remember(username) { mutableStateOf(false) }
    val followListKind = remember(username) { mutableStateOf<FollowListKind?>(null) }
    val isShowingTeam = remember(username) { mutableStateOf(false) }
    val isReportingProfile = remember(username) { mutableStateOf(false) }
    val isBlockingProfile = remember(username) { mutableStateOf(false) }
    val reportingPost = remember(username) { mutableStateOf<PostDto?>(null) }
    val mediaViewerState = remember(username) { mutableStateOf<Pair<List<String>, Int>?>(null) }
    // The text is resolved here during composition and passed down as a plain string.
    val startChatFailedMessage = stringResource(R.string.public_profile_start_chat_failed)
    val current = profileState.value

    // Overlays are possible only once a profile is loaded. They are checked in priority order:
    // post report, profile report, block, follow list, team, edit, media viewer. Each draws one
    // screen and returns, so if a post report and the media viewer are both set, only the report
    // shows.
    if (current != null) {
        reportingPost.value?.let { post ->
            ReportContentScreen(ReportTargetType.POST, post.id, onBack = { reportingPost.value = null })
            return
        }
        if (isReportingProfile.value) {
            // A profile report targets the profile's id. Blocking below targets its ownerId.
            ReportContentScreen(ReportTargetType.PROFILE, current.id, onBack = { isReportingProfile.value = false })
            return
        }
        // A completed block clears the flag and then leaves this screen through onBack. Backing
        // out without blocking only clears the flag.
        if (isBlockingProfile.value) {
            BlockUserScreen(
                current.ownerId,
                current.displayName,
                onBack = { isBlockingProfile.value = false },
                onBlocked = {
                    isBlockingProfile.value = false
                    onBack()
                },
            )
            return
        }
        // Taps on a profile in the follow list go to onOpenAuthor.
        followListKind.value?.let { kind ->
            FollowListScreen(current.id, kind, onBack = { followListKind.value = null }, onOpenProfile = onOpenAuthor)
            return
        }
        if (isShowingTeam.value) {
            ProfileTeamScreen(current, onBack = { isShowingTeam.value = false })
            return
        }
        if (isEditing.value) {
            EditPublicProfileScreen(current, controller, onDone = { isEditing.value = false })
            return
        }
        // The pair holds the photo URLs and the index to open at.
        mediaViewerState.value?.let { (urls, start) ->
            PostMediaViewerScreen(urls, start, onDismiss = { mediaViewerState.value = null })
            return
        }
    }
    // Both dialog callbacks only call dismissNeedsPublicProfile, so the dialog stays up until that
    // changes the controller's flag.
    if (needsPublicProfile) {
        NeedsPublicProfileDialog(
            onOpenSettings = { controller.dismissNeedsPublicProfile() },
            onDismiss = { controller.dismissNeedsPublicProfile() },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.displayName ?: stringResource(R.string.public_profile_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
                actions = { PublicProfileTopBarActions(profileState, isReportingProfile, isBlockingProfile) },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Without a profile, a spinner shows while loading. After loading, it shows the
            // unavailable state with errorMessage as subtitle, which can be null.
            when {
                current == null && isLoading -> LoadingState(modifier = Modifier.align(Alignment.Center))
                current == null -> EmptyState(
                    title = stringResource(R.string.public_profile_unavailable),
                    subtitle = errorMessage,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        PublicProfileHeaderItem(
                            current, controller, scope, context, onOpenConversation, onOpenUser, startChatFailedMessage,
                            isFollowing, isFollowRequested, isFollowBusy, isStartingChat, isEditing, followListKind, isShowingTeam,
                        )
                    }
                    when {
                        // canViewPosts is checked before posts. A profile the viewer cannot see
                        // shows the closed state even if posts were loaded.
                        !current.canViewPosts -> item {
                            EmptyState(
                                title = stringResource(R.string.public_profile_closed_title),
                                subtitle = stringResource(R.string.public_profile_closed_subtitle),
                                modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                            )
                        }
                        posts.isEmpty() -> item {
                            EmptyState(
                                title = stringResource(R.string.public_profile_no_posts),
                                modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                            )
                        }
                        else -> items(
                            count = posts.size,
                            key = { posts[it].id },
                            contentType = PublicProfileItemsContentTypeLambda(PublicProfileItemsNullLambda, posts),
                        ) { index ->
                            PublicProfileItemContent(posts, scope, controller, onOpenPost, reportingPost, mediaViewerState)(this, index)
                        }
                    }
                    // The error is appended after the posts even with a profile loaded, so a
                    // failed action shows inline without hiding the profile.
                    errorMessage?.let { message ->
                        item {
                            Text(
                                message,
                                modifier = Modifier.padding(Spacing.lg),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Avatar, names, bio, counters and the follow, message, edit and team buttons. */
@Composable
internal fun ProfileHeader(
    profile: PublicProfileDto,
    followerCount: Int,
    isFollowing: Boolean,
    isFollowRequested: Boolean,
    isFollowBusy: Boolean,
    isStartingChat: Boolean,
    onToggleFollow: () -> Unit,
    onMessage: () -> Unit,
    onEdit: () -> Unit,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    onTeam: () -> Unit,
) {
    // followerCount comes as its own parameter while the other counters come from profile.
    Column(
        modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name = profile.displayName, seed = profile.id, avatarUrl = profile.avatarUrl, size = AvatarSize.XLarge)
        Text(profile.displayName, modifier = Modifier.padding(top = Spacing.sm), style = MaterialTheme.typography.titleLarge)
        Text(
            "@${profile.username}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A null, empty or whitespace-only bio shows nothing.
        profile.bio?.takeIf { it.isNotBlank() }?.let {
            Text(it, modifier = Modifier.padding(top = Spacing.sm), textAlign = TextAlign.Center)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The posts counter gets no click action. Only followers and following open lists.
            ProfileStat(profile.postCount, stringResource(R.string.public_profile_stat_posts), null)
            ProfileStat(followerCount, stringResource(R.string.public_profile_stat_followers), onFollowers)
            ProfileStat(profile.followingCount, stringResource(R.string.public_profile_stat_following), onFollowing)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            if (profile.isOwn) {
                OutlinedButton(onClick = onEdit) { Text(stringResource(R.string.edit_account_title)) }
            } else {
                // Label priority is following, then requested, then private, then follow. A
                // private profile that is neither followed nor requested shows the request label.
                // After a request it shows the requested label.
                val followLabel = when {
                    isFollowing -> R.string.public_profile_following_button
                    isFollowRequested -> R.string.public_profile_requested_button
                    profile.isPrivate -> R.string.public_profile_request_button
                    else -> R.string.public_profile_follow_button
                }
                // The outlined style marks the already-following or requested state and the filled
                // style marks the call to act. Both are disabled while a follow change is busy.
                if (isFollowing || isFollowRequested) {
                    OutlinedButton(onClick = onToggleFollow, enabled = !isFollowBusy) { Text(stringResource(followLabel)) }
                } else {
                    Button(onClick = onToggleFollow, enabled = !isFollowBusy) { Text(stringResource(followLabel)) }
                }
                OutlinedButton(onClick = onMessage, enabled = !isStartingChat) {
                    Text(stringResource(R.string.public_profile_message_button))
                }
            }
            // The team button shows for the owner or for any viewer with a role. ProfileTeamScreen
            // still grants management only to the owner or an ADMIN.
            if (profile.isOwn || profile.viewerRole != null) {
                OutlinedButton(onClick = onTeam) { Text(stringResource(R.string.public_profile_team_button)) }
            }
        }
    }
}

@Composable
private fun ProfileStat(count: Int, label: String, onClick: (() -> Unit)?) {
    // clickable comes before padding, so the tap area includes the padding. Without onClick the
    // Modifier is left unchanged.
    Column(
        modifier = Modifier.let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$count", style = MaterialTheme.typography.titleMedium)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Name, bio and the private switch of my profile; saving returns to the profile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditPublicProfileScreen(profile: PublicProfileDto, controller: PublicProfileController, onDone: () -> Unit) {
    // The fields are seeded from profile once and are not keyed, so they keep their edits even if
    // profile changes while the form is open. Back calls onDone and discards unsaved edits.
    val scope = rememberCoroutineScope()
    var displayName by remember { mutableStateOf(profile.displayName) }
    var bio by remember { mutableStateOf(profile.bio.orEmpty()) }
    var isPrivate by remember { mutableStateOf(profile.isPrivate) }
    var isSaving by remember { mutableStateOf(false) }
    // This is the controller's shared error, the same text the profile screen shows.
    val errorMessage by controller.errorMessage.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_account_title)) },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = { Text(stringResource(R.string.public_profile_display_name_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = bio,
                onValueChange = { bio = it },
                label = { Text(stringResource(R.string.public_profile_bio_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.public_profile_private_toggle))
                    Text(
                        stringResource(
                            if (isPrivate) R.string.public_profile_private_toggle_footer_on
                            else R.string.public_profile_private_toggle_footer_off,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(checked = isPrivate, onCheckedChange = { isPrivate = it })
            }
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    scope.launch {
                        isSaving = true
                        // Only a true result from updateProfile returns to the profile. On false
                        // the form stays open with its fields as typed, and isSaving is cleared
                        // either way.
                        if (controller.updateProfile(displayName, bio, isPrivate)) onDone()
                        isSaving = false
                    }
                },
                enabled = displayName.isNotBlank() && !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.post_save_button)) }
        }
    }
}
