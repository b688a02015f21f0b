/*
 * Shows a profile's team as a list of members and pending invitations, backed by four remembered
 * state holders. Those holders are handed to loadTeam and to the row content helpers, so loading
 * and row actions all update the same lists. Only the owner or an ADMIN viewer gets the invite
 * button and the manage controls. Opening the invite form swaps the whole screen for
 * InviteMemberForm. When an invite succeeds, the form closes and loadTeam runs again. The form
 * searches users as the query changes, keeps one selected user and one role, and sends the
 * invitation with that pair.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreateInvitationRequestDto
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.ProfileRole
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * The profile's team: members and, for the owner and admins, pending invitations and the invite
 * form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProfileTeamScreen(profile: PublicProfileDto, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Management needs ownership or the ADMIN role. EDITOR and MODERATOR viewers see the lists
    // read-only.
    val canManage = profile.isOwn || profile.viewerRole == ProfileRole.ADMIN
    // These are kept as MutableState objects rather than delegated vars, so the holders themselves
    // can be shared with loadTeam and the item content helpers.
    val isLoading = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf(listOf<ProfileMemberDto>()) }
    val invitations = remember { mutableStateOf(listOf<ProfileInvitationDto>()) }
    val isInviting = remember { mutableStateOf(false) }
    // Keyed on profile.id, so the team loads again only when a different profile is shown. Plain
    // recomposition does not reload it.
    LaunchedEffect(profile.id) { loadTeam(canManage, isLoading, profile, members, invitations) }

    // The form replaces the screen, and the early return skips the Scaffold. The reload on success
    // is launched in this screen's scope because the form's own scope is cancelled once the form
    // leaves composition.
    if (isInviting.value) {
        InviteMemberForm(profile, onBack = { isInviting.value = false }, onInvited = {
            isInviting.value = false
            scope.launch { loadTeam(canManage, isLoading, profile, members, invitations) }
        })
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.team_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        val memberItems = members.value
        // Both lists are read once here. Count, key, content type and content for each section
        // then index the same snapshot.
        val invitationItems = invitations.value
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (canManage) {
                // The invite entry exists only for managers. It receives the isInviting holder
                // that switches the screen to the form.
                item { with(InviteButtonItem(isInviting)) { invoke() } }
            }
            // The members header is always shown, even when the member list is empty.
            item { TeamSectionLabel(stringResource(R.string.team_members)) }
            // Items are keyed by userId. Lazy lists reject duplicate keys, so each member's userId
            // must be unique within the list.
            items(
                count = memberItems.size,
                key = { memberItems[it].userId },
                contentType = MemberItemContentType(MemberDefaultContentType, memberItems),
            ) { index ->
                MemberItemContent(memberItems, canManage, scope, profile, isLoading, members, invitations)(this, index)
            }
            // The invitations section, header included, is left out entirely when nothing is
            // pending.
            if (invitationItems.isNotEmpty()) {
                item { TeamSectionLabel(stringResource(R.string.team_invitations)) }
                // Invitations are keyed by their own id, not by the invited user's id.
                items(
                    count = invitationItems.size,
                    key = { invitationItems[it].id },
                    contentType = InvitationItemContentType(InvitationDefaultContentType, invitationItems),
                ) { index ->
                    InvitationItemContent(invitationItems, scope, profile, canManage, isLoading, members, invitations)(this, index)
                }
            }
        }
    }
}

@Composable
private fun TeamSectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The when over ProfileRole is exhaustive. A new role added to the enum will not compile until it
 * gets a label here.
 */
@Composable
internal fun roleLabel(role: ProfileRole): String = stringResource(
    when (role) {
        ProfileRole.ADMIN -> R.string.team_role_admin
        ProfileRole.EDITOR -> R.string.team_role_editor
        ProfileRole.MODERATOR -> R.string.team_role_moderator
    },
)

