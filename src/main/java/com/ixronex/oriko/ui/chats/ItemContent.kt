package com.ixronex.oriko.ui.chats

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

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
    private val onMessageRequestRequired: (ConversationDto) -> Unit,
    private val selectedState: MutableState<Map<String, UserDto>>,
    private val modeState: MutableState<ConversationMode>,
    private val isCreatingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller left these flags unset, compare scope and index here and record each as
        // changed or unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0x0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // 0x2 and 0x10 are the unchanged values set above; the body is skipped only when the
        // masked flags equal 0x92 exactly.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Every item in this list must be a UserDto; anything else, including null, fails the
            // cast.
            val person = items[index] as UserDto
            composer.startReplaceGroup(-590380122)
            // Selection is keyed by user id, so two rows with the same id show the same selection.
            val isSelected = selectedState.value.containsKey(person.id)
            val mode = modeState.value
            // Rows stop accepting selection while a conversation is being created.
            val isSelectionEnabled = !isCreatingState.value
            // The click action is remembered and rebuilt only when its inputs change.
            composer.startReplaceGroup(1227891358)
            // Mode is not an input here, so a mode change does not rebuild the action; it is
            // handed modeState itself.
            val invalid = composer.changedInstance(coroutineScope) or
                composer.changedInstance(context) or
                composer.changed(onConversationReady) or
                composer.changed(onMessageRequestRequired) or
                composer.changed(person) or
                composer.changed(isSelected)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on the first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = PersonRowAction(person, isSelected, modeState, coroutineScope, context, onConversationReady, onMessageRequestRequired, isCreatingState, errorMessageState, selectedState)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = onClick as () -> Unit
            composer.endReplaceGroup()
            PersonRow(
                user = person,
                isSelected = isSelected,
                mode = mode,
                isSelectionEnabled = isSelectionEnabled,
                onClick = onClickAction,
                composer = composer,
                changed = 0x0,
            )
            // Closes the outer group opened before reading the person; the inner group closed
            // before PersonRow.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
