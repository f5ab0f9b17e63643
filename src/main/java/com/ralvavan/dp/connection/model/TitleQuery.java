package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Asks for the latest issues of one title, in a simple-query request.
 */
public final class TitleQuery {

    private String _titleIdentifier;
    private int _limit;

    /**
     * @param titleIdentifier The title
     * @param limit The number of issues wanted, 0 for all
     */
    public TitleQuery(String titleIdentifier, int limit) {
        _titleIdentifier = titleIdentifier;
        _limit = limit;
    }

    /**
     * @return The query as sent, null without a title.
     */
    public HashMap<String, Object> toHashMap() {
        // A null or empty title gives null rather than a query without a title.
        if (TextUtils.isEmpty(_titleIdentifier)) {
            return null;
        }
        HashMap<String, Object> query = new HashMap<>();
        query.put("titleIdentifier", _titleIdentifier);
        // The limit is sent as is: 0 asks for every issue.
        query.put("limit", _limit);
        return query;
    }
}
