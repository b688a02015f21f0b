/*
 * Enum with exactly two constants, DIRECT and GROUP, for labelling a conversation's mode.
 */
package com.ixronex.oriko.ui.chats

internal enum class ConversationMode {
    DIRECT,
    GROUP,
}
