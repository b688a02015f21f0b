/*
 * Stacks a centred title in titleMedium and an optional subtitle in the muted onSurfaceVariant
 * colour, Spacing.xs apart. The Column only centres its children horizontally, so the caller's
 * modifier decides size and placement.
 */
package com.ixronex.oriko.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ixronex.oriko.ui.theme.Spacing

/** Centred placeholder for an empty list: a title and, when given, a line below it. */
@Composable
fun EmptyState(title: String, modifier: Modifier = Modifier, subtitle: String? = null) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null subtitle adds no second Text and no gap; an empty string still adds both.
        if (subtitle != null) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
