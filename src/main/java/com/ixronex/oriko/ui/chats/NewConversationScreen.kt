/*
 * Builds the new-conversation screen: a debounced user search and phone-contact matches feed one
 * sectioned list, and tapping a row either opens a direct conversation right away or, in group
 * mode, toggles that person in a selection map. All screen state lives in remembered Compose
 * state. Mode, selection, the creating flag and the error are kept as MutableState objects so that
 * ItemContent and PersonRowAction can write them. Group mode adds a name field, a photo picker
 * whose result goes through a full-screen crop, and a Create action. Create calls createGroup,
 * which creates the group, then uploads the cropped bytes and attaches the returned URL. Direct
 * and group creation share one isCreating flag that disables inputs while a request runs, and both
 * pass the finished ConversationDto to onConversationReady.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.ixronex.oriko.R
import com.ixronex.oriko.contacts.DeviceContacts
import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.ContactMatchDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.common.AvatarCropScreen
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Counted against the selected map only. With the value 1, a trimmed non-empty name plus one
 * picked person is enough to enable Create and to pass the guard in createGroup.
 */
private const val MIN_GROUP_MEMBERS = 1

/**
 * "Новый чат" — один поиск по базе + мгновенный DM на тап, либо (режим «Группа») мультивыбор
 * плюс название → группа и сразу открытый тред.
 */
