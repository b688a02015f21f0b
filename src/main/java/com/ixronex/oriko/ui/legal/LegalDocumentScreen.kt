/*
 * Shows one legal document in a Scaffold whose top bar has no title and only a close button.
 * LegalDocumentBody fills the rest of the screen. The body is padded by the scaffold's inner
 * padding and scrolls vertically, with its scroll state remembered across recompositions.
 */
package com.ixronex.oriko.ui.legal

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Full-screen reader for one legal document; the close button in the top bar calls [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onBack: () -> Unit,
) {
    // The content insets are the safe drawing area minus the navigation bars, so the body gets no
    // bottom padding for the navigation bar and can extend beneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack, content = LegalDocumentScreenSlots.closeIcon)
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        LegalDocumentBody(
            document = document,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        )
    }
}
