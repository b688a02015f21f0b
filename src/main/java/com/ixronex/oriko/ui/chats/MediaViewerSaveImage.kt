package com.ixronex.oriko.ui.chats

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves [url] to the device gallery, setting [isSaving] while the save runs
 * and reporting the result in a toast.
 */
internal suspend fun saveImage(context: Context, url: String, isSaving: MutableState<Boolean>) {
    isSaving.value = true
    // Suspends until the save finishes; the returned Boolean picks which toast message is shown.
    val saved = saveImageToGallery(context, url)
    isSaving.value = false
    Toast.makeText(
        context,
        context.getString(
            if (saved) R.string.action_saved
            else R.string.action_save_photo_failed
        ),
        Toast.LENGTH_SHORT,
    ).show()
}

/** Copies the image at [url] into the shared Pictures collection; false when any step fails. */
internal suspend fun saveImageToGallery(context: Context, url: String): Boolean {
    val fileName = Uri.parse(url).lastPathSegment ?: "image.jpg"
    val file = AttachmentDownloadCache.file(context, url, fileName) ?: return false
    return withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(
                    MediaStore.Images.Media.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "image/jpeg",
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Oriko")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            val written = resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
            if (!written) {
                resolver.delete(uri, null, null)
                return@runCatching false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            true
        }.getOrDefault(false)
    }
}
