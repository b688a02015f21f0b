/*
 * Supplies the overflow menu for a profile screen's top bar, and only for a loaded profile that is
 * not the viewer's own. The internal RowScope overload reads the profile State inside the actions
 * slot and hands the value to the private overload, which draws the button and dropdown. Picking
 * report or block does not act directly: it closes the menu and sets a caller-owned MutableState
 * flag, leaving the follow-up to whoever watches those flags.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.ui.theme.Radius

/** Actions overflow menu shown in the top bar for other people's profiles. */
@Composable
private fun PublicProfileTopBarActions(
    profile: PublicProfileDto?,
    isReportingProfile: MutableState<Boolean>,
    isBlockingProfile: MutableState<Boolean>
) {
    // A null or own profile composes nothing, so no button is shown while loading or on one's own
    // page.
    if (profile == null || profile.isOwn) return
    // Kept local to this composable; after an early return drops it from composition, the menu
    // starts closed the next time it appears.
    var isMenuOpen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { isMenuOpen = true }) {
            Icon(Icons.Outlined.MoreVert, contentDescription = "Действия с профилем")
        }
        // Tapping outside or pressing back closes the menu without touching either flag.
        DropdownMenu(
            expanded = isMenuOpen,
            onDismissRequest = { isMenuOpen = false },
            shape = RoundedCornerShape(Radius.Medium)
        ) {
            // Closing the menu before raising the flag keeps it from staying open behind whatever
            // the caller shows next.
            DropdownMenuItem(
                text = { Text("Пожаловаться") },
                leadingIcon = { Icon(Icons.Outlined.Flag, contentDescription = null) },
                onClick = {
                    isMenuOpen = false
                    isReportingProfile.value = true
                }
            )
            // Works the same way as the report item, but sets isBlockingProfile instead.
            DropdownMenuItem(
                text = { Text("Заблокировать") },
                leadingIcon = { Icon(Icons.Outlined.Block, contentDescription = null) },
                onClick = {
                    isMenuOpen = false
                    isBlockingProfile.value = true
                }
            )
        }
    }
}

/** Top bar actions slot: reads the current profile and shows its actions menu. */
@Composable
internal fun RowScope.PublicProfileTopBarActions(
    profile: State<PublicProfileDto?>,
    isReportingProfile: MutableState<Boolean>,
    isBlockingProfile: MutableState<Boolean>
) {
    // Resolves to the private overload by argument type; reading value here limits recomposition
    // to this slot when the profile changes.
    PublicProfileTopBarActions(profile.value, isReportingProfile, isBlockingProfile)
}
