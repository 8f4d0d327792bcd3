/*
 * Pinch-zoom and pan container for one child. A ScaleGestureDetector feeds onScale, which keeps
 * the scale between 1 and MAX_SCALE. One-finger moves while zoomed add to transX and transY.
 * apply() clamps that translation and writes scale and translation onto the first child.
 * onInterceptTouchEvent takes the stream from the child only for multi-touch or for moves while
 * zoomed, and onTouchEvent stops the parent from intercepting in the same cases.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that pinch-zooms (1x to MAX_SCALE) and, once zoomed, pans its child. The child stays
 * inside the layout's bounds; at 1x touches go to the child and the parent pager as usual.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector detector;
    /**
     * lastX and lastY hold the previous pointer position that each pan delta is measured from.
     * They are also set on ACTION_DOWN during interception, because the DOWN may go to the child
     * and never reach onTouchEvent.
     */
    private float scale = 1f, transX = 0f, transY = 0f, lastX, lastY;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, this);
    }

    /** Back to scale 1 without translation. */
    public void initScaleAndTranslation() {
        scale = 1f;
        transX = 0f;
        transY = 0f;
        apply();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
        }
        // At 1x a single-finger drag stays with the child, so its taps and swipes work as usual. A
        // second finger, or any move while zoomed, is taken by this layout.
        return ev.getPointerCount() > 1 || (scale > 1f && ev.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector must see every event, ACTION_DOWN included, to follow a pinch.
        detector.onTouchEvent(ev);
        int index = ev.getActionIndex();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue panning from the finger that stays down
                int keep = index == 0 ? 1 : 0;
                lastX = ev.getX(keep);
                lastY = ev.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves made during a pinch change only the scale and never the translation.
                if (!detector.isInProgress() && ev.getPointerCount() == 1 && scale > 1f) {
                    transX += ev.getX() - lastX;
                    transY += ev.getY() - lastY;
                    apply();
                }
                // These are updated even when no pan happened, so the first pan delta after a
                // pinch starts from where the finger is now.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
        }
        // keep a ViewPager parent from taking the gesture while zoomed
        getParent().requestDisallowInterceptTouchEvent(scale > 1f || ev.getPointerCount() > 1);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        // Example: 3.5 × 1.3 = 4.55 is cut to 4, and 1 × 0.8 = 0.8 is raised to 1.
        scale = Math.max(1f, Math.min(scale * d.getScaleFactor(), MAX_SCALE));
        apply();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
    }

    private void apply() {
        // With no child there is nothing to transform, and transX and transY stay unclamped.
        if (getChildCount() == 0) return;
        View child = getChildAt(0);
        // The child scales about its centre unless its pivot was changed, so each edge grows by
        // size × (scale − 1) / 2. For example, width 1000 at scale 2 gives maxX 500, so transX 700
        // is cut to 500. At scale 1 both limits are 0, which resets any translation.
        float maxX = child.getWidth() * (scale - 1f) / 2f;
        float maxY = child.getHeight() * (scale - 1f) / 2f;
        transX = Math.max(-maxX, Math.min(transX, maxX));
        transY = Math.max(-maxY, Math.min(transY, maxY));
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(transX);
        child.setTranslationY(transY);
    }
}
