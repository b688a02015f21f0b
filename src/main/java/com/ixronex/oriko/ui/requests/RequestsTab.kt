/*
 * Names the two request kinds, messages and follows, as tab values.
 */
package com.ixronex.oriko.ui.requests

enum class RequestsTab {
    MESSAGES,
    FOLLOWS,
}
