/*
 * Shadows that bind no real camera and capture no frames. start only remembers the pending
 * recording and its start time, and stop turns that into a file and a Finalize event on the
 * recording's own listener executor.
 */
package com.ixronex.oriko.stubs.media

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Stands for the device's camera and video encoder, which Robolectric lacks: Robolectric shadows
 * (applied with `@Config(shadows = ...)`) of CameraX's ProcessCameraProvider, ready at once and
 * remembering the camera bound last, and of camera-video's Recorder, whose recording writes a bare
 * MP4 header (a camera with no frames) to its output file when stopped and then sends Finalize.
 */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider", isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun initAsync(context: Context): ListenableFuture<Void?> = Futures.immediateFuture(null)

    @Implementation
    fun unbindAll() {
        boundCamera = null
    }

    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        boundCamera = selector
        // Returns null, whereas the real bindToLifecycle returns the bound Camera.
        return null
    }

    companion object {
        /** The camera bound last, null once unbound. */
        var boundCamera: CameraSelector? = null
    }
}

@Implements(className = "androidx.camera.video.Recorder", isInAndroidSdk = false)
class ShadowRecorder {
    private class Active(val pending: PendingRecording, val startedNanos: Long)

    private val active = mutableMapOf<Recording, Active>()
    private var nextId = 0L

    @Implementation
    fun start(pending: PendingRecording): Recording {
        val recording = ReflectionHelpers.callStaticMethod<Recording>(
            Recording::class.java, "from",
            from(PendingRecording::class.java, pending), from(Long::class.javaPrimitiveType, nextId++)
        )
        // No Start or Status event is sent here, unlike the real Recorder, so listeners first hear
        // of the recording at Finalize.
        active[recording] = Active(pending, SystemClock.elapsedRealtimeNanos())
        return recording
    }

    @Implementation
    fun stop(recording: Recording, error: Int, cause: Throwable?) {
        val started = active.remove(recording) ?: return
        // Only a FileOutputOptions output works here, while the real Recorder also writes to
        // MediaStore and file-descriptor outputs.
        val options = started.pending.read<FileOutputOptions>("getOutputOptions")
        options.file.writeBytes(MP4_HEADER)
        val audio = ReflectionHelpers.callStaticMethod<AudioStats>(
            AudioStats::class.java, "of",
            from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_ACTIVE), from(Throwable::class.java, null),
            from(Double::class.javaPrimitiveType, AudioStats.AUDIO_AMPLITUDE_NONE), from(Long::class.javaPrimitiveType, 0L)
        )
        val stats = ReflectionHelpers.callStaticMethod<RecordingStats>(
            RecordingStats::class.java, "of",
            from(Long::class.javaPrimitiveType, SystemClock.elapsedRealtimeNanos() - started.startedNanos),
            from(Long::class.javaPrimitiveType, MP4_HEADER.size.toLong()), from(AudioStats::class.java, audio)
        )
        val results = ReflectionHelpers.callStaticMethod<OutputResults>(
            OutputResults::class.java, "of", from(Uri::class.java, Uri.fromFile(options.file))
        )
        val event = ReflectionHelpers.callConstructor(
            VideoRecordEvent.Finalize::class.java,
            from(OutputOptions::class.java, options), from(RecordingStats::class.java, stats),
            from(OutputResults::class.java, results), from(Int::class.javaPrimitiveType, error),
            from(Throwable::class.java, cause)
        )
        val listener = started.pending.read<Consumer<VideoRecordEvent>>("getEventListener")
        started.pending.read<Executor>("getListenerExecutor").execute { listener.accept(event) }
    }

    /** PendingRecording's getters, which Kotlin callers outside camera-video may not call. */
    private fun <T> PendingRecording.read(getter: String): T = ReflectionHelpers.callInstanceMethod(this, getter)

    private companion object {
        /** An MP4 file-type box ("ftyp", brand isom) and nothing after it. */
        val MP4_HEADER = byteArrayOf(0, 0, 0, 20) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isom".toByteArray()
    }
}
