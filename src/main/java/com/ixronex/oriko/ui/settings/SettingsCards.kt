/*
 * Supplies the rows for each card of the settings screen. Each row is built from SettingsRow with
 * an icon, title, optional subtitle and usually a chevron, and rows are separated by ThinDivider.
 * Each card takes callbacks for its rows and holds no state of its own, apart from the remembered
 * local-key lookup in the encryption card. The encryption status rows are disabled with no-op
 * clicks, while sign-out and delete are drawn in the theme's error color.
 */
package com.ixronex.oriko.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.storage.SecureStore
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.theme.AppearanceMode
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.LanguageMode

/**
 * Top bar with only the settings title and no navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBar() {
    TopAppBar(title = { Text(stringResource(R.string.settings_title)) })
}

@Composable
internal fun AccountCardContent(user: UserDto, onEdit: () -> Unit) {
    // The subtitle prefers @username and falls back to the email when there is no username; for
    // example, username "ana" shows as "@ana".
    SettingsRow(
        leading = {
            Avatar(
                name = user.displayName,
                seed = user.id,
                avatarUrl = user.avatarUrl,
                size = AvatarSize.Settings,
            )
        },
        title = user.displayName,
        subtitle = user.username?.let { "@$it" } ?: user.email,
        trailing = { Chevron() },
        onClick = onEdit,
    )
}

@Composable
internal fun PrivacyCardContent(onEditMessagePrivacy: () -> Unit, onEditBlockedUsers: () -> Unit) {
    // Message privacy comes first, then blocked users; each row only forwards its click.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.ChatBubbleOutline) },
        title = stringResource(R.string.settings_message_privacy),
        trailing = { Chevron() },
        onClick = onEditMessagePrivacy,
    )
    ThinDivider()
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Block) },
        title = stringResource(R.string.settings_blocked_users),
        trailing = { Chevron() },
        onClick = onEditBlockedUsers,
    )
}

@Composable
internal fun SecurityCardContent(onChangePassword: () -> Unit) {
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Password) },
        title = stringResource(R.string.settings_change_password),
        trailing = { Chevron() },
        onClick = onChangePassword,
    )
}

/**
 * [hasBackup] null means the backup check is still running, so no status is shown yet.
 */
@Composable
internal fun EncryptionCardContent(user: UserDto?, hasBackup: Boolean?, onRegenerate: () -> Unit) {
    // Looked up once per user id rather than on every recomposition. The result is true only when
    // a user is present and SecureStore holds an identity secret for that id. A change in the
    // store while the id stays the same is not picked up.
    val hasLocalKey = remember(user?.id) {
        user != null && SecureStore.getString(SecureStore.Key.identitySecret(user.id)) != null
    }
    // Status row: disabled, with a no-op click, showing the present or missing text for the local
    // key.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.PhoneAndroid) },
        title = stringResource(R.string.settings_key_on_device),
        subtitle = stringResource(keyStatusRes(hasLocalKey)),
        enabled = false,
        onClick = {},
    )
    ThinDivider()
    // Shares keyStatusRes with the row above, so the local key and the backup use the same present
    // and missing wording.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Backup) },
        title = stringResource(R.string.settings_key_backup),
        subtitle = hasBackup?.let { stringResource(keyStatusRes(it)) },
        enabled = false,
        onClick = {},
    )
    ThinDivider()
    // Regeneration is offered only for a signed-in user whose key is on this device.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Refresh) },
        title = stringResource(R.string.settings_regenerate_code),
        subtitle = stringResource(R.string.settings_regenerate_code_subtitle),
        enabled = user != null && hasLocalKey,
        onClick = onRegenerate,
    )
}

@Composable
internal fun AppearanceCardContent(context: Context, onEditTheme: () -> Unit, onEditLanguage: () -> Unit) {
    // The subtitles show the current theme and language; the language lookup needs the Context
    // passed in.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Palette) },
        title = stringResource(R.string.settings_theme),
        subtitle = stringResource(AppearanceMode.current.titleRes),
        trailing = { Chevron() },
        onClick = onEditTheme,
    )
    ThinDivider()
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Language) },
        title = stringResource(R.string.settings_language),
        subtitle = stringResource(LanguageMode.current(context).titleRes),
        trailing = { Chevron() },
        onClick = onEditLanguage,
    )
}

@Composable
internal fun AboutCardContent(onOpenTerms: () -> Unit, onOpenPrivacy: () -> Unit) {
    // Two rows that only forward clicks to open the terms and the privacy policy.
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.Description) },
        title = stringResource(R.string.settings_terms_of_use),
        trailing = { Chevron() },
        onClick = onOpenTerms,
    )
    ThinDivider()
    SettingsRow(
        leading = { RowIcon(Icons.Outlined.PrivacyTip) },
        title = stringResource(R.string.settings_privacy_policy),
        trailing = { Chevron() },
        onClick = onOpenPrivacy,
    )
}

/**
 * The delete row needs a signed-in user and says so when deletion is already requested.
 */
@Composable
internal fun SignOutCardContent(onSignOut: () -> Unit, user: UserDto?, onDelete: () -> Unit) {
    // Sign-out and delete share the theme's error color for both the icon tint and the title.
    val error = MaterialTheme.colorScheme.error
    SettingsRow(
        leading = { RowIcon(Icons.AutoMirrored.Outlined.Logout, tint = error) },
        title = stringResource(R.string.settings_sign_out),
        titleColor = error,
        onClick = onSignOut,
    )
    // Without a user, only sign-out is shown, with no divider under it.
    if (user != null) {
        ThinDivider()
        // The subtitle appears only when deletionRequestedAt is non-null; the row stays clickable
        // either way.
        SettingsRow(
            leading = { RowIcon(Icons.Outlined.DeleteOutline, tint = error) },
            title = stringResource(R.string.settings_delete_account),
            subtitle = user.deletionRequestedAt?.let { stringResource(R.string.settings_delete_account_requested) },
            titleColor = error,
            onClick = onDelete,
        )
    }
}

/**
 * Maps a presence flag to the shared present or missing status string id.
 */
private fun keyStatusRes(present: Boolean): Int =
    if (present) R.string.settings_key_status_present else R.string.settings_key_status_missing

@Composable
private fun RowIcon(icon: ImageVector, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Decorative icon with a null content description, so only the row's text describes it to
    // accessibility services; the default tint is onSurfaceVariant, and the size is 20 dp.
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
}

@Composable
private fun Chevron() {
    // Trailing arrow on rows that open another screen; it is auto-mirrored, so it points the other
    // way in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
