/*
 * Decides when the screen is captured and uploaded: on demand (the screenshot command), when the
 * hourly ScreenshotWorker has left its pending flag (checked every minute while the display
 * runs, first once the first page has loaded; then cleared) and once at start when the last
 * capture is over 24 hours old. Captures run on a background thread, because ScreenshotHelper
 * waits there for the pixel copy.
 */
package com.obsavia.tvdisplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

class ScreenshotManager(private val activity: Activity) {

    companion object {
        private const val TAG = "ScreenshotManager"
        private const val PENDING_CHECK_INTERVAL_MS = 60_000L
        /** Lets the first page load before the start-up capture and the first flag check. */
        private const val STARTUP_DELAY_MS = 15_000L
        private val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "Screenshot").apply { isDaemon = true }
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    private val pendingCheck = object : Runnable {
        override fun run() {
            val prefs = TVDisplayApplication.getInstance().sharedPreferences
            if (prefs.getBoolean(ScreenshotWorker.KEY_PENDING_SCREENSHOT, false)) {
                prefs.edit().putBoolean(ScreenshotWorker.KEY_PENDING_SCREENSHOT, false).apply()
                Log.i(TAG, "处理定时截图标志")
                takeScreenshot(false) { success -> Log.i(TAG, "定时截图上传: $success") }
            }
            handler.postDelayed(this, PENDING_CHECK_INTERVAL_MS)
        }
    }

    private val startupCapture = Runnable {
        takeScreenshot(false) { success -> Log.i(TAG, "启动截图上传: $success") }
    }

    fun takeScreenshot(force: Boolean, callback: (Boolean) -> Unit) {
        executor.execute {
            ScreenshotHelper.cleanupOldFiles(activity)
            ScreenshotHelper.captureAndUpload(activity, force, callback)
        }
    }

    fun scheduleAutoScreenshot() {
        handler.removeCallbacks(pendingCheck)
        handler.postDelayed(pendingCheck, STARTUP_DELAY_MS)
    }

    fun checkStartupScreenshot() {
        if (ScreenshotHelper.shouldCaptureOnStartup()) {
            handler.postDelayed(startupCapture, STARTUP_DELAY_MS)
        }
    }

    fun stopAutoScreenshot() {
        handler.removeCallbacks(pendingCheck)
        handler.removeCallbacks(startupCapture)
    }
}
