package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether a voucher code was redeemed.
 */
public interface VoucherListener {

	/**
	 * Gets the code that was tried, with its error.
	 */
	void onVoucherFinished(String code, ConnectionError error);

}
