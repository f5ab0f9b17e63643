package com.ralvavan.dp.reader.model.layoutelements.physics;

/**
 * A collision that runs actions: its kind ("contact", "contactEnd", "TouchUpInside") between two
 * bodies (their names), and whether it has happened and waits for its actions to run.
 */
public class PhysicsCollisionAction {

	private String _collisionType;
	private String _firstBodyName;
	private String _secondBodyName;
	/**
	 * False until setFulfiled is called; neither the constructor nor the parser sets it.
	 */
	private boolean _fulfiled;

	/**
	 * No equals override, so each instance is a key of its own in CollisionActions.
	 */
	public PhysicsCollisionAction(String collisionType, String firstBodyName, String secondBodyName) {
		_collisionType = collisionType;
		_firstBodyName = firstBodyName;
		_secondBodyName = secondBodyName;
	}

	public String getCollisionType() {
		return _collisionType;
	}

	public String getFirstBodyName() {
		return _firstBodyName;
	}

	public String getSecondBodyName() {
		return _secondBodyName;
	}

	public boolean isFulfiled() {
		return _fulfiled;
	}

	public void setFulfiled(boolean fulfiled) {
		_fulfiled = fulfiled;
	}
}
