package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.StoreModelInfo;

import java.util.Map;

/**
 * Receives a store model.
 */
public interface OnStoreModelInfoRetrievedListener {

	/**
	 * @param infos Other data of the response, can be null
	 */
	void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, Map<String, Object> infos, ConnectionError error);

}
