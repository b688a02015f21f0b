/*
 * Starts a conversation with a public profile's owner inside a coroutine, guarded by a busy flag
 * that the caller owns and can show in its UI. The flag is set inside the launched coroutine and
 * cleared in finally. Every outcome therefore releases it: an opened chat, a handoff to the
 * message-request path, or a toast for any other failure.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.contacts.DeviceContacts
import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the chat with the profile's owner. A 428 means the owner takes messages only after a
 * request, so the owner is handed to onNeedsMessageRequest; other failures show failedMessage.
 */
internal fun writeToProfile(
    scope: CoroutineScope,
    isStartingChat: MutableState<Boolean>,
    context: Context,
    onOpenChat: (ConversationDto) -> Unit,
    onNeedsMessageRequest: (UserDto) -> Unit,
    failedMessage: String,
    profile: PublicProfileDto,
) {
    // Ignores the call while an earlier start is still running.
    if (isStartingChat.value) return
    scope.launch {
        isStartingChat.value = true
        try {
            // Sends the profile together with whatever DeviceContacts.myContactPhones returns for
            // this context, and keeps only the conversation from the response.
            val conversation = apiCall { createConversation(profile, DeviceContacts.myContactPhones(context)) }.conversation
            onOpenChat(conversation)
        } catch (e: Exception) {
            if (ApiException.isMessageRequestRequired(e)) {
                // Builds the recipient from the profile's owner id, username, display name and
                // avatar URL, with an empty email.
                onNeedsMessageRequest(
                    UserDto(
                        id = profile.ownerId,
                        email = "",
                        username = profile.username,
                        displayName = profile.displayName,
                        avatarUrl = profile.avatarUrl,
                    ),
                )
            } else {
                Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Runs after success, after every caught failure and on cancellation, so the guard at
            // the top is never left set.
            isStartingChat.value = false
        }
    }
}
