package com.ralvavan.dp.reader.parser;

import android.content.Context;

import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the document.xml of an issue that is one PDF file: the root names the file, its page count
 * and page size, and the patterns of the pages' thumbnails and previews ("%d" is the page number,
 * from 1). It makes one article whose pages each show a page of the PDF as their background. The
 * root may hold the settings, layouts and table of contents of a magazine document.
 */
public class AVEPDFDocumentParser extends AVEMagDocumentParser {

	private String _pdfFile;
	private int _pageCount;
	private Constants.Size _pageSize;
	private String _thumbnails;
	private String _previews;

	public AVEPDFDocumentParser(Context context, String documentXmlPath, Options options) {
		super(context, documentXmlPath, options);
	}

	@Override
	protected void startDocumentRoot(Attributes a) {
		super.startDocumentRoot(a);
		_aveDocument.setDocumentType(Constants.AVEDocumentType.AVEDocumentTypePdf);
		_pdfFile = a.getValue("pdf");
		_pageCount = (int) number(a, "pageCount", 0);
		_pageSize = size(a);
		_thumbnails = a.getValue("thumbnails");
		_previews = a.getValue("previews");
	}

	@Override
	public void endDocument() throws SAXException {
		List<LayoutDescription> layouts = _aveDocument.getLayoutDescriptions();
		if (layouts.isEmpty()) {
			layouts.add(new LayoutDescription(null, _pageSize));
		}
		Article article = new Article(_aveDocument, _aveDocument.getDocTitle());
		_aveDocument.getArticles().add(article);
		List<Page> pages = article.getLayout(layouts.get(0)).getPages();
		for (int i = 0; i < _pageCount; i++) {
			Page page = new Page(Integer.toString(i + 1), Integer.toString(i), Integer.toString(i),
					new Constants.Size(_pageSize.width, _pageSize.height), _aveDocument.getReaderSettings());
			String thumbnail = pageImage(_thumbnails, i);
			String preview = pageImage(_previews, i);
			page.setImages(thumbnail, preview);
			page.setPosition(0, i, 0);
			LEBackgroundPDFDescription background = new LEBackgroundPDFDescription();
			background.setID("pdf-page-" + (i + 1));
			background.setPDFPage(fileSource(_pdfFile), i, false);
			background.setImages(preview, thumbnail, preview, (int) _pageSize.width, (int) _pageSize.height);
			background.setRelativeFrame(new Constants.Rect(0, 0, 1, 1), page.getSize());
			background.setParentPage(page);
			background.setReaderSettings(_aveDocument.getReaderSettings());
			page.getLayoutElements().add(background);
			pages.add(page);
		}
		super.endDocument();
	}

	private String pageImage(String pattern, int pageIndex) {
		return pattern == null ? null : path(String.format(java.util.Locale.US, pattern, pageIndex + 1));
	}
}
