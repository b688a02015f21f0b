package com.ixronex.oriko.ui.chats

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.UserDto

import kotlinx.coroutines.CoroutineScope

/**
 * Renders a person row in the new conversation list.
 */
internal class ItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onConversationReady: (ConversationDto) -> Unit,
    private val onMessageRequestRequired: (UserDto) -> Unit,
    private val selectedState: MutableState<Map<String, UserDto>>,
    private val modeState: MutableState<ConversationMode>,
    private val isCreatingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item in this list must be a UserDto; anything else, including null, fails the
        // cast.
        val person = items[index] as UserDto
        // Selection is keyed by user id, so two rows with the same id show the same selection.
        val isSelected = selectedState.value.containsKey(person.id)
        val mode = modeState.value
        // Rows stop accepting selection while a conversation is being created.
        val isSelectionEnabled = !isCreatingState.value
        // The click action is remembered and rebuilt only when its inputs change.
        // Mode is not an input here, so a mode change does not rebuild the action; it is
        // handed modeState itself.
        val onClickAction = remember(coroutineScope, context, onConversationReady, onMessageRequestRequired, person, isSelected) {
            PersonRowAction(person, isSelected, modeState, coroutineScope, context, onConversationReady, onMessageRequestRequired, isCreatingState, errorMessageState, selectedState)
        }
        PersonRow(
            dto = person,
            checked = isSelected,
            mode = mode,
            enabled = isSelectionEnabled,
            onClick = onClickAction,
        )
    }
}
