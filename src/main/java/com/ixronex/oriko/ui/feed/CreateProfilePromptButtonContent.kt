/*
 * Draws the content of a row-scoped button: while the isCreating flag is true it shows an 18dp
 * progress spinner, otherwise the localized create-profile label.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R

@Composable
internal fun RowScope.CreateProfilePromptButtonContent(
    isCreating: MutableState<Boolean>
) {
    // Reading value here makes this composable recompose when the shared flag changes, so the
    // spinner and label swap on their own.
    if (isCreating.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(text = stringResource(R.string.post_create_profile_button))
    }
}
