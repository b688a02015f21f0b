package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixronex.oriko.network.dto.UserDto

/** Per-row item block: each member is a row that toggles into `selectedIds` on tap. */
class AddMembersItemContent(
    private val items: List<UserDto>,
    private val memberIds: Set<String>,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        // Membership and selection are independent, so an existing member can also appear checked.
        val alreadyMember = memberIds.contains(u.id)
        val checked = selectedIds.value.contains(u.id)
        // Tapping a row flips this user's id in or out of the selection set.
        val listener: () -> Unit = remember(u) {
            {
                // Copies the set and assigns a new one, because mutating the current set in place
                // would not notify MutableState or trigger recomposition.
                val next = selectedIds.value.toMutableSet()
                if (next.contains(u.id)) next.remove(u.id) else next.add(u.id)
                selectedIds.value = next
            }
        }
        MemberRow(u, alreadyMember, checked, listener)
    }
}
