package com.ralvavan.dp.reader.model.locations;

/**
 * A location made of section, spread and page numbers. Its string form is "section/spread/page".
 */
public class PagePositionLocation extends ReaderLocation {

	private static final long serialVersionUID = 1L;
	private boolean _isSectionEnabled = true;
	private int _numSection;
	private int _numSpread;
	private int _numPage;

	/**
	 * Constructor with location type
	 *
	 * @param locationType
	 */
	public PagePositionLocation(int locationType) {
		super(locationType);
	}

	/**
	 * Constructor with section, spread and page
	 *
	 * @param numSection the section
	 * @param numSpread  the spread
	 * @param numPage    the page
	 */
	public PagePositionLocation(int numSection, int numSpread, int numPage) {
		super(ReaderLocation.LOCATION_TYPE_PAGE_POSITION);

		_numSection = numSection;
		_numSpread = numSpread;
		_numPage = numPage;
	}

	/**
	 * Constructor with location type indicate if the section is enabled or not
	 * @param locationType
	 * @param isSectionEnabled
	 */
	public PagePositionLocation(int locationType, boolean isSectionEnabled) {
		super(locationType);
		_isSectionEnabled = isSectionEnabled;
	}

	@Override
	public void setLocation(String location) {

		// A null leaves all the previous values unchanged.
		if (location == null) {
			return;
		}

		// Missing trailing parts keep their old values. For example, "3/1" sets section 3 and
		// spread 1 but leaves the page as it was. A part that is not a number throws
		// NumberFormatException after earlier parts have already been assigned.
		String[] s = location.split("/");

		if (s.length > 0) {
			_numSection = Integer.parseInt(s[0]);
		}

		if (s.length > 1) {
			_numSpread = Integer.parseInt(s[1]);
		}

		if (s.length > 2) {
			_numPage = Integer.parseInt(s[2]);
		}

	}

	@Override
	public String getLocation() {
		// Rebuilt from the numbers, so the numeric constructor and the setters are encoded too.
		return getPath();
	}

	public int getNumSection() {
		return _numSection;
	}

	public void setNumSection(int numSection) {
		_numSection = numSection;
	}

	public int getNumSpread() {
		return _numSpread;
	}

	public void setNumSpread(int numSpread) {
		this._numSpread = numSpread;
	}

	public int getNumPage() {
		return _numPage;
	}

	public void setNumPage(int numPage) {
		_numPage = numPage;
	}

	public String getPath() {
		return String.format("%d/%d/%d", _numSection, _numSpread, _numPage);
	}


	@Override
	public String toString() {
		return "PagePositionLocation [numSection=" + _numSection + ", numSpread=" + _numSpread + ", numPage=" + _numPage
				+ "]";
	}

	/**
	 * Compares only the three numbers and ignores the section flag. hashCode is
	 * not overridden to match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof PagePositionLocation) {
			PagePositionLocation other = (PagePositionLocation) o;
			return (_numSection == other._numSection && _numPage == other._numPage && _numSpread == other._numSpread);
		}

		return false;
	}

	@Override
	public PagePositionLocation clone() {
		PagePositionLocation copy = new PagePositionLocation(_numSection, _numSpread, _numPage);
		copy._isSectionEnabled = _isSectionEnabled;
		return copy;
	}

	public boolean isSectionEnabled() {
		return _isSectionEnabled;
	}

	public void isSectionEnabled(boolean isSectionEnabled) {
		_isSectionEnabled = isSectionEnabled;
	}

	public PagePositionLocation getInternalLocation() {
		// With no converter registered, returns this very instance. Otherwise the cast assumes the
		// converter returns a PagePositionLocation.
		return _converter != null ? (PagePositionLocation) _converter.convert(this) : this;
	}
}
