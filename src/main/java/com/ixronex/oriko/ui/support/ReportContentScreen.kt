/*
 * Collects a report for one target, sends it, then switches to a thank-you view. The user picks
 * one ReportReason from radio rows and may add a description. submit() receives the chosen reason
 * and raises isBusy to lock the rows, field and button, then clears the old error. It posts a
 * CreateReportRequestDto through apiCall and on success sets didSubmit, which makes the Scaffold
 * content draw only the confirmation. Failures store the exception message and leave the form as
 * it was, so the user can retry with the same inputs.
 */
package com.ixronex.oriko.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreateReportRequestDto
import com.ixronex.oriko.network.dto.ReportReason
import com.ixronex.oriko.network.dto.ReportTargetType
import kotlinx.coroutines.launch

/**
 * Reports a post, comment or profile. The send button stays disabled until a reason is picked;
 * after the server accepts the report, a confirmation replaces the form and Done calls [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportContentScreen(
    targetType: ReportTargetType,
    targetId: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until a row is tapped. Once set, it can be changed to another reason but this screen
    // never clears it back to null.
    val reason = remember { mutableStateOf<ReportReason?>(null) }
    val description = remember { mutableStateOf("") }
    val isBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Flips to true once and is never reset here, so the form does not come back after a
    // successful report.
    val didSubmit = remember { mutableStateOf(false) }

    // The reason is passed in rather than read from state, so the request carries exactly the
    // value that was checked for null at the tap.
    fun submit(selected: ReportReason) {
        scope.launch {
            isBusy.value = true
            error.value = null
            try {
                apiCall {
                    // The description is read when the coroutine runs, trimmed, and sent as null
                    // when empty; for example, "  " becomes null.
                    ServiceLocator.reportApi.report(
                        CreateReportRequestDto(
                            targetType = targetType,
                            targetId = targetId,
                            reason = selected,
                            description = description.value.trim().ifEmpty { null },
                        ),
                    )
                }
                // Set only after the API call returns. If the call throws, control jumps to catch
                // and the form stays.
                didSubmit.value = true
            } catch (e: Exception) {
                // An exception with a null message leaves error null, so no error text is shown
                // and only the controls become usable again.
                error.value = e.message
            } finally {
                isBusy.value = false
            }
        }
    }

    // Content padding includes the safeDrawing insets except the navigation bar, as on the block
    // screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.report_content_title)) },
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
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        if (didSubmit.value) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.report_content_success_title), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.report_content_success_message),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.report_content_done))
                }
            }
            // Ends the content lambda early so the form below is not composed once the report has
            // been accepted.
            return@Scaffold
        }
        // The form scrolls vertically because nine reason rows plus the description field and
        // button can be taller than the screen. The rows span the full width, while the header and
        // the lower column add their own 20 dp side padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.report_content_reason_header),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // One row per enum entry, in declaration order. Taps are ignored while busy, and
            // tapping a row just replaces the selected reason.
            ReportReason.entries.forEach { option ->
                ListItem(
                    headlineContent = { Text(stringResource(option.titleRes)) },
                    leadingContent = { RadioButton(selected = option == reason.value, onClick = null) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isBusy.value) { reason.value = option },
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = { Text(stringResource(R.string.report_content_description_header)) },
                    enabled = !isBusy.value,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                error.value?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The let guard passes only a non-null reason to submit. Together with the enabled
                // check, this means a tap with nothing chosen does nothing.
                Button(
                    onClick = { reason.value?.let(::submit) },
                    enabled = reason.value != null && !isBusy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (isBusy.value) {
                        CircularProgressIndicator()
                    } else {
                        Text(stringResource(R.string.report_content_submit))
                    }
                }
            }
        }
    }
}

/**
 * Maps each reason to its label string. The when is an expression over an enum with no else
 * branch, so adding a ReportReason entry stops compilation until it gets a label here.
 */
private val ReportReason.titleRes: Int
    get() = when (this) {
        ReportReason.SPAM -> R.string.report_reason_spam
        ReportReason.NUDITY -> R.string.report_reason_nudity
        ReportReason.HATE_SPEECH -> R.string.report_reason_hate_speech
        ReportReason.VIOLENCE -> R.string.report_reason_violence
        ReportReason.HARASSMENT -> R.string.report_reason_harassment
        ReportReason.FALSE_INFO -> R.string.report_reason_false_info
        ReportReason.FRAUD -> R.string.report_reason_fraud
        ReportReason.SELF_HARM -> R.string.report_reason_self_harm
        ReportReason.OTHER -> R.string.report_reason_other
    }
