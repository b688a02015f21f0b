/*
 * Wraps MediaRecorder for one voice note at a time. start() creates a temp .m4a in the cache dir
 * and begins microphone capture, and then either finish() or cancel() ends it. recorder doubles as
 * the is-recording flag, outputFile is the temp file, and startedAtMs gives the duration. finish()
 * reads the file into an AttachmentDraft on the IO dispatcher, and cancel() and every failure path
 * delete the file.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records one voice note at a time into an AAC file in the cache. Callers must hold the
 * RECORD_AUDIO permission before start().
 */
class VoiceRecorder(private val context: Context) {
    /**
     * Non-null only between a successful start() and the next finish() or cancel(); isRecording is
     * derived from it.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Comes from SystemClock.elapsedRealtime(), which is monotonic, so changing the wall clock
     * during a recording does not change the duration.
     */
    private var startedAtMs = 0L

    val isRecording get() = recorder != null

    fun start(): Boolean {
        if (isRecording) return false
        // If creating the temp file fails, this returns false before any recorder exists, so there
        // is nothing to release.
        val file = runCatching { File.createTempFile("voice_note_", ".m4a", context.cacheDir) }.getOrNull() ?: return false
        val mediaRecorder = MediaRecorder(context)
        // The setters follow the order MediaRecorder requires: source, format, encoder and its
        // settings, output file, prepare(), start(). On any exception the fields are left
        // untouched, so isRecording stays false.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioEncodingBitRate(64_000)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (_: Exception) {
            mediaRecorder.release()
            file.delete()
            return false
        }
        recorder = mediaRecorder
        outputFile = file
        startedAtMs = SystemClock.elapsedRealtime()
        return true
    }

    /** Null for failed recordings and for those under one second. */
    suspend fun finish(): AttachmentDraft? {
        val mediaRecorder = recorder ?: return null
        val file = outputFile
        // The fields are cleared before stop(), so a second finish() or cancel() returns at once
        // even if stop() throws.
        recorder = null
        outputFile = null
        // Example: 2500 ms elapsed gives 2.5 seconds; 900 ms gives 0.9, and the note is discarded
        // below.
        val elapsed = (SystemClock.elapsedRealtime() - startedAtMs) / 1000.0
        // stop() throws when nothing was recorded.
        val stopped = runCatching { mediaRecorder.stop() }.isSuccess
        mediaRecorder.release()
        if (!stopped || elapsed < 1.0 || file == null) {
            file?.delete()
            return null
        }
        // The read and the delete run off the main thread, and the returned bytes become the
        // note's only copy.
        val bytes = withContext(Dispatchers.IO) { file.readBytes().also { file.delete() } }
        return AttachmentDraft(
            bytes = bytes,
            fileName = "voice_note_${System.currentTimeMillis()}.m4a",
            mimeType = "audio/mp4",
            intent = AttachmentIntent.VOICE,
            duration = elapsed,
        )
    }

    fun cancel() {
        val mediaRecorder = recorder ?: return
        recorder = null
        // A failing stop() is ignored because the recording is being thrown away anyway.
        runCatching { mediaRecorder.stop() }
        mediaRecorder.release()
        outputFile?.delete()
        outputFile = null
    }
}
