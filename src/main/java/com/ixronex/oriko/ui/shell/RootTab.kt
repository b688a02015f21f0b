package com.ixronex.oriko.ui.shell

/** Top-level destinations of the app shell. */
enum class RootTab { FEED, CHATS, SETTINGS }
