/*
 * Shows one attachment from the list as a square, center-cropped image loaded asynchronously. A
 * tap toggles selection while isSelecting is true and otherwise opens the image, and a long press
 * goes straight to onLongClick.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.ixronex.oriko.network.dto.AttachmentDto

/**
 * Ячейка сетки изображений-вложений: квадратное превью с обработкой
 * нажатия и долгого нажатия.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyGridItemScope.AttachmentGridItem(
    items: List<AttachmentDto>,
    index: Int,
    onLongClick: () -> Unit,
    isSelecting: Boolean,
    onToggleSelect: () -> Unit,
    onImageClick: (AttachmentDto) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val attachment = items[index]
    val imageUrl = attachment.absoluteUrl()
    val imageModifier = Modifier.aspectRatio(1f)
    // Keyed on the selection mode, both callbacks and the attachment, so the remembered click
    // lambda is rebuilt whenever any of them changes and never acts on a stale mode or item.
    val handleClick = remember(isSelecting, onToggleSelect, onImageClick, attachment) {
        { if (isSelecting) onToggleSelect() else onImageClick(attachment) }
    }
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = imageModifier.combinedClickable(
            onClick = handleClick,
            onLongClick = onLongClick
        ),
        contentScale = ContentScale.Crop
    )
}
