/*
 * Checks the server's app version and, when it is newer than this build, downloads the APK into
 * the external files dir (update/) and hands it to the package installer through the
 * FileProvider. The same or an older version does nothing.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object UpdateManager {
    private const val TAG = "UpdateManager"

    private fun isNewer(versionCode: Int): Boolean = versionCode > BuildConfig.VERSION_CODE

    fun checkAndAutoUpdate(context: Context) {
        val appContext = context.applicationContext
        ApiClient.getAppVersion { response ->
            val info = response?.data
            val apkUrl = info?.apkUrl
            if (response?.code != 0 || info == null || apkUrl.isNullOrEmpty()) {
                Log.w(TAG, "获取版本信息失败: ${response?.msg}")
                return@getAppVersion
            }
            if (!isNewer(info.versionCode)) {
                Log.i(TAG, "已是最新版本: ${BuildConfig.VERSION_CODE}")
                return@getAppVersion
            }
            Log.i(TAG, "发现新版本 ${info.versionName} (${info.versionCode})，开始下载")
            val apk = File(File(appContext.getExternalFilesDir(null), "update").apply { mkdirs() }, "tvdisplay-${info.versionCode}.apk")
            if (ApiClient.download(apkUrl, apk)) install(appContext, apk)
        }
    }

    private fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
        Log.i(TAG, "已启动安装: ${apk.name}")
    }
}
