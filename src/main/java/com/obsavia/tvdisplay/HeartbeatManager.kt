/*
 * Runs a repeating heartbeat: every 30 seconds a self-rescheduling runnable calls
 * ApiClient.heartbeat when a device code and network are available, then passes results to
 * HeartbeatCallback through a main-looper handler. A code 0 reply delivers its data, and any other
 * reply may trigger a task reload retry. Both kinds of reply advance a shared counter that asks
 * for an update check every 60 replies. startHeartbeat begins the loop, stopHeartbeat ends it, and
 * isRunning reports whether a loop is set up.
 */
package com.obsavia.tvdisplay

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 心跳管理器
 * 负责定时发送心跳、处理心跳响应、缓存心跳时间
 */
class HeartbeatManager(
    private val deviceCodeProvider: () -> String,
    private val networkAvailabilityChecker: () -> Boolean,
    private val heartbeatCallback: HeartbeatCallback
) {
    /**
     * Every callback into HeartbeatCallback is posted here, so those methods run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null
    /**
     * Counts every non-null reply, whatever its code; null responses and skipped ticks leave it
     * unchanged.
     */
    private var updateCheckCount = 0

    companion object {
        private const val TAG = "HeartbeatManager"
        private const val HEARTBEAT_INTERVAL = 30_000L  // 30秒心跳间隔
        private const val UPDATE_CHECK_HEARTBEAT_COUNT = 60  // 每30分钟检查一次更新（60 * 30秒）
        private const val CACHE_KEY_HEARTBEAT = "last_heartbeat_time"
    }

    /**
     * 启动心跳
     */
    fun startHeartbeat() {
        heartbeatRunnable = object : Runnable {
            override fun run() {
                val deviceCode = deviceCodeProvider()
                // Skipped ticks still reach the reschedule below, so the loop keeps running while
                // offline.
                if (deviceCode.isNotEmpty() && networkAvailabilityChecker()) {
                    ApiClient.heartbeat(deviceCode) { response ->
                        if (response == null) {
                            Log.w(TAG, "[心跳] 无响应（网络异常）")
                        } else if (response.code == 0) {
                            // A code 0 reply with null data skips onHeartbeatResponse but still
                            // advances the update counter.
                            response.data?.let { data ->
                                handler.post {
                                    // Validity is checked when the posted block runs, not when the
                                    // reply arrives.
                                    if (heartbeatCallback.isActivityValid()) {
                                        heartbeatCallback.onHeartbeatResponse(data)
                                    }
                                }
                            }
                            // 每30分钟检查一次更新
                            updateCheckCount++
                            if (updateCheckCount >= UPDATE_CHECK_HEARTBEAT_COUNT) {
                                // Reset before posting, so the 60th counted reply triggers one
                                // check and the 120th triggers the next.
                                updateCheckCount = 0
                                handler.post {
                                    if (heartbeatCallback.isActivityValid()) {
                                        heartbeatCallback.onCheckUpdate()
                                    }
                                }
                            }
                        } else {
                            Log.w(TAG, "[心跳] 服务端返回异常: code=${response.code}, msg=${response.msg}")
                            // 心跳异常时，检查是否需要重试加载任务
                            if (heartbeatCallback.shouldRetryLoadTasks()) {
                                handler.post {
                                    if (heartbeatCallback.isActivityValid()) {
                                        heartbeatCallback.retryLoadTasks()
                                    }
                                }
                            }
                            // 即使心跳异常也检查更新
                            updateCheckCount++
                            if (updateCheckCount >= UPDATE_CHECK_HEARTBEAT_COUNT) {
                                updateCheckCount = 0
                                handler.post {
                                    if (heartbeatCallback.isActivityValid()) {
                                        heartbeatCallback.onCheckUpdate()
                                    }
                                }
                            }
                        }
                    }
                } else if (!networkAvailabilityChecker()) {
                    Log.d(TAG, "[心跳] 跳过（无网络）")
                }
                // Rescheduled without waiting for the reply, so ticks stay 30 seconds apart even
                // when replies are slow.
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
        // The first heartbeat fires 30 seconds after start, not immediately.
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    /**
     * 停止心跳
     */
    fun stopHeartbeat() {
        // Replies already in flight can still post callbacks after this; only isActivityValid
        // gates them.
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * 保存心跳时间到缓存
     * @param sharedPreferences 共享偏好存储实例
     */
    fun saveHeartbeatTime(sharedPreferences: SharedPreferences) {
        sharedPreferences.edit().putLong(CACHE_KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    /**
     * 检查心跳是否正在运行
     * @return 心跳是否正在运行
     */
    fun isRunning(): Boolean {
        return heartbeatRunnable != null
    }
}
