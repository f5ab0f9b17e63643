package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.QuizIdentifierTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

import java.util.List;
import java.util.Map;

/**
 * A physics world over elements of its page (PhysicsLightController): the bodies fall, bounce on
 * the walls of the world element and collide, running the actions of their collisions; a finger
 * drags the draggable ones, and the device's tilt gives the gravity when the description asks.
 * Generic actions pause it ("pause"), run it again ("play"), put every body back where it began
 * ("reset"), and take a body out of the world or back ("disable", "enable", the body named by the
 * "body" of the action's data).
 */
public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> implements ActionDataListener<Map<String, String>>, SensorEventListener {

	/** From a scroll step in pixels to a speed in world units a second: 0.02 unit a pixel, 60 steps a second. */
	private static final float DRAG_SPEED = 0.02f * 60;

	/**
	 * Null until onLoad. onStart, onPause and onSensorChanged assume it is set; gestures and
	 * actions check it.
	 */
	private PhysicsLightController _controller;

	private final EventWellListener<LEPhysicsLight> _eventWellListener = new EventWellListener<LEPhysicsLight>(this) {

		/** Takes the scrolls of a body the finger went down on; lets the body go when the finger lifts. */
		@Override
		public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
			// Gestures are taken only while a body is under the finger; otherwise they go on to
			// other elements.
			if (_controller == null || !_controller.hasDraggedBody()) {
				return false;
			}
			if (type == GestureType.TouchUp) {
				_controller.releaseDrag();
				_controller.getCollisionListener().setDragged(false);
				_controller.clearDraggedBody();
				// TouchUp is not taken, so it still reaches other listeners.
				return false;
			}
			// Taps and other gestures pass on.
			return type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical;
		}

		@Override
		public GestureEngine.GestureResult scrollHorizontal(MotionEvent event, float distance) {
			// A 10-pixel scroll gives 10 × 1.2 = 12 units a second.
			_controller.applyDragForce(new PointF(distance * DRAG_SPEED, 0));
			return GestureEngine.GestureResult.Handled;
		}

		@Override
		public GestureEngine.GestureResult scrollVertical(MotionEvent event, float distance) {
			_controller.applyDragForce(new PointF(0, distance * DRAG_SPEED));
			return GestureEngine.GestureResult.Handled;
		}
	};

	public LEPhysicsLight(Context context) {
		super(context);
	}

	@Override
	public void onPreload() {
	}

	@Override
	public void onLoad() {
		_controller = new PhysicsLightController(_layoutElementDescription, getLayoutContainerParent().getChildrenCollection(), this);
	}

	@Override
	public void onStart() {
		// The world is built only once, so a start after a pause keeps the bodies where they were.
		if (!_controller.isInitialized()) {
			_controller.createWorld();
		}
		_controller.setRunning(true);
		_controller.setPaused(false);
		// Registered on every start, and unregistered on every pause.
		if (_layoutElementDescription.getAccelerometer()) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// On a device with no accelerometer, no tilt is ever set.
			if (accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	@Override
	public void onPause() {
		// Unregisters this listener from all sensors.
		_controller.setPaused(true);
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void onDestroy() {
		// onLoad may never have run.
		if (_controller != null) {
			_controller.destroy();
			_controller.reset();
		}
	}

	@Override
	public EventWellListener<?> getEventWellListener() {
		return _eventWellListener;
	}

	/** The gravity follows the device: the accelerometer's reading, turned from the screen's axes to the world's. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Both axes are negated: a reading of (3, -9.8) becomes a tilt of (-3, 9.8).
		_controller.setTilt(new PointF(-event.values[0], -event.values[1]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onAction(View view, AveGenAction action) {
		if (_controller == null) {
			return;
		}
		if ("pause".equals(action.getActionName())) {
			_controller.setPaused(true);
		} else if ("play".equals(action.getActionName())) {
			_controller.setPaused(false);
		} else if ("reset".equals(action.getActionName())) {
			// The world stays paused from before the bodies are put back until it has been
			// rebuilt.
			_controller.setPaused(true);
			_controller.resetBodies();
			_controller.reset();
			_controller.createWorld();
			_controller.setPaused(false);
		} else if ("enable".equals(action.getActionName()) || "disable".equals(action.getActionName())) {
			// The body names are in the action's data, read by the task and handed to
			// onActionData.
			QuizIdentifierTask task = new QuizIdentifierTask(action);
			task.setActionDataListener(this);
			task.execute();
		}
	}

	@Override
	public void onActionData(AveGenAction action, List<Map<String, String>> data) {
		for (Map<String, String> body : data) {
			// Rows without "body" are skipped; every other action name than "enable" disables.
			if (body.get("body") != null) {
				_controller.setBodyEnabled(body.get("body"), "enable".equals(action.getActionName()));
			}
		}
	}
}
