// Stand-in for the CircularReveal library's io.codetail.animation.ViewAnimationUtils (not served here), over the
// framework's circular reveal (android.view.ViewAnimationUtils).
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {}

    /** The framework's circular reveal of the view; for a view not attached to a window, which the framework cannot
     *  animate, an animator of the same duration that only runs its listeners. */
    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        if (view.isAttachedToWindow()) {
            return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        }
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}
