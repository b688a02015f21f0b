/*
 * Builds one activity, with an optional view link, and advances the main looper in 100 ms steps
 * for the requested time. It then draws the decor view into a bitmap, writes it as a PNG and
 * prints the file's path.
 */
package com.ixronex.oriko

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host would (README, "Start"); not part of the test run. With
 * stubs/server running (TestEnvironment), Robolectric creates OrikoApplication and MainActivity,
 * on the link in `oriko.link` if one is given, the main looper runs for `oriko.seconds`, and what
 * the window shows is written to `oriko.screenshot`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class OrikoHost {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A blank or missing oriko.link leaves a plain launch intent; otherwise the intent becomes
        // ACTION_VIEW with that URI.
        System.getProperty("oriko.link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Each step advances the main looper by 100 ms and also sleeps 100 ms of real time for
        // background threads. The default of 5 gives 50 steps.
        repeat(System.getProperty("oriko.seconds", "5").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val window = activity.window.decorView
        // The bitmap is sized from the laid-out decor view. At w360dp-h720dp with xhdpi (2x
        // density), a decor view filling the screen gives 720 by 1440 pixels.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File(System.getProperty("oriko.screenshot", "target/oriko-start.png")).absoluteFile
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("oriko: ${file.path}")
    }
}
