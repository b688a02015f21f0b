/*
 * Draws a two-button selector between ContactInfoTab.MEDIA and ContactInfoTab.FILES and writes
 * each click into the shared selectedTab state.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.SegmentedTabsContent(
    selectedTab: MutableState<ContactInfoTab>,
    mediaLabel: @Composable () -> Unit,
    filesLabel: @Composable () -> Unit,
) {
    // Selection is read from selectedTab on every recomposition, so a change made elsewhere also
    // moves the highlight.
    SegmentedButton(
        selected = selectedTab.value == ContactInfoTab.MEDIA,
        onClick = { selectedTab.value = ContactInfoTab.MEDIA },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = mediaLabel,
    )
    // Index 1 of count 2 gives the end shape. Adding a third button would need count raised on
    // both.
    SegmentedButton(
        selected = selectedTab.value == ContactInfoTab.FILES,
        onClick = { selectedTab.value = ContactInfoTab.FILES },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        label = filesLabel,
    )
}
