package com.ralvavan.utils.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * An image that slowly moves from one frame of the picture to another (a Ken Burns effect). The
 * frames are given in pixels of the picture, in fractions of it, or by an amplitude (from the
 * whole picture to its centre, smaller by that fraction). Without frames it is a plain image.
 */
public class KenBurnsImageView extends ImageView {

	/** Curves: 0 linear, 1 slow start, 2 slow end, 3 slow start and end. */
	private int curve;
	/** Fit modes: 0 the frame fills the view, 1 the frame fits in it. */
	private int fitMode;
	private long delay;
	private long duration = 5000;
	private boolean autoStart = true;
	/**
	 * The content part is the whole picture until set.
	 */
	private RectF relativeContentRect = new RectF(0, 0, 1, 1);
	private RectF startFrame;
	private RectF endFrame;
	private ValueAnimator animator;
	private final Matrix frameMatrix = new Matrix();
	private final RectF currentFrame = new RectF();
	private final Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			startAnimation();
		}
	};

	public KenBurnsImageView(Context context) {
		super(context);
	}

	public void setRelativeContentRect(RectF relativeContentRect) {
		this.relativeContentRect = relativeContentRect;
	}

	public void setCurve(int curve) {
		this.curve = curve;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** Frames in pixels of the picture. */
	public void initWithStartEndFrames(RectF start, RectF end) {
		// Copies, so the caller's rectangles may change afterwards.
		startFrame = new RectF(start);
		endFrame = new RectF(end);
		// Does nothing before layout. onSizeChanged then shows the start frame.
		showFrame(startFrame);
	}

	/** Frames in fractions of the picture, or of its content part when asked. */
	public void initWithStartEndRelativeFrames(RectF start, RectF end, boolean inContent) {
		RectF picture = pictureRect(inContent);
		// Without a drawable of known size nothing happens, and earlier frames stay.
		if (picture != null) {
			initWithStartEndFrames(fraction(picture, start), fraction(picture, end));
		}
	}

	/** From the whole picture to its centre, smaller by the amplitude (0 to 1). */
	public void initWithAmplitude(float amplitude) {
		RectF picture = pictureRect(true);
		if (picture != null) {
			// Amplitude is capped at 0.9, and each side moves in by half of it: 0.5 gives the end
			// frame (0.25, 0.25, 0.75, 0.75) of the content.
			float inset = Math.min(0.9f, amplitude) / 2;
			initWithStartEndFrames(picture, fraction(picture, new RectF(inset, inset, 1 - inset, 1 - inset)));
		}
	}

	private RectF pictureRect(boolean inContent) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return inContent ? fraction(picture, relativeContentRect) : picture;
	}

	private static RectF fraction(RectF whole, RectF part) {
		// A whole of (0, 0, 200, 100) and a part of (0.25, 0, 0.75, 1) give (50, 0, 150, 100).
		return new RectF(whole.left + part.left * whole.width(), whole.top + part.top * whole.height(),
				whole.left + part.right * whole.width(), whole.top + part.bottom * whole.height());
	}

	public boolean isKenBurnsReady() {
		return getDrawable() != null && startFrame != null && endFrame != null;
	}

	public boolean isAnimationRunning() {
		return animator != null && animator.isRunning();
	}

	/** Starts the move after the delay, unless the view does not start by itself. */
	public void startDelayedAnimation() {
		// Drops a pending start, so repeated calls start the move once.
		removeCallbacks(startRunnable);
		if (!autoStart) {
			return;
		}
		postDelayed(startRunnable, delay);
	}

	private void startAnimation() {
		// Does nothing unless there is a drawable and both frames.
		if (!isKenBurnsReady()) {
			return;
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.setInterpolator(curve == 1 ? new AccelerateInterpolator() : curve == 2 ? new DecelerateInterpolator()
				: curve == 3 ? new AccelerateDecelerateInterpolator() : new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				// Each edge moves from start to end by the interpolated fraction.
				currentFrame.set(startFrame.left + (endFrame.left - startFrame.left) * fraction,
						startFrame.top + (endFrame.top - startFrame.top) * fraction,
						startFrame.right + (endFrame.right - startFrame.right) * fraction,
						startFrame.bottom + (endFrame.bottom - startFrame.bottom) * fraction);
				showFrame(currentFrame);
			}
		});
		animator.start();
	}

	/** Stops the move where it is. */
	public void stopAnimationWithCurrent() {
		removeCallbacks(startRunnable);
		if (animator != null) {
			// Cancelling leaves the last frame shown, since the matrix is not reset.
			animator.cancel();
		}
	}

	/** Stops the move and shows the start frame again. */
	public void reinit() {
		stopAnimationWithCurrent();
		// Cleared so that isAnimationRunning answers false and a size change shows the start
		// frame.
		animator = null;
		if (startFrame != null) {
			showFrame(startFrame);
		}
	}

	private void showFrame(RectF frame) {
		// Before layout there is no size to map to. onSizeChanged calls this again.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// The image matrix takes effect only with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		RectF view = new RectF(0, 0, getWidth(), getHeight());
		if (fitMode == 1) {
			// The whole frame is visible and centred, with empty bands if the proportions differ.
			frameMatrix.setRectToRect(frame, view, Matrix.ScaleToFit.CENTER);
		} else {
			// The frame covers the view and overflow is cropped. A 400x300 view and a 200x200
			// frame give scale max(2, 1.5) = 2, cutting the top and bottom.
			float scale = Math.max(view.width() / frame.width(), view.height() / frame.height());
			frameMatrix.setScale(scale, scale);
			// Puts the frame's centre at the view's centre.
			frameMatrix.postTranslate(view.centerX() - frame.centerX() * scale, view.centerY() - frame.centerY() * scale);
		}
		setImageMatrix(frameMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// While running, the next animation frame refits the image. Otherwise the start frame is
		// fitted to the new size.
		if (startFrame != null && !isAnimationRunning()) {
			showFrame(startFrame);
		}
	}
}
