/*
 * Page transformer for the playlist pager. "fade" keeps the pages in place and cross-fades them;
 * any other transition leaves ViewPager2's own horizontal slide.
 */
package com.obsavia.tvdisplay

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class TransitionTransformer : ViewPager2.PageTransformer {

    var transitionType: String? = null

    override fun transformPage(page: View, position: Float) {
        if (transitionType == "fade") {
            page.translationX = -position * page.width
            page.alpha = (1f - abs(position)).coerceIn(0f, 1f)
        } else {
            page.translationX = 0f
            page.alpha = 1f
        }
    }
}
