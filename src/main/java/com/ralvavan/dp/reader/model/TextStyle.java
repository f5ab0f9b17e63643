/*
 * Holds one text style's font, colour, alignment, size and spacing values and renders them as
 * inline HTML style attributes or CSS declarations, with the pixel sizes multiplied by the text
 * scale. setTextFont also builds an @font-face rule pointing at a local font file. setTextColor
 * turns #AARRGGBB input into a CSS rgba() value, so the colour string can be inserted into styles
 * as given.
 */
package com.ralvavan.dp.reader.model;

import android.text.TextUtils;

public class TextStyle {

	private String _name;
	private String _textFont;
	private String _fontPath;
	/**
	 * Stays empty until setTextFont receives a non-empty font path.
	 */
	private String _fontFaceCssDeclaration = "";
	private String _textColor = "#000000";
	private String _textAlignment = "left";
	private float _textSize;
	private float _characterSpacing = 0;
	private float _lineSpacing = 0;
    /**
     * Multiplies font size, letter spacing and line height in every generated style; 1 leaves them
     * unchanged.
     */
    private double _textScale = 1;    //default value = 1

	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * @return the textFont
	 */
	public String getTextFont() {
		return _textFont;
	}

	/**
	 * @param textFont
	 *            the textFont to set
	 */
	public void setTextFont(String textFont, String fontPath) {
		// The name is stored before the declaration is built because buildFontFaceCssDeclaration
		// reads _textFont. A null or empty path keeps the previous path and @font-face rule.
		this._textFont = textFont;
		if (!TextUtils.isEmpty(fontPath)) {
			_fontPath = fontPath;
			buildFontFaceCssDeclaration(fontPath);
		}
	}

	/**
	 * @return the textAlignment
	 */
	public String getTextAlignment() {
		return _textAlignment;
	}

	/**
	 * @param textAlignment
	 *            the textAlignment to set
	 */
	public void setTextAlignment(String textAlignment) {
		_textAlignment = textAlignment;
	}

	public String getHTMLAlignement() {
		// Maps "justified" to the CSS keyword "justify" and passes every other value through; the
		// alignment must not be null.
		return (_textAlignment.contentEquals("justified") ? "justify" : _textAlignment);
	}

	/**
	 * @return the textSize
	 */
	public float getTextSize() {
		return _textSize;
	}

	/**
	 * @param textSize
	 *            the textSize to set
	 */
	public void setTextSize(float textSize) {
		_textSize = textSize;
	}

	/**
	 * @return the lineSpacing
	 */
	public float getLineSpacing() {
		return _lineSpacing;
	}

	/**
	 * @param lineSpacing
	 *            the lineSpacing to set
	 */
	public void setLineSpacing(float lineSpacing) {
		_lineSpacing = lineSpacing;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "TextStyle [name=" + _name + ", textFont=" + _textFont + ", textAlignment=" + _textAlignment + ", textSize=" + _textSize
				+ ", lineSpacing=" + _lineSpacing + "]";
	}

	public void setTextColor(String strTextColor) {
		int len = 9;
		// Only 9-character strings starting with '#' are converted, read as #AARRGGBB: "#80FF0000"
		// becomes "rgba(255, 0, 0, 0.5019608)". Other strings such as "#FF0000", and null, are
		// stored unchanged. Non-hex digits make Integer.decode throw NumberFormatException.
		if(strTextColor != null && strTextColor.length() == len){
			if(strTextColor.charAt(0) == '#'){
				String color = strTextColor.substring(1);
				String[] grpStr = splitEveryNthCharacter(color, 2);
				int alpha = Integer.decode("#" + grpStr[0]);
				int r = Integer.decode("#" + grpStr[1]);
				int g = Integer.decode("#" + grpStr[2]);
				int b = Integer.decode("#" + grpStr[3]);
				strTextColor = "rgba(" + r + ", " + g + ", " + b + ", " + (alpha / 255.0f) + ")";
			}
		}
		_textColor = strTextColor;
	}

	private String[] splitEveryNthCharacter(String text, int n){
		// Cuts text into n-character chunks with any remainder in the last one, so "80FF0000" with
		// n 2 gives ["80", "FF", "00", "00"]. The last chunk is filled after the loop, so text
		// must not be empty.
		String[] output = new String[(int)Math.ceil((double)text.length() / n)];
		int startIndex = 0;
		int arrayTrim = output.length - 1;
	    for(int i = 0; i < arrayTrim; i++){
	    	String substring = text.substring(startIndex, startIndex + n);
	    	output[i] = substring;
	    	startIndex += n;
	    }
	    String substring = text.substring(startIndex);
	    output[arrayTrim] = substring;
	    return output;
	}

