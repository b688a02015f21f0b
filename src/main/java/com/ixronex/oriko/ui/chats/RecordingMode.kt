package com.ixronex.oriko.ui.chats

/** What holding the microphone button records; a tap on it switches between the two. */
enum class RecordingMode { VOICE, VIDEO }
