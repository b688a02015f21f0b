/*
 * Records a short video note from the camera into a cache temp file and returns its bytes as an
 * attachment draft. start binds a preview and a video capture to the caller's lifecycle, begins a
 * recording with audio, and arms a timer that fires onAutoStop after MAX_DURATION_SECONDS. finish
 * stops the recording, waits for the Finalize event through a CompletableDeferred, and builds the
 * draft. cancel drops the recording without building a draft. Both finish and cancel clear the
 * recording state before they release the camera.
 */
package com.ixronex.oriko.ui.chats

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
class VideoCircleRecorder(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var recording: Recording? = null
    private var outputFile: File? = null
    /**
     * Completed by the recording listener with true when the Finalize event carries no error;
     * finish awaits it.
     */
    private var finalizeDeferred: CompletableDeferred<Boolean>? = null
    private var boundPreview: Preview? = null
    private var boundVideoCapture: VideoCapture<Recorder>? = null
    private var boundLifecycleOwner: LifecycleOwner? = null
    /**
     * Starts as the front camera; flipCamera toggles it and start resets it.
     */
    private var selector = CameraSelector.DEFAULT_FRONT_CAMERA
    private var startTimeMs: Long = 0L
    private var autoStopJob: Job? = null
    /**
     * Main dispatcher, so the auto-stop callback runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only a signal: the timer invokes this but does not stop anything itself, so recording
     * continues until finish or cancel is called.
     */
    var onAutoStop: (() -> Unit)? = null

    val isRecording get() = recording != null
    val isFrontCamera get() = selector == CameraSelector.DEFAULT_FRONT_CAMERA

    @SuppressLint("MissingPermission")
    suspend fun start(previewView: PreviewView, lifecycleOwner: LifecycleOwner): Boolean {
        // A second start while recording returns false and leaves the current recording untouched.
        if (isRecording) return false
        val file = try {
            // The file is created before any camera work, so the catch below can delete it if
            // binding or recording fails.
            File.createTempFile("video_note_", ".mp4", context.cacheDir)
        } catch (_: Exception) {
            return false
        }
        
        try {
            val provider = getCameraProvider().also { cameraProvider = it }
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val recorder = Recorder.Builder()
                // SD (480p), при недоступности — ближайшее качество ниже или выше.
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.SD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    )
                )
                .setTargetVideoEncodingBitRate(800_000)  // 800 Kbps
                .build()
            val videoCapture = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_OFF)
                .build()

            selector = CameraSelector.DEFAULT_FRONT_CAMERA
            // Clears every use case bound on the provider before binding this preview and capture.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
            boundPreview = preview
            boundVideoCapture = videoCapture
            boundLifecycleOwner = lifecycleOwner

            // Created before the recording starts, so the listener always has a target when
            // Finalize arrives.
            val deferred = CompletableDeferred<Boolean>()
            finalizeDeferred = deferred
            outputFile = file
            startTimeMs = System.currentTimeMillis()

            val fileOutputOptions = FileOutputOptions.Builder(file).build()
            recording = videoCapture.output
                .prepareRecording(context, fileOutputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        deferred.complete(!event.hasError())
                    }
                }

            autoStopJob = scope.launch {
                // 60 seconds becomes 60,000 ms; cancelling autoStopJob in finish or cancel
                // prevents the callback.
                delay(MAX_DURATION_SECONDS * 1000L)
                onAutoStop?.invoke()
            }
            return true
        } catch (_: Exception) {
            file.delete()
            outputFile = null
            // Releases the camera and the stored bindings so a failed start leaves nothing bound.
            unbind()
            return false
        }
    }

    suspend fun finish(): AttachmentDraft? {
        // State is cleared before suspending, so a concurrent finish or cancel sees no recording
        // and returns at once.
        val rec = recording ?: return null
        val file = outputFile
        val deferred = finalizeDeferred
        recording = null
        finalizeDeferred = null
        autoStopJob?.cancel()

        // Measured before stop; for example, 800 ms gives 0.8, which the check below discards.
        val elapsed = (System.currentTimeMillis() - startTimeMs) / 1000.0
        rec.stop()
        // A timeout yields null, which the check below treats the same as a failed finalize.
        val finalized = if (deferred != null) withTimeoutOrNull(10_000) { deferred.await() } else false
        unbind()

        // Any failure, any recording shorter than one second, or a missing file deletes the file
        // and returns null.
        return if (finalized != true || elapsed < 1.0 || file == null) {
            file?.delete()
            null
        } else {
            // Loads the whole video into memory before the temp file is deleted.
            val bytes = file.readBytes()
            file.delete()
            AttachmentDraft(
                bytes = bytes,
                fileName = "video_note_${System.currentTimeMillis()}.mp4",
                mimeType = "video/mp4",
                intent = AttachmentIntent.VIDEO_NOTE,
                duration = elapsed
            )
        }
    }

    /**
     * Unlike finish, does not wait for the Finalize event and returns no draft.
     */
    fun cancel() {
        val rec = recording ?: return
        recording = null
        finalizeDeferred = null
        autoStopJob?.cancel()
        runCatching { rec.stop() }
        unbind()
        outputFile?.delete()
        outputFile = null
    }

    fun flipCamera() {
        // Only rebinds when no recording is active and all bound objects from start are still
        // stored.
        if (isRecording) return
        val provider = cameraProvider ?: return
        val preview = boundPreview ?: return
        val videoCapture = boundVideoCapture ?: return
        val owner = boundLifecycleOwner ?: return
        val newSelector = if (selector == CameraSelector.DEFAULT_FRONT_CAMERA)
            CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
        try {
            provider.unbindAll()
            provider.bindToLifecycle(owner, newSelector, preview, videoCapture)
            selector = newSelector
        } catch (_: Exception) {
            // On failure, tries to rebind the previous camera so the preview is not left unbound.
            runCatching { provider.bindToLifecycle(owner, selector, preview, videoCapture) }
        }
    }

    /**
     * Errors from unbindAll are swallowed; the stored bindings are cleared either way.
     */
    private fun unbind() {
        runCatching { cameraProvider?.unbindAll() }
        boundPreview = null
        boundVideoCapture = null
        boundLifecycleOwner = null
    }

    /**
     * Wraps the provider future as a suspend call, resuming only if the caller has not been
     * cancelled.
     */
    private suspend fun getCameraProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                { if (cont.isActive) cont.resume(future.get()) },
                ContextCompat.getMainExecutor(context)
            )
        }

    companion object {
        const val MAX_DURATION_SECONDS = 60
    }
}