	/**
	 * @return the textColor
	 */
	public String getTextColor() {
		return _textColor;
	}

	public void setKern(float kerning) {
		_characterSpacing = kerning;
	}

	public float getKern() {
		return _characterSpacing;
	}
	
	public String getFontPath() {
		return _fontPath;
	}

	/**
	 * This method converts the TxtStyle properties to HTML attributes<br>
	 */
	public String toHtmlStyleAttibute() {
		String style = "style=\"";
		style += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
		// Line height is font size plus line spacing, both scaled: size 12, spacing 2 and scale
		// 1.5 give font-size 18.0px and line-height 21.0px.
		style += "font-size:" + _textSize*_textScale + "px; ";
		style += "color:" + _textColor + "; ";
		style += "letter-spacing:" + _characterSpacing*_textScale+ "px; ";
		style += "line-height:" + (_textSize + _lineSpacing) * _textScale+ "px; ";
		style += "\"";
		return style;
	}
	
	/**
	 * This method converts the TxtStyle properties to HTML attributes<br>
	 * Passe in parameter the rules for undelined and line-through
	 */
	public String toHtmlStyleAttibute(String textRules) {
		// textRules is inserted first, unescaped. This variant adds 5 px to the line height before
		// scaling, so the same values give 28.5px.
		String style = "style=\"" + textRules + " ";
		style += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
		style += "font-size:" + _textSize*_textScale + "px; ";
		style += "color:" + _textColor + "; ";
		style += "letter-spacing:" + _characterSpacing*_textScale + "px; ";
		style += "line-height:" + (5 + _textSize + _lineSpacing)*_textScale + "px; ";
		style += "\"";
		return style;
	}

    /**
     * This method converts the TxtStyle properties to CSS attributes<br>
     *
     * @parameter textRules
     *            Styles : BOLD, ITALIC, NORMAL, UNDERLINED, ...
     *
     * @return style
     *            Css styles for (+) rules
     *
     */
    public String toCSSAttibute(String textRules) {
        // Unlike the HTML variants, returns bare declarations without the style attribute wrapper
        // and includes text-align.
        String style = "";
        style += textRules + " ";
        style += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
        style += "font-size:" + _textSize * _textScale + "px; ";
        style += "color:" + _textColor + "; ";
        style += "text-align:" + getHTMLAlignement()  + "; ";
        style += "letter-spacing:" + _characterSpacing * _textScale + "px; ";
        style += "line-height:" + (5 + _textSize + _lineSpacing) * _textScale + "px; ";

        return style;
    }
	
	/*
	 * This method will encapsulate the text with the alignement - Need to be improve  
	 */
	public static String applyAlignmentOnSpan(TextStyle style,String text) {
		String stylePara = "<p style=\"text-align:" + style.getHTMLAlignement()+";\"  >";
		// Finds the end of the first tag starting with "<spa" and the next "</span", then wraps
		// the text between them in a paragraph with the style's alignment, so "<span>Hi</span>"
		// becomes "<span><p style=...>Hi</p></span>". With no closing tag after it, substring
		// throws.
		int startSpan = text.indexOf(">", text.indexOf("<spa")+1)+1;
		int endSpan = text.indexOf("</span",startSpan);
		String subString = text.substring(0, startSpan);
		subString += stylePara;
		subString += text.substring(startSpan, endSpan);
		subString += "</p>";
		subString += text.substring(endSpan);
		return subString;	 
	}

	private void buildFontFaceCssDeclaration(String fontPath) {
		StringBuilder builder = new StringBuilder();
		builder.setLength(0);
		_fontFaceCssDeclaration = builder.append(" @font-face {")
				.append(" font-family: \"").append(_textFont).append("\";")
				.append(" src: url(\"").append("file://").append(fontPath).append("\"); } ").toString();

	}
	
	public String getFontFaceCSSDeclaration() {
		return _fontFaceCssDeclaration;
	}

    public double getTextScale() {
        return _textScale;
    }

    public void setTextScale(double textScale) {
        this._textScale = textScale;
    }
}
