/*
 * Draws a circular avatar. When a URL is given, it loads the remote image and crops it to a
 * circle. Otherwise it shows a colored circle with the name's first letter. The fill color comes
 * only from avatarColorFor(seed), so the same seed keeps the same color even if the shown name
 * changes.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.ui.theme.AvatarSize

@Composable
fun Avatar(
    name: String,
    seed: String,
    avatarUrl: String? = null,
    size: Dp = AvatarSize.Medium,
    modifier: Modifier = Modifier,
) {
    if (avatarUrl != null) {
        // A value starting with "http" (which also covers https) is used as is. Any other value is
        // treated as a path and appended to the API base URL, e.g. "/a.png" becomes apiBaseUrl +
        // "/a.png".
        val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "${AppConfig.apiBaseUrl}$avatarUrl"
        AsyncImage(
            model = fullUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier.size(size).clip(CircleShape),
        )
    } else {
        Box(
            modifier = modifier
                .size(size)
                .background(color = avatarColorFor(seed), shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // An empty name gives an empty string here, so the circle shows no letter.
            Text(
                text = name.take(1).uppercase(),
                color = Color.White,
                style = when {
                    // The first threshold the size reaches picks the style, so the order of these
                    // branches decides which style a size gets when it meets several thresholds.
                    size >= AvatarSize.XLarge -> MaterialTheme.typography.headlineSmall
                    size >= AvatarSize.Settings -> MaterialTheme.typography.titleMedium
                    size >= AvatarSize.Medium -> MaterialTheme.typography.titleSmall
                    else -> MaterialTheme.typography.labelMedium
                },
            )
        }
    }
}
