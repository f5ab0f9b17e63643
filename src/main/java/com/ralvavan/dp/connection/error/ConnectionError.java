/*
 * Represents a failure reported by the connection layer: a ConnectionErrorType paired with a
 * localized message and an optional extra detail. Numeric codes are turned into a type by
 * getConnectionErrorType, and setType fetches the matching text from ConnectionErrorFactory, which
 * is also the class that creates instances and calls setType. getMessage then joins the base text
 * and any extra detail for display.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;
import android.text.TextUtils;

public class ConnectionError {

	
	/**
	 * Each constant carries a numeric code returned by getConnectionError; BadMarketPlaceError
	 * alone uses a negative value.
	 */
	public enum ConnectionErrorType{
		// General Errors
		NoError(0),
		NoConnectionError(1),
		SessionExistError(2),
		NoSessionError(3),
		UserSessionExistError(4),
		BadParameterError(5),
		BadMarketPlaceError(-6),
		BadApplicationError (6),
		ServerError (7),
		MissingAppCertificateError(8),
		
		// Stork Errors
		DBError(101),
		ActionFailedError(102),
		MissingFieldsError(103),
		TimeOutError(104),
		MalformedDataError(105),
		CorruptFileError(106),

		// User Errors
		NoServerConnectionError(201),
		BadLoginError (202),
		InvalidLoginError (203),
		InvalidPasswordError (204),
		LoginAlreadeyUsedError (205),
		UserCreationFailedError (206),
		UserLimitReachedError (209),
		UserNotFoundError (212),

		// Application Errors
		BundleIdAlreadyUsedError (301),
		AppNameAlreadyUsedError (302),
		NoAppFoundError (303),
		NoTitleFoundError (304),
		IssueNotFoundError(305),
		AddIssueNoProductFoundError(306),
		ProductAlreadySetError (307),
		TypeOfIssueAlreadyExistsError (308),
		IssueNotAcquiredError(309),
		IssueNotPartOfApplicationError(310),
		NoSourceFoundError (311),
		MarlformedBundleError(312),
		
		// Security Error
		ManifestMismatchError(401),
		
		// In App Purchase Error
		ReceiptAlreadyUsedError (403),
		
		//GPS Errors
		LocationUnavailable(500),

		// Voucher Errors
		VoucherAlreadyUsedError (601),
		BadVoucherCodeError (602),

		ConnectionCouldNotBeEstablishedError(999),
		UnknownError(1000),
		UnknownProductError(2000),
		UserCancelNoError(2001),
		NoTitlesError(2002),
		NoIssuesError(2003),
		DemoEnable(2004),
		MissingInitializationError(2005),
		DecodedResponseError(2006),
		IssueAlreadyBoughtError(2007), 
		SubscriptionAlreadyBoughtError(2008),
		NoTransactionsToRestore(2009),
		InAppProductSkuError(2010),
		ConsumableAlreadyBoughtError(2011),
		NoCategoriesError(2012),
		
		//Push Notification Errors
		PushServiceError(2020),
		PushServiceMissing(2021),
		PushServiceUpdateRequired(2022),
		PushServiceDisabled(2023),
		PushServiceInvalid(2024),
		
		//Errors from the server and thus not translated via getError
		ServerError503(2025)
		;
		
		private int _connectionError;
		
		
		private ConnectionErrorType(int stringId)
		{
			this._connectionError = stringId;
		}
		
		public int getConnectionError()
		{
			return _connectionError;
		}
		
		/**
		 * Maps a numeric code back to its constant with an explicit switch rather than by scanning
		 * values(), so only listed codes resolve; any other number, including codes owned by
		 * constants missing from the switch such as 302, -6 or 2025, returns UnknownError, and the
		 * result is never null.
		 */
		public static ConnectionErrorType getConnectionErrorType(int errorType)
		{
			ConnectionErrorType connectionError = null;
			switch (errorType) {
			case 0:
				connectionError = NoError;
				break;
			case 1:
				connectionError = NoConnectionError;
				break;
			case 2:
				connectionError = SessionExistError;
				break;
			case 3:
				connectionError = NoSessionError;
				break;
			case 4:
				connectionError = UserSessionExistError;
				break;
			case 5:
				connectionError = BadParameterError;
				break;
			case 6:
				connectionError = BadApplicationError;
				break;
			case 7:
				connectionError = ServerError;
				break;
			case 8:
				connectionError = MissingAppCertificateError;
				break;
			case 101:
				connectionError = DBError;
				break;
			case 102:
				connectionError = ActionFailedError;
				break;
			case 103:
				connectionError = MissingFieldsError;
				break;
			case 104:
				connectionError = TimeOutError;
				break;
			case 105:
				connectionError = MalformedDataError;
				break;
			case 106:
				connectionError = CorruptFileError;
				break;
			case 201:
				connectionError = NoServerConnectionError;
				break;
			case 202:
				connectionError = BadLoginError;
				break;
			case 203:
				connectionError = InvalidLoginError;
				break;
			case 204:
				connectionError = InvalidPasswordError;
				break;
			case 205:
				connectionError = LoginAlreadeyUsedError;
				break;
			case 206:
				connectionError = UserCreationFailedError;
				break;
			case 209:
				connectionError = UserLimitReachedError;
				break;
			case 212:
				connectionError = UserNotFoundError;
				break;
			case 301:
				connectionError = BundleIdAlreadyUsedError;
				break;
			case 305:
				connectionError = IssueNotFoundError;
				break;
			case 306:
				connectionError = AddIssueNoProductFoundError;
				break;
			case 309:
				connectionError = IssueNotAcquiredError;
				break;
			case 401:
				connectionError = ManifestMismatchError;
				break;
			case 403:
				connectionError = ReceiptAlreadyUsedError;
				break;
			case 601:
				connectionError = VoucherAlreadyUsedError;
				break;
			case 602:
				connectionError = BadVoucherCodeError;
				break;
			case 999:
				connectionError = ConnectionCouldNotBeEstablishedError;
				break;
			default:
				connectionError = UnknownError;
				break;
			}
			return connectionError;
		}
	}
	
	/**
	 * Set together with _message by setType; both stay null until it runs.
	 */
	private ConnectionErrorType _type;
	private String _message;
	private String _aditionalMessage = null;
	
	public final ConnectionErrorType getType()
	{
		return _type;
	}
	
	/**
	 * Stores the type and looks up its display text at once, so the text comes from the resources
	 * of the context given here; NoError gets an empty string.
	 */
	protected final void setType(Context context, ConnectionErrorType errorType)
	{
		_type = errorType;
		_message = ConnectionErrorFactory.getStringByErrorType(context, errorType);
	}
	
	public final String getMessage()
	{
		// TextUtils.isEmpty treats null and "" alike, so the base text is returned alone in both
		// cases.
		if (TextUtils.isEmpty(_aditionalMessage))
		{
			return _message;
		}
		else
		{
			// With base text "Server error" and extra detail "code 42", the result is "Server
			// error\ncode 42".
			return _message + "\n" + _aditionalMessage;
		}
	}
	
	/**
	 * Only _aditionalMessage changes; the type and base text from setType are kept.
	 */
	public final void setAditionalMessage(String message)
	{
		_aditionalMessage = message;
	}
	
	public String getAditionalMessage() {
		return _aditionalMessage;
	}
}
