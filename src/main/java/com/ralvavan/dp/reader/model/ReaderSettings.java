/*
 * Listeners are held by a PropertyChangeSupport created lazily when the first one is added. Only
 * setPageDisplay and setZoomMax fire events, each with the old and new value, while the other
 * setters just store their value. Both the support and the web server listener are transient, so a
 * deserialized copy starts with no listeners and no web server listener until they are set again.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * The reading settings of a document, shared by its pages and elements: those the document gives
 * (page captions, guided navigation, previews, PDF annotations), those the reader's settings bar
 * changes (page display, maximum zoom: listeners hear each change), and what the kiosk hands to
 * the reader (issue, user, quiz connection, the quiz web server's listener).
 */
public class ReaderSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property names carried by the events, so a listener can tell a page display change from a
	 * zoom change.
	 */
	public static final String PROPERTY_PAGE_DISPLAY = "pageDisplay";
	public static final String PROPERTY_ZOOM_MAX = "zoomMax";

	private Constants.PageCaptionSummary _pageCaptionSummary = Constants.PageCaptionSummary.PageName;
	private boolean _guidedNavigationActivated;
	private boolean _skipPreviews;
	private boolean _pdfAnnotationEnabled;
	private Constants.PageDisplay _pageDisplay = Constants.PageDisplay.PageDisplayDefault;
	/**
	 * Starts at 3 until the settings bar or the document sets another value.
	 */
	private float _zoomMax = 3f;
	private IssueData _issueData;
	private UserData _userData;
	private QuizzConnectionData _quizzConnectionData;
	/**
	 * Transient, so it is null after deserialization until the kiosk sets it again.
	 */
	private transient WebServerControllerListener _webServerControllerListener;
	/**
	 * Transient and lazily created, so it is null both before the first listener and after
	 * deserialization.
	 */
	private transient PropertyChangeSupport _changeSupport;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// A fresh support is made on the first listener, which also happens after deserialization,
		// when the old listeners are gone.
		if (_changeSupport == null) {
			_changeSupport = new PropertyChangeSupport(this);
		}
		_changeSupport.addPropertyChangeListener(listener);
	}

	private void firePropertyChange(String property, Object oldValue, Object newValue) {
		// With no listener ever added, nothing is fired, but the setters still store the new
		// value.
		if (_changeSupport != null) {
			_changeSupport.firePropertyChange(property, oldValue, newValue);
		}
	}

	public Constants.PageCaptionSummary getPageCaptionSummary() {
		return _pageCaptionSummary;
	}

	public void setPageCaptionSummary(Constants.PageCaptionSummary pageCaptionSummary) {
		_pageCaptionSummary = pageCaptionSummary;
	}

	public boolean isGuidedNavigationActivated() {
		return _guidedNavigationActivated;
	}

	public void setGuidedNavigationActivated(boolean guidedNavigationActivated) {
		_guidedNavigationActivated = guidedNavigationActivated;
	}

	public boolean isSkipPreviews() {
		return _skipPreviews;
	}

	public void setSkipPreviews(boolean skipPreviews) {
		_skipPreviews = skipPreviews;
	}

	public boolean isPDFAnnotationEnabled() {
		return _pdfAnnotationEnabled;
	}

	public void setPDFAnnotationEnabled(boolean pdfAnnotationEnabled) {
		_pdfAnnotationEnabled = pdfAnnotationEnabled;
	}

	public Constants.PageDisplay getPageDisplay() {
		return _pageDisplay;
	}

	public void setPageDisplay(Constants.PageDisplay pageDisplay) {
		Constants.PageDisplay old = _pageDisplay;
		_pageDisplay = pageDisplay;
		// PropertyChangeSupport skips the event when the old and new values are equal and
		// non-null, so setting the same display twice gives one event.
		firePropertyChange(PROPERTY_PAGE_DISPLAY, old, pageDisplay);
	}

	public float getZoomMax() {
		return _zoomMax;
	}

	public void setZoomMax(float zoomMax) {
		float old = _zoomMax;
		_zoomMax = zoomMax;
		// The floats are boxed, so moving from 3f to 3f fires nothing, while moving from 3f to 4f
		// fires one event.
		firePropertyChange(PROPERTY_ZOOM_MAX, old, zoomMax);
	}

	public IssueData getIssueData() {
		return _issueData;
	}

	public void setIssueData(IssueData issueData) {
		_issueData = issueData;
	}

	public UserData getUserData() {
		return _userData;
	}

	public void setUserData(UserData userData) {
		_userData = userData;
	}

	public QuizzConnectionData getQuizzConnectionData() {
		return _quizzConnectionData;
	}

	public void setQuizzConnectionData(QuizzConnectionData quizzConnectionData) {
		_quizzConnectionData = quizzConnectionData;
	}

	public WebServerControllerListener getWebServerControllerListener() {
		return _webServerControllerListener;
	}

	public void setWebServerControllerListener(WebServerControllerListener webServerControllerListener) {
		_webServerControllerListener = webServerControllerListener;
	}
}
