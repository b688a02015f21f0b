package com.ixronex.oriko.ui.chats

/** Delivery state of an outgoing message. */
enum class MessageDeliveryStatus { SENDING, SENT, FAILED }
