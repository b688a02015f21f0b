/*
 * Builds the contact info block as a composable lambda: a column of rows for the phone and the
 * username, each shown only when its value is non-null. Tapping a row copies the text it displays
 * to the clipboard and shows a short toast with the caller's copiedMessage. The phone is read from
 * mutable state inside the lambda, so the block recomposes when it changes.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationParticipantDto

@Composable
internal fun ContactInfoContent(
    participant: ConversationParticipantDto,
    matchedPhone: MutableState<String?>,
    clipboardManager: ClipboardManager,
    context: Context,
    copiedMessage: String,
): @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Телефон
        matchedPhone.value?.let { phone ->
            ContactInfoRow(
                label = stringResource(R.string.contact_info_phone_label),
                value = phone,
                onClick = {
                    clipboardManager.setText(AnnotatedString(phone))
                    Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
                },
            )
        }

        // Username
        participant.username?.let { username ->
            ContactInfoRow(
                label = stringResource(R.string.contact_info_username_label),
                value = "@$username",
                onClick = {
                    clipboardManager.setText(AnnotatedString("@$username"))
                    Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
                },
            )
        }
    }
}
