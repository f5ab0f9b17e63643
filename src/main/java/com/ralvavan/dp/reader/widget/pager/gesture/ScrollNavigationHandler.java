/*
 * Turns drag gestures into scrolling of a PagerLayout along one axis, and on release chooses a
 * neighbouring screen or snaps back. isHandledScroll clears the per-gesture state.
 * scrollByHorizontal or scrollByVertical then accumulates each delta into offsetX or offsetY,
 * moves the pager by a clamped amount and reports a tentative next screen. settle reads the
 * pager's velocity tracker to choose the final screen. In inversed reading the sign that means
 * previous or next screen is swapped throughout.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;

import com.ralvavan.dp.reader.engine.GestureEngine.GestureContext;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class ScrollNavigationHandler extends BasePagerGestureHandler {

	/**
	 * Fling speed in pixels per second, since settle computes velocity over 1000 ms. A release
	 * faster than this changes screen whatever the drag distance.
	 */
	private static final int JUMP_THRESHOLD = 700;
	/**
	 * Net drag distance of the current gesture, and its sign gives the direction. initialX keeps
	 * the first nonzero delta, which is the gesture's original direction.
	 */
	private int offsetX = 0;
	private int initialX = 0;
	private int offsetY = 0;
	private int initialY = 0;
	/**
	 * True when the latest nonzero delta points against the initial one. settle reads it to stay
	 * on the current screen after a fast reversal.
	 */
	private boolean directionChanged = false;
	/**
	 * Becomes TOUCH_SCROLL on any nonzero delta or an interrupted scroller animation. settle acts
	 * only in that state and always resets it to IDLE.
	 */
	protected int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public ScrollNavigationHandler(PagerLayout pager) {
		super(pager);
		pager.setActivatedDefaultTouchEvent(false);
	}

	@Override
	public AVEDocument.NavigationModeType getNavigationMode() {
		return AVEDocument.NavigationModeType.SCROLL;
	}

	@Override
	public ViewGroup getContainer() {
		return pager;
	}

	@Override
	public void updateScrollBounds() {

		// An unfinished scroller pauses the pager and sets TOUCH_SCROLL, so a later settle resumes
		// it and picks a screen even if the drag adds no movement.
		if (!pager.getScroller().isFinished()) {
			pager.pause();
		}
		scrollState = pager.getScroller().isFinished() ? OnScrollListener.SCROLL_STATE_IDLE : OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}

	@Override
	public boolean scrollByHorizontal(MotionEvent event, int offsetX) {
		boolean ok = true;
		pager.addVelocityMovement(event);
		// A zero delta leaves initialX at 0, so the next delta gets its turn to set the original
		// direction.
		if (initialX == 0) {
			initialX = offsetX;
		}
		if (offsetX != 0) {
			scrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		}
		int absX = Math.abs(this.offsetX);
		int absOffsetX = Math.abs(offsetX);
		int absInitX = Math.abs(initialX);

		int scrollByX;

		// If the difference between new offset and old is of opposite sign
		// .. means we are reversing direction. Be it back to original
		// ..or opposite to it
		// If no change, do am addition or subtraction
		// if its not a reversal
		if (!(this.offsetX <= 0 && offsetX <= 0 || this.offsetX >= 0
				&& offsetX >= 0)) {
			// This is a reversal. If the accumulated offset is longer than the delta, it shrinks:
			// offsetX 30 with delta -10 becomes 20 and scrolls -10. Otherwise it stops at zero and
			// the excess is dropped: offsetX 30 with delta -50 scrolls -30 and leaves offsetX at
			// 0.
			if (absX > absOffsetX) {
				if (this.offsetX != 0) {
					this.offsetX = (absX - absOffsetX)
							* (this.offsetX / absX);
				}
				scrollByX = offsetX;

			} else {
				scrollByX = (offsetX / absOffsetX) * absX;
				this.offsetX = this.offsetX + scrollByX;
			}
		} else {
			this.offsetX = this.offsetX + offsetX;
			scrollByX = offsetX;
		}

		// The pager moves only during a touch scroll, but the accumulated offset above is kept in
		// every state.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			int currentX;
			int nextScreen = -1;
			currentX = pager.getScrollX();
			int count = pager.getCurrentScreen();
			// Normal reading: a negative net offset points to the previous screen and a positive
			// one to the next. The candidate is reported only if it exists.
			if (!pager.isInversedReading()) {
				if (this.offsetX < 0) {
					if (count > 0) {
						nextScreen = count - 1;
					}
				} else if (this.offsetX > 0) {
					if (count < (pager.getChildCount() - 1)) {
						nextScreen = count + 1;
					}
				}
				if (nextScreen >= 0) {
					pager.setTmpNextScreen(nextScreen);
				}


				// Leftward moves stop at scrollX 0: currentX 40 with a delta of -100 scrolls -40.
				// Rightward moves stop where the last child's right edge meets the view's right
				// edge: right 3000, currentX 2000 and width 800 give padding 200, so a delta of
				// 500 scrolls 200.
				if (scrollByX < 0) {
					if (currentX > 0) {
						scrollByX = Math.max(-currentX, scrollByX);
						pager.scrollBy(scrollByX, 0);
					}
				} else if (scrollByX > 0) {
					int padding = pager.getChildAt(
							pager.getChildCount() - 1).getRight()
							- currentX - pager.getWidth();
					if (padding > 0) {
						scrollByX = Math.min(padding, scrollByX);
						pager.scrollBy(scrollByX, 0);
					}
				}
			} else {
				if (this.offsetX > 0) {
					if (count > 0) {
						nextScreen = count - 1;
					}
				} else if (this.offsetX < 0) {
					if (count < (pager.getChildCount() - 1)) {
						nextScreen = count + 1;
					}
				}
				if (nextScreen >= 0) {
					pager.setTmpNextScreen(nextScreen);
				}


				// Inversed reading keeps the content at negative scroll positions. Moving left is
				// limited by the last child's left edge, and moving right stops at scrollX 0.
				if (scrollByX < 0) {
					// RIGHT TO LEFT AND SCROLLING
					int padding = pager.getChildAt(
							pager.getChildCount() - 1).getLeft()
							- currentX;
					if (padding < 0) {
						pager.scrollBy(Math.max(padding, scrollByX), 0);
					}
				} else if (scrollByX > 0) {
					// RIGHT TO LEFT AND SCROLLING
					if (currentX < 0) {
						pager.scrollBy(Math.min(-currentX, scrollByX), 0);
					}
				}
			}

		}
		int currentDirection = Math.abs(this.offsetX);
		if (currentDirection != 0) {
			// True while the net offset still points the same way as the first delta. It stays
			// true when the net offset is zero.
			ok = initialX / absInitX == this.offsetX / currentDirection;
		}
		if (absOffsetX != 0) {
			// Updated only on nonzero deltas, so it reflects the most recent real movement against
			// the original direction.
			directionChanged = !(initialX / absInitX == offsetX / absOffsetX);
		}
		return ok;
	}

	/**
	 * Same steps as scrollByHorizontal on the Y axis, using getScrollY, getBottom or getTop of the
	 * last child, and getHeight.
	 */
	@Override
	public boolean scrollByVertical(MotionEvent event, int offsetY) {
		boolean ok = true;
		pager.addVelocityMovement(event);
		if (offsetY != 0) {
			scrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		}
		if (initialY == 0) {
			initialY = offsetY;
		}
		if (offsetY != 0) {
			scrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		}
		int absY = Math.abs(this.offsetY);
		int absOffsetY = Math.abs(offsetY);
		int absInitY = Math.abs(initialY);
		int scrollByY;

		// If the difference between new offset and old is of opposite sign
		// .. means we are reversing direction. Be it back to original
		// ..or opposite to it
		// If no change, do am addition or subtraction
		// if its not a reversal
		if (!(this.offsetY <= 0 && offsetY <= 0 || this.offsetY >= 0
				&& offsetY >= 0)) {
			if (absY > absOffsetY) {
				if (this.offsetY != 0) {
					this.offsetY = (absY - absOffsetY)
							* (this.offsetY / absY);
				}
				scrollByY = offsetY;

			} else {
				scrollByY = (offsetY / absOffsetY) * absY;
				this.offsetY = this.offsetY + scrollByY;
			}
		} else {
			this.offsetY = this.offsetY + offsetY;
			scrollByY = offsetY;
		}
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			int currentY;
			int nextScreen = -1;
			currentY = pager.getScrollY();
			int count = pager.getCurrentScreen();
			if (!pager.isInversedReading()) {

				if (this.offsetY < 0) {
					if (count > 0) {
						nextScreen = count - 1;
					}
				} else if (this.offsetY > 0) {
					if (count < (pager.getChildCount() - 1)) {
						nextScreen = count + 1;
					}
				}
				if (nextScreen >= 0) {
					pager.setTmpNextScreen(nextScreen);
				}


				if (scrollByY < 0) {
					if (currentY > 0) {
						scrollByY = Math.max(-currentY, scrollByY);
						pager.scrollBy(0, scrollByY);
					}
				} else if (scrollByY > 0) {
					int padding = pager.getChildAt(
							pager.getChildCount() - 1).getBottom()
							- currentY - pager.getHeight();
					if (padding > 0) {
						scrollByY = Math.min(padding, scrollByY);
						pager.scrollBy(0, scrollByY);
					}
				}
			} else {

				if (this.offsetY > 0) {
					if (count > 0) {
						nextScreen = count - 1;
					}
				} else if (this.offsetY < 0) {
					if (count < (pager.getChildCount() - 1)) {
						nextScreen = count + 1;
					}
				}
				if (nextScreen >= 0) {
					pager.setTmpNextScreen(nextScreen);
				}

				if (scrollByY < 0) {
					// RIGHT TO LEFT AND SCROLLING
					int padding = pager.getChildAt(
							pager.getChildCount() - 1).getTop()
							- currentY;
					if (padding < 0) {
						pager.scrollBy(0, Math.max(padding, scrollByY));
					}
				} else if (scrollByY > 0) {
					// RIGHT TO LEFT AND SCROLLING
					if (currentY < 0) {
						pager.scrollBy(0, Math.min(-currentY, scrollByY));
					}
				}
			}
		}
		int currentDirection = Math.abs(this.offsetY);
		if (currentDirection != 0) {
			ok = initialY / absInitY == this.offsetY / currentDirection;
		}
		if (absOffsetY != 0) {
			directionChanged = !(initialY / absInitY == offsetY / absOffsetY);
		}
		return ok;
	}

	/**
	 * Runs on release. Direction is taken from the velocity's sign or from an accumulated offset
	 * beyond half a page, and getOrientation 0 selects the X values while any other value selects
	 * Y.
	 */
	@Override
	public void settle() {

		// Calculate the velocity of the sweep in both the Horizontal and
		// Vertical direction
		// Based on the net velocity we decide if
		// we flip or settle for the same page
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Undoes the pause that updateScrollBounds applies when it interrupts an animation.
			pager.resume();
			int velocityX;
			int velocityY;
			VelocityTracker velocityTracker = pager.getVelocityTracker();
			// We get velocity in as pixels per second
			velocityTracker.computeCurrentVelocity(1000,
					pager.getMaximumVelocity());

			// Velocities are in pixels per second, capped at the pager's maximum velocity.
			velocityX = (int) velocityTracker.getXVelocity();
			velocityY = (int) velocityTracker.getYVelocity();

			int nextScreen = -1;
			int currentScreen = pager.getCurrentScreen();
			if (!pager.isInversedReading()) {
				// Calculate offsets from Half page-score flip thresholds
				int offsetXMinusHalfScore = pager.getWidth() / 2;
				int offsetYMinusHalfScore = pager.getHeight() / 2;
				if (pager.getOrientation() == 0) { // HORIZONTAL
					// A positive velocity above 700, or a leftward net offset beyond half a page,
					// goes to the previous screen when currentScreen is above 0.
					if (velocityX > JUMP_THRESHOLD
							// jump left +ve
							|| (offsetX < 0 && Math.abs(offsetX) > offsetXMinusHalfScore)) {
						if (currentScreen > 0) {
							nextScreen = currentScreen - 1;
						}

					} else if (velocityX < -JUMP_THRESHOLD // jump right -ve
							|| (offsetX > 0 && offsetX > offsetXMinusHalfScore)) {
						if (currentScreen < pager.getChildCount() - 1) {
							nextScreen = currentScreen + 1;
						}
					}
				} else { // VERTICAL
					if (velocityY > JUMP_THRESHOLD
							// jump left +ve
							|| (offsetY < 0 && Math.abs(offsetY) > offsetYMinusHalfScore)) {
						if (currentScreen > 0) {
							nextScreen = currentScreen - 1;
						}

					} else if (velocityY < -JUMP_THRESHOLD // jump right -ve
							|| (offsetY > 0 && offsetY > offsetYMinusHalfScore)) {
						if (currentScreen < pager.getChildCount() - 1) {
							nextScreen = currentScreen + 1;
						}
					}
				}
			} else {
				// Calculate offsets from Half page-score flip thresholds
				int offsetXMinusHalfScore = pager.getWidth() / 2;
				int offsetYMinusHalfScore = pager.getHeight() / 2;
				// Inversed reading swaps the roles: a negative velocity or a positive offset goes
				// back, and the opposite sign goes forward.
				if (pager.getOrientation() == 0) { // HORIZONTAL
					if (velocityX < -JUMP_THRESHOLD
							|| (offsetX > 0 && offsetX > offsetXMinusHalfScore)) {
						if (currentScreen > 0) {
							nextScreen = currentScreen - 1;
						}
					} else if (velocityX > JUMP_THRESHOLD
							|| (offsetX < 0 && Math.abs(offsetX) > offsetXMinusHalfScore)) {
						if (currentScreen < pager.getChildCount() - 1) {
							nextScreen = currentScreen + 1;
						}
					}
				} else {
					if (velocityY < -JUMP_THRESHOLD
							|| (offsetY > 0 && offsetY > offsetYMinusHalfScore)) {
						if (currentScreen > 0) {
							nextScreen = currentScreen - 1;
						}
					} else if (velocityY > JUMP_THRESHOLD
							|| (offsetY < 0 && Math.abs(offsetY) > offsetYMinusHalfScore)) {
						if (currentScreen < pager.getChildCount() - 1) {
							nextScreen = currentScreen + 1;
						}
					}
				}
			}

			//If direction changes and velocity is high enough
			if ((pager.getOrientation() == 0 && Math.abs(velocityX) > JUMP_THRESHOLD || 
					pager.getOrientation() == 1 && Math.abs(velocityY) > JUMP_THRESHOLD) &&
					(directionChanged || nextScreen == -1)) {
				// Reached on a fast fling along the pager's axis that either reversed against the
				// initial drag or found no neighbour, such as a back fling on screen 0. The target
				// becomes the current screen, so the pager scrolls back to it instead of snapping
				// to the nearest.
				directionChanged = false;
				nextScreen = currentScreen;
			}
			// Only a release without a chosen screen, meaning slow and within half a page, snaps
			// to the nearest screen.
			if (nextScreen != -1) {
				pager.scrollToScreenWithListener(this, nextScreen);
			} else {
				pager.snapToNearestWithListener(this);
			}
			// Releases the tracker that the scrollBy methods fed through addVelocityMovement.
			pager.releaseVelocityTracker();
		}
		scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	}

	/**
	 * Zeroes the offsets, initial directions and reversal flag before the base check, so
	 * accumulation starts from zero for each gesture.
	 */
	@Override
	public boolean isHandledScroll(GestureType gestureType,
			GestureContext context) {
		offsetX = 0;
		initialX = 0;
		offsetY = 0;
		initialY = 0;
		directionChanged = false;
		return super.isHandledScroll(gestureType, context);
	}
}
