package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The transition shown when the pager leaves a page: its kind, a fade, and the parallax that moves
 * the page's elements meanwhile.
 */
public class PageTransition implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum TransitionType {
		NONE, PUSH, REVEAL, MOVE_IN, DISSOLVE, CROSSFADE, FADE_THROUGH_BLACK, PAGE_CURL, PAGE_CURL_REVERSE, FLIP
	}

	public enum ParallaxType {
		NONE, SIMPLE, DOUBLE, MULTIPLE
	}

	/** A parallax kind and its amplitude, a fraction of the scroll. */
	public static class ParallaxItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private ParallaxType _type = ParallaxType.NONE;
		private float _amplitude;

		public ParallaxItem(ParallaxType type, float amplitude) {
			_type = type;
			_amplitude = amplitude;
		}

		public ParallaxType getType() {
			return _type;
		}

		public float getAmplitude() {
			return _amplitude;
		}
	}

	private TransitionType _type = TransitionType.NONE;
	private boolean _useFade;
	private ParallaxItem _parallaxItem;

	public PageTransition(TransitionType type, boolean useFade, ParallaxItem parallaxItem) {
		_type = type;
		_useFade = useFade;
		_parallaxItem = parallaxItem;
	}

	public TransitionType getType() {
		return _type;
	}

	public boolean isUseFade() {
		return _useFade;
	}

	public ParallaxItem getParallaxItem() {
		return _parallaxItem;
	}
}
