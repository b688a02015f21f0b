/*
 * Turns one index of a profile list into a UserRow and passes the tapped profile to a callback.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixronex.oriko.network.dto.PublicProfileDto

// Item content of the follow list: one UserRow per profile.
internal class FollowListItemContent(
    private val items: List<PublicProfileDto>,
    private val onOpenProfile: (PublicProfileDto) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or List.get throws IndexOutOfBoundsException.
        val dto = items[index]
        // The click lambda captures this dto, so a tap reports the profile shown in this row.
        UserRow(
            title = displayName(dto.displayName, dto.username),
            handle = dto.username,
            avatarUrl = dto.avatarUrl,
            onClick = { onOpenProfile(dto) },
        )
    }
}
