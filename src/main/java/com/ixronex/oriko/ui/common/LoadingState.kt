/*
 * Shows a circular progress indicator only after this composable has stayed in composition for 150
 * ms, so loads shorter than that never draw a spinner.
 */
package com.ixronex.oriko.ui.common

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // Remembered, so once set true it stays true across recompositions.
    var visible by remember { mutableStateOf(false) }

    // The indicator only appears after a short delay.
    LaunchedEffect(Unit) {
        delay(150)
        visible = true
    }

    if (visible) {
        CircularProgressIndicator(modifier = modifier)
    }
}
