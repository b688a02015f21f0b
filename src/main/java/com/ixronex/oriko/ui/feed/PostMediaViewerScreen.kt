/*
 * Shows a post's photos over a black background in a horizontal pager, one full-screen image per
 * page. A close button and the system back key both call onDismiss. A "page / total" counter at
 * the top appears only when there is more than one photo.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.Spacing

/** A post's photos full screen, swiped one by one from startIndex. */
@Composable
fun PostMediaViewerScreen(urls: List<String>, startIndex: Int, onDismiss: () -> Unit) {
    // System back closes the viewer the same way the close button does, instead of leaving the
    // enclosing screen.
    BackHandler(onBack = onDismiss)
    // The start page is clamped into the list, so startIndex 5 with three URLs opens page 2. The
    // maxOf(0, …) keeps the range valid for an empty list, where it becomes 0..0 rather than
    // 0..-1, which coerceIn rejects.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, maxOf(0, urls.size - 1))) { urls.size }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            AsyncImage(
                model = urls[page],
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn after the pager inside the Box, so it sits on top of the image and stays tappable.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(Spacing.sm)) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.common_back), tint = Color.White)
        }
        // The counter is 1-based: on the second of three photos currentPage is 1 and the text
        // reads "2 / 3".
        if (urls.size > 1) {
            Text(
                "${pagerState.currentPage + 1} / ${urls.size}",
                color = Color.White,
                modifier = Modifier.align(Alignment.TopCenter).padding(Spacing.lg),
            )
        }
    }
}
