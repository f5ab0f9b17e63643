package com.ralvavan.utils.zave;

import com.ralvavan.utils.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One archive (.zave) of an issue's content. A multi-part issue is several of them, unpacked into
 * one folder.
 */
public class ZavePart implements Serializable {

	/**
	 * The version stays at 1 while the three String fields are unchanged, so that parts serialized
	 * earlier still read back.
	 */
	private static final long serialVersionUID = 1L;

	private String _id;
	private String _url;
	private String _hash;

	private ZavePart(Map<String, Object> part) {
		_id = CollectionsUtils.optStringFromMap(part, "id", "");
		_url = CollectionsUtils.optStringFromMap(part, "url", "");
		// "url" wins, and "source" is read only when "url" comes back empty.
		if (_url.isEmpty()) {
			_url = CollectionsUtils.optStringFromMap(part, "source", "");
		}
		_hash = CollectionsUtils.optStringFromMap(part, "hash", "");
	}

	/**
	 * @param parts The part maps of a source ("resources"): id, url, hash.
	 * @return The parts, in a list that can be added to; null without part maps.
	 */
	public static List<ZavePart> createZaveParts(List<? extends Map<String, Object>> parts) {
		// Null gives null rather than an empty list, while an empty list gives an empty list.
		if (parts == null) {
			return null;
		}
		List<ZavePart> zaveParts = new ArrayList<ZavePart>();
		for (Map<String, Object> part : parts) {
			zaveParts.add(new ZavePart(part));
		}
		return zaveParts;
	}

	/**
	 * @param source The source map, whose own archive is the first part: id, url (or source), hash.
	 */
	public static ZavePart createFirstZavePart(Map<String, Object> source) {
		return new ZavePart(source);
	}

	public String getId() {
		return _id;
	}

	public String getUrl() {
		return _url;
	}

	public String getHash() {
		return _hash;
	}
}
