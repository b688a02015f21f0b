package com.ixronex.oriko.ui.chats

import android.content.Context
import android.net.Uri

internal suspend fun loadPickedImages(
    uris: List<Uri>,
    context: Context,
    controller: ChatController
) {
    // Uris load one after another in list order; an empty list does nothing.
    for (uri in uris) {
        val mimeType = context.contentResolver.getType(uri)
        val result = when {
            // A null MIME type, or any non-video type, uses the image loader.
            mimeType?.startsWith("video/") == true -> loadVideoAttachmentDraft(context, uri)
            else -> loadImageAttachmentDraft(context, uri)
        }
        handleAttachmentLoad(controller, context, result)
    }
}
