/*
 * Copies one message's body text to the clipboard and shows a short toast confirming it, bound as
 * a no-argument callback.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.MessageDto

internal class CopyMessageAction(
    private val message: MessageDto,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A null body copies nothing and shows no toast.
        message.body?.let { body ->
            clipboardManager.setText(AnnotatedString(body))
            Toast.makeText(context, context.getString(R.string.chat_copied), Toast.LENGTH_SHORT).show()
        }
    }
}
