/*
 * Retail mode: the promotions take the whole screen in retail_recycler, as a three-column grid
 * or one card per screen, while the playlist's slideshow and video timers are stopped. Left and
 * right move the focus frame through the promotions, wrapping at both ends.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class RetailDisplayManager(
    private val context: Context,
    private val retailRecycler: RecyclerView,
    private val retailSplitContainer: FrameLayout,
    private val handler: Handler,
    private val brandSidebarManager: BrandSidebarManager,
    private val isSafeForPlayer: () -> Boolean,
    private val adapterFactory: (List<PromotionItem>, String) -> RetailAdapter
) {
    companion object {
        private const val TAG = "RetailDisplayManager"
    }

    var retailData: RetailDisplayInfo? = null
        private set
    var isRetailMode = false
        private set
    private var currentIndex = 0

    /**
     * Data classes compare field by field, so any change of mode or of a promotion rebuilds.
     */
    fun isRetailDataSame(old: RetailDisplayInfo?, new: RetailDisplayInfo?): Boolean {
        if (old == null || new == null) return false
        return old == new
    }

    fun showRetailDisplay(
        data: RetailDisplayInfo,
        layoutLoading: View,
        viewPager: ViewPager2,
        layoutNoTasks: View,
        layoutStatus: View,
        stopAutoPlay: () -> Unit,
        cancelVideoAutoSwitch: () -> Unit
    ) {
        stopAutoPlay()
        cancelVideoAutoSwitch()
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailSplitContainer.visibility = View.GONE

        val mode = data.mode ?: "grid"
        retailRecycler.adapter = null
        retailRecycler.layoutManager = if (mode == "grid") {
            GridLayoutManager(context, RetailAdapter.COLUMNS)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        retailRecycler.adapter = adapterFactory(data.activePromotions, mode)
        retailRecycler.visibility = View.VISIBLE
        retailData = data
        isRetailMode = true
        currentIndex = 0
        brandSidebarManager.applyBrandSidebar()
        Log.i(TAG, "零售模式: mode=$mode, promotions=${data.activePromotions.size}")
    }

    /**
     * The players of the cards are released as the adapter is dropped.
     */
    fun hideRetailDisplay() {
        if (!isRetailMode) return
        retailRecycler.adapter = null
        retailRecycler.visibility = View.GONE
        retailData = null
        isRetailMode = false
        Log.i(TAG, "退出零售模式")
    }

    fun release() {
        hideRetailDisplay()
    }

    fun navigateToNext() = moveTo(currentIndex + 1)

    fun navigateToPrevious() = moveTo(currentIndex - 1)

    private fun moveTo(index: Int) {
        val count = retailData?.activePromotions?.size ?: return
        if (count == 0) return
        currentIndex = (index + count) % count
        retailRecycler.scrollToPosition(currentIndex)
        // The card may be laid out only after the scroll, so the focus moves on the next turn.
        val target = currentIndex
        handler.post {
            if (!isSafeForPlayer() || !isRetailMode) return@post
            retailRecycler.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
        }
    }
}
