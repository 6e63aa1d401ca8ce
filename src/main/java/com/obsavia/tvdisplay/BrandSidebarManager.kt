/*
 * Shows the brand text from the heartbeat on one side of the screen (top, bottom, left or right)
 * and moves the playlist pager and the retail list out of its way. It stays hidden while the
 * meeting-room display is up.
 */
package com.obsavia.tvdisplay

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class BrandSidebarManager(
    private val activity: DisplayActivity,
    private val retailRecycler: RecyclerView,
    private val viewPager: ViewPager2,
    private val tvBrandTop: TextView,
    private val tvBrandBottom: TextView,
    private val tvBrandLeft: TextView,
    private val tvBrandRight: TextView
) {
    private var info: BrandSidebarInfo? = null
    private val sidebars = listOf(tvBrandTop, tvBrandBottom, tvBrandLeft, tvBrandRight)

    /**
     * Takes the sidebar of the latest heartbeat (null when it has none) and shows it at once.
     */
    fun setBrandSidebar(info: BrandSidebarInfo?) {
        this.info = info
        applyBrandSidebar()
    }

    fun applyBrandSidebar() {
        val current = info
        if (current == null || !current.enabled || current.text.isNullOrEmpty() || activity.taskLoader.isMeetingMode) {
            hideBrandSidebar()
            return
        }
        val side = when (current.position) {
            "top" -> tvBrandTop
            "left" -> tvBrandLeft
            "right" -> tvBrandRight
            else -> tvBrandBottom
        }
        for (tv in sidebars) {
            tv.visibility = if (tv === side) View.VISIBLE else View.GONE
        }
        side.text = current.text
        // The content gives up the sidebar's fixed size on that side.
        val size = if (side === tvBrandTop || side === tvBrandBottom) side.layoutParams.height else side.layoutParams.width
        setContentMargins(
            if (side === tvBrandLeft) size else 0,
            if (side === tvBrandTop) size else 0,
            if (side === tvBrandRight) size else 0,
            if (side === tvBrandBottom) size else 0
        )
    }

    fun hideBrandSidebar() {
        for (tv in sidebars) tv.visibility = View.GONE
        setContentMargins(0, 0, 0, 0)
    }

    private fun setContentMargins(left: Int, top: Int, right: Int, bottom: Int) {
        for (view in listOf<View>(viewPager, retailRecycler)) {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            if (params.leftMargin != left || params.topMargin != top || params.rightMargin != right || params.bottomMargin != bottom) {
                params.setMargins(left, top, right, bottom)
                view.layoutParams = params
            }
        }
    }
}
