/*
 * Turns error types or numeric server codes into ConnectionError objects carrying display text. A
 * single lazily created instance keeps the application context from its first caller and passes it
 * to each new ConnectionError through setType, which in turn calls the static getStringByErrorType
 * to pick the text. That lookup walks a chain of type comparisons, reading most messages from
 * string resources, sharing some resources across several types and falling back to the generic
 * unknown-error text for any type not listed.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.ralvavan.dp.connection.R;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

public class ConnectionErrorFactory {

	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static ConnectionErrorFactory _instance;
	private Context _context;
	
	private ConnectionErrorFactory(Context context)
	{
		// Storing the application context means the singleton does not keep the caller's own
		// context, for example an activity, reachable.
		this._context = context.getApplicationContext();
	}
	
	public static ConnectionErrorFactory getInstance(Context context)
	{
		// Only the first caller's context is used; context arguments on later calls are ignored.
		if(_instance == null)
		{
			_instance = new ConnectionErrorFactory(context);
		}
		return _instance;
	}
	
	protected ConnectionError getError(int errorNumber)
	{
		// Unlisted codes resolve to UnknownError, so this overload never passes null on; for
		// example 999 becomes ConnectionCouldNotBeEstablishedError.
		ConnectionError.ConnectionErrorType errorType = ConnectionError.ConnectionErrorType.getConnectionErrorType(errorNumber);
		
		return getError(errorType);
	}
	
	public ConnectionError getError(ConnectionError.ConnectionErrorType errorType)
	{
		// A fresh object each call, so setting an extra message on one error does not affect
		// others.
		ConnectionError error = new ConnectionError();
		
		error.setType(_context, errorType);
		
		return error;
	}

	/**
	 * Static so ConnectionError.setType can call it with its own context; a null errorType matches
	 * no branch and gets the unknown-error text, while a null context fails on getString for every
	 * type except NoError and the three types whose text is written inline.
	 */
	protected static String getStringByErrorType(Context context, ConnectionError.ConnectionErrorType errorType)
	{
		String errorMessage = "";

		if(errorType == ConnectionErrorType.NoError)
		{
			// NoError is the only type that yields an empty message, which getMessage then returns
			// unless extra detail is set.
			errorMessage = "";	
		}
		else if(errorType == ConnectionErrorType.NoConnectionError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_no_connection);
		}
		else if(errorType == ConnectionErrorType.ConnectionCouldNotBeEstablishedError)
		{
			// This type and NoServerConnectionError below share the same resource.
			errorMessage = context.getString(R.string.dp_connection_error_no_server_connection);
		}
		else if(errorType == ConnectionErrorType.SessionExistError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_session_already_exists);
		}
		else if(errorType == ConnectionErrorType.NoSessionError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_no_session);
		}
		else if(errorType == ConnectionErrorType.UserSessionExistError)
		{
			// UserSessionExistError reuses the user-creation message also used for
			// UserCreationFailedError.
			errorMessage = context.getString(R.string.dp_connection_error_user_creation);
		}
		else if(errorType == ConnectionErrorType.BadParameterError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_bad_parameter);
		}
		else if(errorType == ConnectionErrorType.BadApplicationError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_bad_application);
		}
		else if(errorType == ConnectionErrorType.BadMarketPlaceError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_bad_marketplace);
		}
		else if(errorType == ConnectionErrorType.ServerError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_server);
		}
		else if(errorType == ConnectionErrorType.MissingAppCertificateError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_missing_certificate);
		}
		else if(errorType == ConnectionErrorType.DBError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_database);
		}
		else if(errorType == ConnectionErrorType.ActionFailedError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_action_failed);
		}
		else if(errorType == ConnectionErrorType.MissingFieldsError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_missing_fields);
		}
		else if(errorType == ConnectionErrorType.TimeOutError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_timeout);
		}
		else if(errorType == ConnectionErrorType.MalformedDataError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_malformed_data);
		}
		else if(errorType == ConnectionErrorType.NoServerConnectionError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_no_server_connection);
		}
		else if(errorType == ConnectionErrorType.BadLoginError
			 || errorType == ConnectionErrorType.InvalidLoginError
			 || errorType == ConnectionErrorType.InvalidPasswordError)
		{
			// All three login failures show the account-not-valid text followed by a space and the
			// check-login hint.
			errorMessage = context.getString(R.string.dp_connection_error_account_not_valid) + " " + context.getString(R.string.dp_connection_error_check_login);
		}
		else if(errorType == ConnectionErrorType.LoginAlreadeyUsedError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_login_already_created);
		}
		else if(errorType == ConnectionErrorType.UserCreationFailedError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_user_creation);
		}
		else if(errorType == ConnectionErrorType.UserLimitReachedError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_limit_reached);
		}
		else if(errorType == ConnectionErrorType.IssueNotAcquiredError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_issue_not_acquired);
		}
		else if(errorType == ConnectionErrorType.ManifestMismatchError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_manifest_mismatch);
		}
		else if(errorType == ConnectionErrorType.IssueNotFoundError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_issue_not_found);
		}
		else if(errorType == ConnectionErrorType.AddIssueNoProductFoundError)
		{
			// Shares the issue-not-found text with IssueNotFoundError.
			errorMessage = context.getString(R.string.dp_connection_error_issue_not_found);
		}
		else if(errorType == ConnectionErrorType.ReceiptAlreadyUsedError)
		{
			// This and the two other inline strings are English literals, not resources, so they
			// are not localized.
			errorMessage = "This transaction receipt was already used on the server. Adding the asset for this user failed.";
		}
		else if(errorType == ConnectionErrorType.NoTitlesError
				|| errorType == ConnectionErrorType.NoIssuesError
				|| errorType == ConnectionErrorType.NoCategoriesError)
		{
			// Three empty-content types share one no-content message.
			errorMessage = context.getString(R.string.dp_connection_no_content_available);
		}
		else if (errorType == ConnectionErrorType.DemoEnable)
		{
			errorMessage = context.getString(R.string.dp_connection_error_this_mobile_app_is_running_in_demo_mode);
		}
		else if (errorType == ConnectionErrorType.DecodedResponseError)
		{
			errorMessage = "Error occurred while decoding response.";
		}
		else if (errorType == ConnectionErrorType.NoTransactionsToRestore)
		{
			errorMessage = "No transactions to restore.";
		}
		else if (errorType == ConnectionErrorType.InAppProductSkuError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_inapp_invalid_sku);
		}
		else if (errorType == ConnectionErrorType.ConsumableAlreadyBoughtError )
        {
            // ConsumableAlreadyBoughtError shows the generic unknown-error text.
            errorMessage = context.getString(R.string.dp_connection_error_unknown );
        }
		else if (errorType == ConnectionErrorType.LocationUnavailable)
		{
			errorMessage = context.getString(R.string.dp_connection_error_location_unavailable);
		}
		else if (errorType == ConnectionErrorType.PushServiceError)
		{
			errorMessage = context.getString(R.string.dp_connection_error_push_service);
		}
		else if (errorType == ConnectionErrorType.PushServiceMissing)
		{
			errorMessage = context.getString(R.string.dp_connection_error_push_service_missing);
		}
		else if (errorType == ConnectionErrorType.PushServiceUpdateRequired)
		{
			errorMessage = context.getString(R.string.dp_connection_error_push_service_update_required);
		}
		else if (errorType == ConnectionErrorType.PushServiceDisabled)
		{
			errorMessage = context.getString(R.string.dp_connection_error_push_service_disabled);
		}
		else if (errorType == ConnectionErrorType.PushServiceInvalid)
		{
			// PushServiceInvalid reuses the general push-service message of PushServiceError.
			errorMessage = context.getString(R.string.dp_connection_error_push_service);
		}
		else if (errorType == ConnectionErrorType.BadVoucherCodeError )
		{
			errorMessage = context.getString(R.string.dp_connection_error_voucher_not_valid);
		}
		else if (errorType == ConnectionErrorType.UnknownError )
		{
			errorMessage = context.getString(R.string.dp_connection_error_unknown );
		}
		else if (errorType == ConnectionError.ConnectionErrorType.ServerError503 )
		{
			errorMessage = context.getString(R.string.dp_connection_error_503 );
		}
		else if (errorType == ConnectionErrorType.UnknownProductError )
		{
			errorMessage = context.getString(R.string.dp_connection_this_product_does_not_exist);
		}
		else
		{
			// Reached by every type not listed above, such as CorruptFileError, UserNotFoundError,
			// VoucherAlreadyUsedError or IssueAlreadyBoughtError, and by a null type.
			errorMessage = context.getString(R.string.dp_connection_error_unknown );
		}

		return errorMessage;
	}
}
