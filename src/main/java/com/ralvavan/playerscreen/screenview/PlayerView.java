package com.ralvavan.playerscreen.screenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.comic.model.Cursor;
import com.ralvavan.comic.model.Scene;
import com.ralvavan.playerscreen.screenview.navigation.NavigationModel;
import com.ralvavan.playerscreen.screenview.sprite.BubbleSprite;
import com.ralvavan.playerscreen.screenview.sprite.CaptionSprite;
import com.ralvavan.playerscreen.screenview.sprite.PageSprite;
import com.ralvavan.utils.players.PlayerSettings;

/**
 * Draws the page zoomed on the current scene through a PageSprite, the scene's caption and the
 * current cursor's bubble through their sprites, and, when the mask is on, dims the page around the
 * scene. A tap on the left half steps back, on the right half forward.
 */
public class PlayerView extends View {
	private NavigationModel navigationModel;

	private PageSprite pageSprite;
	private CaptionSprite captionSprite;
	private BubbleSprite bubbleSprite;
	private Bitmap captionBitmap;
	private Bitmap bubbleBitmap;

	private Scene scene;
	private Cursor cursor;
	private RectF sceneRect = new RectF();
	private Paint maskPaint = new Paint();

	public PlayerView(Context context) {
		super(context);
		captionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_caption);
		bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_bubble);
		// The mask is black at alpha 0xC0, which is 192 of 255, or about 75% opaque.
		maskPaint.setColor(0xC0000000);
	}

	public void setNavigationModel(NavigationModel iNavigationModel) {
		this.navigationModel = iNavigationModel;
	}

	public void setPage(Bitmap iBitmap) {
		// The old page sprite is recycled before it is dropped.
		if (pageSprite != null)
			pageSprite.recycle();
		pageSprite = new PageSprite(iBitmap);
	}

	/**
	 * Shows the scene with the bubble of the cursor (none when null); the caption starts over when
	 * the scene changes.
	 */
	public void show(Scene iScene, Cursor iCursor) {
		// A new scene rebuilds the caption, while the same scene keeps its caption running. The
		// bubble is rebuilt on every call.
		if (iScene != scene) {
			captionSprite = null;
			if (iScene.getCaption() != null) {
				captionSprite = new CaptionSprite(getContext(), captionBitmap, iScene.getCaption());
				captionSprite.start();
			}
		}
		bubbleSprite = null;
		if (iCursor != null) {
			bubbleSprite = new BubbleSprite(getContext(), bubbleBitmap, iCursor.getText());
			bubbleSprite.start();
		}
		scene = iScene;
		cursor = iCursor;
		// This does nothing until the view has a size; onSizeChanged lays out again once it has
		// one.
		layoutSprites();
		invalidate();
	}

	/** Fits the page to the view, then zooms it so that the scene's frame fills the view. */
	private void layoutSprites() {
		// With a width of 0 the scale and zoom would be meaningless, so layout waits for a
		// measured view.
		if (pageSprite == null || scene == null || getWidth() == 0)
			return;
		RectF frame = scene.getFrame();
		float scale = Math.min(getWidth() / pageSprite.width, getHeight() / pageSprite.height);
		// The frame is in fractions of the page. For example, with the fitted page filling the
		// view's width, a frame a quarter of the page in both directions gives zoom 4.
		float zoom = Math.min(getWidth() / (frame.width() * pageSprite.width * scale), getHeight() / (frame.height() * pageSprite.height * scale));
		pageSprite.scale = scale;
		// With these positions, toScreenX(frame.centerX()) equals getWidth()/2 when
		// getScaleFactor() equals zoom.
		pageSprite.positionX = getWidth() / (2 * zoom) - frame.centerX() * pageSprite.width * scale;
		pageSprite.positionY = getHeight() / (2 * zoom) - frame.centerY() * pageSprite.height * scale;
		pageSprite.reset();
		pageSprite.zoomBy(zoom - 1, new Point(getWidth() / 2, getHeight() / 2));

		// The mask and sprite anchors are taken after the zoom, in view coordinates.
		sceneRect.set(toScreenX(frame.left), toScreenY(frame.top), toScreenX(frame.right), toScreenY(frame.bottom));
		if (captionSprite != null) {
			PointF anchor = scene.getCaptionAnchor();
			captionSprite.setPosition((int) toScreenX(anchor.x), (int) toScreenY(anchor.y));
		}
		if (bubbleSprite != null)
			bubbleSprite.setPosition((int) toScreenX(cursor.getAnchor().x), (int) toScreenY(cursor.getAnchor().y));
	}

	/** @return the view's x of a page's x given in fractions of the page */
	private float toScreenX(float x) {
		return (pageSprite.positionX + x * pageSprite.width * pageSprite.scale) * pageSprite.getScaleFactor();
	}

	private float toScreenY(float y) {
		return (pageSprite.positionY + y * pageSprite.height * pageSprite.scale) * pageSprite.getScaleFactor();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first real layout happens here, once the view is measured.
		layoutSprites();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageSprite == null)
			return;
		pageSprite.draw(canvas);
		if (PlayerSettings.getInstance(getContext()).isDisplayMask()) {
			// These are four bands around sceneRect: full width above and below, then left and
			// right at the scene's height, so no area is dimmed twice.
			canvas.drawRect(0, 0, getWidth(), sceneRect.top, maskPaint);
			canvas.drawRect(0, sceneRect.bottom, getWidth(), getHeight(), maskPaint);
			canvas.drawRect(0, sceneRect.top, sceneRect.left, sceneRect.bottom, maskPaint);
			canvas.drawRect(sceneRect.right, sceneRect.top, getWidth(), sceneRect.bottom, maskPaint);
		}
		// the sprites fade by the clock: draw again while one of them is still animating
		boolean animating = false;
		if (captionSprite != null)
			animating = captionSprite.draw(canvas);
		if (bubbleSprite != null)
			animating = bubbleSprite.draw(canvas) || animating;
		if (animating)
			postInvalidateOnAnimation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP steps, so each tap steps once. Returning true keeps the rest of the
		// gesture coming to this view.
		if (navigationModel != null && event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() < getWidth() / 2f)
				navigationModel.stepBack();
			else
				navigationModel.stepForward();
		}
		return true;
	}
}
