package com.ralvavan.dp.reader.model;

import android.graphics.Path;

import java.io.Serializable;

/**
 * The animation of a layout element: the element's frame moves along a path (points in page units,
 * relative to its place), scales around a pivot (fractions of its size) and fades, with a
 * duration, a delay, an easing (0 linear, 1 quadratic in, 2 quadratic out, 3 quadratic in-out),
 * loops and reverse. The alpha kind is 0 none, 1 fade in, 2 fade out.
 */
public class AnimationDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private long _duration;
	private long _delay;
	private boolean _looped;
	private boolean _reversed;
	private boolean _autoPlay;
	private int _easing;
	private int _alphaAnimType;
	private float[] _pathPoints = new float[] { 0, 0 };
	private float _scaleX = 1f;
	private float _scaleY = 1f;
	private float _offsetX = 0.5f;
	private float _offsetY = 0.5f;
	private transient Path _path;

	public AnimationDescription(long duration, long delay, boolean looped, boolean reversed, boolean autoPlay, int easing,
			int alphaAnimType) {
		_duration = duration;
		_delay = delay;
		_looped = looped;
		_reversed = reversed;
		_autoPlay = autoPlay;
		_easing = easing;
		_alphaAnimType = alphaAnimType;
	}

	/** x and y of each point of the path, in turn. */
	public void setPathPoints(float[] pathPoints) {
		_pathPoints = pathPoints;
		_path = null;
	}

	public void setScale(float scaleX, float scaleY) {
		_scaleX = scaleX;
		_scaleY = scaleY;
	}

	public void setOffset(float offsetX, float offsetY) {
		_offsetX = offsetX;
		_offsetY = offsetY;
	}

	/** The path through the points; it is built once and kept. */
	public Path getPath() {
		if (_path == null) {
			_path = new Path();
			_path.moveTo(_pathPoints[0], _pathPoints[1]);
			for (int i = 2; i + 1 < _pathPoints.length; i += 2) {
				_path.lineTo(_pathPoints[i], _pathPoints[i + 1]);
			}
		}
		return _path;
	}

	public long getDuration() {
		return _duration;
	}

	public long getDelay() {
		return _delay;
	}

	public boolean isLooped() {
		return _looped;
	}

	public boolean isReversed() {
		return _reversed;
	}

	public boolean isAutoPlay() {
		return _autoPlay;
	}

	public int getEasing() {
		return _easing;
	}

	public int getAlphaAnimType() {
		return _alphaAnimType;
	}

	public float getScaleX() {
		return _scaleX;
	}

	public float getScaleY() {
		return _scaleY;
	}

	public float getOffsetX() {
		return _offsetX;
	}

	public float getOffsetY() {
		return _offsetY;
	}
}
