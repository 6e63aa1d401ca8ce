/*
 * Installs fade-and-short-slide transitions on a fragment, with one overload for platform
 * fragments and one for AndroidX fragments. Each creates a start-gravity slide and an end-gravity
 * slide and shares them across four transition slots.
 */
package androidx.leanback.preference;

import android.app.Fragment;
import android.view.Gravity;

import androidx.leanback.transition.FadeAndShortSlide;

/**
 * Helper for adding Leanback transition for PreferenceFragment and API level 21 and above.
 */
public class LeanbackPreferenceFragmentTransitionHelperApi21 {

    public static void addTransitions(Fragment f) {
        FadeAndShortSlide startSlide = new FadeAndShortSlide(Gravity.START);
        FadeAndShortSlide endSlide = new FadeAndShortSlide(Gravity.END);
        // The end-gravity object serves enter and return, and the start-gravity object serves exit
        // and reenter.
        f.setEnterTransition(endSlide);
        f.setExitTransition(startSlide);
        f.setReenterTransition(startSlide);
        f.setReturnTransition(endSlide);
    }

    /**
     * Package-private AndroidX twin making the same four assignments.
     */
    static void addTransitions(androidx.fragment.app.Fragment f) {
        FadeAndShortSlide startSlide = new FadeAndShortSlide(Gravity.START);
        FadeAndShortSlide endSlide = new FadeAndShortSlide(Gravity.END);
        f.setEnterTransition(endSlide);
        f.setExitTransition(startSlide);
        f.setReenterTransition(startSlide);
        f.setReturnTransition(endSlide);
    }

    private LeanbackPreferenceFragmentTransitionHelperApi21() {
    }
}
