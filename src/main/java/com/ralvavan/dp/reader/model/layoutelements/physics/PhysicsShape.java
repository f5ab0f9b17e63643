package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.PointF;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A shape of a physics body: a circle or a square with its material (density, friction,
 * elasticity), maybe a sensor. A simple shape takes the size of its body's element; a compound one
 * the size and place of another element of the page, its frame. The controller sets the size and
 * offset (in pixels) when it builds the world.
 */
public class PhysicsShape {

	public enum Type {
		CIRCLE, SQUARE
	}

	private Type _type;
	private boolean _isCompound;
	private String _idFrame;
	private float _density;
	private float _friction;
	private float _elasticity;
	private boolean _isSensor;
	/**
	 * Both unset (0 and null) until their setters are called.
	 */
	private float _sizeCircle;
	private Constants.Size _sizeSquare;
	/**
	 * Starts at (0, 0), so a shape is centred on its body until an offset is set.
	 */
	private PointF _offset = new PointF();

	public PhysicsShape(Type type, String idFrame, float density, float friction, float elasticity, boolean isSensor) {
		_type = type;
		// Compound exactly when a frame id is given; the parser passes the shape's frame
		// attribute.
		_isCompound = idFrame != null;
		_idFrame = idFrame;
		_density = density;
		_friction = friction;
		_elasticity = elasticity;
		_isSensor = isSensor;
	}

	public Type getType() {
		return _type;
	}

	public boolean getIsCompound() {
		return _isCompound;
	}

	public String getIdFrame() {
		return _idFrame;
	}

	public float getDensity() {
		return _density;
	}

	public float getFriction() {
		return _friction;
	}

	public float getElasticity() {
		return _elasticity;
	}

	public boolean getIsSensor() {
		return _isSensor;
	}

	/** The diameter. */
	public float getSizeCircle() {
		return _sizeCircle;
	}

	public void setSizeCircle(float sizeCircle) {
		_sizeCircle = sizeCircle;
	}

	public Constants.Size getSizeSquare() {
		return _sizeSquare;
	}

	public void setSizeSquare(Constants.Size sizeSquare) {
		_sizeSquare = sizeSquare;
	}

	/** The centre of the shape from the body's centre. */
	public PointF getOffset() {
		return _offset;
	}

	public void setOffset(PointF offset) {
		// Kept as given, not copied: changing that PointF afterwards moves the shape.
		_offset = offset;
	}
}
