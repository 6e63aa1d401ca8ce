/*
 * Tests the update check: setUp serves a one-task playlist and an APK file, and offer sets the
 * reply of /api/app/version to a given version code. The first test counts heartbeats on 30-second
 * steps, confirms there is no version request through the 59th beat, then expects an ACTION_VIEW
 * install intent for the downloaded file. The second calls onCheckUpdate directly with this
 * build's code and one lower, and expects neither a download nor an intent.
 */
package com.obsavia.tvdisplay

import android.content.Intent
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every 60 heartbeats the app asks for the current version and installs a newer one. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = FakeServer()
    /**
     * These bytes must come back unchanged in the downloaded file.
     */
    private val apk = "PK a stand-in update".toByteArray()

    @Before
    fun setUp() {
        activatedDevice(server)
        server.files["/media/1.png"] = png(0x3050F0)
        server.files["/files/update.apk"] = apk
        server.heartbeat(mapOf("tasks" to listOf(task(1)), "task_version" to "v1"))
    }

    @After
    fun tearDown() = server.close()

    /**
     * apk_url is a server path, matching the file put under /files/update.apk in setUp.
     */
    private fun offer(versionCode: Int) = server.reply("/api/app/version", 0,
        mapOf("version_code" to versionCode, "version_name" to "next", "apk_url" to "/files/update.apk"))

    private fun start(): DisplayActivity {
        val activity = launchDisplay()
        // Heartbeats counted after this wait are the baseline the loop adds beats to.
        waitFor("the playlist") { activity.viewPager.adapter?.itemCount == 1 }
        return activity
    }

    @Test
    fun sixtiethHeartbeatInstallsTheNewerApk() {
        // One above the build's code, so the offer counts as newer.
        val newer = BuildConfig.VERSION_CODE + 1
        offer(newer)
        start()
        // Beat n must bring the total to loads + n; with loads of 1, the 60th beat makes 61.
        val loads = server.requests("/api/device/heartbeat").size
        for (beat in 1..60) {
            advance(30_000)
            waitFor("heartbeat $beat") { server.requests("/api/device/heartbeat").size == loads + beat }
            if (beat == 59) {
                // Just before the 60th beat, background threads get 300 ms and the looper runs, so
                // an early version request would already show.
                Thread.sleep(300)
                advance(100)
                assertEquals(0, server.requests("/api/app/version").size)
            }
        }
        // Host finds no activity in this package for an APK view, so the install intent lands in
        // unlaunchedIntents.
        waitFor("the install intent") { Host.unlaunchedIntents.isNotEmpty() }
        val install = Host.unlaunchedIntents.single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file name carries the offered code, tvdisplay-(N+1).apk for a build code N.
        assertEquals("content://com.obsavia.tvdisplay.fileprovider/update/tvdisplay-$newer.apk", install.data.toString())
        // The provider path "update/" maps to the update folder of the external files dir, where
        // the served bytes must be.
        assertArrayEquals(apk, File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update/tvdisplay-$newer.apk").readBytes())
    }

    /** The version rule: only a higher version code than this build's is downloaded. */
    @Test
    fun sameOrOlderVersionDownloadsNothing() {
        val activity = start()
        // The index sets the expected request count: 1 after the same code, 2 after the lower one.
        for ((i, code) in listOf(BuildConfig.VERSION_CODE, BuildConfig.VERSION_CODE - 1).withIndex()) {
            offer(code)
            activity.onCheckUpdate()
            waitFor("the version check") { server.requests("/api/app/version").size == i + 1 }
            // Sleep and step give a download, had one started, time to reach the server before the
            // checks below.
            Thread.sleep(300)
            advance(100)
        }
        assertEquals(0, server.requests("/files/update.apk").size)
        assertEquals(0, Host.unlaunchedIntents.size)
    }
}
