package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.File;
import java.io.Serializable;

/**
 * An image: its file (or, for a pan-zoom image, the folder of its tiles and the name of the full
 * image in it) and thumbnail, the part of it shown (fractions), its captions, a Ken Burns motion,
 * and the tiles' format and full size.
 */
public class LEImageDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * A slow pan and zoom over the image, between two frames (in pixels, or as fractions of the
	 * image) or by an amplitude, with a curve, a fit mode, a delay and a duration (ms).
	 */
	public static class KenBurnsDescription implements Serializable {

		private static final long serialVersionUID = 1L;

		private int _curve;
		private int _mode;
		private long _delay;
		private long _duration;
		private float _amplitude;
		/**
		 * Four values in the order left, top, right, bottom. toRectF reads indexes 0 to 3, so a
		 * shorter array throws.
		 */
		private float[] _startFrame;
		private float[] _endFrame;
		/**
		 * Picks the getter pair that returns the frames: the plain pair when false, the Rel pair
		 * when true. The other pair always returns null.
		 */
		private boolean _relativeFrames;

		/**
		 * @param startFrame left, top, right, bottom, or null
		 * @param relativeFrames true when the frames are fractions of the image
		 */
		public KenBurnsDescription(int curve, int mode, long delay, long duration, float amplitude, float[] startFrame,
				float[] endFrame, boolean relativeFrames) {
			_curve = curve;
			_mode = mode;
			_delay = delay;
			_duration = duration;
			_amplitude = amplitude;
			_startFrame = startFrame;
			_endFrame = endFrame;
			_relativeFrames = relativeFrames;
		}

		private static RectF toRectF(float[] frame) {
			// A new RectF on each call, so callers may change it without touching the stored
			// frame. A null frame gives null.
			return frame == null ? null : new RectF(frame[0], frame[1], frame[2], frame[3]);
		}

		public int getKenBurnsCurve() {
			return _curve;
		}

		public int getKenBurnsMode() {
			return _mode;
		}

		public long getKenBurnsDelay() {
			return _delay;
		}

		public long getKenBurnsDuration() {
			return _duration;
		}

		public float getKenBurnsAmplitude() {
			return _amplitude;
		}

		public RectF getKenBurnsStartFrame() {
			return _relativeFrames ? null : toRectF(_startFrame);
		}

		public RectF getKenBurnsEndFrame() {
			return _relativeFrames ? null : toRectF(_endFrame);
		}

		public RectF getKenBurnsRelStartFrame() {
			return _relativeFrames ? toRectF(_startFrame) : null;
		}

		public RectF getKenBurnsRelEndFrame() {
			return _relativeFrames ? toRectF(_endFrame) : null;
		}
	}

	private FileSource _fileSource;
	private FileSource _thumbSource;
	private String _fileName;
	/**
	 * All of the image by default. The left half would be 0, 0, 0.5, 1.
	 */
	private float[] _relativeContentRect = new float[] { 0, 0, 1, 1 };
	private KenBurnsDescription _kenBurnsDescription;
	private boolean _transparentInLayout;
	private boolean _showedCaption;
	/**
	 * Never null, because setCaptions turns null into an empty string. The full-screen caption can
	 * stay null.
	 */
	private String _caption = "";
	private String _fullScreenCaption;
	private int _cellBackgroundColor;
	private boolean _backgroundEnrichment;
	/**
	 * Only setPanZoom turns this on, and nothing turns it off.
	 */
	private boolean _panZoom;
	private String _pzReelImageFormat;
	private String _tilesExtension;
	private int _pzTileWidth;
	private int _pzWidth;
	private int _pzHeight;
	/**
	 * Null unless set.
	 */
	private String _galleryGroup;

	public FileSource getFileSource() {
		return _fileSource;
	}

	public FileSource getThumbSource() {
		return _thumbSource;
	}

	/**
	 * @param fileName for a pan-zoom image, the name of the full image in the folder of the file
	 *            source; else null
	 */
	public void setSources(FileSource fileSource, FileSource thumbSource, String fileName) {
		_fileSource = fileSource;
		_thumbSource = thumbSource;
		// Null for an image that is not pan-zoom.
		_fileName = fileName;
	}

	public String getFileName() {
		return _fileName;
	}

	/** The named file in the folder of the file source. */
	public String getFilePath() {
		// Needs a file source; meant for pan-zoom images, whose file name setSources sets. A
		// folder "/a/tiles" and name "full.jpg" give "/a/tiles/full.jpg".
		return _fileSource.getAbsoluteFilePath() + File.separator + _fileName;
	}

	/** The part of the image shown, as fractions of it; all of it by default. */
	public RectF getRelativeContentRect() {
		// A new RectF on each call, built from the stored fractions.
		return new RectF(_relativeContentRect[0], _relativeContentRect[1], _relativeContentRect[2],
				_relativeContentRect[3]);
	}

	public void setRelativeContentRect(float left, float top, float right, float bottom) {
		// The values are not checked; the class treats them as fractions of the image.
		_relativeContentRect = new float[] { left, top, right, bottom };
	}

	public KenBurnsDescription getKenBurnsDescription() {
		return _kenBurnsDescription;
	}

	public void setKenBurnsDescription(KenBurnsDescription kenBurnsDescription) {
		_kenBurnsDescription = kenBurnsDescription;
	}

	public boolean isTransparentInLayout() {
		return _transparentInLayout;
	}

	/**
	 * @param backgroundEnrichment true when the image is part of the page background, read
	 *            through the document's streams like the pages
	 */
	public void setDisplay(boolean transparentInLayout, int cellBackgroundColor, boolean backgroundEnrichment) {
		_transparentInLayout = transparentInLayout;
		_cellBackgroundColor = cellBackgroundColor;
		_backgroundEnrichment = backgroundEnrichment;
	}

	public boolean isShowedCaption() {
		return _showedCaption;
	}

	public String getCaption() {
		return _caption;
	}

	/** The group of a gallery image, or null. */
	public String getGalleryGroup() {
		return _galleryGroup;
	}

	public void setGalleryGroup(String galleryGroup) {
		_galleryGroup = galleryGroup;
	}

	public String getFullScreenCaption() {
		return _fullScreenCaption;
	}

	public void setCaptions(boolean showedCaption, String caption, String fullScreenCaption) {
		_showedCaption = showedCaption;
		// A null caption is stored as empty, but the full-screen caption is stored as given.
		_caption = caption == null ? "" : caption;
		_fullScreenCaption = fullScreenCaption;
	}

	public int getCellBackgroundColor() {
		return _cellBackgroundColor;
	}

	public boolean isBackgroundEnrichment() {
		return _backgroundEnrichment;
	}

	public boolean isPanZoom() {
		return _panZoom;
	}

	/**
	 * Makes the image a pan-zoom one: tiles of a width and an extension, and the full image (the
	 * reel) of a format and a size.
	 */
	public void setPanZoom(int tileWidth, String tilesExtension, String reelImageFormat, int width, int height) {
		// Once set, pan-zoom stays on for this description.
		_panZoom = true;
		_pzTileWidth = tileWidth;
		_tilesExtension = tilesExtension;
		_pzReelImageFormat = reelImageFormat;
		_pzWidth = width;
		_pzHeight = height;
	}

	public String getPZReelImageFormat() {
		return _pzReelImageFormat;
	}

	public String getTilesExtension() {
		return _tilesExtension;
	}

	public int getPZTileWidth() {
		return _pzTileWidth;
	}

	/** The full size of a pan-zoom image. */
	public Rect getPZSizeToApply() {
		// 0 by 0 until setPanZoom. A width of 4000 and a height of 3000 give Rect(0, 0, 4000,
		// 3000).
		return new Rect(0, 0, _pzWidth, _pzHeight);
	}
}
