/*
 * Drives Settings through the real display: setUp activates a device and serves one PNG task, and
 * openSettings launches the display, waits for that task, then presses Menu through Host so
 * SettingsActivity is on top. The first test reads the info labels and follows the calibrate
 * button. The second checks that clearing the cache drops only the cached tasks, while factory
 * reset drops the device code and name, returns to the display and sends the next launcher start
 * to activation.
 */
package com.obsavia.tvdisplay

import android.view.KeyEvent
import android.widget.TextView
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote's Menu key opens Settings, whose buttons clear the cache, reset the device or calibrate. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = FakeServer()

    @Before
    fun setUp() {
        activatedDevice(server)
        server.files["/media/1.png"] = png(0x3050F0)
        server.heartbeat(mapOf("tasks" to listOf(task(1)), "task_version" to "v1"))
    }

    @After
    fun tearDown() = server.close()

    /** The display with its playlist loaded (and cached), then Menu. */
    private fun openSettings(): SettingsActivity {
        val display = launchDisplay()
        // An item count of 1 matches the single task served in setUp, so the heartbeat reply has
        // reached the pager.
        waitFor("the playlist") { display.viewPager.adapter?.itemCount == 1 }
        Host.key(KeyEvent.KEYCODE_MENU)
        // If Menu did not bring SettingsActivity to the top, this cast throws and the test fails
        // here.
        return Host.top as SettingsActivity
    }

    private fun click(id: Int) {
        Host.top!!.findViewById<TextView>(id).performClick()
        // The 100 ms step lets Host.follow launch activities the click started and remove those it
        // finished, so Host.top shows the result.
        advance(100)
    }

    @Test
    fun menuShowsDeviceInfoAndCalibrateOpensCalibration() {
        val settings = openSettings()
        fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()
        assertEquals("设备名称：测试屏", text(R.id.tv_device_name))
        assertEquals("设备编码：TV-1", text(R.id.tv_device_code))
        // The text is passed as the failure message; the pattern accepts only a yyyy-MM-dd
        // HH:mm:ss date and time after the label.
        assertTrue(text(R.id.tv_last_heartbeat), text(R.id.tv_last_heartbeat).matches(Regex("最后心跳：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("APP版本：v1.9.67 (10967)", text(R.id.tv_app_version))

        click(R.id.btn_calibrate_orientation)
        assertTrue(Host.top is OrientationCalibrationActivity)
    }

    @Test
    fun clearCacheKeepsTheDeviceAndFactoryResetLeadsToActivation() {
        openSettings()
        assertNotNull(prefs().getString(DisplayActivity.CACHE_KEY_TASKS, null))
        click(R.id.btn_clear_cache)
        assertNull(prefs().getString(DisplayActivity.CACHE_KEY_TASKS, null))
        assertEquals("TV-1", prefs().getString("device_code", null))
        assertTrue(Host.top is SettingsActivity)

        // Settings stays on top after clearing the cache, so this button is clicked on the same
        // screen.
        click(R.id.btn_clear_activation)
        assertNull(prefs().getString("device_code", null))
        assertNull(prefs().getString("device_name", null))
        // Settings has finished and Host removed it, which leaves the display underneath on top.
        assertTrue(Host.top is DisplayActivity)

        // the next start asks for an activation code
        Host.launch(Host.launcherIntent())
        // The one-second step lets the launcher activity run with no device code and lets Host
        // follow it to ActivationActivity.
        advance(1_000)
        assertTrue(Host.top is ActivationActivity)
    }
}
