/*
 * A Scroller that multiplies every duration passed to startScroll by a settable factor, so scrolls
 * it drives run slower or faster than the caller requested.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    /**
     * The default of 1 leaves durations unchanged until setScrollDurationFactor is called.
     */
    private double mScrollFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled value is truncated to int: factor 2.5 turns a 250 ms request into 625 ms, and
        // factor 0 makes the scroll end at once.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }
}
