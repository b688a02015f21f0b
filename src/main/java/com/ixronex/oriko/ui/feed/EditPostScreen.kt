/*
 * Holds the edited text, a saving flag and an error in remembered state, with the text prefilled
 * from post.body and null treated as empty. Save trims the text, sends it with the post id to
 * feedApi.editPost through apiCall, and passes the returned post to onSaved. On failure the screen
 * stays open with the exception message under the field. The system back gesture and the toolbar
 * arrow both call onBack without saving.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.UpdatePostRequestDto
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

/** Edits the text of my post; the saved post comes back through onSaved. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditPostScreen(post: PostDto, onBack: () -> Unit, onSaved: (PostDto) -> Unit) {
    // Routes the system back gesture to onBack, the same as the toolbar arrow.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // remember has no key, so the field is not refilled if a different post arrives while this
    // screen stays composed.
    var body by remember { mutableStateOf(post.body.orEmpty()) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.post_edit)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            isSaving = true
                            errorMessage = null
                            scope.launch {
                                // Only the trimmed text goes into the request. The button allows
                                // blank text only when the post has media.
                                try {
                                    onSaved(apiCall { ServiceLocator.feedApi.editPost(post.id, UpdatePostRequestDto(body.trim())) }.post)
                                } catch (e: Exception) {
                                    errorMessage = e.message
                                } finally {
                                    // Cleared in finally, so the button and the field come back
                                    // after success, failure or cancellation.
                                    isSaving = false
                                }
                            }
                        },
                        enabled = !isSaving && (body.isNotBlank() || post.media.isNotEmpty()),
                    ) {
                        Text(stringResource(R.string.post_save_button))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.lg)) {
            // Disabled while saving, so the text can't change after it has been sent.
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            )
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = Spacing.sm)) }
        }
    }
}
