package com.ralvavan.dp.reader.model.gui;

import android.view.Gravity;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar that slides in from a side of the reader and holds a layout element.
 */
public class SideToolbarDescription {

	public enum Side {
		/**
		 * Each side carries its android.view.Gravity constant, so a layout can place the toolbar
		 * without a mapping.
		 */
		LEFT(Gravity.LEFT), RIGHT(Gravity.RIGHT);

		private final int _gravity;

		Side(int gravity) {
			_gravity = gravity;
		}

		public int getGravityEquivalent() {
			return _gravity;
		}
	}

	/**
	 * Right by default. Size and colour are 0 until set, and the list starts empty.
	 */
	public Side _side = Side.RIGHT;
	public int _dpSize;
	public int _backgroundColor;
	public List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();
}
