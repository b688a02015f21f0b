/*
 * Runs the post composer in two stages. CreatePostScreen first resolves the user's own public
 * profile through CreatePostController, showing a spinner meanwhile, then shows
 * CreateProfilePrompt or ComposeForm. Creating a profile writes it into the shared profile state,
 * which swaps the prompt for the form on the same screen. ComposeForm keeps the body, photo
 * drafts, a posting flag and an error in remembered state and hands them to helpers. publish reads
 * those states, blocks double submission and writes back the result or the error.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.ui.chats.AttachmentDraft
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * New post: text and photos, published as the user's public profile. Without a profile, the
 * profile is created first.
 */
@Composable
fun CreatePostScreen(
    currentUsername: String?,
    onBack: () -> Unit,
    onCreated: (PostDto) -> Unit,
) {
    // Remembered, so one controller built from the ServiceLocator APIs serves both stages for this
    // composition.
    val controller = remember {
        CreatePostController(ServiceLocator.feedApi, ServiceLocator.profilesApi, ServiceLocator.uploadsApi)
    }
    val profile = remember { mutableStateOf<PublicProfileDto?>(null) }
    // Starts true, so neither the prompt nor the form flashes before the lookup finishes.
    val isResolving = remember { mutableStateOf(true) }
    // Keyed on currentUsername, so a new username reruns the lookup. isResolving is not set back
    // to true, so the old result stays on screen until the new one arrives.
    LaunchedEffect(currentUsername) {
        profile.value = controller.resolveOwnProfile(currentUsername)
        isResolving.value = false
    }
    val own = profile.value
    when {
        isResolving.value -> Box(Modifier.fillMaxSize()) { LoadingState(Modifier.align(Alignment.Center)) }
        // A null profile leads to the prompt. Its onCreated writes the new profile into profile,
        // and this when recomposes into the form.
        own == null -> CreateProfilePrompt(controller, onBack, onCreated = { profile.value = it })
        else -> ComposeForm(controller, own.id, onBack, onCreated)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateProfilePrompt(
    controller: CreatePostController,
    onBack: () -> Unit,
    onCreated: (PublicProfileDto) -> Unit,
) {
    // Work launched here belongs to this composable and is cancelled when it leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val displayName = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val isCreating = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.post_public_profile_title)) },
                navigationIcon = { CreateProfilePromptIconButton(onBack)() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(stringResource(R.string.post_public_profile_intro))
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                label = { Text(stringResource(R.string.post_profile_name_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = bio.value,
                onValueChange = { bio.value = it },
                label = { Text(stringResource(R.string.post_bio_optional_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while the name is blank or a request is running, so a second tap can't send
            // a duplicate create.
            Button(
                onClick = {
                    scope.launch { createProfileSubmit(controller, onCreated, isCreating, errorMessage, displayName, bio) }
                },
                enabled = displayName.value.isNotBlank() && !isCreating.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                CreateProfilePromptButtonContent(isCreating)
            }
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun ComposeForm(
    controller: CreatePostController,
    profileId: String,
    onBack: () -> Unit,
    onCreated: (PostDto) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val body = remember { mutableStateOf(TextFieldValue()) }
    val media = remember { mutableStateOf<List<AttachmentDraft>>(emptyList()) }
    val isPosting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The picker returns the chosen URIs, which are empty if the user backs out. pickImages then
    // runs in scope with the media state.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        scope.launch { pickImages(uris, context, media) }
    }
    // Same rule as publish's guard: text that isn't only whitespace or at least one photo, and no
    // post in flight.
    val canPublish = !isPosting.value && (body.value.text.isNotBlank() || media.value.isNotEmpty())
    val colors = MaterialTheme.colorScheme
    Scaffold(
        topBar = {
            ComposeFormTopBar(onBack, isPosting, scope, controller, profileId, onCreated, canPublish, errorMessage, body, media)()
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            ComposeFormBodyField(colors.onSurface, colors.onSurfaceVariant, colors.surfaceVariant, body, isPosting)()
            val drafts = media.value
            if (drafts.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.padding(horizontal = Spacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Keyed by draft id, so removing one thumbnail keeps the others tied to their
                    // own items.
                    items(drafts.size, key = { drafts[it].id }) { index ->
                        with(ItemContent(drafts, media)) { invoke(index) }
                    }
                }
            }
            // ImageOnly limits the picker to images. The button is disabled while posting, so
            // drafts can't be added during a publish.
            TextButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !isPosting.value,
                modifier = Modifier.padding(horizontal = Spacing.sm),
            ) {
                Icon(Icons.Filled.AddPhotoAlternate, contentDescription = null)
                Text(stringResource(R.string.post_add_photo), modifier = Modifier.padding(start = Spacing.sm))
            }
            errorMessage.value?.let {
                Text(it, color = colors.error, modifier = Modifier.padding(Spacing.lg))
            }
        }
    }
}

/** Uploads the photos and creates the post; a post with neither text nor photos is not sent. */
internal fun publish(
    scope: CoroutineScope,
    controller: CreatePostController,
    profileId: String,
    onCreated: (PostDto) -> Unit,
    isPosting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    body: MutableState<TextFieldValue>,
    media: MutableState<List<AttachmentDraft>>,
) {
    // Repeats the button's enable rule, so a call while isPosting is true, or for an empty post,
    // returns without touching any state.
    if (isPosting.value || (body.value.text.isBlank() && media.value.isEmpty())) return
    // Set before launching, so a call that arrives before the coroutine starts is already rejected
    // by the check above.
    isPosting.value = true
    errorMessage.value = null
    scope.launch {
        try {
            // body and media are read when the coroutine runs. onCreated gets the post the
            // controller returns and is not called on failure.
            onCreated(controller.publish(profileId, body.value.text, media.value))
        } catch (e: Exception) {
            // The exception's message becomes the error line under the form.
            errorMessage.value = e.message
        } finally {
            // finally clears the flag on success, failure and cancellation alike, which re-enables
            // the form.
            isPosting.value = false
        }
    }
}
