/*
 * Renders the multi-line post body editor with Markdown styling. It reads the shared body and
 * isPosting holders and writes each edit back into body, from both the text field and the Markdown
 * format button in its trailing slot. Both controls are disabled while isPosting is true. The
 * Markdown styling is a visual transformation built from three colors and kept until one of those
 * colors changes. Transparent container and indicator colors remove the field's filled background
 * and underline.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.ui.chats.MarkdownFormatButton
import com.ixronex.oriko.ui.chats.markdownComposerVisualTransformation

/**
 * Takes state holders rather than plain values, so edits go into the same holders the caller
 * reads, and each invocation reads their current values.
 */
internal class ComposeFormBodyField(
    private val onSurfaceColor: Color,
    private val onSurfaceVariantColor: Color,
    private val codeBgColor: Color,
    private val body: MutableState<TextFieldValue>,
    private val isPosting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val currentBody = body.value
        val currentIsPosting = isPosting.value
        // Keyed on the three colors, so the transformation is rebuilt only when a color changes.
        // Recompositions caused by typing reuse the same instance.
        val bodyVisualTransformation = remember(
            onSurfaceColor,
            onSurfaceVariantColor,
            codeBgColor
        ) {
            markdownComposerVisualTransformation(
                onSurfaceColor,
                onSurfaceVariantColor,
                codeBgColor
            )
        }
        // All six colors are transparent, so the field shows no background or underline whether it
        // is focused, unfocused or disabled.
        val bodyFieldColors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )

        // The minLines of 4 and the 120dp minimum height keep the field tall even when it is
        // empty. The format button edits the same body holder, so its changes show up in the
        // field.
        TextField(
            value = currentBody,
            onValueChange = remember { { newValue: TextFieldValue -> body.value = newValue } },
            modifier = Modifier.fillMaxWidth().heightIn(
                min = 120.dp
            ),
            enabled = !currentIsPosting,
            placeholder = { Text("What's on your mind?") },
            trailingIcon = {
                MarkdownFormatButton(
                    value = body.value,
                    onValueChange = remember { { newValue: TextFieldValue -> body.value = newValue } },
                    enabled = !isPosting.value
                )
            },
            visualTransformation = bodyVisualTransformation,
            minLines = 4,
            colors = bodyFieldColors
        )
    }
}
