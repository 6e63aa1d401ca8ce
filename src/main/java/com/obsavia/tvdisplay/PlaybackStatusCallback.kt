/*
 * Callback for playback status replies that ignores the response entirely.
 */
package com.obsavia.tvdisplay

object PlaybackStatusCallback : (ApiResponse<Any>) -> Unit {
    override fun invoke(response: ApiResponse<Any>) {}
}
