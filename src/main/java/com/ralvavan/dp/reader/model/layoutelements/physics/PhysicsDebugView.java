/*
 * Draws the shapes of each physics body over the layout for debugging. updateBodyList sets the
 * bodies and setScale the zoom; draw maps each position to pixels by multiplying by the scale and
 * PTM_RATIO, subtracting the main layout origin and negating y, then rotates about the body
 * centre.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PhysicsDebugView extends View {

	public static final String				TAG				= "PhysicsDebugView";

	/** Pixels to meter ratio */
	public static final float				PTM_RATIO		= 50f;

	/** Meter to pixels ratio */
	public static final float				MTP_RATIO		= 1f / PTM_RATIO;

	/** List of bodies that are drawn */
	private final List<PhysicsBody>			_bodyList		= new ArrayList<PhysicsBody>();

	/** Paint of the view */
	private Paint							_paint;

	/** Scale of the view */
	private float							_scale;

	/** Position and size of the main layout */
	private Constants.Rect	_posOfTheMainLayout;

	public PhysicsDebugView(Context context, Constants.Rect posOfTheMainLayout) {
		super(context);
		_posOfTheMainLayout = posOfTheMainLayout;
		_paint = new Paint();
		_scale = 1f;

		setWillNotDraw(false);
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	/**
	 * Copies references only: the caller's list is not kept, but the PhysicsBody objects are
	 * shared and read fresh on each draw.
	 */
	public void updateBodyList(List<PhysicsBody> bodyList) {
		_bodyList.clear();
		_bodyList.addAll(bodyList);
	}

	@Override
	public void draw(Canvas canvas) {
		if (_bodyList.isEmpty() == false) {
			_paint.setColor(Color.BLACK);
			for (PhysicsBody physicsBody : _bodyList) {
				if (physicsBody.getBody() != null) {
					PointF point;
					for (PhysicsShape physicsShape : physicsBody.getShapeList()) {
						if (physicsShape.getType() != null) {
							switch (physicsShape.getType()) {
								case SQUARE:
									if (physicsShape.getSizeSquare() != null) {
										canvas.save(Canvas.MATRIX_SAVE_FLAG);
										// The angle in radians becomes negated degrees because y
										// is flipped. Example: angle 0.5 gives about -28.6
										// degrees; pos (2, 3) with scale 1 and origin (10, 20)
										// gives a pivot of (90, -170).
										canvas.rotate(-(float) (physicsBody.getAngle() * 180 / Math.PI),
												(float) (physicsBody.getPos().x * _scale * PTM_RATIO - _posOfTheMainLayout.origin.x),
												(float) -(physicsBody.getPos().y * _scale * PTM_RATIO + _posOfTheMainLayout.origin.y));
										// Edges are the centre plus or minus half the square size,
										// plus the offset times the scale; the size is not scaled,
										// and each edge is truncated to int.
										canvas.drawRect(
												(int) (physicsBody.getPos().x * _scale * PTM_RATIO - physicsShape.getSizeSquare().width / 2.0 - _posOfTheMainLayout.origin.x + physicsShape
														.getOffset().x * _scale),
												(int) -(physicsBody.getPos().y * _scale * PTM_RATIO - physicsShape.getSizeSquare().height / 2.0 + _posOfTheMainLayout.origin.y
														+ physicsShape.getOffset().y * _scale),
												(int) (physicsBody.getPos().x * _scale * PTM_RATIO + physicsShape.getSizeSquare().width / 2.0 - _posOfTheMainLayout.origin.x + physicsShape
														.getOffset().x * _scale),
												(int) -(physicsBody.getPos().y * _scale * PTM_RATIO + physicsShape.getSizeSquare().height / 2.0 + _posOfTheMainLayout.origin.y + physicsShape
														.getOffset().y * _scale), _paint);
										// Restores the saved matrix so one shape's rotation does
										// not carry over to the next.
										canvas.restore();
									}
									break;
								case CIRCLE:
									canvas.save(Canvas.MATRIX_SAVE_FLAG);
									canvas.rotate(-(float) (physicsBody.getAngle() * 180 / Math.PI),
											(float) (physicsBody.getPos().x * _scale * PTM_RATIO - _posOfTheMainLayout.origin.x),
											(float) -(physicsBody.getPos().y * _scale * PTM_RATIO + _posOfTheMainLayout.origin.y));

									point = new PointF(
											(float) (physicsBody.getPos().x * _scale * PTM_RATIO + physicsShape.getOffset().x * _scale - _posOfTheMainLayout.origin.x),
											(float) -(physicsBody.getPos().y * _scale * PTM_RATIO + physicsShape.getOffset().y * _scale + _posOfTheMainLayout.origin.y));
									// The radius is half of getSizeCircle times the scale: size 40
									// at scale 1.5 gives radius 30.
									canvas.drawCircle(point.x, point.y, (physicsShape.getSizeCircle() * _scale) / 2, _paint);
									canvas.restore();
									break;
								default:
									break;
							}
						}
					}
				}
			}
			// Requests another draw at once, so drawing repeats while bodies are present; an empty
			// list requests none.
			invalidate();
		}
	}
}
