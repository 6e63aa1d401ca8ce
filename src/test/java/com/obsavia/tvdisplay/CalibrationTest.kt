/*
 * Drives the orientation calibration screen that DisplayActivity opens while the calibration-done
 * flag is cleared, and checks which angle is saved and when the display returns to the front.
 * setUp activates the device against a fake server with a one-image playlist. Each test presses
 * keys through Host and reads the saved angle and flag through OrientationCalibrationActivity's
 * statics.
 */
package com.obsavia.tvdisplay

import android.view.KeyEvent
import android.view.View
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    private val server = FakeServer()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        activatedDevice(server)
        // commit() writes at once, so the cleared flag is already stored when the activity reads
        // it.
        prefs().edit().remove(OrientationCalibrationActivity.KEY_CALIBRATION_DONE).commit()
        server.files["/media/1.png"] = png(0x2060C0)
        server.heartbeat(mapOf("tasks" to listOf(task(1))))
    }

    @After
    fun tearDown() = server.close()


    @Test
    fun firstLaunchCalibratesThenTheDisplayStarts() {
        val display = launchDisplay().also { Host.follow() }
        val calibration = Host.top as OrientationCalibrationActivity
        assertTrue(calibration.intent.getBooleanExtra("first_launch", false))
        // Five presses from 0° go 90, 180, 270, 0 and then 90, so the angle saved below must be
        // 90.
        repeat(5) { Host.key(KeyEvent.KEYCODE_DPAD_RIGHT) }      // 4 steps come back to 0°
        assertTrue(Host.visibleTexts().any { it.startsWith("当前旋转: 90°") })
        Host.key(KeyEvent.KEYCODE_ENTER)
        assertEquals(90, OrientationCalibrationActivity.getScreenRotation(context))
        assertTrue(OrientationCalibrationActivity.isCalibrated(context))
        assertEquals(display, Host.top)
        waitFor("the playlist") { display.viewPager.visibility == View.VISIBLE }
    }

    @Test
    fun backLeavesWithoutSaving() {
        launchDisplay().also { Host.follow() }
        Host.key(KeyEvent.KEYCODE_DPAD_UP)
        // Back after a change must leave both the done flag and the angle key unset.
        Host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(Host.top is DisplayActivity)
        assertFalse(OrientationCalibrationActivity.isCalibrated(context))
        assertFalse(prefs().contains(OrientationCalibrationActivity.KEY_SCREEN_ROTATION))
    }

    @Test
    fun aSavedAngleIsShownAgainAndLaterLaunchesSkipCalibration() {
        // A saved angle without the done flag still opens calibration, which then starts at 270°
        // instead of 0°.
        prefs().edit().putInt(OrientationCalibrationActivity.KEY_SCREEN_ROTATION, 270).commit()
        launchDisplay().also { Host.follow() }
        assertTrue(Host.visibleTexts().any { it.startsWith("当前旋转: 270°") })
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Confirming must launch nothing further. The second launch then stays on top because the
        // flag is now set.
        assertEquals(0, Host.unlaunchedIntents.size)
        val second = launchDisplay().also { Host.follow() }
        assertEquals(second, Host.top)
    }
}
