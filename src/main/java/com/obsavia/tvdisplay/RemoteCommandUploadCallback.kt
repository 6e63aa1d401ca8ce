/*
 * Callback that only logs whether a remote-command screenshot upload succeeded.
 */
package com.obsavia.tvdisplay

import android.util.Log

object RemoteCommandUploadCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Log.i("DisplayActivity", "[RemoteCommand] 截图上传: ${if (success) "成功" else "失败"}")
    }
}
