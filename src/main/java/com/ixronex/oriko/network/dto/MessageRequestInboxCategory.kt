package com.ixronex.oriko.network.dto

/**
 * Inbox category of a message request, with its wire values "primary" / "other".
 */
enum class MessageRequestInboxCategory(val wireValue: String) {
    /**
     * Keep these wire values in step with the string matched in
     * MessageRequestInboxCategorySerializer.deserialize.
     */
    PRIMARY("primary"),
    OTHER("other"),
}
