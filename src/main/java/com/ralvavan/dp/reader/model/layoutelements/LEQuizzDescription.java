package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz: its questions (ids of the page's question, drag-drop... elements), the attempts allowed
 * and the elements that show them, the scores, whether answers are saved as they are given, the
 * learning activity it reports to, and its result action lists ("successActions", "badTryActions", "failActions").
 */
public class LEQuizzDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from ";"-separated attributes by the parser; never null.
	 */
	private List<String> _layoutElementIds = new ArrayList<String>();
	private List<String> _attemptBoxesList = new ArrayList<String>();
	private int _maxAttempt;
	private boolean _autoSaved;
	private double _maxScore;
	private double _passScore;
	private String _activityId;
	private String _activityName;
	private String _activityDescription;

	public List<String> getLayoutElementIds() {
		return _layoutElementIds;
	}

	public List<String> getAttemptBoxesList() {
		return _attemptBoxesList;
	}

	/**
	 * @param maxAttempt the attempts allowed, 0 for any number
	 */
	public void setRules(int maxAttempt, boolean autoSaved, double maxScore, double passScore) {
		// Kept as given; passScore is not checked against maxScore.
		_maxAttempt = maxAttempt;
		_autoSaved = autoSaved;
		_maxScore = maxScore;
		_passScore = passScore;
	}

	public int getMaxAttempt() {
		return _maxAttempt;
	}

	public boolean isAutoSaved() {
		return _autoSaved;
	}

	public double getMaxScore() {
		return _maxScore;
	}

	public double getPassScore() {
		return _passScore;
	}

	public void setActivity(String activityId, String activityName, String activityDescription) {
		_activityId = activityId;
		_activityName = activityName;
		_activityDescription = activityDescription;
	}

	public String getActivityId() {
		return _activityId;
	}

	public String getActivityName() {
		return _activityName;
	}

	public String getActivityDescription() {
		return _activityDescription;
	}

	/** The actions of a result type, or null. */
	public List<AveActionDescription> getAveActionDescriptionFromType(String type) {
		// The types are the keys of the quiz's actionList tags, looked up in the lists the base
		// class keeps.
		return getAveActionList(type);
	}
}
