/*
 * Holds one titled section of a legal document as plain text.
 */
package com.ixronex.oriko.ui.legal

data class LegalDocumentSection(
    val title: String,
    val body: String,
)
