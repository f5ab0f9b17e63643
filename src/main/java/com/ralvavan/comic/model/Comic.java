package com.ralvavan.comic.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A comic: its chapters and its pages, in the page list named "Screen", read from the plain comic
 * file of its folder. One statement a line, blank lines and lines starting with '#' left out:
 * <pre>
 * encrypted                                  the page images are encrypted
 * chapter ID TITLE                           the pages that follow belong to this chapter
 * page ID IMAGE                              a page, its image relative to the comic's folder
 * scene ID LEFT TOP RIGHT BOTTOM             a frame of the page, in fractions of the page
 * caption X Y TEXT                           the caption of the scene, centred on x, its top at y
 * cursor ID X Y TEXT                         a speech bubble of the scene, shown in turn
 * </pre>
 */
public class Comic {
	public static final String SCREEN_PAGE_LIST = "Screen";

	private Map<String, PageList> pageLists = new HashMap<String, PageList>();
	private Map<String, Chapter> chapters = new HashMap<String, Chapter>();
	private boolean encrypted;

	/**
	 * @throws IOException when the file cannot be read, a statement is malformed or out of place,
	 *             or there is no page
	 */
	public static Comic read(File iFile) throws IOException {
		Comic comic = new Comic();
		PageList pageList = new PageList();
		// The only page list a comic has, always under SCREEN_PAGE_LIST.
		comic.pageLists.put(SCREEN_PAGE_LIST, pageList);
		Chapter chapter = null;
		Page page = null;
		Scene scene = null;

		// Read as UTF-8, whatever the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iFile), "UTF-8"));
		try {
			int lineNumber = 0;
			for (String line; (line = reader.readLine()) != null;) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// Splits off only the keyword. fields() splits the rest again, so the last field
				// keeps its inner spaces.
				String[] words = line.split("\\s+", 2);
				String keyword = words[0];
				try {
					if (keyword.equals("encrypted")) {
						comic.encrypted = true;
					} else if (keyword.equals("chapter")) {
						String[] fields = fields(words, 2);
						chapter = new Chapter(fields[0], fields[1]);
					} else if (keyword.equals("page") && chapter != null) {
						String[] fields = fields(words, 2);
						page = pageList.addPage(fields[0], fields[1]);
						// A page id that appears twice maps to the chapter of its later statement.
						comic.chapters.put(page.getId(), chapter);
						// A new page starts with no scene, so a caption or cursor right after it
						// is rejected.
						scene = null;
					} else if (keyword.equals("scene") && page != null) {
						String[] fields = fields(words, 5);
						scene = new Scene(fields[0], new RectF(Float.parseFloat(fields[1]), Float.parseFloat(fields[2]),
								Float.parseFloat(fields[3]), Float.parseFloat(fields[4])));
						page.addScene(scene);
					} else if (keyword.equals("caption") && scene != null) {
						String[] fields = fields(words, 3);
						// A second caption in the same scene replaces the first.
						scene.setCaption(new PointF(Float.parseFloat(fields[0]), Float.parseFloat(fields[1])), fields[2]);
					} else if (keyword.equals("cursor") && scene != null) {
						String[] fields = fields(words, 4);
						scene.addCursor(new Cursor(fields[0], new PointF(Float.parseFloat(fields[1]), Float.parseFloat(fields[2])), fields[3]));
					} else {
						throw new IOException("unknown or misplaced statement");
					}
				} catch (NumberFormatException | IOException e) {
					throw new IOException(iFile.getName() + ", line " + lineNumber + ": " + e.getMessage());
				}
			}
		} finally {
			reader.close();
		}
		// Checked after the reader is closed. A file of only chapters or comments fails here.
		if (pageList.getDefaultPage() == null)
			throw new IOException(iFile.getName() + ": no page");
		return comic;
	}

	/** @return the given number of fields after the keyword, the last one taking the rest of the line */
	private static String[] fields(String[] iWords, int iCount) throws IOException {
		// The limit puts any extra words into the last field: "p1 img/a b.png" with count 2 gives
		// "p1" and "img/a b.png". A sixth number on a scene line makes the fifth field "0.5 0.6",
		// which fails to parse.
		String[] fields = iWords.length > 1 ? iWords[1].split("\\s+", iCount) : new String[0];
		if (fields.length < iCount)
			throw new IOException("missing fields");
		return fields;
	}

	public PageList getPageList(String iName) {
		return pageLists.get(iName);
	}

	/** @return the chapter that holds the page of that id */
	public Chapter getChapter(String iPageId) {
		// Null for a page id the file never named.
		return chapters.get(iPageId);
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
