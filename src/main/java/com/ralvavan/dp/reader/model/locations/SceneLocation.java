package com.ralvavan.dp.reader.model.locations;

/**
 * A location given by a scene id. Its string form is the scene id itself.
 */
public class SceneLocation extends ReaderLocation {

	private static final long serialVersionUID = 1L;

	private String _sceneId;

	public SceneLocation(int locationType) {
		super(locationType);
	}

	@Override
	public void setLocation(String location) {
		// Stored as given, null included; getLocation gives back the same string.
		_sceneId = location;
	}

	@Override
	public String getLocation() {
		return _sceneId;
	}

	public String getSceneId() {
		return _sceneId;
	}
}
