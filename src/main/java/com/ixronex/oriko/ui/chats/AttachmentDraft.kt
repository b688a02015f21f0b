package com.ixronex.oriko.ui.chats

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a picked or recorded file is sent as. */
enum class AttachmentIntent { IMAGE, VOICE, VIDEO_NOTE, VIDEO, FILE }

/** A file held in memory until it is uploaded with a message or a post. */
class AttachmentDraft(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val intent: AttachmentIntent,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val previewUri: Uri? = null,
    val id: String = UUID.randomUUID().toString(),
) {
    val isVideoNote: Boolean get() = intent == AttachmentIntent.VIDEO_NOTE
}

sealed class AttachmentLoadResult {
    class Success(val draft: AttachmentDraft) : AttachmentLoadResult()
    object TooLarge : AttachmentLoadResult()
    object Failed : AttachmentLoadResult()
}

/** Files above this size are refused before they are read whole into memory. */
private const val MAX_ATTACHMENT_BYTES = 50L * 1024 * 1024

suspend fun loadImageAttachmentDraft(context: Context, uri: Uri): AttachmentLoadResult =
    loadDraft(context, uri, AttachmentIntent.IMAGE, "image/jpeg") { bytes ->
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        Triple(bounds.outWidth.takeIf { it > 0 }, bounds.outHeight.takeIf { it > 0 }, null)
    }

suspend fun loadVideoAttachmentDraft(context: Context, uri: Uri): AttachmentLoadResult =
    loadDraft(context, uri, AttachmentIntent.VIDEO, "video/mp4") {
        runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    fun number(key: Int) = extractMetadata(key)?.toLongOrNull()
                    Triple(
                        number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt(),
                        number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt(),
                        number(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { it / 1000.0 },
                    )
                } finally {
                    release()
                }
            }
        }.getOrDefault(Triple(null, null, null))
    }

suspend fun loadFileAttachmentDraft(context: Context, uri: Uri): AttachmentLoadResult =
    loadDraft(context, uri, AttachmentIntent.FILE, "application/octet-stream") { Triple(null, null, null) }

private suspend fun loadDraft(
    context: Context,
    uri: Uri,
    intent: AttachmentIntent,
    fallbackMimeType: String,
    measure: (ByteArray) -> Triple<Int?, Int?, Double?>,
): AttachmentLoadResult = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0)
                size = if (cursor.isNull(1)) null else cursor.getLong(1)
            }
        }
        if ((size ?: 0) > MAX_ATTACHMENT_BYTES) return@withContext AttachmentLoadResult.TooLarge
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        if (bytes.size > MAX_ATTACHMENT_BYTES) return@withContext AttachmentLoadResult.TooLarge
        val (width, height, duration) = measure(bytes)
        AttachmentLoadResult.Success(
            AttachmentDraft(
                bytes = bytes,
                fileName = name ?: uri.lastPathSegment ?: "file",
                mimeType = resolver.getType(uri) ?: fallbackMimeType,
                intent = intent,
                width = width,
                height = height,
                duration = duration,
                previewUri = uri,
            ),
        )
    }.getOrDefault(AttachmentLoadResult.Failed)
}
