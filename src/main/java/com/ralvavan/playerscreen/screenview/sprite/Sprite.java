/*
 * Base for sprites: public position, size and scale fields that subclasses set directly, plus an
 * empty hit rectangle.
 */
package com.ralvavan.playerscreen.screenview.sprite;

import android.graphics.Rect;

/**
 * Abstract class to represent a sprite
 * 
 */

public abstract class Sprite {

	public float positionX;
	public float positionY;
	public float width;
	public float height;
	public float scale;

	protected Rect hitRect;

	public Sprite() {
		hitRect = new Rect();
	}
}
