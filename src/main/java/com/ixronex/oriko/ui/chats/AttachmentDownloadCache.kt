package com.ixronex.oriko.ui.chats

import android.content.Context

import java.io.File

import kotlin.io.copyTo
import kotlin.io.use

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-process cache for attachment downloads. Keyed by `url`, so callers asking for a URL that
 * is already being fetched wait for that download. Files are kept under
 * `cacheDir/attachments/{url hash}`.
 */
object AttachmentDownloadCache {
    private val client = OkHttpClient()
    private val mutex = Mutex()
    private val inFlight = mutableMapOf<String, CompletableDeferred<File?>>()

    suspend fun file(context: Context, url: String, fileName: String): File? {
        // A caller for a URL already downloading waits for that result instead of starting a
        // second fetch. The lookup and the registration are one locked step.
        val deferred = CompletableDeferred<File?>()
        mutex.withLock { inFlight.putIfAbsent(url, deferred) }?.let { return it.await() }
        val result = try {
            download(context, url, fileName)
        } catch (_: Exception) {
            null
        }
        // Completes before removing, so every waiter already holding this deferred gets the
        // result.
        deferred.complete(result)
        mutex.withLock { inFlight.remove(url) }
        return result
    }

    private suspend fun download(context: Context, url: String, fileName: String): File? = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "attachments/${url.hashCode()}").apply { mkdirs() }
        val target = File(cacheDir, fileName)
        // Returns null when fileName resolves outside the cache directory, for example through
        // "..".
        if (!target.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) return@withContext null
        // A non-empty file from an earlier download is reused without a request. An empty file is
        // fetched again.
        if (target.exists() && target.length() > 0) return@withContext target

        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val body = response.body ?: return@withContext null
            // A copy cut short is deleted, so the next call fetches the file again.
            runCatching { target.outputStream().use { out -> body.byteStream().copyTo(out) } }
                .onFailure { target.delete() }.getOrThrow()
            target
        }
    }
}
