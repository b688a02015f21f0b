/*
 * Builds the account editor from the session's signed-in user and seeds three editable fields from
 * it once. The avatar picker hands a URI to uploadAvatar, which reads the bytes off the main
 * thread, uploads them as multipart data and keeps the returned URL only in local state. save
 * compares each field with the user the screen was built from, sends only the differences and
 * pushes the server's returned user back into the session. Both operations share isBusy and error,
 * which lock the inputs and the save button and show the latest failure.
 */
package com.ixronex.oriko.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.theme.AvatarSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Edits the signed-in account's display name, username and avatar. A picked photo is uploaded
 * right away and sent as avatarUrl with the next save. Only changed fields go to the server; after
 * a successful save the session gets the returned user, [onSaved] learns whether the avatar
 * changed, and the screen closes through [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditAccountScreen(
    session: Session,
    onBack: () -> Unit,
    onSaved: (Boolean) -> Unit,
) {
    // Collected so the screen reacts to sign-out: once the state is no longer SignedIn, the
    // composable returns early and draws nothing.
    val state by session.state.collectAsState()
    val user = (state as? Session.State.SignedIn)?.user ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so these fields start from the user of the first composition and are
    // not reset when the session's user changes later.
    val displayName = remember { mutableStateOf(user.displayName) }
    // A null username shows as an empty field; save compares against the same orEmpty() form.
    val username = remember { mutableStateOf(user.username.orEmpty()) }
    val avatarUrl = remember { mutableStateOf(user.avatarUrl) }
    val isBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because it is also needed inside the coroutine, where
    // stringResource cannot be called.
    val uploadFailed = stringResource(R.string.edit_account_photo_upload_failed)

    fun uploadAvatar(uri: Uri) {
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                // Reads the stream on the IO dispatcher and closes it through use; a null stream
                // from the resolver becomes an exception, so it reaches the same catch as upload
                // errors.
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException(uploadFailed)
                // Falls back to image/jpeg when the resolver reports no type; the part is always
                // named avatar.jpg under the form field "file", whatever the actual type is.
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val part = MultipartBody.Part.createFormData(
                    "file",
                    "avatar.jpg",
                    bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
                )
                // Only local state changes here; the server profile keeps its old avatar until
                // save sends this URL.
                avatarUrl.value = apiCall { ServiceLocator.uploadsApi.upload(part) }.url
            } catch (e: Exception) {
                // Every failure shows the same upload message; the exception's own text is not
                // used.
                error.value = uploadFailed
            } finally {
                isBusy.value = false
            }
        }
    }

    // A dismissed picker delivers null, which does nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) uploadAvatar(uri)
    }

    fun save() {
        // The values are trimmed and the avatar difference is computed before launching, so edits
        // made during the request do not affect what is sent.
        val name = displayName.value.trim()
        val handle = username.value.trim()
        // Compared with the avatar of the user this screen was built from; for example, uploading
        // a photo and then saving gives true, and onSaved receives that value.
        val avatarChanged = avatarUrl.value != user.avatarUrl
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                // Each field is sent only if it differs from the current user and is null
                // otherwise. For example, changing only the display name sends null username and
                // avatarUrl. The comparison uses the trimmed values, so adding only surrounding
                // spaces counts as unchanged.
                val updated = apiCall {
                    ServiceLocator.usersApi.updateProfile(
                        UpdateProfileRequestDto(
                            displayName = name.takeIf { it != user.displayName },
                            username = handle.takeIf { it != user.username.orEmpty() },
                            avatarUrl = avatarUrl.value.takeIf { avatarChanged },
                        ),
                    )
                }
                // The session gets the server's user before onSaved and onBack run, so anything
                // reading the session afterwards sees the new values.
                session.applyUpdatedUser(updated.user)
                onSaved(avatarChanged)
                onBack()
            } catch (e: Exception) {
                // An exception without a message sets the error to null, so no error line is
                // shown.
                error.value = e.message
            } finally {
                isBusy.value = false
            }
        }
    }

    // Back stays enabled while busy, and leaving the screen cancels any running coroutine along
    // with the composition's scope. Save sits in the top bar actions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_account_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                actions = {
                    if (isBusy.value) {
                        // Takes the place of the save button while an upload or a save runs.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp).padding(end = 16.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // Needs a non-blank name and username. It is enabled even when nothing
                        // changed, in which case every field of the request is null.
                        TextButton(
                            onClick = ::save,
                            enabled = displayName.value.isNotBlank() && username.value.isNotBlank(),
                        ) {
                            Text(stringResource(R.string.action_save))
                        }
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Resolved here because the semantics block below is not composable.
            val changePhoto = stringResource(R.string.edit_account_change_photo_cd)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Previews the pending name and the uploaded URL before saving, with the user's id
                // kept as the seed; the semantics description labels the tap target, and taps are
                // ignored while busy.
                Avatar(
                    name = displayName.value,
                    seed = user.id,
                    avatarUrl = avatarUrl.value,
                    size = AvatarSize.XLarge,
                    modifier = Modifier
                        .semantics { contentDescription = changePhoto }
                        .clickable(enabled = !isBusy.value) {
                            // Limits the system photo picker to images.
                            avatarPicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                )
            }
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                label = { Text(stringResource(R.string.edit_account_name_label)) },
                singleLine = true,
                enabled = !isBusy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // The @ prefix is shown only; it is not part of the stored or sent value.
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(stringResource(R.string.edit_account_username_label)) },
                prefix = { Text("@") },
                singleLine = true,
                enabled = !isBusy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // Shows the latest failure from either the upload or the save.
            error.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
