/*
 * Two follow list kinds, each carrying the string resource for its title.
 */
package com.ixronex.oriko.ui.feed

import androidx.annotation.StringRes
import com.ixronex.oriko.R

enum class FollowListKind(@StringRes val titleRes: Int) {
    FOLLOWERS(R.string.follow_list_followers),
    FOLLOWING(R.string.follow_list_following)
}
