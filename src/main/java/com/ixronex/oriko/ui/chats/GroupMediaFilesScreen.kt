/*
 * Shows a conversation's media and files section under a top bar with only a back button, and
 * swaps the whole screen for a full-screen viewer when an item is opened. The section reports the
 * tapped list and index through onOpenMediaViewer. That pair is kept in local state. While the
 * state is non-null, only the viewer is drawn, and dismissing it clears the state so the section
 * returns.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.network.dto.ConversationMediaItemDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMediaFilesScreen(
    conversationId: String,
    onBack: () -> Unit,
) {
    var viewingMedia by remember { mutableStateOf<Pair<List<ConversationMediaItemDto>, Int>?>(null) }
    viewingMedia?.let { (list, index) ->
        ContactMediaViewer(
            items = list,
            initialIndex = index,
            onDismiss = { viewingMedia = null },
        )
        // Returning here skips the Scaffold, so the back button and section are not composed while
        // the viewer is open. The pair is held with remember, so it resets if this screen leaves
        // composition.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        ConversationMediaFilesSection(
            conversationId = conversationId,
            onOpenMediaViewer = { items, index -> viewingMedia = items to index },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        )
    }
}
