/*
 * Builds, once per process, an in-memory SQLite table of a document's searchable texts and answers
 * substring queries against it. open walks every article's screens in the best layout for the
 * context and expands spreads into their pages. It inserts each element's texts under the article
 * and screen index, with the page's background PDF if there is one. The database is static and
 * every access locks on the class, so all instances share one table until close drops it; a search
 * before open or after close returns an empty list.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of a document (the titles of its articles, the names, captions and questions of its
 * elements, the titles and descriptions of its slider cells), one row per text with its page, in
 * a database kept in memory while the reader is open.
 */
public class SearchDatabase {

	/**
	 * Null until open and after close; one table serves every instance, whatever document it was
	 * made with.
	 */
	private static SQLiteDatabase database;

	private final Context context;
	private final AVEDocument document;

	public SearchDatabase(Context context, AVEDocument document) {
		this.context = context;
		this.document = document;
	}

	/** Builds the database of the document's texts, unless it is built. */
	public void open() {
		synchronized (SearchDatabase.class) {
			if (database != null) {
				return;
			}
			// A null path keeps the database in memory only, so its rows are gone after close or
			// when the process ends.
			database = SQLiteDatabase.create(null);
			database.execSQL("CREATE TABLE texts (article INTEGER, page INTEGER, text TEXT, pdf TEXT, pdfPage INTEGER)");
			LayoutDescription layout = document.getBestLayout(context);
			for (int articleIndex = 0; articleIndex < document.getArticles().size(); articleIndex++) {
				Article article = document.getArticles().get(articleIndex);
				List<Page> screens = article.getLayout(layout).getPages();
				for (int pageIndex = 0; pageIndex < screens.size(); pageIndex++) {
					List<Page> pages = new ArrayList<Page>();
					pages.add(screens.get(pageIndex));
					// The spread's own elements and those of each of its pages are all filed under
					// the spread's screen index.
					if (screens.get(pageIndex) instanceof Spread) {
						pages.addAll(((Spread) screens.get(pageIndex)).getPages());
					}
					// The title is filed once per article, on its first screen, with no PDF; an
					// article with no screens gets no title row.
					if (pageIndex == 0) {
						insert(articleIndex, 0, article.getTitle(), null);
					}
					for (Page page : pages) {
						LEBackgroundPDFDescription pdf = null;
						for (LayoutElementDescription description : page.getLayoutElements()) {
							// When a page holds several background PDFs, the last one found is
							// kept for all of its texts.
							if (description instanceof LEBackgroundPDFDescription) {
								pdf = (LEBackgroundPDFDescription) description;
							}
						}
						for (LayoutElementDescription description : page.getLayoutElements()) {
							for (String text : textsOf(description)) {
								insert(articleIndex, pageIndex, text, pdf);
							}
						}
					}
				}
			}
		}
	}

	private static List<String> textsOf(LayoutElementDescription description) {
		List<String> texts = new ArrayList<String>();
		texts.add(description.getDisplayName());
		if (description instanceof LEImageDescription) {
			texts.add(((LEImageDescription) description).getCaption());
		} else if (description instanceof LEElementQuizzDescription) {
			texts.add(((LEElementQuizzDescription) description).getQuestion());
		} else if (description instanceof LEMultipleDragDropDescription) {
			texts.add(((LEMultipleDragDropDescription) description).getQuestion());
		} else if (description instanceof LEAnimatedSliderDescription) {
			for (LEAnimatedSliderDescription.Cell cell : ((LEAnimatedSliderDescription) description).getCells()) {
				texts.add(cell.getTitle());
				texts.add(cell.getDescription());
			}
		}
		return texts;
	}

	private static void insert(int articleIndex, int pageIndex, String text, LEBackgroundPDFDescription pdf) {
		// Null and blank texts are dropped and the rest are stored trimmed, so surrounding spaces
		// never take part in a match.
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("article", articleIndex);
		values.put("page", pageIndex);
		values.put("text", text.trim());
		if (pdf != null) {
			values.put("pdf", pdf.getFileSource().getAbsoluteFilePath());
			values.put("pdfPage", pdf.getPageIndex());
		}
		database.insert("texts", null, values);
	}

	/** The texts holding the query, whatever its case, in the order of the document. */
	public List<SearchResult> search(Context context, AVEDocument document, String query) {
		List<SearchResult> results = new ArrayList<SearchResult>();
		synchronized (SearchDatabase.class) {
			if (database == null || query == null || query.trim().isEmpty()) {
				return results;
			}
			// The backslash is escaped first so that the escapes added for % and _ are not
			// doubled; for example 50% becomes %50\%% and matches the literal text.
			String pattern = "%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
			// SQLite's LIKE ignores case only for ASCII letters; ordering by rowid keeps the texts
			// of one page in the order they were inserted.
			Cursor cursor = database.rawQuery("SELECT article, page, text, pdf, pdfPage FROM texts WHERE text LIKE ? ESCAPE '\\' ORDER BY article, page, rowid",
					new String[]{pattern});
			try {
				while (cursor.moveToNext()) {
					results.add(new SearchResult(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
							cursor.isNull(4) ? -1 : cursor.getInt(4)));
				}
			} finally {
				cursor.close();
			}
		}
		return results;
	}

	public static void close() {
		synchronized (SearchDatabase.class) {
			if (database != null) {
				database.close();
				database = null;
			}
		}
	}
}
