/*
 * Shows the members section label, filling in the count of participants from the live
 * conversation.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationDto

@Composable
internal fun LazyItemScope.MembersLabelItem(live: State<ConversationDto>) {
    // Reading live.value during composition recomposes this label when the participant count
    // changes.
    SectionLabel(
        text = stringResource(R.string.group_settings_section_members, live.value.participants.size),
    )
}
