/*
 * Renders the settings hub and switches between it and its sub-screens from a set of remembered
 * boolean flags. Every action on a card only sets one flag. On the next composition, a chain of
 * early returns draws the matching sub-screen in place of the hub. Each back callback clears its
 * flag, which brings the hub back. Two effects run before that chain, so they stay in composition
 * the whole time: one checks once for an encrypted key backup, and one reports to the caller
 * whether the tab bar should hide. The composables at the end of the file set the shared layout
 * for labels, cards, dividers and rows.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.ui.auth.RecoveryCodeRevealScreen
import com.ixronex.oriko.ui.legal.LegalDocumentScreen
import com.ixronex.oriko.ui.legal.PrivacyPolicyContent
import com.ixronex.oriko.ui.legal.TermsOfUseContent

/**
 * Settings hub built from sectioned cards: account details, privacy, security,
 * encryption, appearance, about and sign-out. The sub-screens (change
 * password, edit account, delete account, regenerate recovery code, ...)
 * replace the hub while open; their back callbacks return to it.
 */
@Composable
fun SettingsScreen(
    session: Session,
    onSignOut: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    onAccountEdited: (Boolean) -> Unit = {},
    onFullScreenChange: (Boolean) -> Unit = {},
) {
    // Collecting the state means a sign-in or sign-out recomposes the screen. Any state other than
    // SignedIn gives a null user.
    val sessionState by session.state.collectAsState()
    val context = LocalContext.current
    val signedInUser = (sessionState as? Session.State.SignedIn)?.user

    // Opens the confirmation step. After a successful regeneration the reveal screen takes over
    // from it.
    var showRegenerateConfirm by remember { mutableStateOf(false) }
    // The freshly generated code, kept in the UI tree only until the user
    // dismisses the screen.
    var regeneratedRecoveryCode by remember { mutableStateOf<String?>(null) }
    // These flags use remember, so they survive recomposition but not a configuration change. In
    // that case the hub shows again with every flag false.
    var showChangePassword by remember { mutableStateOf(false) }
    var showMessagePrivacy by remember { mutableStateOf(false) }
    var showEditAccount by remember { mutableStateOf(false) }
    var showTermsOfUse by remember { mutableStateOf(false) }
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showLanguageSettings by remember { mutableStateOf(false) }
    var showThemeSettings by remember { mutableStateOf(false) }
    var showBlockedUsers by remember { mutableStateOf(false) }
    // null = checking, true/false = whether an encrypted backup exists.
    var hasBackup by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so the check runs once while this composable stays composed, even while a
    // sub-screen is shown. Any exception from the call becomes null through getOrNull, so a failed
    // request shows the same as having no backup (false) rather than leaving the value at null.
    LaunchedEffect(Unit) {
        hasBackup = runCatching { apiCall { ServiceLocator.cryptoApi.keyBackup() }.backup }.getOrNull() != null
    }

    // A sub-screen replaces the hub, so the shell hides its tab bar while one is open.
    val subScreenOpen = regeneratedRecoveryCode != null || showChangePassword || showMessagePrivacy ||
        showEditAccount || showTermsOfUse || showPrivacyPolicy || showDeleteAccount ||
        showLanguageSettings || showThemeSettings || showBlockedUsers
    // Runs on first composition with false and again each time the combined flag flips. The caller
    // only hears about changes.
    LaunchedEffect(subScreenOpen) { onFullScreenChange(subScreenOpen) }

    // The order of these checks sets the precedence if more than one flag is true. The recovery
    // code reveal wins over all others. Each return ends composition here, so the hub below is not
    // drawn.
    regeneratedRecoveryCode?.let { code ->
        RecoveryCodeRevealScreen(code = code, onContinue = { regeneratedRecoveryCode = null })
        return
    }
    if (showChangePassword) {
        ChangePasswordScreen(
            session = session,
            onBack = { showChangePassword = false },
            onDone = { showChangePassword = false },
        )
        return
    }
    if (showMessagePrivacy) {
        MessagePrivacyScreen(session = session, onBack = { showMessagePrivacy = false })
        return
    }
    if (showEditAccount) {
        // onSaved goes straight to the caller. showEditAccount is only cleared by onBack, so
        // saving alone does not close this screen here.
        EditAccountScreen(
            session = session,
            onBack = { showEditAccount = false },
            onSaved = onAccountEdited,
        )
        return
    }
    if (showTermsOfUse) {
        LegalDocumentScreen(
            document = TermsOfUseContent.document(),
            onBack = { showTermsOfUse = false },
        )
        return
    }
    if (showPrivacyPolicy) {
        LegalDocumentScreen(
            document = PrivacyPolicyContent.document(),
            onBack = { showPrivacyPolicy = false },
        )
        return
    }
    if (showDeleteAccount) {
        DeleteAccountScreen(session = session, onBack = { showDeleteAccount = false })
        return
    }
    if (showLanguageSettings) {
        LanguageSettingsScreen(onBack = { showLanguageSettings = false })
        return
    }
    if (showThemeSettings) {
        ThemeSettingsScreen(onBack = { showThemeSettings = false })
        return
    }
    if (showBlockedUsers) {
        BlockedUsersScreen(onBack = { showBlockedUsers = false })
        return
    }
    // onRegenerated clears the confirm flag and stores the code in one callback. On the next
    // composition the reveal branch at the top draws the code.
    if (showRegenerateConfirm) {
        RegenerateRecoveryCodeScreen(
            session = session,
            onBack = { showRegenerateConfirm = false },
            onRegenerated = { newCode ->
                showRegenerateConfirm = false
                regeneratedRecoveryCode = newCode
            },
        )
        return
    }

    // Content insets: the safe drawing area without the navigation bars.
    val safeDrawingWithoutNavigationBars = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars)

    // The Scaffold's padding covers the top bar, the supplied bottom bar and the insets above.
    // That keeps the scrolling column clear of all three.
    Scaffold(
        topBar = { SettingsTopBar() },
        bottomBar = bottomBar,
        contentWindowInsets = safeDrawingWithoutNavigationBars,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The account section appears only for a signed-in user. The encryption and sign-out
            // cards below are always shown and get the user as nullable.
            if (signedInUser != null) {
                SectionLabel(stringResource(R.string.settings_section_account))
                SettingsCard {
                    AccountCardContent(
                        user = signedInUser,
                        onEdit = { showEditAccount = true },
                    )
                }
            }

            SectionLabel(stringResource(R.string.settings_section_privacy))
            SettingsCard {
                PrivacyCardContent(
                    onEditMessagePrivacy = { showMessagePrivacy = true },
                    onEditBlockedUsers = { showBlockedUsers = true },
                )
            }

            SectionLabel(stringResource(R.string.settings_section_security))
            SettingsCard {
                SecurityCardContent(onChangePassword = { showChangePassword = true })
            }

            SectionLabel(stringResource(R.string.settings_section_encryption))
            SettingsCard {
                // hasBackup is passed through as null while the check is running, so the card can
                // tell "checking" apart from a known answer.
                EncryptionCardContent(
                    user = signedInUser,
                    hasBackup = hasBackup,
                    onRegenerate = { showRegenerateConfirm = true },
                )
            }

            SectionLabel(stringResource(R.string.settings_section_appearance))
            SettingsCard {
                // Theme and language each open their own sub-screen.
                AppearanceCardContent(
                    context = context,
                    onEditTheme = { showThemeSettings = true },
                    onEditLanguage = { showLanguageSettings = true },
                )
            }

            SectionLabel(stringResource(R.string.settings_section_about))
            SettingsCard {
                AboutCardContent(
                    onOpenTerms = { showTermsOfUse = true },
                    onOpenPrivacy = { showPrivacyPolicy = true },
                )
            }

            // The sign-out card has no section label. The spacers set it apart and leave room
            // below it at the end of the scroll.
            Spacer(Modifier.height(24.dp))
            SettingsCard {
                SignOutCardContent(
                    onSignOut = onSignOut,
                    user = signedInUser,
                    onDelete = { showDeleteAccount = true },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // The 20dp start padding places the label inside the card column rather than at its outer
    // edge.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 0.dp, bottom = 8.dp),
    )
}

@Composable
internal fun ThinDivider() {
    // The 56dp start inset leaves the leading part of the row without a line. It is meant to sit
    // between rows inside a SettingsCard.
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * fillMaxWidth is chained after the caller's modifier, so cards always span the column width. The
 * content is laid out in a Column, so rows stack vertically.
 */
@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(content = content)
    }
}

@Composable
internal fun SettingsRow(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Color.Unspecified,
    trailing: @Composable () -> Unit = {},
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 16dp padding is part of the touch and ripple area.
    // With enabled false the row still draws but ignores taps.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 16.dp)
    
    // SpaceBetween with two children pushes the trailing slot to the end. The inner Row keeps the
    // leading slot and the text together at the start.
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            leading()
            Spacer(Modifier.width(20.dp))
            Column {
                // Color.Unspecified makes Text fall back to the style or content color, so only
                // rows given an explicit titleColor look different.
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = titleColor,
                )
                // Only null drops the subtitle. A non-null empty string still adds a Text.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Defaults to an empty lambda, so a row without a trailing slot just leaves that end
        // empty.
        trailing()
    }
}
