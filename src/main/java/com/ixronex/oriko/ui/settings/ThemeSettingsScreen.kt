/*
 * Lists the app's appearance modes as radio rows and applies the tapped one. ThemeSettingsScreen
 * hands the modes, the active mode and a tap handler to the generic ChoiceListScreen.
 * ChoiceListScreen draws a top bar with a back arrow and one row per choice. The active mode is
 * read on each composition and also marks the selected row, so after AppearanceMode.set changes it
 * the screen recomposes and the filled radio moves to the new row.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.AppearanceMode

/**
 * Picks the app theme. AppearanceMode.current is Compose state, so the whole UI switches as soon
 * as a row is tapped.
 */
@Composable
fun ThemeSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val current = AppearanceMode.current
    // Tapping the row that is already selected does nothing, so set is only called with a
    // different mode. titleRes supplies each mode's label.
    ChoiceListScreen(R.string.theme_title, AppearanceMode.entries, current, { it.titleRes }, onBack) { mode ->
        if (mode != current) AppearanceMode.set(context, mode)
    }
}

/** A settings page with a back arrow and one radio row per choice; [onChoose] gets the tapped one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> ChoiceListScreen(
    titleRes: Int,
    choices: List<T>,
    selected: T,
    labelRes: (T) -> Int,
    onBack: () -> Unit,
    onChoose: (T) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(titleRes)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Rows are matched to the selection with ==, so a radio is filled only when selected
            // equals one of choices. The RadioButton has no onClick of its own, which makes the
            // whole row the single tap target. It calls onChoose for every row, including the one
            // already selected.
            items(choices) { choice ->
                ListItem(
                    headlineContent = { Text(stringResource(labelRes(choice))) },
                    leadingContent = { RadioButton(selected = choice == selected, onClick = null) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChoose(choice) },
                )
            }
        }
    }
}
