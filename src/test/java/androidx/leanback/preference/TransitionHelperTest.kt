/*
 * The test checks which screen edge each of the four fragment transitions slides from after
 * addTransitions has run. It reads the private slide calculator of FadeAndShortSlide through
 * reflection and compares it by identity with the calculator of a slide built for END or START.
 * The assertSame checks therefore rely on every slide of one gravity sharing a single calculator
 * instance.
 */
package androidx.leanback.preference

import android.app.Fragment
import android.view.Gravity
import androidx.leanback.transition.FadeAndShortSlide
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransitionHelperTest {
    /** The side a slide comes from, told by comparing with a slide made for that gravity. */
    private fun edgeOf(transition: Any?): Any? =
        FadeAndShortSlide::class.java.getDeclaredField("mSlideCalculator").apply { isAccessible = true }.get(transition)

    @Test
    fun addTransitionsSetsEndSlidesForEnterAndReturnAndStartSlidesForExitAndReenter() {
        // The helper works on the platform android.app.Fragment, which is deprecated, hence the
        // suppression.
        @Suppress("DEPRECATION") val fragment = Fragment()
        LeanbackPreferenceFragmentTransitionHelperApi21.addTransitions(fragment)
        val end = edgeOf(FadeAndShortSlide(Gravity.END))
        val start = edgeOf(FadeAndShortSlide(Gravity.START))
        assertSame(end, edgeOf(fragment.enterTransition))
        assertSame(end, edgeOf(fragment.returnTransition))
        assertSame(start, edgeOf(fragment.exitTransition))
        assertSame(start, edgeOf(fragment.reenterTransition))
    }
}
