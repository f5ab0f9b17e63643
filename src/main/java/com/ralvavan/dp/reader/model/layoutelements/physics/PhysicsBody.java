/*
 * Holds the setup and live state of one physics body: string ids, angle, gravity scale, damping,
 * flags, collision values, position, size, its shapes and the jbox2d Body once one is set. It has
 * no logic beyond accessors; other code fills it and reads it back. PhysicsDebugView reads
 * getBody, getPos, getAngle and getShapeList on every draw, so those must be set before a body
 * shows up there.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

public class PhysicsBody {

	private String						_idBody				= null;
	private String						_idImg				= null;
	private String						_idDraw				= null;
	/**
	 * PhysicsDebugView treats this value as radians and converts it to degrees with angle * 180 /
	 * PI.
	 */
	private float						_angle;
	private float						_gravityScale;
	private float						_linearDamping;
	private boolean						_fixedRot;
	private boolean						_isDraggable;
	private boolean						_isDropable;
	private boolean						_isBullet;
	private boolean						_gestureEnd;

	private int							_filterList;
	private int							_collisionType;

	/**
	 * setPos stores the caller's PointF itself, so later changes to that object show up here;
	 * PhysicsDebugView multiplies x and y by its scale and 50 to get pixels.
	 */
	private PointF						_pos				= new PointF();
	private Point						_size				= new Point();
	private PointF						_posOrigin			= new PointF();

	/**
	 * This field backs getPosCurrent and setPosCurrent; no accessor uses the name previous.
	 */
	private PointF						_posPrevious		= new PointF();
	private Point						_offSetBrush		= new Point();
	/**
	 * Null until setBody is called; PhysicsDebugView skips any body whose Body is null.
	 */
	private Body							_body;

	/**
	 * The list object is never replaced: setShapeList copies into it, and getShapeList returns
	 * this same list, so adding to the returned list changes the body.
	 */
	private List<PhysicsShape>			_shapeList			= new ArrayList<PhysicsShape>();
	private boolean						_isEnable;
	private boolean						_wasEnable;
	private String						_bodyName;

	private boolean						_isStatic;
	private float						_previousAngle;
	private boolean						_isInside;

	public int getFilterList() {
		return _filterList;
	}

	public void setFilterList(int filterList) {
		this._filterList = filterList;
	}

	public int getCollisionType() {
		return _collisionType;
	}

	public void setCollisionType(int collisionType) {
		this._collisionType = collisionType;
	}

	public boolean isStatic() {
		return _isStatic;
	}

	public void setStatic(boolean isStatic) {
		this._isStatic = isStatic;
	}

	public float getPreviousAngle() {
		return _previousAngle;
	}

	public void setPreviousAngle(float previousAngle) {
		this._previousAngle = previousAngle;
	}

	public boolean isDraggable() {
		return _isDraggable;
	}

	public void setDraggable(boolean isDraggable) {
		this._isDraggable = isDraggable;
	}

	public boolean isDropable() {
		return _isDropable;
	}

	public void setDropable(boolean isDropable) {
		this._isDropable = isDropable;
	}

	public boolean isBullet() {
		return _isBullet;
	}

	public void setBullet(boolean _isBullet) {
		this._isBullet = _isBullet;
	}

	public boolean isGestureEnd() {
		return _gestureEnd;
	}

	public void setGestureEnd(boolean _gestureEnd) {
		this._gestureEnd = _gestureEnd;
	}

	public boolean isInside() {
		return _isInside;
	}

	public void setInside(boolean _isInside) {
		this._isInside = _isInside;
	}

	public boolean isEnable() {
		return _isEnable;
	}

	public void setEnable(boolean _isEnable) {
		this._isEnable = _isEnable;
	}

	public boolean isWasEnable() {
		return _wasEnable;
	}

	public void setWasEnable(boolean wasEnable) {
		this._wasEnable = wasEnable;
	}

	public boolean isFixedRot() {
		return _fixedRot;
	}

	public void setFixedRot(boolean fixedRot) {
		this._fixedRot = fixedRot;
	}

	public String getIdBody() {
		return _idBody;
	}

	public void setIdBody(String idBody) {
		this._idBody = idBody;
	}

	public String getIdImg() {
		return _idImg;
	}

	public void setIdImg(String idImg) {
		this._idImg = idImg;
	}

	public String getIdDraw() {
		return _idDraw;
	}

	public void setIdDraw(String idDraw) {
		this._idDraw = idDraw;
	}

	public float getAngle() {
		return _angle;
	}

	public void setAngle(float angle) {
		this._angle = angle;
	}

	public float getGravityScale() {
		return _gravityScale;
	}

	public void setGravityScale(float gravityScale) {
		this._gravityScale = gravityScale;
	}

	public float getLinearDamping() {
		return _linearDamping;
	}

	public void setLinearDamping(float linearDamping) {
		this._linearDamping = linearDamping;
	}

	public PointF getPos() {
		return _pos;
	}

	public void setPos(PointF pos) {
		this._pos = pos;
	}

	public Point getSize() {
		return _size;
	}

	public void setSize(Point size) {
		this._size = size;
	}

	public PointF getPosOrigin() {
		return _posOrigin;
	}

	public void setPosOrigin(PointF posOrigin) {
		this._posOrigin = posOrigin;
	}

	/**
	 * Returns _posPrevious, the same object last passed to setPosCurrent.
	 */
	public PointF getPosCurrent() {
		return _posPrevious;
	}

	public void setPosCurrent(PointF posCurrent) {
		this._posPrevious = posCurrent;
	}

	public Point getOffSetBrush() {
		return _offSetBrush;
	}

	public void setOffSetBrush(Point offSetBrush) {
		this._offSetBrush = offSetBrush;
	}

	public Body getBody() {
		return _body;
	}

	public void setBody(Body body) {
		this._body = body;
	}

	public List<PhysicsShape> getShapeList() {
		return _shapeList;
	}

	/**
	 * No duplicate check, so a shape added twice is also drawn twice.
	 */
	public void addToShapeList(PhysicsShape shape) {
		_shapeList.add(shape);
	}

	/**
	 * Clears first and then copies, so the caller's list is not kept; null makes addAll throw
	 * after the list has already been emptied.
	 */
	public void setShapeList(List<PhysicsShape> shapeList) {
		this._shapeList.clear();
		this._shapeList.addAll(shapeList);
	}

	public String getBodyName() {
		return _bodyName;
	}

	public void setBodyName(String bodyName) {
		this._bodyName = bodyName;
	}

}
