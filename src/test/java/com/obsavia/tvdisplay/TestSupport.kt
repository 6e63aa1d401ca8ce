package com.obsavia.tvdisplay

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import com.obsavia.tvdisplay.host.Host
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** The app's preferences (device code, cached tasks, calibration...). */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(OrientationCalibrationActivity.PREFS_NAME, Context.MODE_PRIVATE)

/** A calibrated device, activated as TV-1, talking to [server]. */
fun activatedDevice(server: FakeServer) {
    prefs().edit()
        .putBoolean(OrientationCalibrationActivity.KEY_CALIBRATION_DONE, true)
        .putString("device_code", "TV-1").putString("device_name", "测试屏")
        .putString(TVDisplayApplication.KEY_API_BASE_URL, server.url)
        .commit()
}

fun task(id: Int, type: String = "image", duration: Int = 5, displayMode: String = "timed", fileHash: String? = null) =
    ImageTask(id, 1, 100 + id, id, displayMode, duration, "fade", 1, "task$id",
        if (type == "video") "/media/$id.mp4" else "/media/$id.png", 64, 36, type, fileHash)

/** A small PNG in two colours, so no screen showing it looks blank. */
fun png(rgb: Int): ByteArray {
    val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 36) image.setRGB(x, y, if (x < 32) rgb else 0xFFFFFF - rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

fun launchDisplay() = Host.launch(Intent(RuntimeEnvironment.getApplication(), DisplayActivity::class.java)) as DisplayActivity

/** Runs the main looper [ms] further on its clock, then follows started and finished activities. */
fun advance(ms: Long) = Host.step(ms)

/** Lets background threads (network, downloads) finish while the main looper runs, until [done]. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Host.follow()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
