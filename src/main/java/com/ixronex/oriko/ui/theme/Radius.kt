/*
 * Corner radius tokens in dp, offered as two fixed sizes.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.ui.unit.dp

object Radius {
    val Small = 12.dp
    val Medium = 20.dp
}
