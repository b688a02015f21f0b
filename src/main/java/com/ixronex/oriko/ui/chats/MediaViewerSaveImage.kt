package com.ixronex.oriko.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.R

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
