/*
 * Holds the close-icon content for the legal document screen's top-bar button as one shared
 * composable lambda.
 */
package com.ixronex.oriko.ui.legal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

/**
 * A single object, so every use of the slot gets the same lambda instance.
 */
internal object LegalDocumentScreenSlots {
  /**
   * The close icon's content description comes from string resources, so it follows the device
   * locale.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.terms_close_cd))
  }
}
