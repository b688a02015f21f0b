package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.MessageAttachmentInputDto

/** Локальный blob как [AttachmentDto] для мгновенного UI до ответа API. */
internal fun MessageAttachmentInputDto.toLocalAttachmentDto(id: String): AttachmentDto =
    AttachmentDto(
        id = id,
        url = url,
        type = type,
        width = width,
        height = height,
        duration = duration,
        size = size,
        fileName = fileName,
        mimeType = mimeType,
    )

/** Локальное вложение-заглушка с пустым url, пока файл не загружен. */
internal fun AttachmentDraft.toPlaceholderAttachmentDto(id: String): AttachmentDto =
    AttachmentDto(
        id = id,
        url = "",
        type = when (intent) {
            // The when must cover every AttachmentIntent, so a new intent will not compile until
            // it is mapped. Size is taken from the in-memory bytes because nothing has been
            // uploaded yet.
            AttachmentIntent.IMAGE -> AttachmentType.IMAGE
            AttachmentIntent.VOICE -> AttachmentType.VOICE
            AttachmentIntent.VIDEO_NOTE -> AttachmentType.VIDEO_NOTE
            AttachmentIntent.VIDEO -> AttachmentType.VIDEO
            AttachmentIntent.FILE -> AttachmentType.FILE
        },
        width = width,
        height = height,
        duration = duration,
        size = bytes.size,
        fileName = fileName,
        mimeType = mimeType,
    )
