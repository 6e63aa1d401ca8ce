/*
 * Periodic background job: while the device is activated, it asks the server for the current
 * heartbeat and writes a non-empty task list into the cached task list that the display falls
 * back on when the server cannot be reached.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TaskRefreshWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "TaskRefreshWorker"
    }

    override fun doWork(): Result {
        val app = TVDisplayApplication.instance
        val deviceCode = app.deviceCode
        if (deviceCode.isEmpty()) {
            Log.w(TAG, "设备未激活，跳过")
            return Result.success()
        }
        val latch = CountDownLatch(1)
        var response: ApiResponse<HeartbeatResponseData>? = null
        ApiClient.heartbeat(deviceCode) {
            response = it
            latch.countDown()
        }
        latch.await(60, TimeUnit.SECONDS)
        val tasks = response?.takeIf { it.code == 0 }?.data?.tasks ?: return Result.retry()
        if (tasks.isNotEmpty()) TaskCacheManager.saveTasks(tasks)
        Log.d(TAG, "任务缓存已刷新: ${tasks.size} 个任务")
        return Result.success()
    }
}
