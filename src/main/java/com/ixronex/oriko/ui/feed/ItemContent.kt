/*
 * Draws one draft attachment cell in a lazy list: an 84dp cropped thumbnail with a small close
 * button laid over it. The draft is read from the items snapshot by index, while the click handler
 * is built from the shared media state and that draft.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.ixronex.oriko.R
import com.ixronex.oriko.ui.chats.AttachmentDraft
import com.ixronex.oriko.ui.theme.Radius

/**
 * items is the list the lazy list indexes into, and media is the state the remove handler is
 * given.
 */
internal class ItemContent(
    val items: List<AttachmentDraft>,
    val media: MutableState<List<AttachmentDraft>>,
) {
    @Composable
    public operator fun LazyItemScope.invoke(
        index: Int,
    ): Unit {
        // index must be within items, or this lookup throws IndexOutOfBoundsException.
        val draft = items[index]
        // The remove handler is remembered per draft, so a reused slot rebuilds it instead of
        // removing the previous draft.
        Box(modifier = Modifier.size(84.dp)) {
            // Coil loads previewUri asynchronously, and Crop fills the whole 84dp square before
            // the rounded clip is applied.
            AsyncImage(
                model = draft.previewUri,
                contentDescription = null,
                modifier = Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(Radius.Small)),
                contentScale = ContentScale.Crop,
            )
            // Small round button that removes this attachment from the draft list
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .size(20.dp)
                    .padding(2.dp)
                    .clickable(onClick = remember(draft) { RemoveAttachmentAction(media, draft) }),
            ) {
                // The box has no alignment of its own, so the button sits at the thumbnail's
                // top-start corner. Size 20dp followed by 2dp padding leaves a 16dp area for the
                // surface and its click target. Percent 50 corners make that area a circle, and
                // this Box centres the 12dp icon inside it.
                Box(contentAlignment = Alignment.Center) {
                    // Unlike the thumbnail, the close icon has a string-resource description, so
                    // screen readers can announce the button.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.create_post_remove_attachment),
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }
}
