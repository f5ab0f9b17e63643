package com.ralvavan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.ralvavan.easing.Easing;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates a value from one number to another over a duration, with an easing, once or in a loop,
 * and optionally back again (reversed); its listeners get the value as it changes, on the main
 * thread. The seek is the time fraction reached, from 0 to 1.
 */
public class AnimationMultiple {

    public interface AnimationMultipleListener {

        void onAnimationMultipleStarted(Object animator);

        void onAnimationMultipleEnded(Object animator);

        /**
         * @param value the animated values (one here)
         */
        void onAnimationMultipleChanged(Object animator, float[] value);

        void onAnimationMultipleStopped(Object animator);
    }

    private final float _from;
    private final float _to;
    private final long _duration;
    private boolean _loop;
    private boolean _reversed;
    private Easing _easing = Easing.LINEAR;
    private float _seek;
    private ValueAnimator _animator;
    private final List<AnimationMultipleListener> _listeners = new ArrayList<AnimationMultipleListener>();

    public AnimationMultiple(float from, float to, long duration) {
        _from = from;
        _to = to;
        _duration = duration;
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    /**
     * @param reversed true to play back to the start after reaching the end
     */
    public void setReversed(boolean reversed) {
        _reversed = reversed;
    }

    public void setAnimationEasing(Easing easing) {
        _easing = easing;
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        _listeners.add(listener);
    }

    /**
     * Plays from the current seek (from the start once it has ended).
     */
    public void startAnimation() {
        if (isAnimationRunning()) {
            return;
        }
        // A reversed animation keeps its seek at the end, so it goes on from there. A one-way
        // animation starts again from 0.
        if (_seek >= 1f && !_reversed) {
            _seek = 0f;
        }
        // The animator runs linearly from 0 to 1. The easing is applied in seekTo, so the seek
        // stays a plain time fraction.
        _animator = ValueAnimator.ofFloat(0f, 1f);
        _animator.setInterpolator(new LinearInterpolator());
        _animator.setDuration(_duration);
        if (_reversed) {
            _animator.setRepeatMode(ValueAnimator.REVERSE);
            // With REVERSE and repeat count 1, the animation plays forward and then back once.
            // Example: a duration of 500 ms plays for 1000 ms in all.
            _animator.setRepeatCount(_loop ? ValueAnimator.INFINITE : 1);
        } else {
            _animator.setRepeatMode(ValueAnimator.RESTART);
            _animator.setRepeatCount(_loop ? ValueAnimator.INFINITE : 0);
        }
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekTo((Float) animation.getAnimatedValue());
            }
        });
        _animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling is followed by onAnimationEnd. This flag keeps stop and pause from
            // reporting an ended animation.
            private boolean _cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                _cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!_cancelled) {
                    // Iterating over a copy lets a listener add listeners during the callback
                    // without a ConcurrentModificationException.
                    for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
                        listener.onAnimationMultipleEnded(AnimationMultiple.this);
                    }
                }
            }
        });
        for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
            listener.onAnimationMultipleStarted(this);
        }
        _animator.start();
        // The play time can only be set once the animation has started, so this resumes at the
        // seek. Example: seek 0.4 with 500 ms gives 200 ms.
        _animator.setCurrentPlayTime((long) (_seek * _duration));
    }

    /**
     * Stops where it is and tells the listeners.
     */
    public void stopAnimation() {
        if (cancelAnimator()) {
            for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
                listener.onAnimationMultipleStopped(this);
            }
        }
    }

    /**
     * Stops where it is; startAnimation goes on from there.
     */
    public void pauseAnimation() {
        // Unlike stopAnimation, pausing tells no listener.
        cancelAnimator();
    }

    public void seekToStart() {
        seekTo(0f);
    }

    /**
     * Moves to a time fraction (0 to 1) and gives the listeners the value there.
     */
    public void seekTo(float seek) {
        // The seek is clamped to [0, 1]. Example: from 10 to 20, linear, seek 0.25 gives 12.5.
        _seek = Math.max(0f, Math.min(1f, seek));
        float[] value = new float[]{_from + (_to - _from) * _easing.apply(_seek)};
        for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
            listener.onAnimationMultipleChanged(this, value);
        }
    }

    public float getSeek() {
        return _seek;
    }

    public boolean isAnimationRunning() {
        return _animator != null && _animator.isRunning();
    }

    private boolean cancelAnimator() {
        boolean running = isAnimationRunning();
        if (_animator != null) {
            _animator.cancel();
            // Setting the animator to null makes isAnimationRunning false. The next start builds a
            // new animator.
            _animator = null;
        }
        return running;
    }
}
