/*
 * Renders one full-width, tappable row for a lazy list. The row shows an add-person icon and the
 * invite label, both in the theme's primary color. Tapping the row only sets the caller-owned
 * isInviting flag to true, and nothing here sets it back to false.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.Spacing

@Suppress("FunctionName", "UnusedParameter")
internal class InviteButtonItem(private val isInviting: MutableState<Boolean>) {
    /**
     * Because this is an operator extension on LazyItemScope, an instance can be called like a
     * function inside a lazy list item block, where that scope is the receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // clickable is applied before padding, so the padded area also responds to taps, not just
        // the icon and text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isInviting.value = true }
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null contentDescription, accessibility services skip the icon and rely on the
            // text label next to it.
            Icon(
                imageVector = Icons.Filled.PersonAdd,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            // The start padding creates the gap between icon and label, because Arrangement.Start
            // adds no spacing between the row's children.
            Text(
                text = stringResource(R.string.team_invite_button),
                modifier = Modifier.padding(start = Spacing.md),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
