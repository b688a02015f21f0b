/*
 * Builds a Compose screen for picking users to add to a chat, from device contacts found on the
 * server or from a server-side name search. On entry it checks READ_CONTACTS and either loads
 * contact matches at once or asks for the permission. A grant leads to the same coroutine-backed
 * loadContacts, and a refusal leads to a hint row. A query of at least two trimmed characters
 * triggers a debounced user search whose results are listed below the contacts. Selection is one
 * set of user ids held in a MutableState that the rows, the top-bar action and the floating
 * confirm button all share, and confirming passes that set to onConfirm as a list.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixronex.oriko.R
import com.ixronex.oriko.contacts.DeviceContacts
import com.ixronex.oriko.network.ContactMatchDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds all screen state in remembered values. Rows whose id is in existingMemberIds are shown
 * checked but cannot be clicked, so only new ids can enter the selection. currentUserId is only
 * passed on to the contact lookup.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddMembersScreen(
    currentUserId: String,
    existingMemberIds: Set<String>,
    onBack: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    // The MutableState object is kept so it can be handed whole to AddMembersConfirmButton and
    // AddMembersConfirmLabel. The delegated `selected` below reads and writes the same set, so all
    // three always see one selection.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var contactMatches by remember { mutableStateOf<List<ContactMatchDto>>(emptyList()) }
    var isLoadingContacts by remember { mutableStateOf(false) }
    var contactsPermissionDenied by remember { mutableStateOf(false) }

    // Registered before the first-run effect that may launch it. A refusal sets
    // contactsPermissionDenied, which only matters once the query is blank and loading has
    // stopped.
    val requestContactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            loadContacts(scope, context, currentUserId,
                { isLoadingContacts = it }, { contactMatches = it },
            )
        } else {
            contactsPermissionDenied = true
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            loadContacts(scope, context, currentUserId,
                { isLoadingContacts = it }, { contactMatches = it },
            )
        } else {
            requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // Keyed on query, so each edit cancels the previous run, including one still waiting in
    // delay(300). For example, typing "an" and then "ann" within 300 ms sends only "ann". A query
    // like " a " trims to length 1, so it clears results and never calls the server.
    LaunchedEffect(query) {
        val search = query.trim()
        if (search.length < 2) {
            results = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before searching.
        delay(300)
        isSearching = true
        try {
            // A successful response replaces the whole result list and clears any earlier error
            // message.
            results = apiCall { ServiceLocator.usersApi.search(search) }.users
            errorMessage = null
        } catch (e: Exception) {
            // A newer keystroke cancels this run; that is no error to show.
            if (e !is CancellationException) errorMessage = e.message
        } finally {
            // Runs on cancellation too. A newer run sets the flag back to true only after its own
            // delay has passed.
            isSearching = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AddMembersTitle() },
                navigationIcon = { AddMembersBackButton(onBack) },
                actions = {
                    AddMembersConfirmButton(onConfirm, selectedState)
                },
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                PillTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.add_members_search_placeholder),
                    modifier = Modifier.padding(16.dp),
                )
                errorMessage?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Box(modifier = Modifier.fillMaxSize()) {
                    when {
                        // The loading check comes first, so the no-results state never shows while
                        // a search is in flight. Its length-2 test repeats the threshold used by
                        // the search effect.
                        isSearching -> LoadingState(modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
                        results.isEmpty() && query.trim().length >= 2 ->
                            EmptyState(modifier = Modifier.align(Alignment.TopCenter).padding(24.dp), title = stringResource(R.string.add_members_no_results))
                    }
                    val visibleContacts: List<UserDto> = when {
                        // Uses isBlank rather than the trimmed length, so any non-whitespace text
                        // hides the contacts. A blank query always leaves results empty, so
                        // contacts and search results are never listed at the same time.
                        query.isBlank() -> contactMatches.map { it.toUserDto() }
                        else -> emptyList()
                    }
                    // The 88 dp bottom padding is added only while the floating confirm button is
                    // shown, so the last rows can scroll clear of it.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            bottom = if (selected.isNotEmpty()) 88.dp else 0.dp,
                        ),
                    ) {
                        if (visibleContacts.isNotEmpty()) {
                            item(key = "header-contacts") { AddMembersContactsHeader() }
                            // The "contact-" prefix keeps these keys apart from the bare ids used
                            // for search rows and from the fixed header and hint keys in the same
                            // list.
                            items(visibleContacts, key = { "contact-${it.id}" }) { dto ->
                                MemberRow(
                                    dto = dto,
                                    isMember = dto.id in existingMemberIds,
                                    isSelected = dto.id in selected,
                                    onClick = {
                                        selected = if (dto.id in selected) selected - dto.id else selected + dto.id
                                    },
                                )
                            }
                        } else if (contactsPermissionDenied && !isLoadingContacts && query.isBlank()) {
                            // Shown only after a refusal, with no load running and a blank query.
                            // It gets the launcher, so the permission can be asked for again.
                            item(key = "contacts-permission-hint") {
                                AddMembersPermissionHint(requestContactsPermission)
                            }
                        }
                        // Toggling works on an immutable set by subtracting or adding the id, so a
                        // user can never appear twice in the selection.
                        items(results, key = { it.id }) { dto ->
                            MemberRow(
                                dto = dto,
                                isMember = dto.id in existingMemberIds,
                                isSelected = dto.id in selected,
                                onClick = {
                                    selected = if (dto.id in selected) selected - dto.id else selected + dto.id
                                },
                            )
                        }
                    }
                }
            }
            // The list passed to onConfirm is a snapshot of the set, in the set's iteration order.
            if (selected.isNotEmpty()) {
                Button(
                    onClick = { onConfirm(selected.toList()) },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    shape = RoundedCornerShape(50),
                ) { AddMembersConfirmLabel(selectedState) }
            }
        }
    }
}

/**
 * Disables the row click for existing members. The Checkbox has no callback of its own, so the
 * row's clickable is the only way to change the selection.
 */
