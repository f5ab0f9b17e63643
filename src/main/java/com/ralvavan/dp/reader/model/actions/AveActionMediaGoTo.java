package com.ralvavan.dp.reader.model.actions;

/**
 * Moves the media (video) given by the content id to a position, playing or not.
 */
public class AveActionMediaGoTo extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored for the media element. This action does nothing with it itself.
	 */
	private int _targetPosition;
	private boolean _playing;
	private boolean _allowedFullScreen;

	public void setTargetPosition(int targetPosition) {
		_targetPosition = targetPosition;
	}

	public void setPlaying(boolean playing) {
		_playing = playing;
	}

	public void setAllowedFullScreen(boolean allowedFullScreen) {
		_allowedFullScreen = allowedFullScreen;
	}
}
