/*
 * The tests drive the activation flow end to end against a FakeServer, with Host starting
 * activities and following their intents. setUp marks calibration as done and points the base URL
 * at the fake server, so a launch lands on the activation screen. The fake server accepts only the
 * code "100007" and answers every heartbeat with an empty task list. Each test types a code
 * through activate() and then waits for the activity stack, the stored device identity or the
 * error text to change.
 */
package com.obsavia.tvdisplay

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val server = FakeServer()
    private val device = mapOf("id" to 7, "device_code" to "TV-7", "device_name" to "前台屏", "group_id" to 1,
        "status" to 1, "last_online" to null, "activation_code" to "100007")

    @Before
    fun setUp() {
        // commit() writes the preferences synchronously, so the app already sees the fake server's
        // URL and the calibration flag when the first activity starts.
        prefs().edit().putBoolean(OrientationCalibrationActivity.KEY_CALIBRATION_DONE, true)
            .putString(TVDisplayApplication.KEY_API_BASE_URL, server.url).commit()
        server.reply("/api/system/config", 0, mapOf("activationWallpaperUrl" to "/media/wallpaper.png"))
        server.files["/media/wallpaper.png"] = png(0x203040)
        // The route searches the JSON body for the quoted string "100007". Any other code gets
        // code 1 and the refusal message.
        server.routes["/api/device/activate"] = { body ->
            if ("\"100007\"" in body) """{"code":0,"msg":"ok","data":${com.google.gson.Gson().toJson(device)}}"""
            else """{"code":1,"msg":"激活码无效","data":null}"""
        }
        server.heartbeat(mapOf("tasks" to emptyList<ImageTask>()))
    }

    @After
    fun tearDown() = server.close()

    private fun activate(code: String): ActivationActivity {
        // The helper assumes the activation screen is on top. It types the code and presses the
        // button as a user would.
        val activity = Host.top as ActivationActivity
        activity.findViewById<EditText>(R.id.et_activation_code).setText(code)
        activity.findViewById<Button>(R.id.btn_activate).performClick()
        return activity
    }

    private fun errorText(activity: ActivationActivity) =
        activity.findViewById<TextInputLayout>(R.id.til_activation_code).error?.toString()

    @Test
    fun anAcceptedCodeStoresTheDeviceAndOpensTheDisplay() {
        Host.launch(Host.launcherIntent())
        // The wallpaper request shows that the activation screen has already fetched the system
        // config before the code is entered.
        waitFor("the wallpaper") { server.requests("/media/wallpaper.png").isNotEmpty() }
        activate("100007")
        waitFor("the display") { Host.top is DisplayActivity }
        val app = TVDisplayApplication.getInstance()
        assertEquals("TV-7", app.getDeviceCode())
        assertEquals("前台屏", app.getDeviceName())
        // A stack of one means the activation screen finished itself instead of staying underneath
        // the display.
        assertEquals(1, Host.stack.size)
    }

    @Test
    fun emptyAndRefusedCodesStayOnTheActivationScreen() {
        Host.launch(Host.launcherIntent())
        // A code made only of spaces is rejected on the spot with the hint text. The assertion
        // that follows shows no activate request ever reached the server.
        val activity = activate("  ")
        assertEquals(activity.getString(R.string.activation_hint), errorText(activity))
        assertTrue(server.requests("/api/device/activate").isEmpty())
        activate("123456")
        waitFor("the refusal") { errorText(activity) == activity.getString(R.string.activate_failed) }
        // A refused code leaves the device code empty and keeps the activation screen on top.
        assertEquals("", TVDisplayApplication.getInstance().getDeviceCode())
        assertEquals(activity, Host.top)
    }

    @Test
    fun noServerGivesTheFailureText() {
        // With the server closed before launch, the activate request cannot be answered, which
        // gives the same failure text as a refusal.
        server.close()
        Host.launch(Host.launcherIntent())
        val activity = activate("100007")
        waitFor("the failure") { errorText(activity) == activity.getString(R.string.activate_failed) }
    }

    @Test
    fun anActivatedDeviceGoesStraightToTheDisplay() {
        // The raw key "device_code" is the one TVDisplayApplication reads, so storing it alone is
        // enough to skip activation.
        prefs().edit().putString("device_code", "TV-7").commit()
        Host.launch(Host.launcherIntent())
        Host.follow()
        assertTrue(Host.top is DisplayActivity)
        assertEquals(1, Host.stack.size)
    }

    @Test
    fun aFirstStartCalibratesBeforeActivation() {
        // Without the calibration flag the launcher goes to calibration first, and ENTER confirms
        // it and moves on to activation.
        prefs().edit().remove(OrientationCalibrationActivity.KEY_CALIBRATION_DONE).commit()
        Host.launch(Host.launcherIntent())
        Host.follow()
        assertTrue(Host.top is OrientationCalibrationActivity)
        Host.key(android.view.KeyEvent.KEYCODE_ENTER)
        assertTrue(Host.top is ActivationActivity)
    }
}
