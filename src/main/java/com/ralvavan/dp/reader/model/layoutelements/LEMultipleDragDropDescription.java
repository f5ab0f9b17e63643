package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A drag-and-drop question: items (elements of the page) that are dragged onto zones (other
 * elements). For each zone and item that may go there, whether it is right, its score, the
 * zone's highlight and the actions run when the item is dropped (or hovers).
 */
public class LEMultipleDragDropDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	public enum ZoneType {
		UNDEFINED, DROP, HOOVER
	}

	/** What happens when an item reaches a zone. */
	public static class ActionZoneDragItemData implements Serializable {

		private static final long serialVersionUID = 1L;

		private String _actionZoneId;
		private String _dragItemId;
		private ZoneType _zoneType;
		private boolean _correct;
		private double _score;
		/**
		 * An Integer, so that null can mean no highlight.
		 */
		private Integer _highlightColor;
		private List<AveActionDescription> _aveActionDescriptions = new ArrayList<AveActionDescription>();

		/**
		 * @param highlightColor the colour the zone takes, or null for none
		 */
		public ActionZoneDragItemData(String actionZoneId, String dragItemId, ZoneType zoneType, boolean correct,
				double score, Integer highlightColor) {
			_actionZoneId = actionZoneId;
			_dragItemId = dragItemId;
			_zoneType = zoneType;
			_correct = correct;
			_score = score;
			_highlightColor = highlightColor;
		}

		public String getActionZoneId() {
			return _actionZoneId;
		}

		public String getDragItemId() {
			return _dragItemId;
		}

		public ZoneType getZoneType() {
			return _zoneType;
		}

		public boolean isCorrect() {
			return _correct;
		}

		public double getScore() {
			return _score;
		}

		public boolean hasHighlight() {
			return _highlightColor != null;
		}

		public int getHighlightColor() {
			// 0 when there is none; check hasHighlight first.
			return _highlightColor == null ? 0 : _highlightColor;
		}

		public List<AveActionDescription> getAveActionDescriptions() {
			return _aveActionDescriptions;
		}
	}

	/** The data of each zone, by zone id, then by item id. */
	public static class ActionZonesDataMap implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Maps a zone id to an item id to the data, with one entry per pair.
		 */
		private HashMap<String, HashMap<String, ActionZoneDragItemData>> _map = new HashMap<String, HashMap<String, ActionZoneDragItemData>>();

		public HashMap<String, HashMap<String, ActionZoneDragItemData>> getMap() {
			return _map;
		}
	}

	private String _question;
	private ActionZonesDataMap _actionZonesDataMap = new ActionZonesDataMap();
	/**
	 * Linked maps keep the order in which ids were first added. Here each id maps to itself.
	 */
	private LinkedHashMap<String, String> _sourceItems = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> _targetZones = new LinkedHashMap<String, String>();

	public String getQuestion() {
		return _question;
	}

	public void setQuestion(String question) {
		_question = question;
	}

	public ActionZonesDataMap getActionZonesDataMap() {
		return _actionZonesDataMap;
	}

	public void addActionZoneDragItemData(ActionZoneDragItemData data) {
		// A zone's inner map and its entry in _targetZones are made together, on its first data.
		if (!_actionZonesDataMap.getMap().containsKey(data.getActionZoneId())) {
			_actionZonesDataMap.getMap().put(data.getActionZoneId(), new HashMap<String, ActionZoneDragItemData>());
			_targetZones.put(data.getActionZoneId(), data.getActionZoneId());
		}
		// A second data for the same zone and item replaces the first.
		_actionZonesDataMap.getMap().get(data.getActionZoneId()).put(data.getDragItemId(), data);
		// Only an item's first data adds it, so its place in the order stays where it first
		// appeared.
		if (!_sourceItems.containsKey(data.getDragItemId())) {
			_sourceItems.put(data.getDragItemId(), data.getDragItemId());
		}
	}

	/** The items, each by its id (an answer's component: id and text). */
	public LinkedHashMap<String, String> getSourceItems() {
		return _sourceItems;
	}

	/** The zones, each by its id (an answer's component: id and text). */
	public LinkedHashMap<String, String> getTargetZones() {
		return _targetZones;
	}

	/** The sum, over the items, of the best score each can get, never below 0. */
	public double getMaxScore() {
		return sumOfScores(true);
	}

	/** The sum, over the items, of the worst score each can get, never above 0. */
	public double getMinScore() {
		return sumOfScores(false);
	}

	private double sumOfScores(boolean best) {
		double total = 0;
		for (String item : _sourceItems.keySet()) {
			// Starting at 0 keeps the max at 0 or more and the min at 0 or less, and an item in no
			// zone adds 0. An item scoring 2 in one zone and -1 in another adds 2 to the max and
			// -1 to the min. One scoring only 3 adds 3 and 0.
			double itemScore = 0;
			// Checks the item in every zone, since one item may go to several zones.
			for (HashMap<String, ActionZoneDragItemData> zone : _actionZonesDataMap.getMap().values()) {
				if (zone.containsKey(item)) {
					double score = zone.get(item).getScore();
					itemScore = best ? Math.max(itemScore, score) : Math.min(itemScore, score);
				}
			}
			total += itemScore;
		}
		return total;
	}
}
