package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of cells that scrolls by itself; a tap on a cell runs its actions.
 */
public class LEAnimatedSliderDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/** A cell: an image (absolute path), a title and a description, and its actions. */
	public static class Cell implements Serializable {

		private static final long serialVersionUID = 1L;

		private String _title;
		private String _description;
		private String _imagePath;
		/**
		 * Starts empty, and the constructor takes no actions; they are added through getActions.
		 */
		private List<AveActionDescription> _actions = new ArrayList<AveActionDescription>();

		/**
		 * Values are stored as given, and null is not replaced.
		 */
		public Cell(String title, String description, String imagePath) {
			_title = title;
			_description = description;
			_imagePath = imagePath;
		}

		public String getTitle() {
			return _title;
		}

		public String getDescription() {
			return _description;
		}

		public String getImagePath() {
			return _imagePath;
		}

		public List<AveActionDescription> getActions() {
			return _actions;
		}
	}

	/**
	 * Starts empty; cells are added to the live list from getCells.
	 */
	private List<Cell> _cells = new ArrayList<Cell>();

	public List<Cell> getCells() {
		return _cells;
	}
}
