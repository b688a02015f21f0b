/*
 * Two feed scopes, each holding a fixed lowercase string in wireValue.
 */
package com.ixronex.oriko.ui.feed

enum class FeedScope(val wireValue: String) {
    FOLLOWING("following"),
    RECOMMENDED("recommended")
}
