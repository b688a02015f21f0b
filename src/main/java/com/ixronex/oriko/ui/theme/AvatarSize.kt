/*
 * Named avatar sizes in dp, declared in ascending order from Tiny to XLarge.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.ui.unit.dp

object AvatarSize {
    val Tiny = 26.dp
    val Small = 32.dp
    val Medium = 40.dp
    val Large = 48.dp
    val Settings = 52.dp
    val XLarge = 76.dp
}
