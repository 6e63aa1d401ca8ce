/*
 * Builds the settings screen from the application singleton: it shows the device name, device code
 * and last heartbeat time, then reads recent log lines on a background thread and posts them to a
 * scrolling view. The buttons clear the task cache, reset the stored device info, or open
 * orientation calibration. Refresh and reset also close this screen. The activity keeps no state
 * of its own; everything it reads or clears lives in the application object and TaskCacheManager.
 */
package com.obsavia.tvdisplay

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设置 Activity
 *
 * 设置项：
 * - 设备信息查看
 * - 手动刷新
 * - 缓存管理（清除缓存）
 * - 恢复出厂状态
 * - 屏幕方向校准
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val tvDeviceName = findViewById<TextView>(R.id.tv_device_name)
        val tvDeviceCode = findViewById<TextView>(R.id.tv_device_code)
        val tvLastHeartbeat = findViewById<TextView>(R.id.tv_last_heartbeat)
        val tvAppVersion = findViewById<TextView>(R.id.tv_app_version)
        val btnRefresh = findViewById<Button>(R.id.btn_refresh)
        val btnClearCache = findViewById<Button>(R.id.btn_clear_cache)
        val btnClearActivation = findViewById<Button>(R.id.btn_clear_activation)
        val btnCalibrateOrientation = findViewById<Button>(R.id.btn_calibrate_orientation)
        val tvLog = findViewById<TextView>(R.id.tv_log)

        // 显示设备信息
        val app = TVDisplayApplication.getInstance()
        tvDeviceName.text = "设备名称：${app.getDeviceName()}"
        tvDeviceCode.text = "设备编码：${app.getDeviceCode()}"

        // 显示最后心跳时间
        val lastHeartbeat = app.getSharedPreferences().getLong("last_heartbeat_time", 0L)
        // The stored value defaults to 0 when the key is missing, which shows as unknown; any
        // positive value is taken as epoch milliseconds and formatted in the device locale, e.g.
        // 1700000000000 becomes a local date and time.
        tvLastHeartbeat.text = if (lastHeartbeat > 0L) {
            "最后心跳：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(lastHeartbeat))}"
        } else {
            "最后心跳：未知"
        }

        // 显示 APP 版本
        tvAppVersion.text = try {
            "APP版本：v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        } catch (e: Exception) {
            "APP版本：未知"
        }

        // 显示相关日志（只过滤本APP的标签）
        tvLog.movementMethod = ScrollingMovementMethod()
        // Running logcat blocks until its output is read, so it runs off the main thread, and
        // views are touched only inside runOnUiThread.
        Thread {
            try {
                // The -d flag dumps the log and exits instead of streaming, -t 100 keeps only the
                // last 100 lines, and -s silences every tag except the four listed, at all
                // priorities.
                val process = Runtime.getRuntime().exec(arrayOf(
                    "logcat", "-d", "-t", "100",
                    "-s",
                    "DisplayActivity:*",
                    "ApiClient:*",
                    "TVDisplayApp:*",
                    "CacheManager:*"
                ))
                val reader = process.inputStream.bufferedReader()
                // readText waits for the whole dump, and trimming makes output that is only
                // whitespace count as empty. The stream is then closed and the exited child reaped.
                val logText = reader.use { it.readText() }.trim()
                process.waitFor()
                runOnUiThread {
                    if (logText.isNotEmpty()) {
                        tvLog.text = logText
                        tvLog.setTextColor(0xFFA7F3D0.toInt())
                    } else {
                        tvLog.text = "暂无相关日志"
                    }
                }
            } catch (e: Exception) {
                // Any failure to start logcat or read its output is shown in the log view with the
                // exception message.
                runOnUiThread {
                    tvLog.text = "日志读取失败: ${e.message}"
                }
            }
        }.start()

        // 手动刷新按钮
        btnRefresh.setOnClickListener {
            Toast.makeText(this, "正在刷新任务...", Toast.LENGTH_SHORT).show()
            // 清除缓存
            TaskCacheManager.clearTasks()
            // Clearing the cached tasks and then closing returns the user to the previous
            // activity.
            finish()
        }

        // 清除缓存按钮
        btnClearCache.setOnClickListener {
            TaskCacheManager.clearTasks()
            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
        }

        // 清除绑定数据（恢复出厂状态）
        btnClearActivation.setOnClickListener {
            // The reset clears both the cached tasks and the stored device info before closing the
            // screen.
            TaskCacheManager.clearTasks()
            app.clearDeviceInfo()
            Toast.makeText(this, "设备已恢复出厂状态", Toast.LENGTH_SHORT).show()
            finish()
        }

        // 屏幕方向校准
        btnCalibrateOrientation.setOnClickListener {
            // Calibration opens on top of this screen, which stays on the back stack.
            val intent = Intent(this, OrientationCalibrationActivity::class.java)
            startActivity(intent)
        }
    }
}
