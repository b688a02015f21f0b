package com.ixronex.oriko.ui.chats

/**
 * Private, so it is visible only inside this file.
 */
private enum class ConversationMode {
    DIRECT,
    GROUP,
}
