/*
 * Contract the controller relies on for the page position, the view holder lookup, the shared
 * Handler, UI-thread posting, navigation, status refresh and the two teardown flags.
 */
package com.obsavia.tvdisplay

import android.os.Handler
import androidx.viewpager2.widget.ViewPager2

/**
 * PlaybackController 委托接口
 */
interface PlaybackControllerDelegate {
    val handler: Handler
    val tasks: List<ImageTask>
    var currentPosition: Int
    var viewPager: ViewPager2
    
    fun runOnUiThread(action: Runnable)
    /**
     * A null return is taken as "not ready yet" and triggers the controller's timed retries.
     */
    fun getVideoViewHolder(position: Int): MediaPagerAdapter.VideoViewHolder?
    fun navigateToNext()
    fun navigateToPrevious()
    fun updateStatus()
    var isExplicitlyDestroying: Boolean
    var isReleased: Boolean
}
