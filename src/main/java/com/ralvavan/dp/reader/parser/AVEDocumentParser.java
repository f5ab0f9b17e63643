/*
 * Parses a document folder's document.xml with SAX and returns the resulting AVEDocument, leaving
 * element handling and index tracking to subclasses. The constructor takes the folder containing
 * document.xml as the document root and eagerly loads each readable file in its "fonts" subfolder
 * as a Typeface, keyed by file name. getFontPath matches font names from the document against
 * those keys. parseDocument opens the XML stream, and startDocument creates the AVEDocument.
 * registerAnchor stamps anchors with the subclass's current article and page indices. Parse
 * problems are logged with the best location available.
 */
package com.ralvavan.dp.reader.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for document parsers. It loads the document's fonts and parses
 * the document.xml file, and lets concrete subclasses handle the conversion
 * of raw data in values.
 */
public abstract class AVEDocumentParser extends DefaultHandler implements
		ParserChainElement {

	/**
	 * Created fresh in startDocument, so registerAnchor and subclasses can use it only once
	 * parsing has started.
	 */
	protected AVEDocument _aveDocument;

	/** use this string to be able to load fonts */
	protected String _fontFolderPath = null;
	/**
	 * Keys are full file names including extensions; null when the fonts folder does not exist.
	 */
	protected HashMap<String, Typeface> _fonts = null;

	/**
	 * Supplied by the SAX parser before parsing; logError prefers it for the current file, line
	 * and column.
	 */
	private Locator _locator;

	/** the path to the document.xml file */
	private String _documentXMLPath;

	/** the path to the document root folder */
	protected String _documentPath;

	protected Context _context;

	protected Options _options;

	/**
	 * Initializes this parser. The options aren't copied but stored directly.
	 * Caller should not alter these options.
	 * 
	 * @param context
	 * @param documentXmlPath
	 * @param options
	 */
	public AVEDocumentParser(Context context, String documentXmlPath, Options options) {
		_documentXMLPath = documentXmlPath;
		// For example, "/sdcard/doc/document.xml" gives the root "/sdcard/doc".
		_documentPath = new File(_documentXMLPath).getParent();
		_context = context.getApplicationContext();
		// A null options argument is replaced by defaults, so _options is never null afterwards.
		_options = options == null ? new Options() : options;
		loadFonts();
	}

	/**
	 * This base parser is the top of the parser chain: it is its own root and has no parent.
	 */
	@Override
	public ParserChainElement getRootParser() {
		return this;
	}

	@Override
	public ParserChainElement getParentParser() {
		return null;
	}

	private void loadFonts() {
		// The trailing slash lets file names from the folder be appended directly.
		_fontFolderPath = _documentPath + "/fonts/";
		File fontFolder = new File(_fontFolderPath);
		if (fontFolder.exists() == false) {
			// A null path and a null map mean no fonts, which makes getFontPath return "".
			_fontFolderPath = null;
		} else {
			_fonts = new HashMap<String, Typeface>();
			String[] filesInFontDirectory = fontFolder.list();
			for (int i = 0; i < filesInFontDirectory.length; ++i) {
				if (filesInFontDirectory[i] != null) {
					try {
						Typeface typeface = Typeface
								.createFromFile(_fontFolderPath + filesInFontDirectory[i]);
						_fonts.put(filesInFontDirectory[i], typeface);
					} catch (Exception e) {
						Log.e("AveDocumentParser", "can not load font "
								+ _fontFolderPath + filesInFontDirectory[i]);
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	protected String getFontPath(String configFont) {
		String fontPath = "";

		if (_fonts != null) {

			List<String> potentialFont = new ArrayList<String>();
			Iterator<String> it = _fonts.keySet().iterator();

			while (it.hasNext()) {
				String fontName = it.next();
				// Removes every occurrence of these extensions and "-Pro"/"-pro", wherever they
				// appear, so "Helvetica-Pro.otf" becomes "Helvetica".
				String fontFileName = fontName.replace(".ttf", "")
						.replace(".otf", "").replace("-Pro", "")
						.replace("-pro", "").replace(".ttc", "")
						.replace(".pfb", "").replace(".pfm", "")
						.replace(".dfont", "").replace(".pfa", "")
						.replace(".afm", "");

				// A case-insensitive exact match wins at once and stops the scan.
				if (fontFileName.equalsIgnoreCase(configFont)) {
					fontPath = _fontFolderPath + fontName;
					break;
				} else if (fontFileName.toLowerCase().startsWith(
						configFont.toLowerCase())
						|| (configFont.toLowerCase().startsWith(fontFileName
								.toLowerCase()))) {
					// A prefix match in either direction is a candidate; for example, "Helvetica"
					// matches a requested "Helvetica Bold".
					potentialFont.add(fontName);
				} else {
					// Otherwise each space-separated word contained in the request adds the file
					// again, so one file can appear several times.
					String[] fontParts = fontFileName.split(" ");
					for (String part : fontParts) {
						if (configFont.toLowerCase().contains(
								part.toLowerCase())) {
							potentialFont.add(fontName);
						}
					}
				}
			}

			// Candidates are used only when no exact match set fontPath.
			if (TextUtils.isEmpty(fontPath) && !potentialFont.isEmpty()) {

				if (potentialFont.size() == 1) {
					fontPath = _fontFolderPath + potentialFont.get(0);
					return fontPath;
				}
				
				// With several candidates the first is taken, and its order follows HashMap key
				// iteration, not file names.
				fontPath = _fontFolderPath + potentialFont.get(0);

			}
		}

		return fontPath;
	}

	/**
	 * Parses the document and returns the created document.
	 * 
	 * @return the parsed document
	 */
	public AVEDocument parseDocument() {
		InputStream documentXmlStream = null;
		try {
			documentXmlStream = InputStreamFactory.getInstance()
					.createInputStream(_documentXMLPath);
			return parseDocument(documentXmlStream);
		} finally {
			// The stream is closed even when parsing throws.
			IOUtils.closeQuietly(documentXmlStream);
		}
	}

	private AVEDocument parseDocument(InputStream documentXmlStream) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Disables resolution of external entities, so the XML cannot pull in other files
			// through them.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features; keep its defaults
		}
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			sp.parse(documentXmlStream, this);
		} catch (Exception e) {
			// Every failure is logged as fatal and not rethrown; the caller gets null if
			// startDocument never ran, or otherwise a partly built document.
			logError(0, e);
			e.printStackTrace();
		}
		return _aveDocument;
	}

	/**
	 * Creates the document prior to parsing any tag.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// Creates the main document.
		_aveDocument = new AVEDocument(_documentPath);

	}

	public abstract Page getCurrentPage();

	public void registerAnchor(Anchor anchor) {
		// The indices come from the subclass at the moment of the call, so anchors must be
		// registered while their page is current.
		anchor.setArticleIndex(getCurrentArticleIndex());
		anchor.setPageIndexInArticle(getCurrentPageInArticleIndex());
		_aveDocument.getAnchors().put(anchor.getName(), anchor);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		_locator = locator;
	}

	void logError(int level, Exception exception, String fileName, int line,
			int column) {
		StringBuilder messageBuilder = new StringBuilder();

		// Appends the level: 0 fatal, 1 recoverable, 2 warning.
		switch (level) {
		// Levels other than 0, 1 and 2 add no label to the message.
		case 0:
			messageBuilder.append("Fatal error");
			break;

		case 1:
			messageBuilder.append("Recoverable error");
			break;

		case 2:
			messageBuilder.append("Warning");
			break;
		}

		messageBuilder.append(" while parsing document : ");
		messageBuilder.append(fileName);

		if (line > 0 && column > 0) {
			messageBuilder.append(" line ");
		}
		messageBuilder.append(line);
		messageBuilder.append(", column ");
		messageBuilder.append(column);

		Log.e("AVEDocumentParser", messageBuilder.toString());
	}

	void logError(int level, Exception exception) {
		// Falls back to the exception's own location, then to the document path with -1 positions.
		if (_locator != null) {
			logError(level, exception, _locator.getSystemId(),
					_locator.getLineNumber(), _locator.getColumnNumber());
		} else {
			if (exception instanceof SAXParseException) {
				SAXParseException se = (SAXParseException) exception;
				logError(level, exception, se.getSystemId(),
						se.getLineNumber(), se.getColumnNumber());
			} else {
				logError(level, exception, _documentXMLPath, -1, -1);
			}
		}
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Logged only when debugging and never rethrown, so parsing continues after a warning.
		if (EngineFlags.DEBUG) {
			logError(2, e);
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		if (EngineFlags.DEBUG) {
			logError(1, e);
		}
	}

	public static class Options {

		public boolean uniformSizeInScreenFrame = false;
	}

    public abstract int getCurrentArticleIndex();

    public abstract int getCurrentPageInArticleIndex();

}
