package com.ixronex.oriko.ui.chats

import android.content.Context
import android.widget.Toast
import com.ixronex.oriko.R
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

/** Stages a loaded draft in the composer, or tells why it could not be loaded. */
internal fun handleAttachmentLoad(controller: ChatController, context: Context, result: AttachmentLoadResult) {
    when (result) {
        is AttachmentLoadResult.Success -> controller.addAttachment(result.draft)
        AttachmentLoadResult.TooLarge -> Toast.makeText(context, context.getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show()
        AttachmentLoadResult.Failed -> Toast.makeText(context, context.getString(R.string.chat_attach_failed), Toast.LENGTH_SHORT).show()
    }
}
