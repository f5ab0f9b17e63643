/*
 * A SAX handler that reads the language settings. A languages tag gives the default from its
 * attribute, and each language tag opens a buffer that collects text until the next closing tag,
 * which stores the trimmed text. The end of the document sets the finished flag the caller checks.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the languages of the application settings file:
 * {@code <languages default="fr"><language>fr</language>...</languages>}, the default one and the
 * ones authorized (none: every language is).
 */
public class ApplicationConfigurationDocumentHandler extends DefaultHandler {

	private static final String LANGUAGES_TAG = "languages";
	private static final String LANGUAGE_TAG = "language";
	private static final String DEFAULT_ATTRIBUTE = "default";

	private boolean _parsingFinished = false;
	private String _languageDefault;
	private final List<String> _languagesAuthorized = new ArrayList<String>();
	private StringBuilder _text;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Without namespace awareness the parser leaves localName empty, so the qualified name is
		// used instead.
		String name = localName.isEmpty() ? qName : localName;
		if (LANGUAGES_TAG.equals(name)) {
			// This is null when the attribute is absent, and a later languages tag overwrites it.
			_languageDefault = attributes.getValue(DEFAULT_ATTRIBUTE);
		} else if (LANGUAGE_TAG.equals(name)) {
			_text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// _text is non-null only after a language start tag, so text from other elements is
		// dropped.
		if (_text != null) {
			_text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_text != null) {
			// Trimming turns "<language> fr </language>" into "fr". Clearing _text keeps later
			// closing tags from adding it again.
			_languagesAuthorized.add(_text.toString().trim());
			_text = null;
		}
	}

	@Override
	public void endDocument() {
		// This stays false if parsing throws before the end, so callers can tell a partial read.
		_parsingFinished = true;
	}

	public boolean isParsingFinished() {
		return _parsingFinished;
	}

	public String getLanguageDefault() {
		return _languageDefault;
	}

	public List<String> getLanguagesAuthorized() {
		return _languagesAuthorized;
	}
}