@Composable
@Suppress("FunctionNaming")
internal fun MemberRow(
    dto: UserDto,
    isMember: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isMember, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name = dto.displayName, seed = dto.id, size = AvatarSize.Medium)
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                dto.displayName,
                style = MaterialTheme.typography.titleMedium,
                color = if (isMember) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            Text(
                text = when {
                    isMember -> stringResource(R.string.add_members_already_member)
                    // When a non-member has no username, the subtitle is an empty string rather
                    // than being left out, so each row keeps the same two-line layout.
                    dto.username != null -> "@${dto.username}"
                    else -> ""
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Members show as checked even though their ids are never put in selected.
        Checkbox(checked = isSelected || isMember, onCheckedChange = null, enabled = !isMember)
    }
        // Emitted after the Row in the same composable, so each row is followed by an inset
        // hairline divider.
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
}

/**
 * Starts in the caller's scope and returns at once. The loading flag is set around the lookup, and
 * setContacts always runs once before loading ends, whatever the outcome.
 */
private fun loadContacts(
    scope: CoroutineScope,
    context: Context,
    currentUserId: String,
    setLoading: (Boolean) -> Unit,
    setContacts: (List<ContactMatchDto>) -> Unit,
) {
    scope.launch {
        setLoading(true)
        val result = runCatching { DeviceContacts.findAppContacts(context, ServiceLocator.usersApi, currentUserId) }
        // Any exception from the lookup becomes an empty list, so a failure also replaces earlier
        // matches with nothing.
        setContacts(result.getOrDefault(emptyList()))
        setLoading(false)
    }
}

/**
 * After a READ_CONTACTS grant, loads the device contacts found on the server into users; a refusal
 * changes nothing. selected is left as it is.
 */
@Suppress("UNUSED_PARAMETER")
internal fun handleAddMembersPermissionResult(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    currentUserId: String,
    selected: MutableState<Set<String>>,
    users: MutableState<List<UserDto>>,
    granted: Boolean,
) {
    if (granted) {
        // Unlike the screen, which stores the raw matches, this converts each match to a UserDto
        // before writing users.value.
        loadContacts(scope, context, currentUserId, { loading.value = it }, { users.value = it.map { match -> match.toUserDto() } })
    }
}

/**
 * ContactMatchDto has no email to copy, so it is left empty. Rows built from contacts read only id,
 * username, displayName and avatarUrl.
 */
private fun ContactMatchDto.toUserDto(): UserDto =
    UserDto(
        id = id,
        email = "",
        username = username,
        displayName = displayName,
        avatarUrl = avatarUrl,
    )

/**
 * Top-bar title, passed to TopAppBar by AddMembersScreen.
 */
@Composable
private fun AddMembersTitle() {
    Text(stringResource(R.string.add_members_title))
}

/**
 * Section label placed above the contact rows, using the string resource from the new-conversation
 * contacts section.
 */
@Composable
private fun AddMembersContactsHeader() {
    Text(
        text = stringResource(R.string.new_conversation_contacts_section),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}
