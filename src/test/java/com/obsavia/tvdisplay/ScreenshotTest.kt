package com.obsavia.tvdisplay

import android.widget.ImageView
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** The screen is captured and uploaded on the command, on the worker's flag and at a start after 24 h. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTest {
    private val server = FakeServer()
    private val hour = 3_600_000L
    /** Long pages, so the captures see the first image and not a page still loading. */
    private val playlist = mapOf("tasks" to listOf(task(1, duration = 600), task(2, duration = 600)), "task_version" to "v1")

    @Before
    fun setUp() {
        activatedDevice(server)
        for (i in 1..2) server.files["/media/$i.png"] = png(0x3050F0 * i)
        server.heartbeat(playlist)
        server.reply("/api/device/screenshot", 0)
    }

    @After
    fun tearDown() = server.close()

    private fun uploads() = server.requests("/api/device/screenshot")

    private fun start(lastCaptureAgo: Long, pendingFlag: Boolean = false): DisplayActivity {
        prefs().edit().putLong(ScreenshotHelper.KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis() - lastCaptureAgo)
            .putBoolean(ScreenshotWorker.KEY_PENDING_SCREENSHOT, pendingFlag).commit()
        val activity = launchDisplay()
        // a capture of a screen still waiting for its image is rejected as blank
        waitFor("the first image") { activity.findViewById<ImageView>(R.id.iv_image)?.drawable != null }
        return activity
    }

    @Test
    fun screenshotCommandUploadsAJpegOfTheScreen() {
        start(lastCaptureAgo = hour)
        advance(20_000)
        assertEquals(0, uploads().size)
        // the command comes with an unchanged playlist, at the next 30-second heartbeat
        server.heartbeat(playlist + ("pending_commands" to listOf(PendingCommand("screenshot"))))
        advance(10_000)
        waitFor("the upload") { uploads().isNotEmpty() }
        val upload = uploads().single()
        assertEquals("device_code=TV-1", upload.query)
        val image = ImageIO.read(ByteArrayInputStream(upload.body))
        assertTrue(image.width > 100 && image.height > 100)
        waitFor("the capture time") { prefs().getLong(ScreenshotHelper.KEY_LAST_SCREENSHOT_TIME, 0) > System.currentTimeMillis() - 60_000 }
    }

    @Test
    fun pendingFlagIsCapturedOnceAndCleared() {
        start(lastCaptureAgo = hour, pendingFlag = true)
        advance(16_000)
        waitFor("the upload") { uploads().isNotEmpty() }
        assertFalse(prefs().getBoolean(ScreenshotWorker.KEY_PENDING_SCREENSHOT, true))
        advance(120_000)
        Thread.sleep(500)
        assertEquals(1, uploads().size)
    }

    @Test
    fun startAfter24HoursCapturesOnce() {
        start(lastCaptureAgo = 25 * hour)
        advance(16_000)
        waitFor("the upload") { uploads().isNotEmpty() }
        advance(120_000)
        Thread.sleep(500)
        assertEquals(1, uploads().size)
    }

    /** The start-up rule: a capture is due when the last one is 24 hours old or more, or never happened. */
    @Test
    fun startupCaptureIsDueOnlyAfter24Hours() {
        fun dueAfter(ago: Long?): Boolean {
            prefs().edit().apply {
                if (ago == null) remove(ScreenshotHelper.KEY_LAST_SCREENSHOT_TIME)
                else putLong(ScreenshotHelper.KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis() - ago)
            }.commit()
            return ScreenshotHelper.shouldCaptureOnStartup()
        }
        assertFalse(dueAfter(0))
        assertFalse(dueAfter(23 * hour))
        assertFalse(dueAfter(24 * hour - 60_000))
        assertTrue(dueAfter(24 * hour + 60_000))
        assertTrue(dueAfter(null))
    }
}
