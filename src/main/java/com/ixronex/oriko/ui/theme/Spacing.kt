/*
 * Spacing scale in dp, stepping from 4 up to 24.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}
