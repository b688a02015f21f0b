package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.AttachmentDto

private class ImageAttachmentClickAction(
    private val isSelecting: Boolean,
    private val onToggleSelect: () -> Unit,
    private val onImageClick: (AttachmentDto) -> Unit,
    private val attachment: AttachmentDto
) : () -> Unit {
    override fun invoke() {
        // In selection mode a tap toggles selection instead of opening the image.
        if (isSelecting) onToggleSelect() else onImageClick(attachment)
    }
}
