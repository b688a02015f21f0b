package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

/** The message whose media the full-screen viewer shows, opened at [mediaIndex]. */
data class MediaViewerState(val message: MessageDto, val mediaIndex: Int)
