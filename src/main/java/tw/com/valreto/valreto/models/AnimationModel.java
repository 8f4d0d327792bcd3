package tw.com.valreto.valreto.models;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.libs.Util;

/**
 * Each factory returns a new instance, so starting one animation does not affect another.
 */
public class AnimationModel {

	/**
	 * Create a spinner animation
	 * */
	public static AlphaAnimation SpinnerInit() {
		// Zero duration with fillAfter hides the view at once and holds it at alpha 0 until
		// another animation runs.
		AlphaAnimation loadAnimation = new AlphaAnimation(0.0f, 0.0f);
		loadAnimation.setDuration(0);

		// makes animation to stop at end
		loadAnimation.setFillAfter(true);
		return loadAnimation;
	}	
	
	/**
	 * Create a spinner animation
	 * */
	public static AlphaAnimation SpinnerShow() {
		// Ends at 0.8, the value SpinnerHide starts from, so a show followed by a hide does not
		// jump.
		AlphaAnimation loadAnimation = new AlphaAnimation(0.0f, 0.8f);
		loadAnimation.setDuration(150);

		// makes animation to stop at end
		loadAnimation.setFillAfter(true);
		return loadAnimation;
	}

	/**
	 * Create a close spinner animation
	 * */
	public static AlphaAnimation SpinnerHide() {
		AlphaAnimation closeAnimation = new AlphaAnimation(0.8f, 0.0f);
		closeAnimation.setDuration(150);
		closeAnimation.setFillAfter(true);
		return closeAnimation;
	}
	
	/**
	 * Create a text animation
	 * */
	public static AlphaAnimation TextShow() {
		AlphaAnimation loadAnimation = new AlphaAnimation(0.0f, 1.0f);
		// Zero duration makes the text fully opaque at once.
		loadAnimation.setDuration(0);
		

		// makes animation to stop at end
		loadAnimation.setFillAfter(true);
		return loadAnimation;
	}	
		
	/**
	 * Create a close text animation
	 * */
	public static AlphaAnimation TextHide() {
		AlphaAnimation closeAnimation = new AlphaAnimation(1.0f, 0.0f);
		closeAnimation.setDuration(750);
		closeAnimation.setFillAfter(true);
		return closeAnimation;
	}

	/**
	 * Create a button shining animation
	 * */
	public static AlphaAnimation ButtonShine() {
		// Each leg is 1000 ms, so one dim-bright-dim cycle takes 2 s; it never ends by itself and
		// must be cancelled or cleared.
		AlphaAnimation loadAnimation = new AlphaAnimation(0.1f, 1.0f);
		loadAnimation.setDuration(1000);
		

		// repeat forever, reversing direction each time
		loadAnimation.setRepeatCount(Animation.INFINITE);
		loadAnimation.setRepeatMode(Animation.REVERSE);	
		return loadAnimation;
	}  
		
	/**
	 * Create a button shining animation
	 * */
	public static AlphaAnimation ButtonShineQ() {
		// Narrower and faster pulse than ButtonShine: 0.5 to 1.0, 500 ms per leg.
		AlphaAnimation loadAnimation = new AlphaAnimation(0.5f, 1.0f);
		loadAnimation.setDuration(500);
		

		// repeat forever, reversing direction each time
		loadAnimation.setRepeatCount(Animation.INFINITE);
		loadAnimation.setRepeatMode(Animation.REVERSE);	
		return loadAnimation;
	}  
		

	/**
	 * Create a button click animation
	 * */
	public static AlphaAnimation ButtonClick() {
		// Starts half-transparent and returns to opaque in 100 ms.
		AlphaAnimation loadAnimation = new AlphaAnimation(0.5f, 1.0f);
		loadAnimation.setDuration(100);
  

		// makes animation to stop at end
		loadAnimation.setFillAfter(true);
		return loadAnimation;
	}  
	
	/**
	 * Create a backgroundTransition
	 * */
	public static void backgroundTransition(final View targetView) {
		
		// Captured before the swap so the timeout can put it back.
		final Drawable oriDrawable = targetView.getBackground();
		
		// Main.mContext must be set, and the resource must be a TransitionDrawable or the cast
		// throws.
		Resources r = Main.mContext.getResources();
		TransitionDrawable transition = (TransitionDrawable) r.getDrawable(R.drawable.background_transition);
		targetView.setBackgroundDrawable(transition);
		transition.startTransition(100);
		transition.reverseTransition(100);

		// The 200 ms delay is the sum of the two 100 ms transition durations.
		Util.setTimeout(new Util.timeoutCallback() {			
			@Override
			public void runCallback() {
				targetView.setBackgroundDrawable(oriDrawable);
			}
		}, 200);
	}  
	
	
	/**
	 * Create a filterClick animation
	 * */
	public static ScaleAnimation filterClick() { 
		// Pivots on the view's centre; without fillAfter the view returns to its own scale when
		// done.
		ScaleAnimation loadAnimation = new ScaleAnimation(0.95f, 1.0f,0.95f,1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f); 
		loadAnimation.setDuration(150);
		return loadAnimation;
	}  
		
	/**
	 * Create a filterCatClick animation
	 * */
	public static ScaleAnimation filterCatClick() { 
		ScaleAnimation loadAnimation = new ScaleAnimation(0.85f, 1.0f,0.85f,1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f); 
		loadAnimation.setDuration(150);
		return loadAnimation;
	}  
		
		
	/**
	 * Create a zoomIn-and-out animation
	 * */
	public static ScaleAnimation tapHint() { 
		// Pulses from 0.8x to 1.2x around the centre, 500 ms per leg, until cancelled.
		ScaleAnimation loadAnimation = new ScaleAnimation(0.8f, 1.2f,0.8F,1.2f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f); 
		loadAnimation.setDuration(500);

		// repeat forever, reversing direction each time
		loadAnimation.setRepeatCount(Animation.INFINITE);
		loadAnimation.setRepeatMode(Animation.REVERSE);	
		return loadAnimation;
	}  
	
	public static AlphaAnimation OverlayHide() {
		// fillAfter only changes drawing; the view keeps its visibility and still takes touches
		// unless that is changed too.
		AlphaAnimation closeAnimation = new AlphaAnimation(1.0f, 0.0f);
		closeAnimation.setDuration(300);
		closeAnimation.setFillAfter(true);
		return closeAnimation;
	}

}
