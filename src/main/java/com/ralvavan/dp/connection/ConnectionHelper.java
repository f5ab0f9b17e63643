/*
 * Client for a publishing server. It decodes an encrypted certificate, opens a session with a
 * "hello" request, and then sends every other request as one encrypted, Base64 payload posted to
 * the core URL. Public methods build a post-data map and wrap it in an AsyncDPRequestTask, which
 * executeSessionTask either submits or queues behind a connection in progress. The task merges
 * pattern, service, uid and token into the map, encodes it through DataHelper and the native seal
 * functions, and parseResponse decrypts the reply before a RequestCallback converts it for the
 * caller's listener. Shared state is the singleton, the session token held by UserData, the
 * pending-request queue guarded by _connectionInProgressLock, and the static server-availability
 * flag that a background ping restores. Initialization must have reported success before any
 * request method runs, because each of them calls checkIntegrety first.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionGlobals.APPLICATION_LICENCE_TYPE;
import static com.ralvavan.dp.connection.ConnectionGlobals.DPCONNECTION_VERSION;
import static com.ralvavan.dp.connection.ConnectionGlobals.MARKET_TYPE_ID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.CertificateInfo;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest.HTTPRequestMethodType;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connection to the publishing server to store and retrieve data.
 *
 */
public final class ConnectionHelper {

	/**
	 * getConnectionRequest resolves these constants by position in values(), so inserting or
	 * reordering constants changes what a given number means. AFDPDefaultRequest is also the
	 * result for any out-of-range number.
	 */
	public enum AFDPConnectionRequest {
		/** Request opening a session with the server ("hello" pattern). */
		AFDPConnectionRequestConnect,
		/** Request required to create an account with user information (email, password). */
		AFDPConnectionRequestCreateAccount,
		/** Request required to link device with user account, needs user credentials. */
		AFDPConnectionRequestLink,
		/** Request required to unlink device with user account. needs user credentials. */
		AFDPConnectionRequestUnlink,
		/** Request required to retrieve all portal titles from server. */
		AFDPConnectionRequestTitles,
		/** Request required to retrieve portal title using titleId. */
		AFDPConnectionRequestTitle,
		/** Request required to retrieve all issues for a specific portal title. portal title can be set with titleId. */
		AFDPConnectionRequestIssues,
		/** Request required to add an issue to user account. */
		AFDPConnectionRequestAddIssue,
		/** Request required to retrieve current subscriptions for actual user on a specific portal title. */
		AFDPConnectionRequestSubscriptions,
		/** Request required to add a subscription on a specific portal title for actual user based on a receipt. */
		AFDPConnectionRequestAddSubscription,
		/** Request required to obtain an issue image. */
		AFDPConnectionRequestIssueThumb,
		/** Request required to obtain an issue image. */
		AFDPConnectionRequestIssueMiniThumb,
		/** Request required to obtain an issue image. */
		AFDPConnectionRequestIssuePreview,
		/** Request required to obtain an issue image. */
		AFDPConnectionRequestIssueSummary,
		/** Request required to get the source data for each issue. */
		AFDPConnectionRequestIssueSource,
		/** Request required to subscribe the token to notification service for actual user. */
		AFDPConnectionRequestNotificationSubscribe,
		/** Request required to unsubscribe the token to notification service for actual user. */
		AFDPConnectionRequestNotificationUnsubscribe,
		/** Request required to know if user exist on this portal. */
		AFDPConnectionRequestLookUp,
		/** Request required for a forgotten password. */
		AFDPConnectionRequestForgotPassword,
		/** Request required to change user credentials (email ||  password). user must be connected. */
		AFDPConnectionRequestChangeInfo,
		/** Request required to get few informations about actual user. */
		AFDPConnectionRequestGetInfo,
		/** Request required to test a number on actual user. */
		AFDPConnectionRequestTestAdvantageNumber,
		/** Request which allows to get a list of all categories running on the portal */
		AFDPConnectionRequestCategories,
		/** Request which allows to get all issues and all titles associated to a specific category, as well as all linked sub-categories */
		AFDPConnectionRequestItemsForCategory,
		/** Request which allows to get a category from its ID */
		AFDPConnectionRequestCategoryByID,
		/** Request required to get the value of a specific metadata. */
		AFDPConnectionRequestMetadataValue,
		/** Request required to get an issue from a metadata. */
		AFDPConnectionRequestIssueFromMetadata,
		/** Request required to send stats data on portal. */
		AFDPConnectionRequestStats,
		/** Request required to restore account using receipt. */
		AFDPConnectionRequestRestoreAccount,
		/** Request required to get all purchased issues. */
		AFDPConnectionRequestPurchasedIssues,
		/** Request required to get all user library issues. */
		AFDPConnectionRequestUserLibraryIssues,
		/** Request required to add issues to the user library. */
		AFDPConnectionRequestAddInUserLibraryIssues,
		/** Request required to remove issues from the user library. */
		AFDPConnectionRequestRemoveFromUserLibraryIssues,
		/** Request required to obtain all the user subscription. */
		AFDPConnectionRequestApplicationUserSubscriptions,
		/** Request required to add an issue. Issue needs an authorized subscription. */
		AFDPConnectionRequestSelectIssueWithSubscription,
		/** Request required to obtain all issues for a set of title queries. */
		AFDPConnectionRequestIssueWithSimpleQuery,
		/** Request required to obtain issue from search. */
		AFDPConnectionRequestSearch,
		/** Request required to obtain highlighted items. */
		AFDPConnectionRequestFeaturedItems,
		/** Request required to clean all transactions for user account. */
		AFDPConnectionRequestResetPurchases,
		/** Request required to send all notification channels. */
		AFDPConnectionRequestUpdateNotificationChannels,
		/** Request required to send the actual location. */
		AFDPConnectionRequestUpdateNotificationLocation,
		/** Request required to get issue, without the parts, and the single source content (Zip file). */
		AFDPConnectionRequestIssueAndSource,
		/** Request required to get issue, without the parts, and the single source content (Zip file). */
		AFDPConnectionRequestIssueAndSourceForTitle,
		/**  Request required to obtain metadatas URL. */
		AFDPConnectionRequestAccountMetadatas,
		/** Request required to obtain multiple issues. */
		AFDPConnectionRequestIssuesById,
		/** Request required to obtain the zave part. */
		AFDPConnectionRequestSourceByZaveId,
		/** Request required to enable a vouncher code. */
		AFDPConnectionRequestUseVouncher,
		/** Request required to get metadatas and tester status */
		AFDPConnectionRequestSetupData,
		/** Request required to get a StoreModelInfo by its key. */
		AFDPConnectionRequestStoreModel,
		/** Request required to get the latest issue for requested title */
		AFDPConnectionRequestLatestIssues,
		/** Default request. */
		AFDPDefaultRequest,
	}

	/**
	 * Key under which AsyncDPRequestTask records the session token in effect at send time, so that
	 * onPostExecute can drop results that come back under a different session.
	 */
	private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";

	/**
	 * The error notification name.
	 */
	public static final String ACTION_DPCONNECTION_SERVER_CONNECTIVITY = "error503Intent";

	/**
	 * The key for server available data.
	 */
	public static final String SERVER_AVAILABLE = "serverAvailable";

	private static final String LOG_TAG = "DPConnection";

	/**
	 * Kind that getSourceForIssue sends when the caller passes null, and the fallback when the
	 * response carries no kind.
	 */
	public static final String ISSUE_KIND_DEFAULT = "DEFAULT";
	public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";

	public static final boolean DEBUG_ENABLE = false;

	/**
	 * Mutable switch read before most verbose log calls. The certificate URL logs in DataHelper
	 * and the timing logs of the issue callbacks are written whatever its value.
	 */
	public static boolean LOG_ENABLE = false;

	/**
	 * Lower bound, in milliseconds, of the delay between server pings. postPingServerRunnable adds
	 * a random amount up to the same value, so each ping waits from 5000 to just under 10000 ms.
	 */
	private static final int LOWER_PING_DURATION = 5000;

	/**
	 * Built-in core endpoint, used only when the certificate supplies no core URL; every encrypted
	 * request is posted to the chosen core URL.
	 */
	private static final String AVEPUBLISHING_CORE_DEFAULT_URL = "http://kiosk.portal.example/applicationController.php";
	/**
	 * Default image service base for getImageUrl. It already holds a query string, which is why
	 * getImageUrl appends all its parameters with '&'.
	 */
	private static final String AVEPUBLISHING_KYASHU_DEFAULT_URL = "http://images.portal.example/wsapi/ImageDownload.php?service=KS-Default";
	/**
	 * Default media base when the portal is not Quark and the core URL is not the preprod default.
	 */
	private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.portal.example/";
	/**
	 * getDefaultMediaUrl compares the chosen core URL with this value to switch to the preprod
	 * media base.
	 */
	private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.portal.example/applicationController.php";
	private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.portal.example/";
	/**
	 * Media base used for every Quark portal when the certificate gives no media URL.
	 */
	private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://quark.media.portal.example/";

	static {
		// Loads the native library behind the stringWithDataDictionary and
		// dataDictionaryWithString natives. It runs once, when the class is first used and before
		// any instance exists; a missing library makes class loading fail.
		System.loadLibrary("dpconnect");
	}

	/**
	 * Class-loader resource path of the bundled certificate. canFindCertificate and
	 * getCertificateInputStream use it when no external path is given.
	 */
	public static String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";

	/**
	 * When non-empty, replaces the real package name in both bundle checks: the
	 * applicationBundleId comparison after connect, and the appCertificate comparison in
	 * AsyncDPRequestTask.
	 */
	public static String PACKAGE_DEBUG = "";

	/**
	 * The singleton instance
	 */
	private static ConnectionHelper sInstance;
	
	public static final String AVEPUBLISHING_URL_DEBUG = "";

