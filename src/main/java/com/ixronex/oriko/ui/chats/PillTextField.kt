/*
 * Wraps the Material3 TextField in a pill shape with a 50 percent corner radius. It uses the
 * surfaceVariant container in focused, unfocused and disabled states, and transparent indicator
 * colours, so no underline appears in any state.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.ixronex.oriko.ui.theme.Spacing

/** Full-width rounded field without an indicator line; [leadingLabel] sits before the text ("To:"). */
@Composable
fun PillTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingLabel: String? = null,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
) {
    // A null placeholder or leadingLabel passes a null slot to TextField, so nothing is drawn
    // there. A non-null placeholder is cut to one ellipsized line.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        singleLine = singleLine,
        placeholder = placeholder?.let { { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
        leadingIcon = leadingLabel?.let {
            {
                // The label goes in the leadingIcon slot, padded at the start by Spacing.lg and
                // coloured onSurfaceVariant.
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = Spacing.lg),
                )
            }
        },
        shape = RoundedCornerShape(percent = 50),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}
