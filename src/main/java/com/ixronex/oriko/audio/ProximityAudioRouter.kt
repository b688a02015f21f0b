/*
 * Reference-counts callers that want proximity tracking, registering one sensor listener for the
 * first caller and removing it when the last one leaves. Sensor readings become near/far
 * transitions that hold or release a proximity screen-off wake lock and are passed to the latest
 * callback. A process-wide instance is shared through get, and findEarpieceDevice looks up the
 * built-in earpiece output.
 */
package com.ixronex.oriko.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager

/** Tracks whether the device is held to the ear and turns the screen off while it is. */
class ProximityAudioRouter private constructor(context: Context) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    /**
     * Null when the power manager does not support the proximity screen-off level; then only the
     * callback reacts to the sensor.
     */
    private val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).takeIf {
        it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
    }?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "oriko:proximity-audio")

    /**
     * Number of beginMonitoring calls not yet matched by an endMonitoring call.
     */
    private var activeCount = 0
    private var wasNearEar = false
    private var onNearEarChanged: ((Boolean) -> Unit)? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val sensor = proximitySensor ?: return
            // Near means the first reading is below the sensor's maximum range, so with a 5.0
            // range a 0.0 reading is near and a 5.0 reading is far.
            val isNear = event.values.isNotEmpty() && event.values[0] < sensor.maximumRange
            handleChange(isNear)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun beginMonitoring(onNearEarChanged: (Boolean) -> Unit) {
        activeCount += 1
        // The newest caller's callback replaces any earlier one, while the listener registered by
        // the first caller stays in place.
        this.onNearEarChanged = onNearEarChanged
        if (activeCount > 1) return
        wasNearEar = false
        proximitySensor?.let { sensor ->
            sensorManager.registerListener(
                listener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL,
            )
        }
    }

    fun endMonitoring() {
        activeCount = (activeCount - 1).coerceAtLeast(0)
        // Only the last matching end tears down; the floor at zero keeps extra end calls from
        // driving the count negative.
        if (activeCount > 0) return
        sensorManager.unregisterListener(listener)
        onNearEarChanged = null
        wasNearEar = false
        releaseWakeLock()
    }

    private fun handleChange(isNearEar: Boolean) {
        // Repeated readings on the same side are ignored, so the wake lock and callback change
        // only on a transition.
        if (isNearEar == wasNearEar) return
        wasNearEar = isNearEar
        if (isNearEar) {
            runCatching {
                // The 600000 ms timeout, ten minutes, lets the lock release itself if no far
                // reading arrives; any failure is swallowed.
                wakeLock?.takeIf { !it.isHeld }?.acquire(10 * 60 * 1000L)
            }
        } else {
            releaseWakeLock()
        }
        onNearEarChanged?.invoke(isNearEar)
    }

    private fun releaseWakeLock() {
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    companion object {
        @Volatile
        private var instance: ProximityAudioRouter? = null

        fun get(context: Context): ProximityAudioRouter =
            instance ?: synchronized(this) {
                // Stores the application context, so the shared instance does not keep an activity
                // alive.
                instance ?: ProximityAudioRouter(context.applicationContext).also { instance = it }
            }

        fun findEarpieceDevice(context: Context): AudioDeviceInfo? {
            val audioManager =
                context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Returns null when no built-in earpiece output is present.
            return audioManager
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        }
    }
}