/** A team member with their role; managers get a menu to change the role or remove them. */
@Composable
internal fun MemberRow(
    member: ProfileMemberDto,
    canManage: Boolean,
    onRoleChange: (ProfileRole) -> Unit,
    onRemove: () -> Unit,
) {
    // Each row remembers its own menu flag, so opening one member's menu does not affect the
    // others.
    var isMenuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name = member.displayName, seed = member.userId, avatarUrl = member.avatarUrl, size = AvatarSize.Medium)
        // The weight lets the name column take the remaining width, which pushes the menu button
        // to the row's end.
        Column(modifier = Modifier.padding(start = Spacing.sm).weight(1f)) {
            Text(member.displayName, style = MaterialTheme.typography.bodyLarge)
            Text(
                roleLabel(member.role),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Without canManage the row shows no menu at all. The role change and remove callbacks are
        // then unreachable from this row.
        if (canManage) {
            Box {
                IconButton(onClick = { isMenuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.team_make_role))
                }
                DropdownMenu(expanded = isMenuOpen, onDismissRequest = { isMenuOpen = false }) {
                    // Every role except the current one is offered, in enum order. An EDITOR, for
                    // example, is offered ADMIN and MODERATOR. The remove entry below is always
                    // added after them.
                    ProfileRole.entries.filter { it != member.role }.forEach { role ->
                        DropdownMenuItem(
                            text = { Text(roleLabel(role)) },
                            onClick = {
                                isMenuOpen = false
                                onRoleChange(role)
                            },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.team_remove_member)) },
                        onClick = {
                            isMenuOpen = false
                            onRemove()
                        },
                    )
                }
            }
        }
    }
}

/** A pending invitation with its role and a button to revoke it. */
@Composable
internal fun InvitationRow(invitation: ProfileInvitationDto, onRevoke: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar seed is the invited user's userId, the same field MemberRow uses for members.
        val user = invitation.invitedUser
        Avatar(name = user.displayName, seed = user.userId, avatarUrl = user.avatarUrl, size = AvatarSize.Medium)
        Column(modifier = Modifier.padding(start = Spacing.sm).weight(1f)) {
            Text(user.displayName, style = MaterialTheme.typography.bodyLarge)
            // The subtitle joins the role label and the pending text with a middle dot, in the
            // form "<role> · <pending>".
            Text(
                "${roleLabel(invitation.role)} · ${stringResource(R.string.team_invite_pending)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The revoke button is always shown. Whether revoking is allowed depends only on where
        // this row is used.
        TextButton(onClick = onRevoke) { Text(stringResource(R.string.team_cancel_invitation)) }
    }
}

/** Search for a person, pick a role and send them an invitation to the team. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InviteMemberForm(profile: PublicProfileDto, onBack: () -> Unit, onInvited: () -> Unit) {
    // The send coroutine runs in the form's own scope.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(listOf<UserDto>()) }
    // The selection stays set when the results list changes. Sending uses it even if that user is
    // no longer among the shown results.
    var selected by remember { mutableStateOf<UserDto?>(null) }
    // New invitations default to the EDITOR role until another chip is picked.
    var role by remember { mutableStateOf(ProfileRole.EDITOR) }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Each change to query restarts this effect and cancels the previous search, so only the
    // latest text's results land. Queries shorter than two characters after trimming clear the
    // list; "a " trims to "a" and clears it. A failed search keeps the previous results instead of
    // emptying them.
    LaunchedEffect(query) {
        val trimmed = query.trim()
        results = if (trimmed.length < 2) emptyList() else try {
            apiCall { ServiceLocator.usersApi.search(trimmed) }.users
        } catch (_: Exception) {
            results
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.team_invite_button)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = Spacing.lg)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.team_search_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(R.string.team_role_label),
                modifier = Modifier.padding(top = Spacing.md),
                style = MaterialTheme.typography.labelLarge,
            )
            Row {
                // One chip per role. The chip whose role equals the current choice shows as
                // selected, so exactly one is ever selected.
                ProfileRole.entries.forEach { r ->
                    FilterChip(
                        selected = role == r,
                        onClick = { role = r },
                        label = { Text(roleLabel(r)) },
                        modifier = Modifier.padding(end = Spacing.sm),
                    )
                }
            }
            Button(
                onClick = {
                    val user = selected ?: return@Button
                    scope.launch {
                        // isSending disables the button during the request. The finally block
                        // re-enables it after both success and failure.
                        isSending = true
                        errorMessage = null
                        try {
                            apiCall { ServiceLocator.profilesApi.invite(profile.id, CreateInvitationRequestDto(user.id, role)) }
                            onInvited()
                        } catch (e: Exception) {
                            // The exception's message is shown as is. A null message clears the
                            // error line instead of showing text.
                            errorMessage = e.message
                        } finally {
                            isSending = false
                        }
                    }
                },
                enabled = selected != null && !isSending,
                modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm),
            ) { Text(stringResource(R.string.team_send_invitation_button)) }
            // The error sits between the send button and the results list.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Results are keyed by user id. Tapping a row makes that user the selection.
                items(results, key = { it.id }) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = user }
                            .padding(vertical = Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(name = user.displayName, seed = user.id, avatarUrl = user.avatarUrl, size = AvatarSize.Medium)
                        Text(
                            user.displayName,
                            modifier = Modifier.padding(start = Spacing.sm).weight(1f),
                            color = if (selected?.id == user.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}
