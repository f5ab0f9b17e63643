/*
 * Callback handing over one title and the error reporting whether the request succeeded.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

/**
 * Receives a title.
 */
public interface TitleListener {

	void onTitleFinished(TitleInfo title, ConnectionError error);

}
