package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A physics world over elements of the page: the element that is the world, its bodies (other
 * elements), the gravity, whether the device's tilt moves it, whether it is a maze or a
 * drag-and-drop, the size bodies bounce in from, and the collisions that run actions.
 */
public class LEPhysicsLightDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/** The actions of each collision. */
	public static class CollisionActions {

		/**
		 * Keys are compared by identity, since PhysicsCollisionAction keeps Object's equals and
		 * hashCode, so a look-up needs the very instance held in the collision list.
		 */
		private Map<PhysicsCollisionAction, List<AveActionDescription>> _actions = new HashMap<PhysicsCollisionAction, List<AveActionDescription>>();

		/**
		 * Never gives null: a collision with no actions gets an empty list, stored so that what is
		 * added to it is kept.
		 */
		public List<AveActionDescription> getAveActionsList(PhysicsCollisionAction collision) {
			if (!_actions.containsKey(collision)) {
				_actions.put(collision, new ArrayList<AveActionDescription>());
			}
			return _actions.get(collision);
		}
	}

	private String _idWorld;
	private float _gravity;
	private boolean _accelerometer;
	private boolean _maze;
	private boolean _dragNDrop;
	/**
	 * 1 until setWorld is called; the parser also passes 1 when the tag has no bounce.
	 */
	private float _startBounceSize = 1;
	/**
	 * Transient, so after Java deserialization these three fields are null, not empty lists:
	 * bodies, collisions and their actions are not kept by serialization.
	 */
	private transient List<PhysicsBody> _bodyList = new ArrayList<PhysicsBody>();
	private transient List<PhysicsCollisionAction> _collisionList = new ArrayList<PhysicsCollisionAction>();
	private transient CollisionActions _action = new CollisionActions();

	public void setWorld(String idWorld, float gravity, boolean accelerometer, boolean maze, boolean dragNDrop,
			float startBounceSize) {
		_idWorld = idWorld;
		_gravity = gravity;
		_accelerometer = accelerometer;
		_maze = maze;
		_dragNDrop = dragNDrop;
		_startBounceSize = startBounceSize;
	}

	/** The id of the element that is the world. */
	public String getIdWorld() {
		return _idWorld;
	}

	public float getGravity() {
		return _gravity;
	}

	public boolean getAccelerometer() {
		return _accelerometer;
	}

	public boolean isMaze() {
		return _maze;
	}

	public boolean isDragNDrop() {
		return _dragNDrop;
	}

	/** The scale bodies start from when they bounce in; 1 for none. */
	public float getStartBounceSize() {
		return _startBounceSize;
	}

	public List<PhysicsBody> getBodyList() {
		return _bodyList;
	}

	public List<PhysicsCollisionAction> getCollisionList() {
		return _collisionList;
	}

	public CollisionActions getAction() {
		return _action;
	}
}
