/*
 * Holds one legal document's title, update date, intro paragraphs and sections.
 */
package com.ixronex.oriko.ui.legal

data class LegalDocument(
    val title: String,
    val updated: String,
    val intro: List<String>,
    val sections: List<LegalDocumentSection>,
)
