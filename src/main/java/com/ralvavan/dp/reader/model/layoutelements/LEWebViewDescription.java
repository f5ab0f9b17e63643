package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A web view: its page (a file or folder of the document, or a URL), what the reader lets it do
 * (scale, scroll, scroll its content), an image shown until it is loaded, the zones of the page
 * that scroll by themselves, and the action lists its page runs by key.
 */
public class LEWebViewDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * A zone of the page (fractions of the page, or of its parent zone's content) that takes the
	 * scrolls of some directions.
	 */
	public static class ScrollableZone implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The directions a zone scrolls to. */
		public static class Dir implements Serializable {

			private static final long serialVersionUID = 1L;

			/**
			 * equals compares the four flags, so a new Dir with the same flags equals one of
			 * these.
			 */
			public static final Dir NONE = new Dir(false, false, false, false);
			/**
			 * VERTICAL sets bottom and top, HORIZONTAL right and left.
			 */
			public static final Dir VERTICAL = new Dir(false, true, false, true);
			public static final Dir HORIZONTAL = new Dir(true, false, true, false);
			public static final Dir BOTH = new Dir(true, true, true, true);

			public final boolean _right;
			public final boolean _bottom;
			public final boolean _left;
			public final boolean _top;

			public Dir(boolean right, boolean bottom, boolean left, boolean top) {
				_right = right;
				_bottom = bottom;
				_left = left;
				_top = top;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof Dir)) {
					return false;
				}
				Dir other = (Dir) o;
				return _right == other._right && _bottom == other._bottom && _left == other._left && _top == other._top;
			}

			@Override
			public int hashCode() {
				// One bit per flag (right 1, bottom 2, left 4, top 8), so the 16 combinations hash
				// apart; BOTH gives 15, NONE 0.
				return (_right ? 1 : 0) + (_bottom ? 2 : 0) + (_left ? 4 : 0) + (_top ? 8 : 0);
			}

			@Override
			public String toString() {
				return "Dir [right=" + _right + ", bottom=" + _bottom + ", left=" + _left + ", top=" + _top + "]";
			}
		}

		/**
		 * parentId is null for a zone of the page itself.
		 */
		public String elementId;
		public String parentId;
		/**
		 * The four numbers of the tag's frame, in that order.
		 */
		public float x1;
		public float y1;
		public float x2;
		public float y2;
		/**
		 * Never null from the parser: an unknown or missing direction gives NONE.
		 */
		public Dir dir;

		public ScrollableZone(String elementId, String parentId, float x1, float y1, float x2, float y2, Dir dir) {
			this.elementId = elementId;
			this.parentId = parentId;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.dir = dir;
		}
	}

	private FileSource _fileSource;
	/**
	 * False when the tag has no preload attribute.
	 */
	private boolean _requestedPreload;
	private boolean _canScale;
	private boolean _canScroll;
	private boolean _canScrollContent;
	private boolean _backgroundTransparent;
	private LEImageDescription _alternateImageDescription;
	/**
	 * Filled by the element's scrollZone tags; never null.
	 */
	private List<ScrollableZone> _scrollableZones = new ArrayList<ScrollableZone>();

	public FileSource getFileSource() {
		return _fileSource;
	}

	public void setFileSource(FileSource fileSource, boolean requestedPreload) {
		_fileSource = fileSource;
		_requestedPreload = requestedPreload;
	}

	/** True when the page loads with its element rather than when it is shown. */
	public boolean hasRequestedPreload() {
		return _requestedPreload;
	}

	public void setAbilities(boolean canScale, boolean canScroll, boolean canScrollContent, boolean backgroundTransparent) {
		_canScale = canScale;
		_canScroll = canScroll;
		_canScrollContent = canScrollContent;
		_backgroundTransparent = backgroundTransparent;
	}

	public boolean canScale() {
		return _canScale;
	}

	public boolean canScroll() {
		return _canScroll;
	}

	public boolean canScrollContent() {
		return _canScrollContent;
	}

	public boolean isBackgroundTransparent() {
		return _backgroundTransparent;
	}

	public boolean isAlternativeImageEnabled() {
		// Enabled only when the tag has an alternateImage attribute.
		return _alternateImageDescription != null;
	}

	public LEImageDescription getAlternateImageDescription() {
		return _alternateImageDescription;
	}

	public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
		_alternateImageDescription = alternateImageDescription;
	}

	public List<ScrollableZone> getScrollableZones() {
		return _scrollableZones;
	}

	/** The actions of a key, or null. */
	public List<AveActionDescription> getAveActionsList(String key) {
		// The keys are those of the element's actionList tags.
		return getAveActionList(key);
	}
}
