/*
 * Builds the top bar for the post composer: a back button, a title, and an actions slot that holds
 * either a progress spinner or a publish button. When isPosting is true, back is disabled and the
 * spinner replaces the publish button, so no further publish can be started from this bar. A click
 * on publish hands the scope, controller, profile id, onCreated callback and the shared isPosting,
 * errorMessage, body and media holders to publish. The canPublish value is fixed when the bar is
 * built and only enables or disables the publish button.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.ui.chats.AttachmentDraft
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class ComposeFormTopBar(
    private val onBack: () -> Unit,
    private val isPosting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val controller: CreatePostController,
    private val profileId: String,
    private val onCreated: (PostDto) -> Unit,
    private val canPublish: Boolean,
    private val errorMessage: MutableState<String?>,
    private val body: MutableState<TextFieldValue>,
    private val media: MutableState<List<AttachmentDraft>>
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text("New post") },
            navigationIcon = {
                IconButton(onClick = onBack, enabled = !isPosting.value) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                }
            },
            actions = {
                if (isPosting.value) {
                    // Takes the place of the publish button for as long as isPosting is true.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    // Cached so that recompositions reuse one click lambda while scope,
                    // controller, profileId and onCreated stay the same. The state holders are
                    // passed by reference, so publish reads their values at click time rather than
                    // at composition time.
                    val publishAction: () -> Unit = remember(
                        scope,
                        controller,
                        profileId,
                        onCreated
                    ) {
                        {
                            publish(
                                scope = scope,
                                controller = controller,
                                profileId = profileId,
                                onCreated = onCreated,
                                isPosting = isPosting,
                                errorMessage = errorMessage,
                                body = body,
                                media = media
                            )
                        }
                    }
                    // The button is enabled only when canPublish is true. That value comes from
                    // the constructor, so it changes only when a new bar is built.
                    IconButton(
                        onClick = publishAction,
                        enabled = canPublish
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Publish"
                        )
                    }
                }
            }
        )
    }
}