	/**
	 * Maps each request to the pattern and service written into the encrypted payload. Connect and
	 * AFDPDefaultRequest have no entry: with a session open, a missing entry makes
	 * AsyncDPRequestTask answer BadParameterError without sending, and onPostExecute logs such
	 * requests as Unknow.
	 */
	private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, RequestType>() {
		private static final long serialVersionUID = 2631930917429087926L;

		{
			// Account Request
			put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));
			put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));
			put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));
			put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account", "forgotPassword"));
			put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));
			put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));
			put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));
			put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));
			put(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, new RequestType("account", "getMetadata"));

			// Init Request
			put(AFDPConnectionRequest.AFDPConnectionRequestSetupData, new RequestType("getSetupData", ""));

			// Notification Request
			put(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, new RequestType("notification", "subscribe"));
			put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, new RequestType("notification", "update_channel"));
			put(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, new RequestType("notification", "unsubscribe"));
			put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, new RequestType("notification", "update_location"));

			// Category Request
			put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));
			put(AFDPConnectionRequest.AFDPConnectionRequestItemsForCategory, new RequestType("category", "getContent"));
			put(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, new RequestType("category", "get"));

			// Issue Request
			put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));
			put(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, new RequestType("issue", "getLatest"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, new RequestType("issue", "getByIds"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));
			put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getAllAcquired"));
			put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));
			put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));
			put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));
			put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));
			put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("issue", "search"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, new RequestType("issue", "getIssueAndSource"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, new RequestType("issue", "getIssueAndSourceForTitle"));
			put(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, new RequestType("issue", "getSourceByZaveId"));

			// Featured items Request
			put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));

			// Title Request
			put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));
			put(AFDPConnectionRequest.AFDPConnectionRequestTitle, new RequestType("title", "get"));
			put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));
			put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));

			// Image Request
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));
			// The four image requests all map to issue/getMedia, so pattern and service alone do
			// not tell them apart; isImageRequest groups the same four constants.
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));
			put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));

			// Stats Request
			put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));

			// Restore Transaction Request
			put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));

			// ApplicationUserSubscriptions Request
			put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));
			
			// User Voucher Request
			put(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, new RequestType("voucher", "redeem"));
			
			// Store model Request
			put(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, new RequestType("storeModel", "get"));
		}
	};

	/**
	 * Static application context shared by the instance and by the static
	 * sendConnectivityBroadcast. The constructor sets it from the application context that
	 * getInstance passes.
	 */
	private static Context _context;
	/**
	 * Set only in initialize's onPostExecute, to whether the certificate was decoded.
	 * checkIntegrety throws while it is false.
	 */
	private boolean _isInitialized;
	/**
	 * Tester flag taken from the last hello or setup-data response; it is false until one of them
	 * succeeds.
	 */
	private boolean _isTester;
	/**
	 * Counts consecutive hello attempts. connect retries while it is below CONNECTION_MAX_RETRY
	 * and resets it to 0 once it stops retrying.
	 */
	private int _connectionRetryCount;
	/**
	 * Guards _isConnectionInProgress and the flush of the queue. Because the enqueue and the flush
	 * both run under this lock, a task is never added after a flush has already finished, where it
	 * would be left waiting.
	 */
	private Object _connectionInProgressLock;
	private boolean _isConnectionInProgress;
	/**
	 * Tasks waiting for a connection to finish. CopyOnWriteArrayList lets the flush iterate over a
	 * snapshot while tasks are submitted.
	 */
	private CopyOnWriteArrayList<BaseAsyncTask<Void, Void, ConnectionResponse>> _pendingRequest;
	/**
	 * Fallback listener, used only when a call to initialize passes none.
	 */
	private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;
	/**
	 * Fallback listener for connection results, used only when a connect call passes none.
	 */
	private OnConnectionEstablishedListener _connectionEstablishedListener;
	/**
	 * Receives every raw HTTPRequest and its parsed response from sendHTTPRequest, including ping
	 * requests.
	 */
	private OnRequestSentListener _onRequestSentListener;

	/**
	 * Notified each time the demo reminder fires.
	 */
	private DemoListener _demoListener;

	/**
	 * Set by DataHelper.initWithPath from the decrypted certificate or the built-in default; it
	 * stays null until then.
	 */
	private String _avePublishingCoreUrl;
	/**
	 * May gain a trailing '/' later, because getImageUrlForIssue and getImageUrlForTitle append it
	 * to this field in place.
	 */
	private String _avePublishingMediaUrl;
	/**
	 * Base for getImageUrl. The certificate's image URL takes priority over the built-in default.
	 */
	private String _avePublishingKyashuUrl;

	/**
	 * Holds the decrypted certificate and performs all payload encoding. It is ready only after
	 * initialize's background work succeeds.
	 */
	private DataHelper _sharedDataHelper;
	private ConnectionErrorFactory _errorFactory;

	/**
	 * Bound on hello attempts for a new session. The count is incremented before each attempt and
	 * a retry needs it below 3, so at most three hello requests are sent in a row.
	 */
	private static final int CONNECTION_MAX_RETRY = 3;
	/**
	 * Cached results of getDeviceDensity and getDeviceSizeType. They are computed once per process
	 * and never refreshed.
	 */
	static String _deviceDensity;
	static String _deviceSizeType;
	/**
	 * Private preferences file that holds the newsstand flag. subscribeToNotifications writes the
	 * flag and getDeviceInformations sends it.
	 */
	private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";
	private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";

	private UserData _userData;

	private ApplicationData _applicationSettings;

	/**
	 * Handler obtained from SafeHandler. It runs the demo reminder, the deferred parameter error
	 * of createAccountWithUser and the rescheduling of the ping.
	 */
	private final static Handler sHandler = SafeHandler.getInstance().createHandler();
	/**
	 * Handler on the looper thread started by initHandler. It stays null until that thread has
	 * run, so postPingServerRunnable depends on initHandler having been called earlier.
	 */
	private static Handler sThreadHandler;
	/**
	 * Starts just above five minutes, so the first reminder run lowers it to exactly 300000
	 * instead of moving straight to the two-minute step.
	 */
	private static long sDemoCheckerDisplayTime = 300001L;
	/**
	 * Runs on sThreadHandler's thread. It sends a bare request to the core URL and, while the
	 * server still answers 503, reschedules itself through sHandler; any other answer marks the
	 * server available, which broadcasts the change.
	 */
	Runnable _pingServerRunnable = new Runnable() {

		@Override
		public void run() {
			ConnectionResponse connectionResponse = sendHTTPRequest(null);
			if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.ServerError503)
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						postPingServerRunnable();
					}
				});
			else
				notifyServerAvailable(true);
		}
	};

	/**
	 * Process-wide availability flag. While it is false, AsyncDPRequestTask and
	 * checkUserRemoteLogout answer ServerError503 without sending anything; the ping, or any task
	 * result other than ServerError503, sets it back to true.
	 */
	private static boolean sIsServerAvailable = true;

	/**
	 * Builds user data, settings and the DataHelper, then fails fast with
	 * ConnectionHelperNotInitializedException when the bundled certificate resource is absent.
	 * Finally it starts asynchronous initialization, so the new instance becomes usable only once
	 * that background work has finished.
	 */
	private ConnectionHelper(Context context) {
		_context = context;

		_isInitialized = false;
		_isTester = false;
		_connectionRetryCount = 0;
		_connectionInProgressLock = new Object();
		_isConnectionInProgress = false;
		_pendingRequest = new CopyOnWriteArrayList<BaseAsyncTask<Void, Void, ConnectionResponse>>();

		_onConnectionHelperInitializedListener = null;
		_connectionEstablishedListener = null;
		_onRequestSentListener = null;

		_avePublishingCoreUrl = null;
		_avePublishingMediaUrl = null;
		_avePublishingKyashuUrl = null;

		_errorFactory = ConnectionErrorFactory.getInstance(context);

		_userData = new UserData(context);

		_applicationSettings = new ApplicationData(_context);

		_sharedDataHelper = new DataHelper();

		if (!ConnectionHelper.canFindCertificate(null)) {
			throw new ConnectionHelperNotInitializedException("Can't find certificate");
		}
		initialize(null);
	}

	/**
	 * Every request except the hello and account creation needs a session. For those requests a
	 * missing session produces NoSessionError instead of a send.
	 */
	private static boolean isSessionRequest(AFDPConnectionRequest request) {
		return (request != AFDPConnectionRequest.AFDPConnectionRequestConnect && request != AFDPConnectionRequest.AFDPConnectionRequestCreateAccount);
	}

	/**
	 * Example: 0 gives AFDPConnectionRequestConnect, while -1 or any number at or above
	 * values().length gives AFDPDefaultRequest.
	 */
	public static AFDPConnectionRequest getConnectionRequest(int requestNumber) {
		AFDPConnectionRequest request = AFDPConnectionRequest.AFDPDefaultRequest;
		if (requestNumber < AFDPConnectionRequest.values().length && requestNumber >= 0) {
			request = AFDPConnectionRequest.values()[requestNumber];
		}
		return request;
	}

	/**
	 * True only for the four issue image requests, which all share the issue/getMedia mapping.
	 */
	public boolean isImageRequest(AFDPConnectionRequest request) {
		return (request == AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb
				|| request == AFDPConnectionRequest.AFDPConnectionRequestIssuePreview
				|| request == AFDPConnectionRequest.AFDPConnectionRequestIssueThumb || request == AFDPConnectionRequest.AFDPConnectionRequestIssueSummary);
	}

	/**
	 * Lazily creates the singleton from the application context. There is no locking, so the first
	 * call should come from a single thread, and that call can throw if the certificate resource
	 * is missing.
	 */
	public static ConnectionHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ConnectionHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Starts a thread that prepares a looper and creates sThreadHandler on it. The handler is
	 * assigned asynchronously, so it may still be null just after this method returns.
	 */
	public static void initHandler() {
		sHandler.getLooper();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				sThreadHandler = new Handler();

				Looper.loop();
			}
		}).start();
	}

	/**
	 * Initialize internal ConnectionHelper with default Certificate located at
	 * {@link #CERTIFICATE_DEFAULT_LOCATION}.
	 */
	private void initialize(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		// A null path makes DataHelper read the bundled certificate.
		initialize(null, onConnectionHelperInitializedListener);
	}

	/**
	 * Initialize internal ConnectionHelper with given Certificate.
	 *
	 * @param certificatePath
	 *            Certificate path, null for the default certificate.
	 */
	public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {

		// The certificate is read and decrypted off the caller's thread; onPostExecute then
		// records whether that worked and reports it.
		BaseAsyncTask<Void, Void, Boolean> asyncTask = new BaseAsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (certificatePath != null) {
					_sharedDataHelper.initWithPath(_context, certificatePath);
				} else {
					_sharedDataHelper.init(_context);
				}
				return _sharedDataHelper.isready();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// A failed decode leaves the helper unusable: every later request method throws
				// from checkIntegrety.
				_isInitialized = result;

				if(_isInitialized){
					// The demo checker can only start here, because the licence SKUs come from the
					// decoded certificate.
					startDemoChecker();
				}
				
				// A listener passed to this call takes precedence. The stored listener is used
				// only when none is passed, so exactly one of them hears the result.
				if (onConnectionHelperInitializedListener != null) {
					onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
				} else {
					if (_onConnectionHelperInitializedListener != null) {
						_onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
					}
				}
			}
		};
		asyncTask.submit();
	}

	/**
	 * Starts the demo reminder when APPLICATION_LICENCE_TYPE lists required licence types and none
	 * of the SKUs from the certificate's first application equals any of them. An empty list of
	 * types never starts it.
	 */
	private void startDemoChecker() {
		if (!APPLICATION_LICENCE_TYPE.isEmpty()) {
			boolean validLicenceExist = false;
			for (String licence : _sharedDataHelper.getApplicationLicences()) {
				for (String type : APPLICATION_LICENCE_TYPE) {
					if(licence.equals(type)){
						validLicenceExist = true;
					}
				}
			}
			if(!validLicenceExist){
				triggerDemoChecker(true);
			}
		}
	}

	/**
	 * Schedules the reminder at once on the first call, then after sDemoCheckerDisplayTime. Each
	 * run shrinks the interval before rescheduling: starting from 300001 the gaps become 300000,
	 * 120000 and then 60000 for every later run, so reminders come at 0, 5, 7 and 8 minutes and
	 * then every minute.
	 */
	private void triggerDemoChecker(boolean isFirstParse){
		
		// The delay is computed when the next run is scheduled, after the current run has already
		// lowered the static value, so that new value sets the gap that follows.
		int delay = isFirstParse ? 0 : (int) sDemoCheckerDisplayTime;
		
		sHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// The demo reminder interval shrinks from 5 to 2 to 1 minute
				if(sDemoCheckerDisplayTime > 300000L){
					sDemoCheckerDisplayTime = 300000L;
				}else if(sDemoCheckerDisplayTime == 300000L){
					sDemoCheckerDisplayTime = 120000L;
				}else if(sDemoCheckerDisplayTime == 120000L){
					sDemoCheckerDisplayTime = 60000L;
				}
				
				if(_demoListener != null){
					_demoListener.onDemoEnabled();
				}
				
				// Reschedules itself every time; nothing in the helper cancels the chain.
				triggerDemoChecker(false);
				
			}
		}, delay);
	}
	
	public boolean isInitialized() {
		return _isInitialized;
	}

	public final void setDemoListener(DemoListener demoListener){
		_demoListener = demoListener;
	}
	
	public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		_onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
	}

	public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
		return _onConnectionHelperInitializedListener;
	}

	public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener connectionEstablishedListener) {
		_connectionEstablishedListener = connectionEstablishedListener;
	}

	public void setOnRequestSentListener(OnRequestSentListener onRequestSentListener) {
		_onRequestSentListener = onRequestSentListener;
	}

	/**
	 * @return The Selected Portal type. If application is not initialized, the
	 *         type return must be ignored.
	 */
	public final AFDPPortalType getPortalType() {
		// Throws before initialization, because the portal type is known only after the
		// certificate is decoded.
		checkIntegrety();
		return _sharedDataHelper.getPortal();
	}

	public ConnectionErrorFactory getErrorFactory() {
		return _errorFactory;
	}

	/**
	 * Collects the device fields sent with hello, notification subscription, setup-data and
	 * store-model requests. Example: a 1080x1920 display gives screenSize "1080x1920". appVersion
	 * and appBuild are left out when the package lookup fails.
	 */
	private HashMap<String, String> getDeviceInformations() {
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		String screenSize = width + "x" + height;

		PackageInfo pInfo = null;
		try {
			pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		HashMap<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("os", "Android");
		deviceInfo.put("version", Build.VERSION.RELEASE);
		deviceInfo.put("modele", Build.MODEL);
		deviceInfo.put("screenSize", screenSize);
		
		// The stored flag, "false" by default, reflects the last subscribeToNotifications call.
		deviceInfo.put("newsstand_compatible", loadFromSharedPreferences(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));
		
		if (pInfo != null) {
			deviceInfo.put("appVersion", pInfo.versionName);
			deviceInfo.put("appBuild", pInfo.versionCode + "");
		}
		return deviceInfo;
	}

	/**
	 * The session id is the user's session token; it is null or empty while no session is open.
	 */
	public String getSessionId() {
		return _userData.getUserSessionToken();
	}

	public UserData getUserData() {
		return _userData;
	}

	/**
	 * Persists at once through UserData.save; the stored connection type is left unchanged.
	 */
	public void saveUser(final String userMail, String password) {

		_userData.setUserMail(userMail);
		_userData.setPassword(password);
		_userData.save(_context);

	}

	public void saveUser(final String userMail, String password, @NonNull AccountConnectionType accountConnectionType) {
		_userData.setUserMail(userMail);
		_userData.setPassword(password);
		_userData.setAccountConnectionType(accountConnectionType);
		_userData.save(_context);

	}

	public void resetUserData() {
		_userData.reset(_context);
	}

	public boolean isLinked() {
		return _userData.isLinked();
	}

	@Nullable
	public String getLinkedLogin() {
		return _userData.getUserMail();
	}

	@Nullable
	public String getMD5LinkedLogin() {
		return _userData.getCryptedMail();
	}

	@Nullable
	public String getLinkedPassword() {
		return _userData.getPassword();
	}

	@Nullable
	public AccountConnectionType getLinkedAccountConnectionType() {
		return _userData.getAccountConnectionType();
	}

	/**
	 * This method indicates if a connection is established with the server.
	 *
	 * @return true is user has an existing connection. False if the connection
	 *         has not already been established.
	 */
	public boolean hasSessionOpen() {
		// A session counts as open whenever a non-empty token is stored, even if the server has
		// since dropped it. AsyncDPRequestTask detects that case from the reply and reconnects.
		return !TextUtils.isEmpty(_userData.getUserSessionToken());
	}

	/**
	 * This method closes the current session. All further requests will be made under another session. Request to be authorized could fail immediately.
	 */
	public void closeSession() {
		// Clearing the token makes the next executeSessionTask start a new connection before it
		// sends anything.
		_userData.setUserSessionToken(null);
	}

	public boolean isTester() {
		return _isTester;
	}

	public EducationData getEducationData() {
		return _applicationSettings.getEducationData();
	}
	
	public AnnotationData getAnnotationData() {
		return _applicationSettings.getAnnotationData();
	}

	/**
	 * Called first by every request method. It throws ConnectionHelperNotInitializedException
	 * instead of returning a flag, so callers must wait for the initialized callback.
	 */
	private void checkIntegrety() {
		if (!_isInitialized) {
			throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");
		}
	}

	/**
	 * Execute asynchronous task. If a connection is in progress, or if no
	 * session is open while internet is available, the task is queued (and a
	 * connection is started in the latter case). Queued tasks are submitted in
	 * order once the connection ends.
	 *
	 * @param task
	 */
	private void executeSessionTask(final BaseAsyncTask<Void, Void, ConnectionResponse> task) {
		// All three checks run under the lock, so a task cannot slip in between the end of a
		// connection and the flush of the queue.
		synchronized (_connectionInProgressLock) {
			if (_isConnectionInProgress) {
				// Another connection is already running; the task waits for that connection's
				// flush.
				_pendingRequest.add(task);
			} else if (!hasSessionOpen() && Internet.checkInternetConnection(_context)) {

				// The task is queued before connecting, so the flush in connect's callback sends
				// it with the new token. A linked user reconnects with the stored credentials;
				// otherwise the device connects anonymously.
				_pendingRequest.add(task);

				if(isLinked()){
					connect(_userData.getUserMail(), _userData.getPassword(), null, true);
				}
				else{
					connect(null, null, null, true);
				}

			} else {
				// Submitted directly when a session exists or when there is no internet. In the
				// offline case the task itself reports NoConnectionError.
				task.submit();
			}
		}
	}

	/**
	 * Opens or confirms a session: a linked user goes through connectSavedUser, others through
	 * connectWithDeviceID. Without internet the error is delivered at once, on the caller's
	 * thread.
	 */
	public void connect(final OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();
		if (Internet.checkInternetConnection(_context)) {
			if (isLinked()) {
				connectSavedUser(connectionEstablishedListener);
			} else {
				connectWithDeviceID(connectionEstablishedListener);
			}
		} else {
			if (connectionEstablishedListener != null) {
				connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
			} else {
				if (_connectionEstablishedListener != null) {
					_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
				}
			}
		}
	}

	public void connectWithUser(final String mail, final String password, final OnConnectionEstablishedListener connectionEstablishedListener) {
		connectWithUser(mail, password, AccountConnectionType.AvePublishingType, connectionEstablishedListener);
	}

	/**
	 * Validation example: an empty password is accepted only with FacebookType, so ("a@x", "",
	 * FacebookType) proceeds while ("a@x", "", AvePublishingType) gets BadParameterError at once.
	 * A null type with an empty password is also rejected.
	 */
	public void connectWithUser(final String mail, final String password, @NonNull AccountConnectionType accountConnectionType,
			final OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();

		boolean isParameterValid = true;
		if (TextUtils.isEmpty(mail) || (TextUtils.isEmpty(password) && (accountConnectionType == null || !accountConnectionType.equals(AccountConnectionType.FacebookType)))) {
			isParameterValid = false;
		}

		if (!isParameterValid) {
			if (connectionEstablishedListener != null) {
				connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
			} else {
				if (_connectionEstablishedListener != null) {
					_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
				}
			}
			return;
		}

		// newSession true lets connect retry failed attempts up to CONNECTION_MAX_RETRY.
		connect(mail, password, accountConnectionType, connectionEstablishedListener, true);

	}

	/**
	 * For a linked user without a session a full login is sent; with a session already open, only
	 * the setup data is refreshed. It reports UserNotFoundError when the user is not linked and no
	 * session exists.
	 */
	private void connectSavedUser(final OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();

		if (isLinked()) {
			if (!hasSessionOpen()) { // no session open
				connectWithUser(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(), connectionEstablishedListener);
			} else {
				requestSetupMetadata(connectionEstablishedListener);
			}
		} else {
			if (hasSessionOpen()) {
				requestSetupMetadata(connectionEstablishedListener);
			} else {
				if (connectionEstablishedListener != null) {
					connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
				} else {
					if (_connectionEstablishedListener != null) {
						_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
					}
				}
			}
		}

	}

	/**
	 * Opens an anonymous session identified only by the device id, or refreshes the setup data
	 * when a token is already stored.
	 */
	private void connectWithDeviceID(final OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();
		if (!hasSessionOpen()) { // no session open

			connect(null, null, connectionEstablishedListener, true);
		} else {
			// connection with session already started
			requestSetupMetadata(connectionEstablishedListener);
		}

	}

	public void connect(final String mail, final String password, final OnConnectionEstablishedListener connectionEstablishedListener, boolean newSession) {
		connect(mail, password, AccountConnectionType.AvePublishingType, connectionEstablishedListener, newSession);
	}

	/**
	 * Sends the hello directly instead of through executeSessionTask, and marks a connection in
	 * progress so that other tasks queue behind it. The callback checks the bundle id, stores the
	 * token, tester flag and metadata, saves the credentials, decides whether to retry, and
	 * finally flushes the queue and reports to one listener.
	 */
	public void connect(final String mail, final String password, @NonNull final AccountConnectionType accountConnectionType,
			final OnConnectionEstablishedListener connectionEstablishedListener, final boolean newSession) {
		checkIntegrety();
		synchronized (_connectionInProgressLock) {
			_isConnectionInProgress = true;
		}
		// Counted for every attempt, including the retries started from the callback below.
		_connectionRetryCount++;
		// DEVICE INFORMATION

		String openUDID = getOpenUDID(_context);

		// POST DATA MAP
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		// The payload carries its own pattern because the hello request has no entry in
		// mapRequest, so AsyncDPRequestTask adds no pattern or service for it.
		postDataMap.put("pattern", "hello");
		postDataMap.put("openUDID", openUDID);
		postDataMap.put("uid", openUDID);
		// Example: a device id "abc" is also sent as "legacy_abc".
		postDataMap.put("legacyUDID", "legacy_" + openUDID);
		postDataMap.put("deviceInformation", getDeviceInformations());
		postDataMap.put("connectionType", accountConnectionType.getConnectionTypeKey());
		// Email and password are left out for an anonymous device session.
		if (mail != null) {
			postDataMap.put("email", mail);
		}

		if (password != null) {
			postDataMap.put("password", password);
		}

		// No tag map is passed, so the callback's map holds only the session id that the task
		// records.
		new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

				// Only a successful hello is inspected; any other error falls through to the retry
				// logic with its original type.
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

						ConnectionErrorType connectionError = ConnectionErrorType.NoError;
						HashMap<String, Object> dataMap = response.getDataMap();
						String applicationBundleId = _context.getPackageName();
						if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
							applicationBundleId = PACKAGE_DEBUG;
						}

						// A reply naming a bundle other than the package name, or PACKAGE_DEBUG
						// when that is set, makes the final result BadApplicationError.
						if (!dataMap.get("applicationBundleId").equals(applicationBundleId)) {
							connectionError = ConnectionErrorType.BadApplicationError;
						}

						if (!dataMap.get("applicationBundleId").equals(applicationBundleId)) {
						}

						// The user's metadata value is stored as text.
						if (dataMap.containsKey("metadata")) {
							String metadatasUrl = dataMap.get("metadata").toString();
							_userData.setMetadatas(metadatasUrl);
						}

						// The application settings metadata is read only when that entry is a map.
						if (dataMap.containsKey("applicationSettings") && dataMap.get("applicationSettings") instanceof Map) {
							final String metaData = (String) ((Map) dataMap.get("applicationSettings")).get("metadata");

							_applicationSettings.setMetaData(metaData);
						}

						_isTester = (Boolean) dataMap.get("tester");
						// Storing the token is what makes hasSessionOpen true for the queued tasks
						// flushed below.
						_userData.setUserSessionToken((String) dataMap.get("token"));

						// Persists the credentials that were used; they are null for an anonymous
						// session.
						saveUser(mail, password, accountConnectionType);

						if (ConnectionHelper.LOG_ENABLE)
							Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType + " (testDevice=" + _isTester + ")");

						// This replaced error is the one the listener receives, so a bundle
						// mismatch reaches it as BadApplicationError.
						response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(connectionError));

				}

				boolean requestSent = false;
				// A rejected login for a stored user drops the stored credentials and, if online,
				// reconnects anonymously through connect(null). The queue stays held for that new
				// connection.
				if (response.getConnectionError().getType() == ConnectionErrorType.BadLoginError && _userData.isLinked()) {
					_userData.reset(_context);
					requestSent = Internet.checkInternetConnection(_context);
					if (requestSent) {
						connect(null);
					}
				} else if (response.getConnectionError().getType() == ConnectionErrorType.UserLimitReachedError) {
					requestSent = false;
					_connectionRetryCount = 0;
				} else if (newSession && response.getConnectionError().getType() != ConnectionErrorType.NoError && _connectionRetryCount < CONNECTION_MAX_RETRY) {
					requestSent = true;
					connect(mail, password, accountConnectionType, connectionEstablishedListener, true);
				} else {
					requestSent = false;
					_connectionRetryCount = 0;
				}

				// The connection is treated as finished only when no follow-up connection was
				// started. The flag is cleared and queued tasks are submitted in the order they
				// were queued, even after a failure; each task then handles the missing session
				// itself.
				if (!requestSent) {

					synchronized (_connectionInProgressLock) {
						_isConnectionInProgress = false;

						Iterator<BaseAsyncTask<Void, Void, ConnectionResponse>> iterator = _pendingRequest.iterator();
						while (iterator.hasNext()) {
							BaseAsyncTask<Void, Void, ConnectionResponse> baseAsyncTask = iterator.next();
							baseAsyncTask.submit();
						}
						_pendingRequest.clear();
					}

					// The listener passed to connect takes precedence over the stored one.
					if (connectionEstablishedListener != null) {
						connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
					} else {
						if (_connectionEstablishedListener != null) {
							_connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
						}
					}
				}

			}
		}).submit();

	}

	/**
	 * Builds the URL a request would use without sending it: the task runs with onlyBuildURL set
	 * and this method waits for its result. It returns null if the wait is interrupted or fails;
	 * the response error stays ActionFailedError even when the URL is built.
	 */
	public String buildURLRequest(AFDPConnectionRequest connectionRequest, HashMap<String, Object> postDataMap) {
		checkIntegrety();
		AsyncDPRequestTask dpRequestAsyncTask = new AsyncDPRequestTask(connectionRequest, postDataMap, null, null);
		dpRequestAsyncTask.setOnlyBuildURL(true);
		dpRequestAsyncTask.submit();
		try {
			return dpRequestAsyncTask.get().getURLRequest();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void createAccountWithUser(final String mail, final String password, final boolean checkParameters,
			final OnAccountCreationListener accountCreationListener) {
		createAccountWithUser(mail, password, null, checkParameters, accountCreationListener);
	}

	public void createAccountWithUser(final String mail, final String password, AccountConnectionType accountConnectionType, final boolean checkParameters,
			final OnAccountCreationListener accountCreationListener) {

		createAccountWithUser(mail, password, accountConnectionType, null, checkParameters, accountCreationListener);
	}

	/**
	 * With checkParameters the email must pass WebUtils.validateEmail; otherwise it only has to be
	 * non-empty. The password may be empty only for FacebookType. A failure is posted to sHandler,
	 * so unlike connectWithUser the listener is called later, not during this call.
	 */
	public void createAccountWithUser(final String mail, final String password, AccountConnectionType accountConnectionType, Map<String, Object> metadatas,
			final boolean checkParameters, final OnAccountCreationListener accountCreationListener) {
		checkIntegrety();

		boolean isParameterValid = true;

		if (checkParameters) {
			isParameterValid = WebUtils.validateEmail(mail);
		} else {
			isParameterValid = !TextUtils.isEmpty(mail);
		}

		if (TextUtils.isEmpty(password) && (accountConnectionType == null || !AccountConnectionType.FacebookType.equals(accountConnectionType))) {
			isParameterValid = false;
		}

		if (!isParameterValid) {
			sHandler.post(new Runnable() {

				@Override
				public void run() {
					if (accountCreationListener != null) {
						accountCreationListener.onAccountCreationFinished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
					}
				}
			});
			return;
		}

		// POST DATA MAP
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", mail);
		// A null type is sent as AvePublishingType's key.
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey()
				: AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		if (metadatas != null) {
			postDataMap.put("metadatas", metadatas);
		}

		// The password key is left out entirely when the password is empty.
		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}
		
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (accountCreationListener != null) {
							accountCreationListener.onAccountCreationFinished(response.getConnectionError());
						}
					}
				});

		// Account creation needs no session, but executeSessionTask still queues it behind a
		// connection in progress, or starts a connection when none is open and the device is
		// online.
		executeSessionTask(asyncDPRequestTask);

	}

	/**
	 * @param investigatedLogin
	 *            login in investigation
	 * @param accountLookUpListener
	 *            listener to return response
	 */
	public void lookupUser(final String investigatedLogin, LookUpAccountListener accountLookUpListener) {
		lookupUser(investigatedLogin, null, accountLookUpListener);

	}

	/**
	 * @param investigatedLogin
	 *            login in investigation
	 * @param accountLookUpListener
	 *            listener to return response
	 */
	public void lookupUser(final String investigatedLogin, AccountConnectionType accountConnectionType, LookUpAccountListener accountLookUpListener) {
		// Only the lookup's error reaches the listener; no response data is passed on.
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", investigatedLogin);
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey()
				: AccountConnectionType.AvePublishingType.getConnectionTypeKey());
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				if (accountLookUpListener != null) {
					accountLookUpListener.onLookUpAccountFinished(response.getConnectionError());
				}
			}
		});

		executeSessionTask(asyncDPRequestTask);

	}

	/**
	 * A free issue is sent with no receipt data; buildFinalReceipt turns the all-null input into
	 * an empty receipt string.
	 */
	public void addFreeIssueToCurrentAccount(final String issueId, final OnIssueAddedListener onIssueAddedListener) {
		addIssueToCurrentAccount(issueId, null, null, null, false, onIssueAddedListener);
	}

	public void addIssueToCurrentAccount(final String issueId, String receipt, String signature, String version, boolean sandbox,
			final OnIssueAddedListener onIssueAddedListener) {

		checkIntegrety();

		if (ConnectionHelper.LOG_ENABLE) {
			Log.e(LOG_TAG, "issueId:" + issueId);
			Log.e(LOG_TAG, "receipt:" + receipt);
			Log.e(LOG_TAG, "signature:" + signature);
			Log.e(LOG_TAG, "MARKET_TYPE_ID:" + MARKET_TYPE_ID);
		}

		// Receipt and signature are wrapped into one JSON string before they are posted.
		String receiptFinal = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		postDataMap.put("receipt", receiptFinal);

		// The issue id travels in the tag map so that the callback can report which issue the
		// result belongs to.
		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		tagInfoMap.put("issueId", issueId);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap, tagInfoMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onIssueAddedListener != null) {
							onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
						}
					}
				});

		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Add a selected issue to a user's library
	 *
	 * @param issueId
	 *            String representing the id of the issue
	 * @param issueFields
	 *            Map containing desired issue fields
	 * @param onIssueAddedListener
	 */
	public void addSelectedIssueToCurrentAccount(final String issueId, @Nullable final Map<String, Object> issueFields, final OnIssueAddedListener onIssueAddedListener) {

		checkIntegrety();

		if (ConnectionHelper.LOG_ENABLE) {
			Log.e(LOG_TAG, "issueId:" + issueId);
			Log.e(LOG_TAG, "MARKET_TYPE_ID:" + MARKET_TYPE_ID);
		}

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		// The receipt key is present with a null value. DataHelper's Gson encoder serializes
		// nulls, so it is sent as null instead of being left out.
		postDataMap.put("receipt", null);

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		tagInfoMap.put("issueId", issueId);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap,
				tagInfoMap, new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onIssueAddedListener != null) {
							onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
						}
					}
				});

		executeSessionTask(asyncDPRequestTask);

	}

	/**
	 * @param issueId
	 * @param kind
	 * @param onIssueSourceFinishedListener
	 * @deprecated This method should no longer be used.
	 */
	@Deprecated
	public void getSourceForIssue(@NonNull final String issueId, @Nullable final String kind, @Nullable HashMap<String, Object> alternativeMedia,
			@Nullable final SourceIssueListener onIssueSourceFinishedListener) {
		checkIntegrety();

		// Both size and density classes are cached statically after their first computation, for
		// example "normal" and "xhdpi".
		String screenSize = getDeviceSizeType(_context);
		String screenDensity = getDeviceDensity(_context);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		postDataMap.put("screenSize", screenSize);
		postDataMap.put("screenDensity", screenDensity);
		postDataMap.put("kind", kind == null ? ISSUE_KIND_DEFAULT : kind);
		if (alternativeMedia != null) {
			postDataMap.put("alternativeMedia", alternativeMedia);
		}

		// postDataMap doubles as the tag map, so the callback reads issueId back from the same map
		// that was posted.
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						String hashKey = "";
						String issueIdentifier = "";
						String zipKind = ISSUE_KIND_DEFAULT;
						List<ZavePart> resources = null;
						HashMap<String, Object> responseDataMap = response.getDataMap();
						String url = null;
						// On failure the listener gets an empty url, an empty issue id and hash
						// key, the default kind and null resources.
						if (response.getConnectionError().getType() != ConnectionErrorType.NoError || responseDataMap == null) {
							url = "";
						} else {
							issueIdentifier = (String) tagInfoMap.get("issueId");

							String hash = (String) responseDataMap.get("hash");

							String applicationId = (String) responseDataMap.get("applicationId");
							url = (String) responseDataMap.get("source");

							zipKind = CollectionsUtils.optStringFromMap(responseDataMap, "kind", ISSUE_KIND_DEFAULT);
							
							// The part built from the top-level response fields is placed before
							// the listed resources, but only when a resource list was built.
							List<HashMap<String, Object>> resourceList = CollectionsUtils.optHashMapListFromMap(responseDataMap, "resources", null);
							resources = ZavePart.createZaveParts(resourceList);
							
							if(resources != null) {
								resources.add(0, ZavePart.createFirstZavePart(responseDataMap));
							}
							
							if (LOG_ENABLE) {
								Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationId + ", issueId : " + issueIdentifier + ", hash : " + hash);
							}
							// The key is the MD5 of applicationId, issue id and server hash joined
							// together; for example "app", "42" and "h1" hash the text "app42h1".
							hashKey = MD5.getHashString(applicationId + issueIdentifier + hash);
						}

						if (onIssueSourceFinishedListener != null) {
							onIssueSourceFinishedListener.onIssueSourceFinished(issueIdentifier, url, hashKey, zipKind, response.getConnectionError(), resources);
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void linkDeviceWithUser(@NonNull final String userMail, @Nullable final String password, @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
		linkDeviceWithUser(userMail, password, AccountConnectionType.AvePublishingType, onAccountLinkedListener);
	}

	public void linkDeviceWithUser(@NonNull final String userMail, @Nullable final String password, @NonNull AccountConnectionType accountConnectionType,
			@Nullable final OnAccountLinkedListener onAccountLinkedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", userMail);
		postDataMap.put("connectionType", accountConnectionType.getConnectionTypeKey());
		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}
		

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

				// Metadata is stored whenever the response carries a string value, before the
				// error check and whatever its result.
				final HashMap<String, Object> map = response.getDataMap();
				if (map != null) {
					final Object metadatas = map.get("metadata");
					if (metadatas != null && metadatas instanceof String) {
						String values = (String) metadatas;
						final UserData userData = getUserData();
						userData.setMetadatas(values);
					}
				}

				// Credentials are saved only after a successful link, which is what makes isLinked
				// follow the server's answer.
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					saveUser(userMail, password, accountConnectionType);
				}
				if (onAccountLinkedListener != null) {
					onAccountLinkedListener.onAccountLinked(response.getConnectionError());
				}
			}
		});
		executeSessionTask(asyncDPRequestTask);
	}

	public void unlinkDeviceWithUser(@NonNull final String userMail, @Nullable final String password, @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
		unlinkDeviceWithUser(userMail, password, null, onAccountUnlinkedListener);
	}

	public void unlinkDeviceWithUser(@NonNull final String userMail, @Nullable final String password, @Nullable AccountConnectionType accountConnectionType,
			@Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", userMail);
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey()
				: AccountConnectionType.AvePublishingType.getConnectionTypeKey());
		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				// On success the stored user is cleared first, then any token returned for the new
				// session is stored, and the resulting user data is saved. This order keeps the
				// reset from wiping the new token.
				if (response.getConnectionError().getType().equals(ConnectionErrorType.NoError)) {
					resetUserData();
					HashMap<String, Object> map = response.getDataMap();
					String token = CollectionsUtils.optStringFromMap(map, "token", null);
					if (token != null) {
						_userData.setUserSessionToken(token);
					}
					saveUser(_userData.getUserMail(), _userData.getPassword());
				}
				if (onAccountUnlinkedListener != null) {
					onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
				}
			}
		});
		executeSessionTask(asyncDPRequestTask);
	}

	public void subscribeToNotifications(@NonNull final String token, @Nullable final List<String> titleFilterIdentifiers,
			@Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		String titleFilterData;
		// A null or empty filter sends a single sentinel title and records the device as not
		// newsstand compatible.
		if (titleFilterIdentifiers == null || titleFilterIdentifiers.isEmpty()) {
			titleFilterData = "[\"_title_filter_!NONE!\"]";
			saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "false");
		} else {
			// The list is built by hand, without escaping: ["a","b"] becomes the text ["a", "b"].
			// The newsstand flag is written before the server answers.
			titleFilterData = "[";
			for (int i = 0; i < titleFilterIdentifiers.size(); i++) {
				// Written as a list of quoted identifiers
				titleFilterData += "\"" + titleFilterIdentifiers.get(i) + "\"";
				// Check if it's not the last index
				if (i < titleFilterIdentifiers.size() - 1)
					titleFilterData += ", ";
			}
			titleFilterData += "]";
			saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "true");
		}

		postDataMap.put("titles", titleFilterData);
		postDataMap.put("notificationToken", token);
		postDataMap.put("deviceInformation", getDeviceInformations());

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onNotificationSubscribedListener != null) {
							onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void updateNotificationsLocation(@Nullable final Location location, @Nullable final OnNotificationUpdateListener onNotificationUpdateListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		// A null location sends empty strings for both coordinates.
		if (location != null) {
			postDataMap.put("long", location.getLongitude());
			postDataMap.put("lat", location.getLatitude());
		} else {
			postDataMap.put("long", "");
			postDataMap.put("lat", "");
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onNotificationUpdateListener != null) {
							onNotificationUpdateListener.onNotificationUpdate(response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void updateNotificationsChannels(@NonNull final List<String> channelsList, @Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("channels", channelsList);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onNotificationSubscribedListener != null) {
							onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void unsubscribeToNotifications(@Nullable final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onNotificationUnsubscribedListener != null) {
							onNotificationUnsubscribedListener.onNotificationUnsubscribed(response.getConnectionError());
						}
					}
				});

		executeSessionTask(asyncDPRequestTask);
	}

	public void getAllCategories(@Nullable final AllCategoriesListener allCategoriesListener) {
		checkIntegrety();

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				// Each entry wraps its data under "category"; an entry without it still produces a
				// CategoryInfo built from an empty map. The list stays empty on error.
				List<CategoryInfo> categoryInfoList = new ArrayList<>();
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", new ArrayList<HashMap<String, Object>>());
					for (HashMap<String, Object> categoryMap : categoriesList) {
						HashMap<String, Object> builtCategoryMap = CollectionsUtils.optHashMapFromMap(categoryMap, "category", new HashMap<String, Object>());
						CategoryInfo categoryInfo = new CategoryInfo(builtCategoryMap);
						categoryInfoList.add(categoryInfo);
					}
				}

				if (allCategoriesListener != null) {
					allCategoriesListener.onAllCategoriesFinished(categoryInfoList, response.getConnectionError());
				}
			}
		});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getCategoryById(@NonNull final String categoryId, @Nullable final CategoryByIdListener categoryByIdListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("categoryId", categoryId);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						CategoryInfo categoryInfo = null;
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							HashMap<String, Object> builtCategoryMap = CollectionsUtils.optHashMapFromMap(dataMap, "category", new HashMap<String, Object>());
							categoryInfo = new CategoryInfo(builtCategoryMap);
						}
						if (categoryByIdListener != null) {
							categoryByIdListener.onCategoryByIdFinished(categoryInfo, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getItemsForCategoryWithId(@NonNull final String categoryId, @Nullable Map<String, Object> issueFields, int offset, int limit, boolean withSubcategory,
			@NonNull final ConnectionGlobals.IssueAvailability issueAvailability, @Nullable final ItemsForCategoryListener itemsForCategoryListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("categoryId", categoryId);
		// The offset is always sent, while the limit is sent only when positive.
		postDataMap.put("offset", offset);
		postDataMap.put("getCategories", withSubcategory);
		postDataMap.put("filter", issueAvailability.getFilterCode());
		
		if (limit > 0) {
			postDataMap.put("limit", limit);
		}
		
		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestItemsForCategory, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						List<IssueInfo> issueInfoList = new ArrayList<>();
						List<TitleInfo> titleInfoList = new ArrayList<>();
						List<CategoryInfo> categoryInfoList = new ArrayList<>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							HashMap<String, Object> contentMap = CollectionsUtils.optHashMapFromMap(dataMap, "content", null);
							if (contentMap != null) {
								List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(contentMap, "categories", null);
								if (categoriesList != null) {
									for (HashMap<String, Object> categoryMap : categoriesList) {
										HashMap<String, Object> builtCategoryMap = CollectionsUtils.optHashMapFromMap(categoryMap, "category", null);
										CategoryInfo categoryInfo = new CategoryInfo(builtCategoryMap);
										categoryInfoList.add(categoryInfo);
									}
								}

								List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(contentMap, "issues", null);
								if (issuesList != null) {
									for (HashMap<String, Object> issueMap : issuesList) {
										HashMap<String, Object> builtIssueMap = CollectionsUtils.optHashMapFromMap(issueMap, "issue", null);
										IssueInfo issueInfo = new IssueInfo(builtIssueMap, _context.getPackageName());
										issueInfoList.add(issueInfo);
									}
								}

								List<HashMap<String, Object>> titlesList = CollectionsUtils.optHashMapListFromMap(contentMap, "titles", null);
								if (titlesList != null) {
									for (HashMap<String, Object> titleMap : titlesList) {
										HashMap<String, Object> builtTitleMap = CollectionsUtils.optHashMapFromMap(titleMap, "title", null);
										TitleInfo titleInfo = new TitleInfo(builtTitleMap, _context.getPackageName());
										titleInfoList.add(titleInfo);
									}
								}
							}
						}
						if (itemsForCategoryListener != null) {
							// Exactly one callback is chosen, by which lists are non-empty: titles
							// and issues, issues only, titles only, or otherwise subcategories.
							// The last branch is also the one taken on errors and empty results.
							if (!issueInfoList.isEmpty() && !titleInfoList.isEmpty()) {
								itemsForCategoryListener.onTitlesAndIssuesForCategoryFinished(titleInfoList, issueInfoList, categoryInfoList, tagInfoMap,
										response.getConnectionError());
							} else if (!issueInfoList.isEmpty()) {
								itemsForCategoryListener.onIssuesForCategoryFinished(issueInfoList, categoryInfoList, tagInfoMap, response.getConnectionError());
							} else if (!titleInfoList.isEmpty()) {
								itemsForCategoryListener.onTitlesForCategoryFinished(titleInfoList, categoryInfoList, tagInfoMap, response.getConnectionError());
							} else {
								itemsForCategoryListener.onSubcategoriesForCategoryFinished(categoryInfoList, tagInfoMap, response.getConnectionError());
							}
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getIssuesById(@NonNull final List<String> issueIdsList, @Nullable Map<String, Object> issueFields, @Nullable final IssuesByIdListener issuesByIdListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		// Ids are joined with a trailing separator: ["a", "b"] gives "a;b;".
		String issueIds = "";
		for (String issueId : issueIdsList) {
			issueIds += issueId + ";";
		}

		postDataMap.put("issueIds", issueIds);

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		// An empty list is answered at once, on the caller's thread, with an empty result and
		// NoError, and no request is sent.
		if (TextUtils.isEmpty(issueIds)) {
			if (issuesByIdListener != null) {
				issuesByIdListener.onIssuesByIdFinished(new ArrayList<IssueInfo>(), ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError));
			}
		} else {
			AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, postDataMap, postDataMap,
					new RequestCallback() {

						@Override
						public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
							List<IssueInfo> issueInfoList = new ArrayList<IssueInfo>();
							if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
								HashMap<String, Object> responseDataMap = response.getDataMap();
								List<HashMap<String, Object>> responseIssuesList = CollectionsUtils.optHashMapListFromMap(responseDataMap, "issues", null);

								if (responseIssuesList != null) {
									for (HashMap<String, Object> issueInfoMap : responseIssuesList) {
										HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(issueInfoMap, "issue", null);
										IssueInfo issueInfo = new IssueInfo(issueMap, _context.getPackageName());
										issueInfoList.add(issueInfo);
									}
								}
							}
							if (issuesByIdListener != null) {
								issuesByIdListener.onIssuesByIdFinished(issueInfoList, response.getConnectionError());
							}
						}
					});
			executeSessionTask(asyncDPRequestTask);
		}
	}

	public void getAllTitles(@Nullable final AllTitlesListener allTitlesListener) {
		checkIntegrety();

		AsyncDPRequestTask asyncDPRequestTask;

		asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, null, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				ArrayList<TitleInfo> titlesList = new ArrayList<TitleInfo>();
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					// Each title is unwrapped from its "title" entry; a missing wrapper yields a
					// TitleInfo built from an empty map.
					List<HashMap<String, Object>> titles = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "titles", new ArrayList<HashMap<String, Object>>());
					for (HashMap<String, Object> hashMap : titles) {
						HashMap<String, Object> title = CollectionsUtils.optHashMapFromMap(hashMap, "title", new HashMap<String, Object>());
						titlesList.add(new TitleInfo(title, _context.getPackageName()));
					}
				}

				if (allTitlesListener != null) {
					allTitlesListener.onAllTitlesFinished(titlesList, response.getConnectionError());
				}
			}
		});

		executeSessionTask(asyncDPRequestTask);
	}

	public void getTitleById(@NonNull final String titleId, @Nullable final TitleListener titleListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitle, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						TitleInfo titleInfo = null;
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							HashMap<String, Object> builtTitleMap = CollectionsUtils.optHashMapFromMap(dataMap, "title", new HashMap<String, Object>());
							titleInfo = new TitleInfo(builtTitleMap, _context.getPackageName());
						}
						if (titleListener != null) {
							titleListener.onTitleFinished(titleInfo, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getIssuesForTitle(@NonNull final String titleId, @Nullable final Date fromDate, @NonNull final IssueAvailability issueAvailability, 
			@Nullable final Map<String, Object> issueFields, @Nullable final AllIssuesListener allIssuesListener) {
		// Passing 0 for both limit and offset disables pagination.
		getIssuesForTitle(titleId, fromDate, issueAvailability, issueFields, allIssuesListener, 0, 0);
	}

	public void getIssuesForTitle(@NonNull final String titleId, @Nullable final Date fromDate, @NonNull final IssueAvailability issueAvailability, 
			@Nullable final Map<String, Object> issueFields, @Nullable final AllIssuesListener allIssuesListener, final int limit, final int offset) {

		// Start time for the debug log of total request and parsing time.
		final long startTimer = SystemClock.uptimeMillis();

		checkIntegrety();

		// A null date becomes time 0, asking for issues from the start. The timestamp is sent in
		// seconds, for example 90500 ms gives 90.
		Date fromDateFinal = (fromDate == null) ? new Date(0) : fromDate;

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		postDataMap.put("timestamp", fromDateFinal.getTime() / 1000l);
		postDataMap.put("filter", issueAvailability.getFilterCode());
		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		// The offset is sent only together with a positive limit.
		if (limit > 0) {
			postDataMap.put("limit", limit);
			postDataMap.put("offset", offset);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						boolean moreToLoad = false;
						String titleId = CollectionsUtils.optStringFromMap(tagInfoMap, "titleId", null);
						List<IssueInfo> issuesList = new ArrayList<>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

							long t1 = SystemClock.uptimeMillis();

							HashMap<String, Object> dataMap = response.getDataMap();
							List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
							moreToLoad = CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false);
							long t2 = SystemClock.uptimeMillis();

							for (HashMap<String, Object> hashMap : issues) {
								HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(hashMap, "issue", null);
								IssueInfo issueInfo = new IssueInfo(issueMap, _context.getPackageName());
								issuesList.add(issueInfo);
							}

							// Written regardless of LOG_ENABLE.
							Log.d(LOG_TAG, "getIssuesForTitle " + titleId + " took " + (SystemClock.uptimeMillis() - startTimer) + "ms (parsing: " + (t2 - t1) + ", creation: " +
									(SystemClock.uptimeMillis() - (t2)));
						}
						if (allIssuesListener != null) {
							// Paginated listeners also receive moreToLoad, which is false when
							// absent or on error.
							if (allIssuesListener instanceof AllIssuesPaginatedListener) {
								((AllIssuesPaginatedListener) allIssuesListener).onAllIssuesFinished(titleId, issuesList, moreToLoad, response.getConnectionError());
							} else {
								allIssuesListener.onAllIssuesFinished(titleId, issuesList, response.getConnectionError());
							}
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getLatestIssueForTitle(@NonNull final String titleId, @Nullable final Date fromDate, @NonNull final IssueAvailability issueAvailability, @Nullable final AllIssuesListener allIssuesListener) {

		final long startTimer = SystemClock.uptimeMillis();

		checkIntegrety();

		// Unlike getIssuesForTitle, a null date here means now, and it is sent under the fromDate
		// key, in seconds.
		Date fromDateFinal = (fromDate == null) ? new Date() : fromDate;

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		postDataMap.put("fromDate", fromDateFinal.getTime() / 1000l);
		postDataMap.put("filter", issueAvailability.getFilterCode());

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						String titleId = CollectionsUtils.optStringFromMap(tagInfoMap, "titleId", null);
						List<IssueInfo> issuesList = new ArrayList<>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

							long t1 = SystemClock.uptimeMillis();

							HashMap<String, Object> dataMap = response.getDataMap();
							List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
							long t2 = SystemClock.uptimeMillis();

							for (HashMap<String, Object> hashMap : issues) {
								HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(hashMap, "issue", null);
								IssueInfo issueInfo = new IssueInfo(issueMap, _context.getPackageName());
								issuesList.add(issueInfo);
							}

							Log.d(LOG_TAG, "getIssuesForTitle took " + (SystemClock.uptimeMillis() - startTimer) + "ms (parsing: " + (t2 - t1) + ", creation: " +
									(SystemClock.uptimeMillis() - (t2)));
						}
						if (allIssuesListener != null) {
							allIssuesListener.onAllIssuesFinished(titleId, issuesList, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titleQueries, @Nullable Map<String, Object> issueFields,
			@Nullable final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		JSONArray entriesArray = new JSONArray();

		// Queries whose toHashMap returns null are skipped.
		for (TitleQuery titleQuery : titleQueries) {
			HashMap<String, Object> entryHashmap = titleQuery.toHashMap();
			if (entryHashmap != null) {
				entriesArray.put(new JSONObject(entryHashmap));
			}
		}

		String query = entriesArray.toString();

		// If no query survives, the listener gets a null map and MalformedDataError at once, and
		// no request is sent.
		if (TextUtils.isEmpty(query) || titleQueries.size() == 0 || entriesArray.length() == 0) {
			if (allIssuesWithSimpleQueryListener != null) {
				allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null,
						ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
			}
		} else {
			postDataMap.put("query", query);

			if (issueFields != null) {
				postDataMap.put("issueFields", issueFields);
			}

			AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, postDataMap, null,
					new RequestCallback() {

						@Override
						public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
							HashMap<String, ArrayList<IssueInfo>> titleInfoMap = new HashMap<String, ArrayList<IssueInfo>>();

							if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

								HashMap<String, Object> dataMap = response.getDataMap();
								List<HashMap<String, Object>> titles = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

								// Results are grouped by titleIdentifier. A missing identifier
								// groups under "", and a repeated identifier replaces the earlier
								// group.
								for (HashMap<String, Object> hashMap : titles) {
									String titleIdentifier = CollectionsUtils.optStringFromMap(hashMap, "titleIdentifier", "");

									titleInfoMap.put(titleIdentifier, new ArrayList<IssueInfo>());

									List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(hashMap, "issues", new ArrayList<HashMap<String, Object>>());
									for (HashMap<String, Object> issueContainer : issues) {
										HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(issueContainer, "issue", new HashMap<String, Object>());
										IssueInfo issueInfo = new IssueInfo(issueMap, _context.getPackageName());
										titleInfoMap.get(titleIdentifier).add(issueInfo);
									}
								}
							}

							if (allIssuesWithSimpleQueryListener != null) {
								allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(titleInfoMap, response.getConnectionError());
							}
						}
					});
			executeSessionTask(asyncDPRequestTask);
		}
	}

	/**
	 * Gets an issue identified by its id together with its single content
	 * source. The source returned replaces any source of the issue with the
	 * same id.
	 *
	 * @param issueId
	 *            String representing the id of the issue
	 * @param email
	 *            Nullable String representing the email of the user
	 * @param password
	 *            Nullable String representing the password of the user
	 * @param accountConnectionType
	 *            Nullable AccountConnectionType specifying one of the accepted
	 *            account types (AvePublishingType, FacebookType)
	 * @param issueFields
	 *            Map containing desired issue fields
	 * @param issueAndSourceListener
	 *            Listener for the results of the request
	 */
	public void getIssueAndSource(@NonNull final String issueId, @Nullable final String email, @Nullable final String password, @Nullable AccountConnectionType accountConnectionType,
			@Nullable final Map<String, Object> issueFields, @Nullable final IssueAndSourceListener issueAndSourceListener) {

		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		// An empty email or password falls back to the stored user's value.
		postDataMap.put("email", (TextUtils.isEmpty(email)) ? _userData.getUserMail() : email);
		postDataMap.put("password", (TextUtils.isEmpty(password)) ? _userData.getPassword() : password);
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey()
				: AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		// The check runs after the map is built; an empty id is answered at once with
		// MalformedDataError.
		if (TextUtils.isEmpty(issueId)) {
			if (issueAndSourceListener != null) {
				issueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
			}
		} else {
			AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, postDataMap, null,
					new RequestCallback() {

						@Override
						public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
							IssueInfo issueInfo = null;
							SourceInfo sourceInfo = null;

							if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
								HashMap<String, Object> dataMap = response.getDataMap();

								HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);
								if (issueMap != null) {
									issueInfo = new IssueInfo(issueMap, _context.getPackageName());

									// The embedded source defaults to an empty map, so a
									// SourceInfo is built whenever an issue is present; its
									// applicationId defaults to the package name.
									HashMap<String, Object> sourceMap = CollectionsUtils.optHashMapFromMap(issueMap, "source", new HashMap<String, Object>());
									if (sourceMap != null) {
										String applicationId = CollectionsUtils.optStringFromMap(sourceMap, "applicationId", _context.getPackageName());
										sourceInfo = new SourceInfo(sourceMap, applicationId, issueId);

										// Any existing source with the same id is removed before
										// the new one is appended, so the issue ends up with one
										// entry for that id.
										Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
										while (iterator.hasNext()) {
											SourceInfo other = iterator.next();
											if (other.getId().contentEquals(sourceInfo.getId())) {
												iterator.remove();
											}
										}

										issueInfo.getSourceInfos().add(sourceInfo);
									}
								}
							}

							if (issueAndSourceListener != null) {
								issueAndSourceListener.onIssueAndSourceFinished(issueInfo, sourceInfo, response.getConnectionError());
							}
						}
					});
			executeSessionTask(asyncDPRequestTask);
		}
	}

	/**
	 * @param titleId
	 * @param email
	 * @param password
	 * @param issueAndSourceListener
	 * @see ConnectionHelper#getIssueAndSource(String, String, String,
	 *      com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType,
	 *      Map, com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener)
	 */
	public void getIssueAndSourceForTitle(@NonNull final String titleId, @Nullable final String email, @Nullable final String password,
			@Nullable final IssueAndSourceListener issueAndSourceListener) {
		// Delegates with no account type and no issue fields; the target's parameter order puts
		// the type between email and password.
		getIssueAndSourceForTitle(titleId, email, null, password, null, issueAndSourceListener);
	}

	/**
	 * Gets an issue of a specific titleId together with its single content
	 * source.
	 *
	 * @param titleId
	 *            String representing the id of the submitted title
	 * @param email
	 *            Nullable String representing the email of the user
	 * @param accountConnectionType
	 *            Nullable AccountConnectionType specifying one of the accepted
	 *            account types (AvePublishingType, FacebookType)
	 * @param password
	 *            Nullable String representing the password of the user
	 * @param issueFields
	 *            Map containing desired issue fields
	 * @param issueAndSourceListener
	 *            Listener for the results of the request
	 * @see ConnectionHelper#getIssueAndSource(String, String, String,
	 *      com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType,
	 *      Map, com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener)
	 * @see ConnectionHelper#getSourceFromZaveId(String, String,
	 *      com.ralvavan.dp.connection.listener.issue.SourceListener)
	 */
	public void getIssueAndSourceForTitle(@NonNull final String titleId, @Nullable final String email, @Nullable AccountConnectionType accountConnectionType,
			@Nullable final String password, @Nullable final Map<String, Object> issueFields, @Nullable final IssueAndSourceListener issueAndSourceListener) {

		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);

		// Credentials are sent only when given; unlike getIssueAndSource, there is no fallback to
		// the stored user.
		if (!TextUtils.isEmpty(email)) {
			postDataMap.put("email", email);
		}

		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey()
				: AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		if (TextUtils.isEmpty(titleId)) {
			if (issueAndSourceListener != null) {
				issueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
			}
		} else {
			AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, postDataMap, null,
					new RequestCallback() {

						@Override
						public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
							IssueInfo issueInfo = null;
							SourceInfo sourceInfo = null;

							if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

								HashMap<String, Object> dataMap = response.getDataMap();
								HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);
								if (issueMap != null) {
									issueInfo = new IssueInfo(issueMap, _context.getPackageName());
									HashMap<String, Object> sourceMap = CollectionsUtils.optHashMapFromMap(issueMap, "source", new HashMap<String, Object>());
									if (sourceMap != null) {
										String applicationId = CollectionsUtils.optStringFromMap(sourceMap, "applicationId", _context.getPackageName());
										// The source is tied to the id parsed from the returned
										// issue, since the caller supplied only a title id.
										sourceInfo = new SourceInfo(sourceMap, applicationId, issueInfo.getId());

										Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
										while (iterator.hasNext()) {
											SourceInfo other = iterator.next();
											if (other.getId().contentEquals(sourceInfo.getId())) {
												iterator.remove();
											}
										}

										issueInfo.getSourceInfos().add(sourceInfo);
									}
								}
							}

							if (issueAndSourceListener != null) {
								issueAndSourceListener.onIssueAndSourceFinished(issueInfo, sourceInfo, response.getConnectionError());

							}
						}
					});
			executeSessionTask(asyncDPRequestTask);
		}
	}

	/**
	 * Get the source of an issue from a zave id.
	 *
	 * @param issueId
	 *            String representing the id of the submitted issue
	 * @param zaveId
	 *            String representing the id of the submitted part's zave
	 * @param sourceListener
	 *            Listener for the results of the request
	 */
	public void getSourceFromZaveId(@NonNull final String issueId, @NonNull final String zaveId, @Nullable final SourceListener sourceListener) {

		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		postDataMap.put("zaveId", zaveId);

		// Only the issue id is checked; the listener gets the empty id back with
		// MalformedDataError.
		if (TextUtils.isEmpty(issueId)) {
			if (sourceListener != null) {
				sourceListener.onSourceInfoRetrieved(issueId, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
			}
		} else {
			AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, postDataMap, null,
					new RequestCallback() {

						@Override
						public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
							SourceInfo sourceInfo = null;

							if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
								HashMap<String, Object> dataMap = response.getDataMap();
								// The whole response map describes the source.
								sourceInfo = new SourceInfo(dataMap, _context.getPackageName(), issueId);
							}

							if (sourceListener != null) {
								sourceListener.onSourceInfoRetrieved(issueId, sourceInfo, response.getConnectionError());
							}
						}
					});
			executeSessionTask(asyncDPRequestTask);
		}
	}

	@Deprecated
	public void getPurchasedIssues(@Nullable final PurchasedIssuesListener purchasedIssuesListener) {
		// Deprecated form: -1 and 0 send neither limit nor offset, and the extra response data is
		// dropped.
		getPurchasedIssues(-1, 0, null, new OnIssuesInfoRetrievedListener() {

			@Override
			public void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> infos, ConnectionError connectionError) {
				if (purchasedIssuesListener != null) {
					purchasedIssuesListener.onPurchasedIssuesFinished(issues, connectionError);
				}
			}
		});
	}

	/**
	 * Gets the list of purchased issues. The rest of the response data is
	 * passed to the listener along with the issues.
	 *
	 * @param limit
	 *            Integer set the maximum number of issues to load
	 * @param offset
	 *            Integer set the offset from which the issues must be loaded
	 * @param issueFields
	 *            Map list of fields to retrieve for each issue
	 * @param onIssuesInfoRetrievedListener
	 */
	public void getPurchasedIssues(final int limit, final int offset, @Nullable Map<String, Object> issueFields,
			@Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		// Examples: (10, 0) sends limit 10 and offset 0; (10, 5) sends both; (-1, 0) sends
		// neither; (0, 5) sends only offset 5.
		if (limit > 0) {
			postDataMap.put("limit", limit);
		}
		if (offset > 0) {
			postDataMap.put("offset", offset);
		}

		if (limit > 0 && offset <= 0) {
			postDataMap.put("offset", 0);
		}

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						List<IssueInfo> purchasedIssuesList = new ArrayList<IssueInfo>();
						HashMap<String, Object> responseMap = response.getDataMap();

						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(responseMap, "issues", new ArrayList<HashMap<String, Object>>());
							for (HashMap<String, Object> issueInMap : issuesList) {
								HashMap<String, Object> issue = CollectionsUtils.optHashMapFromMap(issueInMap, "issue", null);
								if (issue != null) {
									IssueInfo issueInfo = new IssueInfo(issue, _context.getPackageName());
									purchasedIssuesList.add(issueInfo);
								}
							}
							// The issues are removed so the listener's info map holds only the
							// remaining fields; on error that map may be null.
							responseMap.remove("issues");
						}

						if (onIssuesInfoRetrievedListener != null) {
							onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(purchasedIssuesList, responseMap, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Gets the list of issues located in a user's library.
	 *
	 * @param limit
	 *            Integer set the maximum number of issues to load
	 * @param offset
	 *            Integer set the offset from which the issues must be loaded
	 * @param issueFields
	 *            Map list of fields to retrieve for each issue
	 * @param displayInLibraryIssuesListener
	 */
	public void getUserLibrary(int limit, int offset, @Nullable Map<String, Object> issueFields,
			@Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		// An offset of 0 is sent here, whereas getPurchasedIssues sends 0 only together with a
		// limit.
		if (offset >= 0) {
			postDataMap.put("offset", offset);
		}
		if (limit > 0) {
			postDataMap.put("limit", limit);
		}

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						List<IssueInfo> issuesList = new ArrayList<IssueInfo>();

						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

							HashMap<String, Object> dataMap = response.getDataMap();
							List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

							for (HashMap<String, Object> hashMap : issues) {
								IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(hashMap, "issue", new HashMap<String, Object>()), _context.getPackageName());
								issuesList.add(issueInfo);
							}
						}

						if (displayInLibraryIssuesListener != null) {
							displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(issuesList, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getAccountMetadatas(@Nullable final AccountMetadatasListener accountMetadatasListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						String url = null;
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							// Read from the "data" entry, where parseResponse and
							// dictionaryWithJSONString put a payload that is not an object or
							// array; it is saved to UserData when present.
							url = CollectionsUtils.optStringFromMap(dataMap, "data", null);
							if (url != null) {
								_userData.setMetadatas(url);
							}
						}
						if (accountMetadatasListener != null) {
							accountMetadatasListener.onAccountMetadatasRetrieved(response.getConnectionError(), url);
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Refreshes tester status and metadata for a session that already exists, then reports the
	 * result the way a connection result is reported.
	 */
	private void requestSetupMetadata(@Nullable final OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("deviceInformation", getDeviceInformations());

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSetupData, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> dataMap = response.getDataMap();
					HashMap<String, Object> userInfo = CollectionsUtils.optHashMapFromMap(dataMap, "user", null);
					if (userInfo != null) {
						// Tester status defaults to false when missing. Application metadata is
						// read only when the user entry is present.
						_isTester = CollectionsUtils.optBooleanFromMap(userInfo, "isTester", false);
						String metadata = CollectionsUtils.optStringFromMap(userInfo, "metadata", null);
						if (metadata != null) {
							_userData.setMetadatas(metadata);
						}


						if (response.getDataMap().containsKey("application") && response.getDataMap().get("application") instanceof Map) {
							final String metaData = (String) ((Map) response.getDataMap().get("application")).get("metadata");
							_applicationSettings.setMetaData(metaData);
						}
					}
				}

				if (connectionEstablishedListener != null) {
					connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
				} else {
					if (_connectionEstablishedListener != null) {
						_connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
					}
				}
			}
		});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Remove specified issues from users library
	 *
	 * @param issueIds
	 *            Array of ID (String) representing issues to remove from users
	 *            library
	 * @param displayInLibraryIssuesListener
	 */
	public void removeIssuesFromUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		// The listener gets back the caller's own id list, not anything taken from the response.
		postDataMap.put("issueIds", issueIds);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (displayInLibraryIssuesListener != null) {
							displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Add specified issues to users library
	 *
	 * @param issueIds
	 *            Array of ID (String) representing issues to add to users
	 *            library
	 * @param displayInLibraryIssuesListener
	 */
	public void addIssuesToUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		// As with removal, the listener receives the caller's id list.
		postDataMap.put("issueIds", issueIds);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (displayInLibraryIssuesListener != null) {
							displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void resetPurchases(@Nullable final ResetPurchasesListener resetPurchasesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (resetPurchasesListener != null) {
							resetPurchasesListener.onResetPurchasesWithError(response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void searchIssuesWithTerm(@NonNull final String searchTerm, @Nullable Map<String, Object> issueFields, @Nullable final SearchIssuesListener searchIssuesListener) {
		checkIntegrety();
		// Splits on spaces and joins the tokens with ';', so "  news  sport " becomes
		// "news;sport". With no tokens the key is left out and the search is still sent.
		String tokens = "";
		StringTokenizer st = new StringTokenizer(searchTerm, " ");
		int i = 0;
		while (st.hasMoreElements()) {
			String token = st.nextElement().toString();
			if (!TextUtils.isEmpty((token))) {
				if (i != 0) {
					token = tokens + ";" + token;
				}
				tokens = token;
				i++;
			}
		}

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(tokens)) {
			postDataMap.put("tokens", tokens);
		}

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						List<IssueInfo> issuesList = new ArrayList<>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", null);
							if (issues != null) {
								for (HashMap<String, Object> hashMap : issues) {
									// Entries without an "issue" key are skipped.
									if (hashMap.containsKey("issue")) {
										IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(hashMap, "issue", new HashMap<String, Object>()), _context.getPackageName());

										issuesList.add(issueInfo);
									}
								}
							}
						}

						if (searchIssuesListener != null) {
							searchIssuesListener.onSearchIssuesFinished(issuesList, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);

	}

	/**
	 * Return the Url of the issue image.
	 *
	 * @param imageType
	 *            The type of the requested image.
	 * @param issueId
	 *            The Issue identifier.
	 * @return The Url of the issue image.
	 * @deprecated Use ConnectionHelper#getImageUrl.
	 */
	@Deprecated
	public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId) {
		// An empty Point means no size parameters are added.
		return getImageUrlForIssue(imageType, issueId, new Point());
	}

	/**
	 * Return the Url of the issue image.
	 *
	 * @param imageType
	 *            The type of the requested image.
	 * @param issueId
	 *            The Issue identifier.
	 * @param size
	 *            The Size of the image in px.
	 * @return The Url of the issue image.
	 * @deprecated Use ConnectionHelper#getImageUrl.
	 */
	@Deprecated
	public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId, Point size) {

		String typePath = "";

		switch (imageType) {
			case AFDPConnectionIssueImageThumb:
				typePath = "thumbnail";
				break;
			case AFDPConnectionIssueImagePreview:
				typePath = "preview";
				break;
			case AFDPConnectionIssueImageSummary:
				typePath = "summary";
				break;
			case AFDPConnectionIssueImageMiniThumb:
				typePath = "thumbnail/low";
				break;
			// Any other type falls back to the thumbnail path.
			default:
				typePath = "thumbnail";
				break;
		}

		String sizePath = "";

		// Size is appended only when both dimensions are positive. Example: issue "42", thumbnail
		// type, 200x300 gives <media>/42/thumbnail?format=png&width=200&height=300&upscale=true.
		if (size.x > 0 && size.y > 0) {
			sizePath = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
		}
		
		//must add the '/' to the mediaUrl
		if (_avePublishingMediaUrl != null && !_avePublishingMediaUrl.endsWith("/")) {
			_avePublishingMediaUrl += "/";
		}

		String imageUrl = _avePublishingMediaUrl + issueId + "/" + typePath + "?format=png" + sizePath;

		return imageUrl;
	}

	/**
	 * Return the Url of the image.
	 *
	 * @param imageId
	 *            The image identifier.
	 * @return The Url of the issue image.
	 * @see #getImageUrl(String, Point)
	 */
	public String getImageUrl(String imageId) {
		return getImageUrl(imageId, new Point());
	}

	/**
	 * Return the Url of the image.
	 *
	 * @param imageId
	 *            The image identifier.
	 * @param size
	 *            The Size of the image in px.
	 * @return The Url of the issue image.
	 */
	public String getImageUrl(String imageId, Point size) {
		// Everything is appended with '&', which relies on the base already ending in a query
		// string. Example: id "7" at 100x50 ends with &id=7&ratio_filter=0&width=100&height=50.
		StringBuilder url = new StringBuilder("");

		url.append(_avePublishingKyashuUrl);
		url.append("&error=404&keepaspect=1&format=jpg&uselength=1&upscale=0");

		url.append("&id=");
		url.append(imageId);
		url.append("&ratio_filter=0");

		if (size.x > 0 && size.y > 0) {
			url.append("&width=");
			url.append(size.x);
			url.append("&height=");
			url.append(size.y);
		}

		return url.toString();
	}

	/**
	 * Return the Url of the title image.
	 *
	 * @param titleID
	 *            The Title identifier.
	 * @return The Url of the issue image.
	 */
	public String getImageUrlForTitle(String titleID) {
		return getImageUrlForTitle(titleID, new Point());
	}

	/**
	 * Return the Url of the title image.
	 *
	 * @param titleID
	 *            The Title identifier.
	 * @param size
	 *            The Size of the image in px.
	 * @return The Url of the issue image.
	 */
	public String getImageUrlForTitle(String titleID, Point size) {
		// Example: title "9" with no size gives <media>/title/9?format=png.
		String sizePath = "";

		if (size.x > 0 && size.y > 0) {
			sizePath = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
		}
		
		if (!_avePublishingMediaUrl.endsWith("/")) {
			_avePublishingMediaUrl += "/";
		}

		return _avePublishingMediaUrl + "title/" + titleID + "?format=png" + sizePath;
	}

	/**
	 * Called during certificate decoding, after the portal type and _avePublishingCoreUrl are set;
	 * the preprod comparison dereferences the core URL, so that order must be kept. Quark portals
	 * always get the Quark media default, and a missing portal type counts as AVE.
	 */
	private String getDefaultMediaUrl() {

		String defaultMediaUrl = AVEPUBLISHING_MEDIA_DEFAULT_URL;
		AFDPPortalType portalType = _sharedDataHelper.getPortal();

		if (portalType == null) {
			portalType = AFDPPortalType.AFDPPortalTypeAVE;
		}

		if (portalType == AFDPPortalType.AFDPPortalTypeQuark) {
			defaultMediaUrl = AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL;
		} else {
			// AVE PREPROD CASE
			if (_avePublishingCoreUrl.equals(AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL)) {
				defaultMediaUrl = AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL;
			}
		}

		return defaultMediaUrl;
	}

	public void getUserSubscriptionsForTitle(final String titleId, final UserSubscriptionsListener userSubscriptionsListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, postDataMap, postDataMap,
				new RequestCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						// Each product is unwrapped from its "product" entry. The listener also
						// gets the title id echoed from the tag map, or "" if it is absent.
						List<ProductInfo> productsList = new ArrayList<>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							List<HashMap<String, Object>> productsArrayList = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("products");
							for (HashMap<String, Object> singleProduct : productsArrayList) {
								ProductInfo productInfo = new ProductInfo((HashMap<String, Object>) singleProduct.get("product"));
								productsList.add(productInfo);
							}
						}
						if (userSubscriptionsListener != null) {
							userSubscriptionsListener.onUserSubscriptionsFinished(CollectionsUtils.optStringFromMap(tagInfoMap, "titleId", ""), productsList, response.getConnectionError());
						}
					}

				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						List<ProductInfo> applicationUserSubscriptionsList = new ArrayList<ProductInfo>();
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							HashMap<String, Object> dataMap = response.getDataMap();
							// An absent products list yields an empty result; each product is
							// unwrapped from "product", or built from an empty map.
							List<HashMap<String, Object>> products = CollectionsUtils.optHashMapListFromMap(dataMap, "products", new ArrayList<HashMap<String, Object>>());

							for (HashMap<String, Object> hashMap : products) {
								ProductInfo productInfo = new ProductInfo(CollectionsUtils.optHashMapFromMap(hashMap, "product", new HashMap<String, Object>()));
								applicationUserSubscriptionsList.add(productInfo);
							}
						}
						if (onApplicationUserSubscriptionsFinishedListener != null) {
							onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(applicationUserSubscriptionsList, response.getConnectionError());
						}
					}
				});
		executeSessionTask(asyncDPRequestTask);
	}

	public void addSubscriptionToCurrentAccount(final String productId, final String titleId, String receipt, String signature, String version, boolean sandbox,
			final OnSubscriptionAddedListener onSubscriptionAddedListener) {
		checkIntegrety();

		String receiptFinal = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		postDataMap.put("receipt", receiptFinal);
		postDataMap.put("productId", productId);

		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		tagInfoMap.put("titleId", titleId);
		tagInfoMap.put("productId", productId);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, postDataMap, tagInfoMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						// The ids are echoed only on success; on error the listener gets empty
						// strings.
						String titleId = "";
						String productId = "";
						if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
							titleId = (String) tagInfoMap.get("titleId");
							productId = (String) tagInfoMap.get("productId");

						}
						if (onSubscriptionAddedListener != null) {
							onSubscriptionAddedListener.onSubscriptionAdded(titleId, productId, response.getConnectionError(), null);
						}
					}
				});

		executeSessionTask(asyncDPRequestTask);
	}

	public void restoreTransaction(String receipt, String signature, final String payload, String version, boolean sandbox,
			final OnTransactionRestoredListener onTransactionRestoredListener) {
		checkIntegrety();

		String receiptFinal = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("receipt", receiptFinal);

		// The payload is never sent to the server; it only travels in the tag map and is handed
		// back to the listener.
		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		tagInfoMap.put("payload", payload);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, postDataMap, tagInfoMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						String payload = (String) tagInfoMap.get("payload");
						if (onTransactionRestoredListener != null) {
							onTransactionRestoredListener.onTransactionRestored(response.getConnectionError(), payload);
						}
					}
				});

		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * @param voucherCode
	 * @param onUserVoucherListener
	 */
	public void useVouncherCode(final String voucherCode, VoucherListener onUserVoucherListener) {
		// The (String) cast selects the data overload with null, so no data key is sent.
		useVouncherCode(voucherCode, (String) null, onUserVoucherListener);
	}

	/**
	 * Use the vouncherCode with issueIds
	 *
	 * @param voucherCode
	 * @param issueIds
	 * @param onUserVoucherListener
	 */
	public void useVouncherCode(final String voucherCode, final String[] issueIds, VoucherListener onUserVoucherListener) {

		// Example: issue ids ["a"] become the JSON {"issueIds":["a"]}, which is then
		// Base64-encoded without line breaks.
		HashMap<String, Object> issueIdsMap = new HashMap<>();
		issueIdsMap.put("issueIds", issueIds);
		useVouncherCode(voucherCode, encodeMapToBase64Json(issueIdsMap), onUserVoucherListener);
	}

	/**
	 * Use the voucherCode with specific data. The data must be in base64 JSON form.
	 *
	 * @param voucherCode
	 * @param data
	 * @param onUserVoucherListener
	 */
	public void useVouncherCode(final String voucherCode, final String data, VoucherListener onUserVoucherListener) {
		// data, when given, is sent as it is and must already be Base64-encoded JSON.
		checkIntegrety();
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("code", voucherCode);
		if (data != null) {
			postDataMap.put("data", data);
		}

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, postDataMap, postDataMap,
				new RequestCallback() {

					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
						if (onUserVoucherListener != null) {
							onUserVoucherListener.onVoucherFinished(voucherCode, response.getConnectionError());
						}
					}

				});

		executeSessionTask(asyncDPRequestTask);
	}
	
	public void getStoreModel(@NonNull String storeModelKey, @Nullable String forcedLocale, @Nullable final OnStoreModelInfoRetrievedListener onStoreElementInfoListRetrievedListener){
		checkIntegrety();
		
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("deviceInformation", getDeviceInformations());
		// An empty forced locale falls back to the device's language code, for example "fr".
		postDataMap.put("locale", TextUtils.isEmpty(forcedLocale) ? Locale.getDefault().getLanguage() : forcedLocale);
		postDataMap.put("key", storeModelKey);
		
		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, postDataMap, postDataMap, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				StoreModelInfo storeModelInfo = null;
				if(response.getConnectionError().getType() == ConnectionErrorType.NoError){
					HashMap<String, Object> responseMap = response.getDataMap();
					
					storeModelInfo = new StoreModelInfo(responseMap);
					
				}
				if (onStoreElementInfoListRetrievedListener != null) {
					// The second listener argument is always null here.
					onStoreElementInfoListRetrievedListener.onStoreModelInfoRetrieved(storeModelInfo, null, response.getConnectionError());
				}
				
			}
		});
		
		executeSessionTask(asyncDPRequestTask);
	}	

	@Deprecated
	public void getFeaturedItemsWithKey(String key, final String forcedLocale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
		// A missing key is derived from the device type: "phone" for phones, "tablet" otherwise.
		// This runs before checkIntegrety.
		if (TextUtils.isEmpty(key)) {
			if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) {
				key = "phone";
			} else {
				key = "tablet";
			}
		}
		final String forcedLocaleFinal = TextUtils.isEmpty(forcedLocale) ? Locale.getDefault().getLanguage() : forcedLocale;
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("key", key);
		postDataMap.put("forcedLocale", forcedLocaleFinal);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(final HashMap<String, Object> tagInfoMap, final ConnectionResponse response) {
				List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> dataMap = response.getDataMap();
					List<HashMap<String, Object>> entries = (List<HashMap<String, Object>>) dataMap.get("entries");

					if (entries != null && entries.size() > 0) {
						for (HashMap<String, Object> entry : entries) {
							FeaturedItem featuredItem = new FeaturedItem(_context, entry);
							if (featuredItem != null) {
								featuredItems.add(featuredItem);
							}
						}
					}
				}
				if (onConnectionHelperFeaturedItemsListener != null) {
					onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(featuredItems, response.getConnectionError());
				}
			}

		});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Key and locale are sent exactly as given, with no defaults, and both are echoed to the
	 * listener so that several concurrent requests can be told apart.
	 */
	public void getFeaturedItems(@NonNull final String key, @NonNull final String forcedLocale, final @Nullable FeaturedItemInfoListener featuredItemInfoListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("key", key);
		postDataMap.put("forcedLocale", forcedLocale);

		AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(final HashMap<String, Object> tagInfoMap, final ConnectionResponse response) {
				List<FeaturedItemInfo> featuredItems = new ArrayList<FeaturedItemInfo>();
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					List<HashMap<String, Object>> entries = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "entries", new ArrayList<HashMap<String, Object>>());
					for (HashMap<String, Object> hashMap : entries) {
						FeaturedItemInfo featuredItem = new FeaturedItemInfo(_context, key, hashMap);
						featuredItems.add(featuredItem);
					}
				}
				if (featuredItemInfoListener != null) {
					featuredItemInfoListener.onFeaturedItemsRetrieved(key, forcedLocale, featuredItems, response.getConnectionError());
				}
			}

		});
		executeSessionTask(asyncDPRequestTask);
	}

	/**
	 * Send a http request to the core url and parse its response. The
	 * parameters are posted if there are any.
	 *
	 * @param urlRequest
	 *            HashMap of request parameters
	 * @return The parsed response.
	 */
	private ConnectionResponse sendHTTPRequest(HashMap<String, String> urlRequest, HashMap<String, Object> tagInfoMap) {
		// Posts the parameters when there are any; a null or empty map sends a bare request to the
		// core URL, which is how the ping checks availability. The request listener always
		// receives the fixed pattern "DPconnection" and service "Unknow", not the real request
		// type.
		HTTPRequest request;
		if (urlRequest != null && !urlRequest.isEmpty()) {
			request = new HTTPRequest(_avePublishingCoreUrl, HTTPRequestMethodType.POST, urlRequest);
		} else {
			request = new HTTPRequest(_avePublishingCoreUrl);
		}
		request.connect();

		ConnectionResponse response = parseResponse(request);
		performRequestSent(request, response, tagInfoMap, "DPconnection", "Unknow");

		return response;
	}

	private ConnectionResponse sendHTTPRequest(HashMap<String, String> urlRequest) {
		return sendHTTPRequest(urlRequest, null);
	}

	private void performRequestSent(HTTPRequest request, ConnectionResponse response, Map<String, Object> tagInfoMap, String pattern, String service) {
		if (_onRequestSentListener != null) {
			_onRequestSentListener.onRequestSent(request, response, tagInfoMap, pattern, service);
		}
	}

	/**
	 * On HTTP success, the status in the result envelope selects the error type and its message is
	 * attached; data is decrypted only when the status is the NoError code and data exists, and a
	 * decoding failure becomes DecodedResponseError. On HTTP failure: timeout gives TimeOutError,
	 * a bad URL or bad post parameters give BadParameterError, an unknown error with HTTP 503
	 * gives ServerError503, and anything else gives ServerError.
	 */
	public ConnectionResponse parseResponse(HTTPRequest request) {
		ConnectionResponse response = new ConnectionResponse();
		if (request.isSuccess()) {
			HashMap<String, Object> parseJsonServerResponse = parseJsonServerResponse(request.getResponseResult());

			String message = (String) parseJsonServerResponse.get("message");
			Object recData = parseJsonServerResponse.get("data");
			HashMap<String, Object> dataMap = null;

			// A map is taken as the encrypted envelope, a non-empty string is wrapped under
			// "data", and anything else leaves no data.
			if (recData != null) {
				if (recData instanceof HashMap<?, ?>) {
					dataMap = (HashMap<String, Object>) parseJsonServerResponse.get("data");
				} else if (recData instanceof String && !TextUtils.isEmpty((String) recData)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("data", recData);
				}
			}

			int status = -1;
			try {
				// parseJsonServerResponse stored the status as a string; -1 remains if it cannot
				// be parsed.
				status = Integer.parseInt((String) parseJsonServerResponse.get("status"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			ConnectionErrorFactory errorFactory = ConnectionErrorFactory.getInstance(_context);
			ConnectionError error = errorFactory.getError(ConnectionError.ConnectionErrorType.getConnectionErrorType(status));
			error.setAditionalMessage(message);

			// check erroneous response
			HashMap<String, Object> encryptedMap = null;
			HashMap<String, Object> responseMap = null;
			try {
				if (status == ConnectionErrorType.NoError.getConnectionError() && dataMap != null) {
					// Decrypts through the native code, then parses the resulting JSON; both the
					// encrypted and the decrypted maps are kept on the response.
					String res = _sharedDataHelper.stringWithDataDictionary(dataMap);
					responseMap = _sharedDataHelper.dictionaryWithJSONString(res);
					encryptedMap = dataMap;
				} else {
					responseMap = null;
				}

				response.setEncryptedDataMap(encryptedMap);
				response.setDecryptedDataMap(responseMap);
				response.setConnectionError(error);
			} catch (Exception e) {
				e.printStackTrace();
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DecodedResponseError));
			}
		} else {
			if (request.getError() == HTTPRequest.ERROR_TIMEOUT) {
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.TimeOutError));
			} else if (request.getError() == HTTPRequest.ERROR_MALFORMED_URL || request.getError() == HTTPRequest.ERROR_PARAMETER_POST) {
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
			} else if ((request.getError() == HTTPRequest.ERROR_UNKNOW)) {
				if (request.getHttpResponseCode() == 503) {
					response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError503));
				} else {
					response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError));
				}

			} else {
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError));
			}

		}

		return response;
	}
	
	public static boolean isServerAvailable() {
		return sIsServerAvailable;
	}
	
	/**
	 * Schedules one ping after a random 5000 to just under 10000 ms. Removing the previous
	 * callback first keeps at most one ping pending. It needs sThreadHandler from initHandler.
	 */
	public void postPingServerRunnable() {
		int delayForNextRuun = (int) (Math.random() * (double) LOWER_PING_DURATION) + LOWER_PING_DURATION;
		sThreadHandler.removeCallbacks(_pingServerRunnable);
		sThreadHandler.postDelayed(_pingServerRunnable, delayForNextRuun);
	}
	
	/**
	 * Broadcasts locally only when the value changes, so a run of 503 results sends a single
	 * notification.
	 */
	private static void notifyServerAvailable(boolean isAvailable) {
		
		if(sIsServerAvailable != isAvailable){
			sIsServerAvailable = isAvailable;
			Bundle bundle = new Bundle();
			bundle.putBoolean(ConnectionHelper.SERVER_AVAILABLE, isAvailable);
			sendConnectivityBroadcast(bundle);
		}
	}

	/**
	 * Uses the static context, so the singleton must have been constructed first.
	 */
	private static void sendConnectivityBroadcast(Bundle datas) {
		Intent intent = new Intent(ConnectionHelper.ACTION_DPCONNECTION_SERVER_CONNECTIVITY);
		intent.putExtras(datas);
		LocalBroadcastManager.getInstance(ConnectionHelper._context).sendBroadcast(intent);
	}

	/**
	 * Builds a readable URL for logging and buildURLRequest. Values are not URL-encoded and
	 * HashMap order decides parameter order: {a=1, b=2} gives base?a=1&b=2 in some order.
	 */
	private String getURLRequest(String urlRequest, HashMap<String, String> urlValues) {
		if (urlValues != null && !urlValues.isEmpty()) {
			urlRequest += "?";
			int i = 0;
			Set<String> keys = urlValues.keySet();
			for (String str : keys) {
				if (i != 0) {
					urlRequest += "&";
				}
				urlRequest += str + "=" + urlValues.get(str);
				i++;
			}
		}
		return urlRequest;
	}

	private static String getOpenUDID(Context context) {
		String deviceId = null;
		deviceId = DeviceUtils.getOpenUDID(context);
		return deviceId;
	}

	/**
	 * Check if Certificat exist (default location or external).
	 *
	 * @param certificatePath
	 *            Path to certificat (null or empty for the default certificate).
	 * @return True if certificate exist.
	 */
	protected static boolean canFindCertificate(String certificatePath) {
		// A null or empty path checks the bundled resource on the class loader; otherwise it only
		// checks that the file exists, without reading it.
		boolean ableToGetCert = false;
		if (certificatePath != null && !certificatePath.equals("")) {
			File certificate = new File(certificatePath);

			if (certificate.exists()) {
				ableToGetCert = true;
			}
		} else {
			if (ConnectionHelper.class.getClassLoader().getResource(ConnectionHelper.CERTIFICATE_DEFAULT_LOCATION) != null) {
				ableToGetCert = true;
			}
		}
		return ableToGetCert;
	}

	/**
	 * Return the certificate if exist.
	 *
	 * @param context
	 * @param certificatePath
	 * @return The certificate input stream.
	 */
	private static InputStream getCertificateInputStream(Context context, String certificatePath) {
		// Only null selects the bundled resource; a file that does not exist gives null.
		InputStream certificatStream = null;
		if (certificatePath != null) {
			File certificate = new File(certificatePath);
			if (certificate.exists()) {
				try {
					certificatStream = new FileInputStream(certificate);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

		} else {
			certificatStream = ResourceUtils.getInputStream(context, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
		}
		return certificatStream;
	}

	/**
	 * Apply cypher algorithm on given data for SecretKey key.
	 *
	 * @param code
	 *            Cypher mode (ENCRYPT_MODE ou DECRYPT_MODE).
	 * @param abyte
	 *            Data to cypher.
	 * @param key
	 *            Key used by cypher.
	 * @return The cyphered data.
	 */
	private static byte[] chiffrement_sym(int code, byte[] abyte, SecretKey key) {
		// AES in ECB mode with no padding, so the input length must be a multiple of the 16-byte
		// block size. Any failure, including a wrong length, returns null.
		byte[] encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(code, key);
			encrypted = cipher.doFinal(abyte);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encrypted;
	}

	/**
	 * Flattens the server envelope into status, message and data. An envelope without result, or a
	 * status that cannot be read, leaves status "-1"; on a parse error the values read before it
	 * are kept.
	 */
	protected static HashMap<String, Object> parseJsonServerResponse(String response) {

		int status = -1;
		String message = null;
		Object data = null;
		try {
			HashMap<String, Object> dica = JSONUtils.dictionaryWithJSONString(response);
			HashMap<String, Object> result = (HashMap<String, Object>) dica.get("result");
			data = dica.get("data");
			if (result != null) {
				status = Integer.valueOf((String) result.get("status"));
				message = (String) result.get("message");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		HashMap<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("status", String.valueOf(status));
		responseMap.put("message", message);
		responseMap.put("data", data);

		return responseMap;
	}

	/**
	 * Each element is rendered with JsonElement.toString, so string elements keep their JSON
	 * quotes.
	 */
	private static ArrayList<String> arrayFromJsonArray(JsonArray jsonArray) {
		ArrayList<String> array = new ArrayList<String>();

		if (jsonArray != null) {
			int len = jsonArray.size();
			for (int index = 0; index < len; index++) {
				array.add(jsonArray.get(index).toString());
			}
		}

		return array;
	}

	/*
	 * Builds a hashmap from a json object, converting each value with
	 * JSONUtils#getValueFromJsonElement.
	 *
	 * @param jsonObject json object containing data to parse
	 *
	 * @return HashMap<String, Object>, a simple hashmap containing all data.
	 */
	protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
		HashMap<String, Object> map = new HashMap<String, Object>();

		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			JsonElement element = entry.getValue();
			Object value = JSONUtils.getValueFromJsonElement(element);
			map.put(entry.getKey(), value);
		}
		return map;
	}

	/*
	 * Wraps the values of a json array in a hashmap under the "issues" key.
	 */
	protected static HashMap<String, Object> createMapFromJsonArray(JsonArray jsonArray) {
		// A top-level array reply is exposed under "issues", which is where the issue callbacks
		// look.
		HashMap<String, Object> map = new HashMap<String, Object>();

		Object value = JSONUtils.getValueFromJsonElement(jsonArray);
		map.put("issues", value);
		return map;
	}

	/*
	 * Function used to create a hashmap from a simple string.
	 * key: "data", value: passed string. Can be used if a string is parsed and
	 * we don't know if it's a hashmap or not.
	 *
	 * @param stringData String, string to store in the hashmap for the data
	 * field
	 *
	 * @return HashMap<String, Object>, a basic hasmap containing "data" key and
	 * the string as value
	 */
	protected static HashMap<String, Object> createMapFromNotJsonObject(String stringData) {
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("data", stringData);
		return map;
	}

	/**
	 * Pairs the pattern and service written into each payload; for example
	 * AFDPConnectionRequestCreateAccount sends pattern "account" and service "create".
	 */
	private class RequestType {
		public final String pattern;
		public final String service;

		public RequestType(String pattern, String service) {
			this.pattern = pattern;
			this.service = service;
		}
	}

	/**
	 * Each constant's key is what requests send as connectionType.
	 */
	public enum AccountConnectionType {
		AvePublishingType("avepublishing"), FacebookType("facebook");
		private String _connectionTypeKey;

		private AccountConnectionType(String connectionTypeKey) {
			this._connectionTypeKey = connectionTypeKey;
		}

		public String getConnectionTypeKey() {
			return _connectionTypeKey;
		}

		/**
		 * Case-insensitive match on the FacebookType key; any other value gives AvePublishingType,
		 * and a null key throws.
		 */
		public static AccountConnectionType createAccountConnectionType(String connectionTypeKey) {
			AccountConnectionType newtype = AccountConnectionType.AvePublishingType;
			if (connectionTypeKey.equalsIgnoreCase(AccountConnectionType.FacebookType.getConnectionTypeKey())) {
				newtype = FacebookType;
			}
			return newtype;
		}
	}

	/**
	 * Return the Device density.
	 * @param context The application context.
	 * @return The Device Density.
	 */
	public static String getDeviceDensity(Context context) {

		// Buckets the dpi: below 141 is ldpi, 141 to 180 mdpi, 181 to 270 hdpi, 271 and above
		// xhdpi. For example 160 gives mdpi and 320 gives xhdpi. The first result is cached for
		// the process.
		if (TextUtils.isEmpty(_deviceDensity)) {
			_deviceDensity = "hdpi";
			int densityDpi = DeviceUtils.getDensity(context);
			if (densityDpi < 141) {
				_deviceDensity = "ldpi";
			} else if (densityDpi >= 141 && densityDpi < 181) {
				_deviceDensity = "mdpi";
			} else if (densityDpi >= 181 && densityDpi < 271) {
				_deviceDensity = "hdpi";
			} else if (densityDpi >= 271) {
				_deviceDensity = "xhdpi";
			}
		}
		return _deviceDensity;
	}

	/**
	 * Return the Device Size type.
	 * @param context The application context.
	 * @return The Device Size type.
	 */
	public static String getDeviceSizeType(Context context) {
		// Diagonal in inches is the pixel diagonal divided by the density. Example: 1080x1920 at
		// 480 gives about 2203 px, which is 4.59 inches, so "normal". Buckets: under 3 small,
		// under 5 normal, under 7 large, under 11 xlarge, otherwise 2xlarge.
		if (TextUtils.isEmpty(_deviceSizeType)) {
			_deviceSizeType = "normal";
			Point displaySize = DeviceUtils.getDisplaySize(context);
			int deviceScreenDensity = DeviceUtils.getDensity(context);
			double diagPixels = Math.sqrt(displaySize.x * displaySize.x + displaySize.y * displaySize.y);
			double diagInches = diagPixels / deviceScreenDensity;
			if (diagInches < 3) {
				_deviceSizeType = "small";
			} else if (diagInches >= 3 && diagInches < 5) {
				_deviceSizeType = "normal";
			} else if (diagInches >= 5 && diagInches < 7) {
				_deviceSizeType = "large";
			} else if (diagInches >= 7 && diagInches < 11) {
				_deviceSizeType = "xlarge";
			} else if (diagInches >= 11) {
				_deviceSizeType = "2xlarge";
			}
		}
		return _deviceSizeType;
	}

	/**
	 * Prefers, in order: a multi-part content source with a URL, any content source with a URL, a
	 * multi-part content source, any content source, and finally the first source. Within each
	 * pass the last match wins, since the loops never stop early. Example: [content default with
	 * URL, content multi-part without URL] picks the first one, in the second pass. Null or empty
	 * input gives null.
	 */
	private SourceInfo getBestSourceInfo(List<SourceInfo> sourceInfos) {
		SourceInfo finalSourceInfo = null;

		if (sourceInfos != null && !sourceInfos.isEmpty()) {
			for (SourceInfo sourceInfo : sourceInfos) {
				if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT && sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART
						&& !TextUtils.isEmpty(sourceInfo.getUrl())) {
					finalSourceInfo = sourceInfo;
				}
			}

			if (finalSourceInfo == null) {
				for (SourceInfo sourceInfo : sourceInfos) {
					if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT && !TextUtils.isEmpty(sourceInfo.getUrl())) {
						finalSourceInfo = sourceInfo;
					}
				}
			}

			if (finalSourceInfo == null) {
				for (SourceInfo sourceInfo : sourceInfos) {
					if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT && sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART) {
						finalSourceInfo = sourceInfo;
					}
				}
			}

			if (finalSourceInfo == null) {
				for (SourceInfo sourceInfo : sourceInfos) {
					if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT) {
						finalSourceInfo = sourceInfo;
					}
				}
			}

			if (finalSourceInfo == null) {
				finalSourceInfo = sourceInfos.get(0);
			}

		}

		return finalSourceInfo;

	}

	/**
	 * commit writes synchronously, so a read right after it sees the new value.
	 */
	public void saveToSharedPreference(final String key, final String value) {
		SharedPreferences prefs = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public String loadFromSharedPreferences(final String key, final String defaultValue) {
		SharedPreferences prefs = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Gson with serializeNulls keeps null entries; the bytes use the platform default charset, and
	 * NO_WRAP avoids line breaks.
	 */
	private static String encodeMapToBase64Json(Map<String, Object> map) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeNulls();
		Gson gson = gsonBuilder.create();
		return Base64.encodeToString(gson.toJson(map).getBytes(), Base64.NO_WRAP);

	}

	public void notifyApplicationPaused() {
	}

	/**
	 * Checks for a remote logout only for a linked user with an open session.
	 */
	public void notifyApplicationResumed(@NonNull ResumeListener listener) {
		if (hasSessionOpen() && isLinked()) {
			checkUserRemoteLogout(listener);
		}
	}

	/**
	 * Sends a setup data request with the current session and notifies the
	 * listener if the server reports that the account is no longer connected.
	 */
	public void checkUserRemoteLogout(@NonNull final ResumeListener listener) {
		// Builds the setup-data payload by hand and calls sendHTTPRequest directly, so this result
		// skips AsyncDPRequestTask's session retry and availability updates, and no device
		// information is sent. Only NoServerConnectionError triggers the listener; every other
		// outcome is ignored.
		executeSessionTask(new BaseAsyncTask<Void, Void, ConnectionResponse>() {

			@Override
			protected ConnectionResponse doInBackground(Void... params) {
				ConnectionResponse response = new ConnectionResponse();
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError));

				// Without a decoded certificate the default ActionFailedError is returned.
				if (_sharedDataHelper.isready()) {
					HashMap<String, Object> infoData = new HashMap<String, Object>();
					RequestType type = mapRequest.get(AFDPConnectionRequest.AFDPConnectionRequestSetupData);
					if (type != null) {
						infoData.put("uid", getOpenUDID(_context));
						infoData.put("token", getSessionId());
						if (!TextUtils.isEmpty(type.pattern)) {
							infoData.put("pattern", type.pattern);
						}
						if (!TextUtils.isEmpty(type.service)) {
							infoData.put("service", type.service);
						}
					}

					String data = _sharedDataHelper.encodeStringWithInfo(infoData);
					String sdkLicence = _sharedDataHelper.getAppCertificate();

					HashMap<String, String> urlRequest = new HashMap<String, String>();
					urlRequest.put("appCertificate", sdkLicence);
					urlRequest.put("deviceId", MARKET_TYPE_ID);
					urlRequest.put("locale", Locale.getDefault().getLanguage());
					urlRequest.put("country", Locale.getDefault().getCountry());
					urlRequest.put("data", data);
					urlRequest.put("version", DPCONNECTION_VERSION);

					// Nothing is sent while the server is marked unavailable; the result is then
					// ServerError503.
					if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
						response = sendHTTPRequest(urlRequest);
					} else if (Internet.checkInternetConnection(_context)) {
						response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError503));
					} else {
						response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoConnectionError));
					}

					String url = getURLRequest(_avePublishingCoreUrl, urlRequest);
					response.setURLRequest(url);
					if (ConnectionHelper.LOG_ENABLE)
						Log.e(LOG_TAG, url);
				}
				return response;
			}

			@Override
			protected void onPostExecute(ConnectionResponse result) {
				if (result.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError) {
					listener.onAccountRemotelyDisconnected();
				}
			}
		});
	}

	/**
	 * One server call: doInBackground builds and sends the encrypted request; onPostExecute either
	 * retries once after a lost session or hands the result to the callback, and then updates
	 * server availability.
	 */
	private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

		private AFDPConnectionRequest _request;
		private HashMap<String, Object> _postDataMap;
		private HashMap<String, Object> _tagInfoMap;
		private RequestCallback _callback;
		private boolean _onlyBuildURL;
		/**
		 * 0 for a first send, 1 for the single retry made after a lost session.
		 */
		private int _numberAttemptsToSend;

		/**
		 * @param request
		 * @param callback Callback in charge to perform request result action.
		 *                 If null, no action is done but the request can be send
		 *                 for other reason.
		 */
		public AsyncDPRequestTask(AFDPConnectionRequest request, @Nullable HashMap<String, Object> postDataMap, @Nullable HashMap<String, Object> tagInfoMap, @Nullable RequestCallback callback) {
			this._request = request;
			this._postDataMap = postDataMap;
			this._tagInfoMap = tagInfoMap;
			this._callback = callback;
			this._onlyBuildURL = false;
			this._numberAttemptsToSend = 0;

			// Null maps are replaced, so the later put and putAll calls never meet null.
			if (_postDataMap == null) {
				_postDataMap = new HashMap<String, Object>();
			}

			if (_tagInfoMap == null) {
				_tagInfoMap = new HashMap<String, Object>();
			}
		}

		public void setOnlyBuildURL(boolean onlyBuildURL) {
			this._onlyBuildURL = onlyBuildURL;
		}

		public void setNumberAttemptsToSend(int numberAttemptsToSend) {
			_numberAttemptsToSend = numberAttemptsToSend;
		}

		public int getNumberAttemptsToSend() {
			return _numberAttemptsToSend;
		}

		@Override
		protected ConnectionResponse doInBackground(Void... params) {
			boolean sendRequest = true;
			// Records the token in effect at send time, for the session check in onPostExecute.
			_tagInfoMap.put(TAG_INFO_MAP_SESSION_ID, getSessionId());
			ConnectionResponse response = new ConnectionResponse();
			// Result kept when nothing below replaces it, which includes the onlyBuildURL case.
			response.setConnectionError(_errorFactory.getError(ConnectionErrorType.ActionFailedError));

			if (_sharedDataHelper.isready()) {
				// With a session, the request's pattern and service, the device id and the token
				// are merged into the post data. A retried task reuses its map, and putAll
				// replaces the stale token.
				if (hasSessionOpen()) {
					RequestType type = mapRequest.get(_request);

					if (type != null) {
						HashMap<String, Object> infoData = new HashMap<String, Object>();

						infoData.put("uid", getOpenUDID(_context));

						if (!TextUtils.isEmpty(type.pattern)) {
							infoData.put("pattern", type.pattern);
						}

						if (!TextUtils.isEmpty(type.service)) {
							infoData.put("service", type.service);
						}
						if (hasSessionOpen()) {
							infoData.put("token", getSessionId());
						}
						if (_postDataMap != null) {
							_postDataMap.putAll(infoData);
						}
					} else {
						// A request with no mapRequest entry is not sent while a session is open.
						response.setConnectionError(_errorFactory.getError(ConnectionErrorType.BadParameterError));
						sendRequest = false;
					}

				} else if (isSessionRequest(_request)) {
					// No session, and the request needs one: nothing is sent, and onPostExecute
					// turns this into a reconnect.
					response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoSessionError));
					sendRequest = false;

					if (ConnectionHelper.LOG_ENABLE)
						Log.e(LOG_TAG, "Request not send, no session found.");
				}

				if (sendRequest) {

					// The whole post map is encrypted into the single data parameter.
					String data = _sharedDataHelper.encodeStringWithInfo(_postDataMap);

					String sdkLicence = _sharedDataHelper.getAppCertificate();

					String packageName = _context.getPackageName();
					if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
						packageName = PACKAGE_DEBUG;
					}

					// The running package, or PACKAGE_DEBUG, must equal the bundle id of the
					// certificate's first application; otherwise BadApplicationError carries both
					// names.
					if (sdkLicence != null && packageName.contentEquals(sdkLicence)) {
						// POST DATA MAP
						HashMap<String, String> urlRequest = new HashMap<String, String>();
						urlRequest.put("appCertificate", sdkLicence);
						// The deviceId parameter carries MARKET_TYPE_ID.
						urlRequest.put("deviceId", MARKET_TYPE_ID);

						urlRequest.put("locale", Locale.getDefault().getLanguage());
						urlRequest.put("country", Locale.getDefault().getCountry());
						urlRequest.put("data", data);
						urlRequest.put("version", DPCONNECTION_VERSION);

						if (LOG_ENABLE) {
							Log.v(LOG_TAG, "appCertificate : " + sdkLicence);
							Log.v(LOG_TAG, "deviceId : " + MARKET_TYPE_ID);
							Log.v(LOG_TAG, "locale : " + Locale.getDefault().getLanguage());
							Log.v(LOG_TAG, "country : " + Locale.getDefault().getCountry());
							Log.v(LOG_TAG, "data : " + data);
							Log.v(LOG_TAG, "version : " + DPCONNECTION_VERSION);
						}

						// With onlyBuildURL no network call is made; the URL is still built below.
						if (!_onlyBuildURL) {
							// Nothing is sent while offline or while the server is marked
							// unavailable; those cases give NoConnectionError and ServerError503.
							if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
								response = sendHTTPRequest(urlRequest);
							} else if (Internet.checkInternetConnection(_context)) {
								response.setConnectionError(_errorFactory.getError(ConnectionErrorType.ServerError503));
								if (ConnectionHelper.LOG_ENABLE)
									Log.e(LOG_TAG, "Request not send, server is unavailable.");
							} else {
								response.setConnectionError(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
								if (ConnectionHelper.LOG_ENABLE)
									Log.e(LOG_TAG, "Request not send, internet is unavailable.");
							}
						}

						String url = getURLRequest(_avePublishingCoreUrl, urlRequest);
						response.setURLRequest(url);
						if (ConnectionHelper.LOG_ENABLE)
							Log.e(LOG_TAG, url);
					} else {
						ConnectionError badApplicationError = _errorFactory.getError(ConnectionErrorType.BadApplicationError);
						badApplicationError.setAditionalMessage("\n" + packageName + " \n" + sdkLicence);
						response.setConnectionError(badApplicationError);
					}
				}
			} else {
				response.setConnectionError(_errorFactory.getError(ConnectionErrorType.MissingInitializationError));
				if (ConnectionHelper.LOG_ENABLE)
					Log.e(LOG_TAG, " DataHelper is not ready.");
			}
			return response;
		}

		@Override
		protected void onPostExecute(ConnectionResponse result) {
			// Requests without an entry are logged as Unknow.
			RequestType type = mapRequest.get(_request);
			if (type == null) {
				type = new RequestType("Unknow", "Unknow");
			}

			if (LOG_ENABLE) {
				if (result.getConnectionError().getType() == ConnectionErrorType.NoError) {

					Log.e(LOG_TAG, " Request type (" + type.service + ", " + type.pattern + ") sent successfully.");
				} else {
					Log.e(LOG_TAG, " Request type (" + type.service + ", " + type.pattern + ") not sent successfully (" + result.getConnectionError().getMessage() + ")");
				}
			}

			// A session request that failed because the server no longer knows the session, or
			// because no session existed, is retried once. The token is cleared so that
			// executeSessionTask queues the copy and opens a new connection; the copy carries
			// attempt count 1, so a second failure goes to the callback.
			if (isSessionRequest(_request)
					&& (result.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError || result.getConnectionError().getType() == ConnectionErrorType.NoSessionError)
					&& _numberAttemptsToSend == 0) {// No session open for session request
				closeSession();
				AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(_request, _postDataMap, _tagInfoMap, _callback);
				asyncDPRequestTask.setNumberAttemptsToSend(getNumberAttemptsToSend() + 1);
				executeSessionTask(asyncDPRequestTask);

			} else {
				super.onPostExecute(result);

				// String.valueOf turns null into "null", so two missing tokens still compare
				// equal. If the token changed while the request was out, the result is dropped and
				// the callback is never called.
				String sessionIdRequest = String.valueOf(_tagInfoMap.get(TAG_INFO_MAP_SESSION_ID));
				String sessionIdCurrent = String.valueOf(getSessionId());

				if (!sessionIdRequest.contentEquals(sessionIdCurrent)) {
					Log.w(LOG_TAG, " SessionID changed on request type (" + type.service + ", " + type.pattern + ") result !");
				} else {
					if (_callback != null) {
						_callback.processResponse(_tagInfoMap, result);
					}
				}
			}

			// Every result updates availability: a 503 marks the server unavailable and schedules
			// a ping, and any other result, even NoConnectionError, marks it available.
			if (result.getConnectionError().getType() == ConnectionErrorType.ServerError503) {
				notifyServerAvailable(false);
				postPingServerRunnable();
			} else {
				notifyServerAvailable(true);
			}

		}

	}

	/**
	 * Runs from onPostExecute with the task's tag map, which also holds the SessionId entry.
	 */
	abstract class RequestCallback {

		public abstract void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response);

	}

	/**
	 * Native decryption of a server reply, taking the server key, the application key and the
	 * three decoded envelope parts; parseResponse parses the returned text as JSON.
	 */
	private native static String stringWithDataDictionary(String sdkKey, String kitKey, byte[] crypt, byte[] crypted, byte[] envKey);

	/**
	 * Native encryption of a JSON string. dataDictionaryWithString reads the returned array as the
	 * crypt, crypted and envKey byte arrays, in that order.
	 */
	private native static Object[] dataDictionaryWithString(String sdkKey, String kitKey, String string);

	/**
	 * Owns the decrypted certificate and the encoding of payloads and replies. isready turns true
	 * only once initWithPath has stored a fully decoded certificate.
	 */
	private class DataHelper {

		/**
		 * Compared with the decrypted portal field to choose the portal type.
		 */
		private static final String QUARK_SERVER_KEY = "Quark App Studio";
		/**
		 * Its bytes are copied by StringUtils.strcpy into a KEY_SIZE_AES256-byte buffer, which is
		 * the AES key for the certificate fields.
		 */
		private static final String COMMON = "REPLACE_WITH_CERTIFICATE_DECRYPTION_KEY_32B";
		/**
		 * 32 bytes, the AES-256 key length.
		 */
		private static final int KEY_SIZE_AES256 = 32;
		/**
		 * A match selects the AVE portal type, which is also the result for any value that is not
		 * the Quark key.
		 */
		private static final String AVE_SERVER_KEY = "avepublishing.com";

		/**
		 * Gson with serializeNulls, so null post values are sent as null.
		 */
		private Gson _jsonParser;
		private CertificateInfo _certificateInfo;
		private AFDPPortalType _portalType;

		private DataHelper() {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.serializeNulls();
			_jsonParser = gsonBuilder.create();
			_certificateInfo = null;
		}

		private boolean isready() {
			return _certificateInfo != null;
		}

		// create the receipt to be shipped to the server
		private String buildFinalReceipt(String receipt, String signature, String version, boolean sandbox) {
			String receiptFinal = "";
			if (!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature)) {
				Map<String, String> receiptMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(receipt))
					receiptMap.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
				if (!TextUtils.isEmpty(signature))
					receiptMap.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
				if (!TextUtils.isEmpty(version))
					receiptMap.put("version", version);
				if (sandbox)
					receiptMap.put("sandbox", String.valueOf(sandbox));

				receiptFinal = _jsonParser.toJson(receiptMap);
			}
			return receiptFinal;
		}

		/**
		 * Init SDK with the default certificate. Can throw exception if
		 * certificate isn't found.
		 *
		 * @param context
		 *            The app current context.
		 */
		private void init(Context context) throws CertificateNotFoundException {
			initWithPath(context, null);
		}

		/**
		 * Init SDK with the certificat located at "certificatePath", or with
		 * the default certificate if "certificatePath" is null. Can throw
		 * exception if certificate isn't found.
		 *
		 * @param context
		 *            The app current context.
		 * @param certificatePath
		 *            External file path, null for the default certificate.
		 * @throws CertificateNotFoundException
		 */
		private void initWithPath(Context context, String certificatePath) throws CertificateNotFoundException {

			// Reads the certificate, then Base64-decodes and decrypts each field into a fresh
			// CertificateInfo that is published only at the end, so isready never sees a partly
			// decoded certificate. It also sets the portal type and the three service URLs.
			InputStream certificateStream = getCertificateInputStream(context, certificatePath);

			CertificateParser certParser = new CertificateParser(null);
			certParser.parseDocument(certificateStream);
			CertificateInfo certificateInfo = certParser.getCertificateInfo();
			if (certificateInfo != null) {
				CertificateInfo cipheredCertificateInfo = certParser.createEmptyCertificateInfo();

				if (!TextUtils.isEmpty(certificateInfo.getPortal())) {
					// The Quark key gives the Quark portal type; anything else, including an empty
					// field or a failed decryption, gives AVE.
					String serverKey = stringWithData(Base64.decode(certificateInfo.getPortal(), Base64.NO_WRAP));
					cipheredCertificateInfo.setPortal(serverKey);
					if (serverKey != null && serverKey.contentEquals(QUARK_SERVER_KEY)) {
						_portalType = AFDPPortalType.AFDPPortalTypeQuark;
					} else if (serverKey != null && serverKey.contentEquals(AVE_SERVER_KEY)) {
						_portalType = AFDPPortalType.AFDPPortalTypeAVE;
					} else {
						_portalType = AFDPPortalType.AFDPPortalTypeAVE;
					}
				} else {
					_portalType = AFDPPortalType.AFDPPortalTypeAVE;
				}

				cipheredCertificateInfo.setAccessCoreUrl(stringWithData(Base64.decode(certificateInfo.getAccessCoreUrl(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setAccessMediaUrl(stringWithData(Base64.decode(certificateInfo.getAccessMediaUrl(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setKyashuMediaUrl(stringWithData(Base64.decode(certificateInfo.getKyashuMediaUrl(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setAccessMode(stringWithData(Base64.decode(certificateInfo.getAccessMode(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setAccessPortalUrl(stringWithData(Base64.decode(certificateInfo.getAccessPortalUrl(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setApplicationKey(stringWithData(Base64.decode(certificateInfo.getApplicationKey(), Base64.NO_WRAP)));
				cipheredCertificateInfo.setServerKey(stringWithData(Base64.decode(certificateInfo.getServerKey(), Base64.NO_WRAP)));

				// Every application and its licences are decoded, although the later lookups use
				// only the first application.
				for (ApplicationDetailsInfo applicationDetailsInfo : certificateInfo.getApplicationDetailInfo()) {
					ApplicationDetailsInfo cipheredApplicationDetailInfo = certParser.createEmptyApplicationDetailsInfo();
					cipheredApplicationDetailInfo.setBundleId(stringWithData(Base64.decode(applicationDetailsInfo.getBundleId(), Base64.NO_WRAP)));
					cipheredApplicationDetailInfo.setIconUrl(stringWithData(Base64.decode(applicationDetailsInfo.getIconUrl(), Base64.NO_WRAP)));
					cipheredApplicationDetailInfo.setName(stringWithData(Base64.decode(applicationDetailsInfo.getName(), Base64.NO_WRAP)));

					for (ApplicationLicenceInfo applicationLicenceInfo : applicationDetailsInfo.getApplicationLicencesInfo()) {
						ApplicationLicenceInfo cipheredApplicationLicenceInfo = certParser.createEmptyApplicationLicenceInfo();
						cipheredApplicationLicenceInfo.setSku(stringWithData(Base64.decode(applicationLicenceInfo.getSku(), Base64.NO_WRAP)));
						cipheredApplicationLicenceInfo.setStartDate(stringWithData(Base64.decode(applicationLicenceInfo.getStartDate(), Base64.NO_WRAP)));
						cipheredApplicationDetailInfo.addApplicationLicencesInfo(cipheredApplicationLicenceInfo);
					}
					cipheredCertificateInfo.addApplicationDetailInfo(cipheredApplicationDetailInfo);
				}

				// Publishing the certificate here makes isready true for tasks on other threads.
				_certificateInfo = cipheredCertificateInfo;

				// Candidates are listed in priority order, the certificate value before the
				// built-in default. The core URL must be set before the media URL, because
				// getDefaultMediaUrl compares against it.
				_avePublishingCoreUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessCoreUrl(), AVEPUBLISHING_CORE_DEFAULT_URL);
				Log.v(LOG_TAG, "CoreURL (overriden)    : " + (TextUtils.isEmpty("") ? "null" : ""));
				Log.v(LOG_TAG, "CoreURL (certificat)   : " + (TextUtils.isEmpty(_certificateInfo.getAccessCoreUrl()) ? "null" : _certificateInfo.getAccessCoreUrl()));
				Log.v(LOG_TAG, "CoreURL (defaut)       : " + (TextUtils.isEmpty(AVEPUBLISHING_CORE_DEFAULT_URL) ? "null" : AVEPUBLISHING_CORE_DEFAULT_URL));
				Log.i(LOG_TAG, "CoreURL set            : " + _avePublishingCoreUrl);

				_avePublishingMediaUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessMediaUrl(), getDefaultMediaUrl());
				Log.v(LOG_TAG, "MediaURL (overriden)   : " + (TextUtils.isEmpty("") ? "null" : ""));
				Log.v(LOG_TAG, "MediaURL (certificat)  : " + (TextUtils.isEmpty(_certificateInfo.getAccessMediaUrl()) ? "null" : _certificateInfo.getAccessMediaUrl()));
				Log.v(LOG_TAG, "MediaURL (defaut)      : " + (TextUtils.isEmpty(getDefaultMediaUrl()) ? "null" : getDefaultMediaUrl()));
				Log.i(LOG_TAG, "MediaURL set           : " + _avePublishingMediaUrl);

				// The certificate's image URL takes priority over the built-in default.
				_avePublishingKyashuUrl = StringUtils.firstNonNullOrEmpty(_certificateInfo.getKyashuMediaUrl(), AVEPUBLISHING_KYASHU_DEFAULT_URL);
				Log.v(LOG_TAG, "KyashuURL (certificat) : " + (TextUtils.isEmpty(_certificateInfo.getKyashuMediaUrl()) ? "null" : _certificateInfo.getKyashuMediaUrl()));
				Log.v(LOG_TAG, "KyashuURL (defaut)     : " + (TextUtils.isEmpty(AVEPUBLISHING_KYASHU_DEFAULT_URL) ? "null" : AVEPUBLISHING_KYASHU_DEFAULT_URL));
				Log.i(LOG_TAG, "KyashuURL set          : " + _avePublishingKyashuUrl);

			} else {
				// A certificate that cannot be parsed ends in CertificateNotFoundException naming
				// either the given path or the bundled location.
				Log.e(LOG_TAG, "ERROR: App Certificate (certificat.aveapp) Missing. Download it from: www.portal.example");
				if (certificatePath != null) {
					throw new CertificateNotFoundException("Can't find file : " + certificatePath + ", please download the certificate file from www.portal.example");
				} else {
					throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION
							+ "\", please download the certificate file from www.portal.example");
				}
			}
		}

		/**
		 * Decrypts one certificate field with the shared key and returns null when decryption
		 * fails. trim drops control and space characters at both ends, such as zero bytes that
		 * fill out the last 16-byte block.
		 */
		private String stringWithData(byte[] data) {
			byte[] dataFinal = null;

			byte[] commonVar = new byte[KEY_SIZE_AES256];
			StringUtils.strcpy(commonVar, COMMON.getBytes(), KEY_SIZE_AES256);
			SecretKey key = new SecretKeySpec(commonVar, 0, commonVar.length, "AES");
			dataFinal = chiffrement_sym(Cipher.DECRYPT_MODE, data, key);

			if (dataFinal == null) {
				return null;
			} else {
				return new String(dataFinal).trim();
			}
		}

		/**
		 * Expects the reply envelope: a top-level "crypt" and a "seal" map with "crypted" and
		 * "envKey", all Base64. It returns null without a server key in the certificate; a missing
		 * part throws, which parseResponse reports as DecodedResponseError.
		 */
		private String stringWithDataDictionary(Map<String, Object> data) {
			String returnedString = null;
			if (data != null && _certificateInfo != null && !TextUtils.isEmpty(_certificateInfo.getServerKey())) {
				String crypt = (String) data.get("crypt");
				byte[] cryptBytes = Base64.decode(crypt, Base64.NO_WRAP);
				Map<String, Object> seal = (Map<String, Object>) data.get("seal");
				String crypted = (String) seal.get("crypted");
				byte[] cryptedBytes = Base64.decode(crypted, Base64.NO_WRAP);
				String envKey = (String) seal.get("envKey");
				byte[] envKeyBytes = Base64.decode(envKey, Base64.NO_WRAP);

				returnedString = ConnectionHelper.stringWithDataDictionary(_certificateInfo.getServerKey(), _certificateInfo.getApplicationKey(), cryptBytes, cryptedBytes, envKeyBytes);

			} else {
				returnedString = null;
			}
			return returnedString;
		}

		/**
		 * Encrypts a string natively and Base64-encodes the three parts into one flat map; unlike
		 * the reply envelope, crypt sits beside crypted and envKey. It needs a decoded
		 * certificate, since it reads the keys from it directly.
		 */
		private Map<String, String> dataDictionaryWithString(String string) {
			Map<String, String> returnedData;

			Object[] objectsData = ConnectionHelper.dataDictionaryWithString(_certificateInfo.getServerKey(), _certificateInfo.getApplicationKey(), string);

			byte[] crypt = (byte[]) objectsData[0];
			byte[] crypted = (byte[]) objectsData[1];
			byte[] envKey = (byte[]) objectsData[2];

			String envKeyString = Base64.encodeToString(envKey, Base64.NO_WRAP);
			String cryptedString = Base64.encodeToString(crypted, Base64.NO_WRAP);
			String cryptString = Base64.encodeToString(crypt, Base64.NO_WRAP);

			HashMap<String, String> seal = new HashMap<String, String>();
			seal.put("crypt", cryptString);
			seal.put("crypted", cryptedString);
			seal.put("envKey", envKeyString);

			returnedData = seal;
			return returnedData;
		}

		/**
		 * Bundle id of the first application, or "" when there is none. AsyncDPRequestTask
		 * compares it with the package name and sends it as appCertificate.
		 */
		private String getAppCertificate() {
			String bundleId = "";

			if (_certificateInfo != null) {
				List<ApplicationDetailsInfo> applicationInfos = _certificateInfo.getApplicationDetailInfo();
				if (!applicationInfos.isEmpty()) {
					bundleId = applicationInfos.get(0).getBundleId();
				}
			}
			return bundleId;
		}

		/**
		 * Only the first application's SKUs are returned; startDemoChecker compares them with the
		 * required licence types.
		 */
		private List<String> getApplicationLicences() {
			List<String> results = new ArrayList<String>();

			if (_certificateInfo != null) {
				List<ApplicationDetailsInfo> applicationInfos = _certificateInfo.getApplicationDetailInfo();
				if (!applicationInfos.isEmpty()) {
					List<ApplicationLicenceInfo> applicationLicenceinfos = applicationInfos.get(0).getApplicationLicencesInfo();
					for (ApplicationLicenceInfo applicationLicenceInfo : applicationLicenceinfos) {
						results.add(applicationLicenceInfo.getSku());
					}
				}
			}
			return results;
		}

		private AFDPPortalType getPortal() {
			return _portalType;
		}

		/**
		 * A JSON object becomes a map, a top-level array is stored under "issues", and any other
		 * value is stored whole under "data". A null input throws from the parser, which
		 * parseResponse catches.
		 */
		private HashMap<String, Object> dictionaryWithJSONString(String jsonString) {

			JsonElement parse = JsonParser.parseString(jsonString);
			HashMap<String, Object> array;

			if (parse.isJsonObject()) {
				array = ConnectionHelper.createMapFromJsonObject(parse.getAsJsonObject());
			} else if (parse.isJsonArray()) {
				array = ConnectionHelper.createMapFromJsonArray(parse.getAsJsonArray());
			} else {
				array = ConnectionHelper.createMapFromNotJsonObject(jsonString);
			}

			return array;
		}

		/**
		 * Chain for the data parameter: the map becomes JSON, native encryption turns it into the
		 * seal map, the seal map becomes JSON, and that JSON is Base64-encoded without line
		 * breaks.
		 */
		private String encodeStringWithInfo(Map<String, Object> infoData) {
			String jsonData = _jsonParser.toJson(infoData);

			Map<String, String> seal = dataDictionaryWithString(jsonData);
			String data = _jsonParser.toJson(seal);

			data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
			return data;
		}

	}

}
