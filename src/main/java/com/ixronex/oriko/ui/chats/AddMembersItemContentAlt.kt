package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixronex.oriko.network.dto.UserDto

/**
 * Per-item composable for the member list: renders a [MemberRow] for the user at the index,
 * marking existing members and the current selection.
 */
class AddMembersItemContentAlt(
    private val items: List<UserDto>,
    private val existingMemberIds: Set<String>,
    private val selectedState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // An existing member and a selected one are tracked separately, so a row can be both.
        val member = dto.id in existingMemberIds
        val checked = dto.id in selectedState.value
        // Toggles this user's id in the selection set.
        val onToggle: () -> Unit = remember(dto) {
            {
                // Reads selectedState at tap time, not at composition. A new set is assigned so
                // Compose sees the change and recomposes.
                val current = selectedState.value.toMutableSet()
                if (current.contains(dto.id)) current.remove(dto.id) else current.add(dto.id)
                selectedState.value = current
            }
        }
        MemberRow(dto, member, checked, onToggle)
    }
}
