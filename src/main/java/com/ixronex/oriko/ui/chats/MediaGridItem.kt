/*
 * Renders one square, cropped thumbnail cell of a conversation's media grid, opening the item on
 * tap and overlaying a white play icon on videos. It also drives paging: when the cell whose index
 * is the last one in allItems is composed, it calls onReachedEnd once for that item id.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationMediaItemDto

@Composable
internal fun MediaGridItem(
    index: Int,
    items: List<ConversationMediaItemDto>,
    allItems: List<ConversationMediaItemDto>,
    onReachedEnd: () -> Unit,
    onItemClick: (ConversationMediaItemDto) -> Unit,
) {
    // index must be within items, or this lookup throws.
    val item = items[index]
    Box {
        AsyncImage(
            model = item.absoluteUrl(),
            contentDescription = item.fileName,
            modifier = Modifier
                .aspectRatio(1f)
                .clickable { onItemClick(item) },
            contentScale = ContentScale.Crop,
        )
        // Only VIDEO gets the centered play overlay; other attachment types show the bare image.
        if (item.type == AttachmentType.VIDEO) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp),
                tint = Color.White,
            )
        }
    }
    // Request the next page once the last loaded item has been composed.
    LaunchedEffect(item.id) {
        // The end check uses allItems, not items. With 30 entries, index 29 fires the callback,
        // and keying the effect on item.id stops recompositions from firing it again.
        if (index == allItems.lastIndex) {
            onReachedEnd()
        }
    }
}
