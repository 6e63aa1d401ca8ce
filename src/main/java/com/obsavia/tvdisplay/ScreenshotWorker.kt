/*
 * Background job that, once the device has a code, only sets a pending-screenshot flag in the
 * app's shared preferences, leaving the capture itself to whoever reads that flag.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * WorkManager Worker - 设置截图待处理标志
 */
class ScreenshotWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "ScreenshotWorker"
        /** 截图待处理标记 */
        const val KEY_PENDING_SCREENSHOT = "pending_screenshot"
    }

    override fun doWork(): Result {
        val app = TVDisplayApplication.instance
        val deviceCode = app.deviceCode
        if (deviceCode.isEmpty()) {
            Log.w(TAG, "设备未激活，跳过")
            // Reporting success even when skipping means WorkManager treats this run as finished
            // and does not retry it.
            return Result.success()
        }

        // 只写入标志，截图本身由其他地方执行
        app.sharedPreferences.edit()
            .putBoolean(KEY_PENDING_SCREENSHOT, true)
            .apply()

        Log.d(TAG, "已设置截图待处理标志")

        return Result.success()
    }
}
