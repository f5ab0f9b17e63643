package com.ralvavan.dp.reader.model.gallery;

import android.graphics.Color;

import java.io.Serializable;

/**
 * The look of the gallery: colours, background image, height of the group strip and the slider's
 * images and width (dp). Image paths are absolute.
 */
public class AVEGalleryDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both background colours start black; the background image stays null until set.
	 */
	private int _backgroundColor = Color.BLACK;
	private String _backgroundImage;
	private int _fullScreenBackgroundColor = Color.BLACK;
	/**
	 * The groups height and the slider width are 0 until set.
	 */
	private int _groupsHeight;
	private String _sliderImageCursor;
	private String _sliderImageLeft;
	private String _sliderImageRight;
	private int _sliderWidth;

	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	public String getBackgroundImage() {
		return _backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		_backgroundImage = backgroundImage;
	}

	public int getFullScreenBackgroundColor() {
		return _fullScreenBackgroundColor;
	}

	public void setFullScreenBackgroundColor(int fullScreenBackgroundColor) {
		_fullScreenBackgroundColor = fullScreenBackgroundColor;
	}

	public int getGroupsHeight() {
		return _groupsHeight;
	}

	public void setGroupsHeight(int groupsHeight) {
		_groupsHeight = groupsHeight;
	}

	public String getSliderImageCursor() {
		return _sliderImageCursor;
	}

	public String getSliderImageLeft() {
		return _sliderImageLeft;
	}

	public String getSliderImageRight() {
		return _sliderImageRight;
	}

	/** The slider's images; one not given is an empty path (GalleryActivity then uses the plain slider). */
	public void setSliderImages(String cursor, String left, String right) {
		// Null becomes an empty path, so the getters never return null once this has run. Before
		// it is called they return null.
		_sliderImageCursor = cursor != null ? cursor : "";
		_sliderImageLeft = left != null ? left : "";
		_sliderImageRight = right != null ? right : "";
	}

	public int getSliderWidth() {
		return _sliderWidth;
	}

	public void setSliderWidth(int sliderWidth) {
		_sliderWidth = sliderWidth;
	}
}
