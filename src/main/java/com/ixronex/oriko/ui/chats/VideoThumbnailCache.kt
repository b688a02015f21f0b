/*
 * Returns a representative frame of a remote video as a Bitmap, keeping up to 30 recently used
 * frames in memory keyed by URL.
 */
package com.ixronex.oriko.ui.chats

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoThumbnailCache {
    private val cache = LruCache<String, Bitmap>(30)

    suspend fun get(url: String): Bitmap? {
        // A cache hit returns at once without touching the IO dispatcher.
        cache[url]?.let { return it }
        return withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(url, HashMap())
                retriever.frameAtTime
                    ?.also { cache.put(url, it) }
            } catch (_: Exception) {
                null
            } finally {
                retriever.release()
            }
        }
    }
}
