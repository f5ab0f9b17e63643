package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Base class protectin the glasspane from showing up/disappearing
 * without animation.
 */
@SuppressLint("ViewConstructor")
public class GlasspaneEffects extends GlasspaneLayout implements Animation.AnimationListener {

    /**
     * Both animations stay null until onBarsReady runs; starting a fade before that passes null to
     * startAnimation.
     */
    Animation _fadeIn;
    Animation _fadeOut;

    public GlasspaneEffects(Context context) {
        super(context);
        // Starts hidden so the first toggle takes the GONE branch and fades in.
        setVisibility(GONE);


    }

    /**
     * Each fade lasts 250 ms and reports to this class, which switches visibility and enabled
     * state at its start or end.
     */
    protected void onBarsReady() {
        _fadeIn = new AlphaAnimation(0, 1);
        _fadeIn.setDuration(250);
        _fadeIn.setAnimationListener(this);

        _fadeOut = new AlphaAnimation(1, 0);
        _fadeOut.setDuration(250);
        _fadeOut.setAnimationListener(this);

    }


    /**
     * Toggle the glasspane visibility with an alpha animation.
     */
    public void toggleVisibilityWithAnimation() {
        // INVISIBLE matches neither branch, so a toggle then does nothing.
        if (getVisibility() == View.GONE) setVisibilityWithAnimation(true);
        else if (getVisibility() == View.VISIBLE) setVisibilityWithAnimation(false);
    }

    /**
     * Animate the glasspane to visible or invisible given a boolean.
     *
     * @param visible true to show it, false to hide it.
     */
    public void setVisibilityWithAnimation(boolean visible) {
        // A show request while VISIBLE leaves the pane as it is.
        if (visible && getVisibility() == View.GONE) {
            // Cancels a running fade so its end callback cannot undo the new one.
            clearAnimation();
            startAnimation(_fadeIn);
        } else if (!visible && getVisibility() == View.VISIBLE) {
            clearAnimation();
            startAnimation(_fadeOut);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Fade-in makes the view visible at the start so the alpha animation can be drawn.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == _fadeIn) {
            dispatchFadeIn(true);
            setVisibility(View.VISIBLE);
            setEnabled(true);
        } else if (animation == _fadeOut) {
            dispatchFadeOut(true);
        }
    }

    /**
     * Fade-out hides and disables the view only at the end, so the pane stays drawn while fading.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == _fadeIn) {
            dispatchFadeIn(false);
        } else if (animation == _fadeOut) {
            setVisibility(View.GONE);
            setEnabled(false);
            dispatchFadeOut(false);
        }
    }

    /**
     * Override to get notified of the state of the fade in effect.
     *
     * @param started true if the fade in is starting, false if it ends.
     */
    public void dispatchFadeIn(boolean started) {
    }

    /**
     * Override to get notified of the state of the fade out effect.
     *
     * @param started true if the fade out is starting, false if it ends.
     */
    public void dispatchFadeOut(boolean started) {
    }
}
