/*
 * Builds a JSON string for the current page of a ReaderView, holding its page index plus one and
 * its display caption. If a put fails, the fields added so far are still returned.
 */
package com.ralvavan.dp.reader.annotations;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfoJsonBuilder {

	 public static String buildPageInfoJson(ReaderView view){
	JSONObject pageInfo = new JSONObject();
	try {
		Page p = view.getCurrentLayoutContainer().getPageModel();
		// The index from SpreadHelper is shifted up by one, so 4 becomes 5.
		pageInfo.put("globalIndex", SpreadHelper.getPageIndex(p, view.getCurrentLayoutContainer().getCurrentPageIndexInSpread()) + 1);
		pageInfo.put("pageName", SpreadHelper.getPageCaptionForDisplay(p, p.getIndexInSpread()));
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return pageInfo.toString();
	}
}
