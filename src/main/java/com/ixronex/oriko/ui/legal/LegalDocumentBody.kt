/*
 * Renders a LegalDocument from top to bottom as a padded column: first a header with the title and
 * update date, then each intro paragraph, then each section as its own title and body.
 */
package com.ixronex.oriko.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One legal document: its title, update date, intro paragraphs and sections.
 */
@Composable
fun LegalDocumentBody(
    document: LegalDocument,
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
) {
    // The 20dp padding applies on all sides first, and bottomPadding is added below it, so the
    // bottom gap is 20dp plus bottomPadding.
    Column(
        modifier = modifier.padding(20.dp).padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(document.title, style = MaterialTheme.typography.titleLarge)
            Text(
                document.updated,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Intro paragraphs and sections are direct children of the outer column, so each is
        // separated by 24dp; an empty list adds nothing.
        document.intro.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        document.sections.forEach { section ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium)
                Text(section.body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