@Composable
fun NewConversationScreen(
    currentUserId: String,
    onBack: () -> Unit,
    onConversationReady: (ConversationDto) -> Unit,
    onMessageRequestRequired: (UserDto) -> Unit = {},
    lockedToGroup: Boolean = false,
) {
    // Contact loading, direct chats and group creation all launch in this scope, so their
    // coroutines are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The mode starts as GROUP when lockedToGroup is set. The MutableState object is kept so it
    // can be handed to ItemContent, and mode below is only a delegate over it.
    val modeState = remember {
        mutableStateOf(if (lockedToGroup) ConversationMode.GROUP else ConversationMode.DIRECT)
    }
    var mode by modeState
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    // The creating flag, the error and the selection are kept as state objects for the same
    // reason: row handlers write them directly, while this composable reads them through the
    // delegates.
    val isCreatingState = remember { mutableStateOf(false) }
    var isCreating by isCreatingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Selection is keyed by user id, so adding the same person twice keeps one entry. Map plus and
    // minus return new insertion-ordered maps, and assigning the new map triggers recomposition.
    val selectedState = remember { mutableStateOf<Map<String, UserDto>>(emptyMap()) }
    var selected by selectedState
    var groupName by remember { mutableStateOf("") }

    // Фото для группы: сначала выбор из галереи, затем кроп ([AvatarCropScreen]). Итоговые
    // байты живут здесь до создания группы; загрузка обложки идёт уже в [createGroup].
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // Survives switching between modes and is read by createGroup only when Create is tapped.
    var groupAvatarBytes by remember { mutableStateOf<ByteArray?>(null) }

    // A null uri means the picker was dismissed, and any earlier crop result in groupAvatarBytes
    // is left as it was.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) pickedUri = uri }

    // Контакты телефона, найденные на сервере, — первая секция списка.
    // Если разрешения READ_CONTACTS ещё нет, при открытии экрана запрашиваем его.
    // Если пользователь отказал, секции нет; полный список людей остаётся доступен.
    var contactMatches by remember { mutableStateOf<List<ContactMatchDto>>(emptyList()) }
    var isLoadingContacts by remember { mutableStateOf(false) }
    var contactsPermissionDenied by remember { mutableStateOf(false) }

    // Any failure while matching contacts leaves the section empty. isLoadingContacts is cleared
    // afterwards in either case, which the permission-hint branch below checks.
    fun loadContacts() {
        scope.launch {
            isLoadingContacts = true
            contactMatches = runCatching {
                DeviceContacts.findAppContacts(
                    context = context,
                    usersApi = ServiceLocator.usersApi,
                    currentUserId = currentUserId,
                )
            }.getOrDefault(emptyList())
            isLoadingContacts = false
        }
    }

    // A denial only sets contactsPermissionDenied, which replaces the contacts section with a hint
    // row that is given this launcher.
    val requestContactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            loadContacts()
        } else {
            contactsPermissionDenied = true
        }
    }

    // Keyed on Unit, so the permission check runs once per entry into composition. It sits before
    // the crop-screen return, so showing the crop does not restart it.
    LaunchedEffect(Unit) {
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            loadContacts()
        } else {
            requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // Назад в режиме «Группа» только возвращает в режим личного чата.
    BackHandler(enabled = mode == ConversationMode.GROUP && !lockedToGroup) {
        mode = ConversationMode.DIRECT
    }

    // Фото выбрано → показываем кроп на весь экран вместо пикера.
    // «Отмена» — только снять выбор; «Готово» — сохранить итоговые байты.
    pickedUri?.let { uri ->
        BackHandler { pickedUri = null }
        // The crop's BackHandler is composed after the group-mode one and takes precedence, so
        // back only drops pickedUri. onCropped stores the bytes and clears pickedUri, which brings
        // the form back with the new cover.
        AvatarCropScreen(
            imageUri = uri,
            onCancel = { pickedUri = null },
            onCropped = { bytes -> groupAvatarBytes = bytes; pickedUri = null },
        )
        // Returning here skips everything below, so the search effect leaves composition and is
        // cancelled while the crop is shown. It starts again with the current query once pickedUri
        // is cleared.
        return
    }

    // Keyed on query, so each edit cancels the previous run, and a run cancelled during the 300 ms
    // delay never sends a request. Example: typing an, then ann within 300 ms sends one search for
    // ann. A trimmed query under two characters, such as a, clears the results and sends nothing.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.length < 2) { results = emptyList(); return@LaunchedEffect }
        delay(300)
        isSearching = true
        try {
            results = apiCall { ServiceLocator.usersApi.search(q) }.users
            errorMessage = null
        } catch (e: Exception) {
            // A newer keystroke cancels this run; that is no error to show.
            if (e !is CancellationException) errorMessage = e.message
        } finally {
            // Reset in finally so a run cancelled mid-request does not leave the loading indicator
            // on.
            isSearching = false
        }
    }

    // groupEnabled mirrors the guard at the top of createGroup. createGroup receives getters
    // rather than values, so it reads the name, selection and avatar at the moment Create is
    // tapped.
    Scaffold(
        topBar = {
            NewConversationTopBar(
                mode = mode,
                lockedToGroup = lockedToGroup,
                isCreating = isCreating,
                groupEnabled = groupName.trim().isNotEmpty() && selected.size >= MIN_GROUP_MEMBERS,
                onBack = onBack,
                onCreateGroup = {
                    createGroup(scope, { groupName }, { selected }, onConversationReady, { isCreating = it }, { errorMessage = it }, { groupAvatarBytes })
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
        ) {
            // Name and photo inputs exist only in group mode. Leaving group mode hides them but
            // keeps groupName, the selection and the cover bytes in state.
            if (mode == ConversationMode.GROUP) {
                // Фото группы: круглый плейсхолдер по центру; тап открывает пикер, выбранное
                // фото переходит на кроп ([pickedUri]) и затем показывается как обложка.
                Box(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .align(Alignment.CenterHorizontally)
                        .clickable(enabled = !isCreating) {
                            // ImageOnly limits the system picker to images, and the chosen uri
                            // arrives in the launcher callback above.
                            launcher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Copied to a local val because a delegated var cannot be smart-cast after the
                    // null check.
                    val avatar = groupAvatarBytes
                    if (avatar != null) {
                        // Coil takes the cropped ByteArray directly as its model, so the cover is
                        // shown from memory before anything is uploaded.
                        AsyncImage(
                            model = avatar,
                            contentDescription = null,
                            modifier = Modifier
                                .size(AvatarSize.XLarge)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(AvatarSize.XLarge)
                                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.CameraAlt,
                                contentDescription = stringResource(R.string.new_conversation_group_photo_cd),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Disabled while isCreating, so the name cannot be edited while a create request
                // runs.
                PillTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    placeholder = stringResource(R.string.new_conversation_group_name_placeholder),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    enabled = !isCreating,
                )
            }

            // Every edit here restarts the debounced search effect keyed on query.
            PillTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.add_members_search_placeholder),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                leadingLabel = stringResource(R.string.new_conversation_to_label),
                enabled = !isCreating,
            )

            // Горизонтальная лента выбранных участников ([SelectedUserChip]) между строкой
            // ввода и результатами поиска.
            if (mode == ConversationMode.GROUP && selected.isNotEmpty()) {
                // selected iterates in insertion order, so chips appear in the order people were
                // picked, and id keys keep each chip stable when another is removed.
                val selectedList = selected.values.toList()
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(selectedList, key = { it.id }) { user ->
                        SelectedUserChip(user, isCreating, { selected }, { selected = it })
                    }
                }
            }

            // Shows the last failure from search, a direct chat or group creation. Search clears
            // it on success, and both create paths clear it when they start.
            errorMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The empty state requires a trimmed query of at least two characters, the same
                // threshold as the search effect, so short queries show no message.
                if (isSearching || isCreating) {
                    LoadingState(modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
                } else if (results.isEmpty() && query.trim().length >= 2) {
                    EmptyState(
                        title = stringResource(R.string.add_members_no_results),
                        modifier = Modifier.align(Alignment.TopCenter).padding(24.dp),
                    )
                }

                // Один плоский список: контакты телефона наверху (только при пустом запросе),
                // затем результаты поиска секциями по первой букве имени в верхнем регистре.
                val sorted = results.sortedBy { it.displayName }
                // Because sortedBy uses case-sensitive String order and groupBy keeps first-seen
                // order, sections appear in that order. For example, Boris sorts ahead of anna, so
                // the B section comes before the A section.
                val grouped = sorted.groupBy { it.displayName.take(1).uppercase() }
                // Contacts show only for a blank query, while results need a trimmed query of two
                // or more characters, so typing swaps the contact section for search sections.
                val contactItems = if (query.isBlank()) {
                    contactMatches.map { match -> match.toUserDto() }
                } else {
                    emptyList()
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (contactItems.isNotEmpty()) {
                        item(key = "header-contacts") { ContactsHeader() }
                        // Contact rows get their own ItemContent over the converted list, sharing
                        // the same callbacks and state objects as the search rows.
                        val contactRow = ItemContent(contactItems, scope, context, onConversationReady, onMessageRequestRequired, selectedState, modeState, isCreatingState, errorMessageState)
                        // The contact- prefix keeps these keys apart from search-row keys, which
                        // are bare ids, so a person who is both a contact and a result cannot
                        // collide.
                        items(contactItems.size, key = { "contact-${contactItems[it].id}" }) { index ->
                            contactRow.Content(this, index)
                        }
                        // The People header is added only when contacts are shown above search
                        // sections.
                        if (grouped.isNotEmpty()) {
                            item(key = "header-people") { PeopleHeader() }
                        }
                    } else if (
                        contactsPermissionDenied &&
                        !isLoadingContacts &&
                        query.isBlank()
                    ) {
                        // Shown in place of the contacts section only after a denial, once loading
                        // has finished and while the query is blank.
                        item(key = "contacts-permission-hint") {
                            AddMembersPermissionHint(requestContactsPermission)
                        }
                    }
                    // Each letter becomes one header followed by its rows. Header keys carry the
                    // header- prefix and row keys are ids, so the two kinds of key stay distinct.
                    grouped.forEach { (letter, rows) ->
                        item(key = "header-$letter") { SectionHeader(letter) }
                        val personRow = ItemContent(rows, scope, context, onConversationReady, onMessageRequestRequired, selectedState, modeState, isCreatingState, errorMessageState)
                        items(rows.size, key = { rows[it].id }) { index ->
                            personRow.Content(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** A person row's click: in group mode it toggles the person's selection, otherwise it starts a direct conversation. */
internal class PersonRowAction(
    private val user: UserDto,
    private val isSelected: Boolean,
    private val mode: MutableState<ConversationMode>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onConversationReady: (ConversationDto) -> Unit,
    private val onMessageRequestRequired: (UserDto) -> Unit,
    private val isCreating: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val selected: MutableState<Map<String, UserDto>>,
) : () -> Unit {
    /**
     * Mode is read at click time, not when the action is built, so a row built in direct mode acts
     * as a group toggle after the mode changes. isSelected is fixed at construction: true removes
     * user.id from the map, and false adds it. For example, {} becomes {u1: user}, and a later
     * action built with isSelected true removes it again.
     */
    override fun invoke() {
        if (mode.value == ConversationMode.GROUP) {
            selected.value = if (isSelected) selected.value - user.id else selected.value + (user.id to user)
        } else {
            // Direct mode passes the shared state to startConversation as setter lambdas.
            startConversation(
                scope = scope,
                context = context,
                onConversationReady = onConversationReady,
                onMessageRequestRequired = onMessageRequestRequired,
                isCreating = { isCreating.value = it },
                errorMessage = { errorMessage.value = it },
                user = user,
            )
        }
    }
}

/**
 * Старт личного диалога с [user]: берём номера из контактов телефона и запрашиваем диалог.
 * Если сервер требует запрос на переписку, вызывается [onMessageRequestRequired].
 */
private fun startConversation(
    scope: CoroutineScope,
    context: Context,
    onConversationReady: (ConversationDto) -> Unit,
    onMessageRequestRequired: (UserDto) -> Unit,
    isCreating: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    user: UserDto,
) {
    // isCreating is set before any I/O and reset in finally, so the loading view and disabled
    // inputs last exactly as long as the attempt. The old error is cleared first so a stale
    // message does not remain during the new attempt.
    scope.launch {
        isCreating(true)
        errorMessage(null)
        try {
            // The result of DeviceContacts.myContactPhones is read again on every tap and passed
            // with the user to createOrGetConversation.
            val contacts = DeviceContacts.myContactPhones(context)
            val conversation = apiCall { createOrGetConversation(user, contacts) }.conversation
            onConversationReady(conversation)
        } catch (error: Exception) {
            // ApiException.isMessageRequestRequired decides whether the failure goes to
            // onMessageRequestRequired rather than being shown. Any other failure shows its
            // message.
            if (ApiException.isMessageRequestRequired(error)) {
                onMessageRequestRequired(user)
            } else {
                errorMessage(error.message)
            }
        } finally {
            isCreating(false)
        }
    }
}

/**
 * Checks the trimmed name and selection size before launching, so a call that gets past the
 * disabled button does nothing. The request uses the trimmed name, and any cover is uploaded only
 * after the group exists. onConversationReady receives the conversation returned by the update
 * when a URL was obtained, and the one from creation when there is no cover or the upload failed.
 */
private fun createGroup(
    scope: CoroutineScope,
    groupName: () -> String,
    selected: () -> Map<String, UserDto>,
    onConversationReady: (ConversationDto) -> Unit,
    isCreating: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    groupAvatarBytes: () -> ByteArray?,
) {
    val name = groupName().trim()
    if (name.isEmpty() || selected().size < MIN_GROUP_MEMBERS) return
    scope.launch {
        isCreating(true)
        errorMessage(null)
        try {
            var conversation = apiCall { createGroupConversation(name, selected()) }.conversation
            // Обложка — только после создания: загрузка файла, затем привязка к новой группе.
            // Ошибка загрузки не мешает созданию группы: она просто остаётся без обложки.
            val avatarBytes = groupAvatarBytes()
            if (avatarBytes != null) {
                val uploadedUrl = runCatching {
                    // The cropped bytes are sent as a multipart part named file, with filename
                    // avatar.jpg and type image/jpeg. runCatching turns any upload failure into a
                    // null URL.
                    val body = avatarBytes.toRequestBody("image/jpeg".toMediaType())
                    val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
                    apiCall { uploadImage(part) }.url
                }.getOrNull()
                if (uploadedUrl != null) {
                    conversation = apiCall { updateGroupConversation(conversation, uploadedUrl) }.conversation
                }
            }
            onConversationReady(conversation)
        } catch (e: Exception) {
            // A failed creation shows its message, and the screen stays open with the inputs as
            // they were entered.
            errorMessage(e.message)
        } finally {
            isCreating(false)
        }
    }
}

/**
 * Shared header style for the letter, contacts and people sections.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Строка результата: в DM-режиме — просто тап; в групповом — чекбокс выбора. */
@Composable
internal fun PersonRow(
    dto: UserDto,
    checked: Boolean,
    mode: ConversationMode,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target, and taps are ignored while enabled is false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = dto.displayName,
            seed = dto.id,
            size = AvatarSize.Medium,
        )
        // weight(1f) lets the text column take the remaining width, which pushes the group-mode
        // checkbox to the end and ellipsizes long names.
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
        ) {
            Text(
                text = dto.displayName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // No handle line is drawn when username is null.
            dto.username?.let {
                Text(
                    text = "@$it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (mode == ConversationMode.GROUP) {
            // onCheckedChange is null, so the checkbox only reflects checked, and the row's click
            // does the toggling.
            Checkbox(checked = checked, onCheckedChange = null)
        }
    }
}

/**
 * Совпадение по телефону в виде [UserDto], чтобы показать его той же строкой [PersonRow]
 * и начать диалог тем же путём, что и для результатов поиска.
 */
private fun ContactMatchDto.toUserDto(): UserDto = UserDto(
    id = id,
    email = "",
    username = username,
    displayName = displayName,
    avatarUrl = avatarUrl,
)

/**
 * lockedToGroup forces the group title and the Create button even when mode is DIRECT. Create is
 * disabled while a request runs or while groupEnabled is false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewConversationTopBar(
    mode: ConversationMode,
    lockedToGroup: Boolean,
    isCreating: Boolean,
    groupEnabled: Boolean,
    onBack: () -> Unit,
    onCreateGroup: () -> Unit,
) {
    val group = mode == ConversationMode.GROUP || lockedToGroup
    TopAppBar(
        title = {
            Text(stringResource(if (group) R.string.new_conversation_group_title else R.string.new_conversation_chat_title))
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
            }
        },
        actions = {
            if (group) {
                TextButton(onClick = onCreateGroup, enabled = groupEnabled && !isCreating) {
                    Text(stringResource(R.string.new_conversation_create_button))
                }
            }
        },
    )
}

/** A picked group member above the results; tapping it takes the user out of the selection. */
@Composable
private fun SelectedUserChip(
    user: UserDto,
    isCreating: Boolean,
    selected: () -> Map<String, UserDto>,
    onSelectedChange: (Map<String, UserDto>) -> Unit,
) {
    // The getter reads the selection at tap time, so removing several chips in a row works on the
    // current map rather than the one captured when this chip was composed.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(enabled = !isCreating) { onSelectedChange(selected() - user.id) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // The Box alignment places the close icon over the avatar's top-end corner. The icon
            // is decoration only; the whole column handles the tap.
            Avatar(name = user.displayName, seed = user.id, avatarUrl = user.avatarUrl, size = AvatarSize.Large)
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.new_conversation_remove_member_cd),
                modifier = Modifier
                    .size(16.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            )
        }
        Text(
            user.displayName,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Contacts and People headers reuse SectionHeader with titles taken from string resources.
 */
@Composable
private fun ContactsHeader() = SectionHeader(stringResource(R.string.new_conversation_contacts_section))

@Composable
private fun PeopleHeader() = SectionHeader(stringResource(R.string.new_conversation_people_section))
