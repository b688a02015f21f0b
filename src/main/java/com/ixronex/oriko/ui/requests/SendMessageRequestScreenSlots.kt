/*
 * Each lambda reads its text from string resources when it is composed, so the labels follow the
 * current locale. The send label reuses a string from the auth resources.
 */
package com.ixronex.oriko.ui.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

// Singleton composable lambdas used by the send-message request screen: its title, back icon and send label.
object SendMessageRequestScreenSlots {
    /**
     * Used as the TopAppBar title slot.
     */
    internal val title: @Composable () -> Unit = { Text(stringResource(R.string.requests_send_title)) }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }

    /**
     * RowScope comes first as the receiver, so this fits only Row-scoped content slots.
     */
    internal val sendButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.auth_send_button)) }
}
