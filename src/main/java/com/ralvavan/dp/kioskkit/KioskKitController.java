package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.InAppStore;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kiosk kit: the one object between the publishing server (ConnectionHelper) and the local
 * store of titles, issues, sources, products, categories and featured items (kioskkit.db). Its
 * requests store what the server answers, then tell the kiosk-kit listeners, on the main thread.
 * A refresh keeps what the application set on the stored rows.
 */
public class KioskKitController {

    /**
     * Whether the application reads multi-part sources (ConnectionHelper.ISSUE_KIND_MULTIPART).
     */
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Whether the refresh after a login updates the titles only, the application then asking for
     * the issues of each title page by page.
     */
    public static boolean UPDATED_ONLY_TITLES = false;

    /**
     * The preferences file holding the "remember me" flag.
     */
    private static final String PREFERENCES_NAME = "KioskKitPreferences";
    /**
     * Read only when a controller is built; a missing value reads as true, so the account is kept
     * by default.
     */
    private static final String USER_DATA_PERSISTENT_KEY = "isUserDataPersistent";

    /**
     * Replaced when a context of another application is passed; see getInstance.
     */
    private static KioskKitController sInstance;
    /**
     * Read and set only under the class lock of initHandler.
     */
    private static boolean sIsHandlerInitialized = false;

    private final Context _context;
    private final ConnectionHelper _connectionHelper;
    private final KioskKitDataController _dataController;

    /**
     * Copy-on-write lists: a listener may add or remove listeners while being told, and the loop
     * goes on over its snapshot.
     */
    private final CopyOnWriteArrayList<KioskKitControllerListener> _controllerListeners = new CopyOnWriteArrayList<KioskKitControllerListener>();
    private final CopyOnWriteArrayList<KioskKitConnectionListener> _connectionListeners = new CopyOnWriteArrayList<KioskKitConnectionListener>();
    private final CopyOnWriteArrayList<KioskKitTitlesListener> _titlesListeners = new CopyOnWriteArrayList<KioskKitTitlesListener>();

    /**
     * Set when demo mode is reported and never cleared; from then on a successful titles request
     * answers DemoEnable.
     */
    private boolean _isDemoEnabled = false;
    private boolean _isDeviceLocationAllowed = false;
    /**
     * Null until a metadata request succeeds after a link or a login; cleared on a successful
     * unlink.
     */
    private String _accountMetadatas;

    /**
     * One controller for the application (a new application, as each test has, gets a new one).
     */
    public static synchronized KioskKitController getInstance(Context context) {
        // Compared by identity with the application context, so any context of the same
        // application reuses the instance.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            // Only the application context is held, so the singleton keeps no activity alive.
            sInstance = new KioskKitController(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts the thread of the connection layer, once however often it is called.
     */
    public static synchronized void initHandler() {
        if (!sIsHandlerInitialized) {
            ConnectionHelper.initHandler();
            sIsHandlerInitialized = true;
        }
    }

    private KioskKitController(Context context) {
        _context = context;
        _connectionHelper = ConnectionHelper.getInstance(context);
        _dataController = new KioskKitDataController(context);

        // The demo mode (no licence of the application in the certificate) reaches the listeners
        // as an error, each time the connection layer reminds of it.
        _connectionHelper.setDemoListener(new DemoListener() {
            @Override
            public void onDemoEnabled() {
                _isDemoEnabled = true;
                performError(getError(ConnectionErrorType.DemoEnable));
            }
        });

        // An account linked without "remember me" is forgotten when the application starts again.
        if (!getPreferences().getBoolean(USER_DATA_PERSISTENT_KEY, true)) {
            _connectionHelper.resetUserData();
        }
    }

    // ================================ //
    // =========== Listeners ========== //
    // ================================ //

    public void addKioskKitControllerListener(KioskKitControllerListener listener) {
        // A listener added twice is told once.
        _controllerListeners.addIfAbsent(listener);
    }

    public void removeKioskKitControllerListener(KioskKitControllerListener listener) {
        _controllerListeners.remove(listener);
    }

    public void addKioskKitConnectionListener(KioskKitConnectionListener listener) {
        _connectionListeners.addIfAbsent(listener);
    }

    public void removeKioskKitConnectionListener(KioskKitConnectionListener listener) {
        _connectionListeners.remove(listener);
    }

    public void addKioskKitTitlesListener(KioskKitTitlesListener listener) {
        _titlesListeners.addIfAbsent(listener);
    }

    public void removeKioskKitTitlesListener(KioskKitTitlesListener listener) {
        _titlesListeners.remove(listener);
    }

    /**
     * Every controller listener gets the error, without being told which request failed.
     */
    private void performError(ConnectionError error) {
        for (KioskKitControllerListener listener : _controllerListeners) {
            listener.onError(this, error);
        }
    }

    /**
     * Package-private, so other kiosk-kit classes can report an update.
     */
    void performIssueListUpdated() {
        for (KioskKitControllerListener listener : _controllerListeners) {
            listener.onIssueListUpdated(this);
        }
    }

    // ================================ //
    // ===== Initialization, session == //
    // ================================ //

    /**
     * Tells the listener whether the connection layer is ready, initializing it with its default
     * certificate first when it is not.
     */
    public void isInitialized(final OnKioskKitInitializedListener listener) {
        if (_connectionHelper.isInitialized()) {
            // Answered at once, within this call, when the layer is already initialized.
            listener.onKioskKitInitialized(true);
        } else {
            _connectionHelper.initialize(null, new OnConnectionHelperInitializedListener() {
                @Override
                public void onConnectionHelperInitialized(boolean initializationSuccess) {
                    listener.onKioskKitInitialized(initializationSuccess);
                }
            });
        }
    }

    /**
     * Opens a session, as the linked account or as the device. On success the listeners are told
     * onLoginCompleted, then the titles (and, unless {@link #UPDATED_ONLY_TITLES}, the issues of
     * each title) are refreshed and they are told onIssueListUpdated; on failure onLoginFailed.
     * The session is opened once the connection layer is initialized.
     */
    public void connect() {
        isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean initialized) {
                if (initialized) {
                    _connectionHelper.connect(new OnConnectionEstablishedListener() {
                        @Override
                        public void onConnectionEtablished(ConnectionError error) {
                            onLogin(error);
                        }
                    });
                } else {
                    // A failed initialization reaches the listeners as a failed login.
                    onLogin(getError(ConnectionErrorType.MissingInitializationError));
                }
            }
        });
    }

    private void onLogin(ConnectionError error) {
        if (error.getType() == ConnectionErrorType.NoError) {
            for (KioskKitControllerListener listener : _controllerListeners) {
                // Listeners hear of the login before the refresh starts, so they see the session
                // before the titles.
                listener.onLoginCompleted(this);
            }
            if (isLinked()) {
                // The metadata request runs alongside the refresh; its answer only sets the URL.
                requestAccountMetadatas();
            }
            refreshIssueList();
        } else {
            for (KioskKitControllerListener listener : _controllerListeners) {
                listener.onLoginFailed(this, error);
            }
        }
    }

    private void refreshIssueList() {
        requestAllTitles(new AllTitlesListener() {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> titleInfos, ConnectionError error) {
                // DemoEnable counts as success here: the demo titles are stored and their issues
                // still refreshed.
                if (error.getType() != ConnectionErrorType.NoError && error.getType() != ConnectionErrorType.DemoEnable) {
                    performError(error);
                } else if (UPDATED_ONLY_TITLES || titleInfos.isEmpty()) {
                    // An empty list is reported at once: no issue request would come back to end
                    // the count.
                    performIssueListUpdated();
                } else {
                    // One-element arrays let the anonymous listeners change the count and the
                    // failure.
                    final int[] pendingTitles = { titleInfos.size() };
                    // Only the last failure is kept; it is reported once, after every title has
                    // answered.
                    final ConnectionError[] failure = { null };
                    for (TitleInfo titleInfo : titleInfos) {
                        // Null date and fields ask for every issue with every field; limit 0 asks
                        // for all; false stops each title from notifying on its own.
                        requestIssuesForTitleWithId(titleInfo.getId(), null, null, new KioskKitIssuesPaginatedListener() {
                            // requestIssuesForTitleWithId only calls the form with moreToLoad,
                            // below.
                            @Override
                            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            }

                            @Override
                            public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                                if (error.getType() != ConnectionErrorType.NoError) {
                                    failure[0] = error;
                                }
                                // Every answer is on the main thread: the last one tells the listeners.
                                if (--pendingTitles[0] == 0) {
                                    if (failure[0] != null) {
                                        performError(failure[0]);
                                    } else {
                                        performIssueListUpdated();
                                    }
                                }
                            }
                        }, false, 0, 0);
                    }
                }
            }
        });
    }

    /**
     * @param listener Told of each request sent to the publishing server, or null.
     */
    public void setOnRequestSentListener(OnRequestSentListener listener) {
        _connectionHelper.setOnRequestSentListener(listener);
    }

    public boolean isConnected() {
        // True while the connection layer holds an open session.
        return _connectionHelper.hasSessionOpen();
    }

    // ================================ //
    // ============ Account =========== //
    // ================================ //

    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    public String getLinkedLogin() {
        return _connectionHelper.getLinkedLogin();
    }

    public String getMD5LinkedLogin() {
        return _connectionHelper.getMD5LinkedLogin();
    }

    public boolean isTester() {
        return _connectionHelper.isTester();
    }

    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return _connectionHelper.getLinkedAccountConnectionType();
    }

    public AnnotationData getAnnotationData() {
        return _connectionHelper.getAnnotationData();
    }

    /**
     * @return The URL of the linked account's metadata, once the server gave it after a link or a
     *         login; null otherwise.
     */
    public String getAccountMetadatas() {
        return _accountMetadatas;
    }

    private void requestAccountMetadatas() {
        _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
            @Override
            public void onAccountMetadatasRetrieved(ConnectionError error, String url) {
                // A failed request keeps the URL held before.
                if (error.getType() == ConnectionErrorType.NoError) {
                    _accountMetadatas = url;
                }
            }
        });
    }

    public void linkDeviceWithUser(final String email, String password) {
        // Listeners get the email that was asked for, even when the link failed.
        _connectionHelper.linkDeviceWithUser(email, password, new OnAccountLinkedListener() {
            @Override
            public void onAccountLinked(ConnectionError error) {
                if (error.getType() == ConnectionErrorType.NoError) {
                    // Asked for before the listeners are told, but answered later, so
                    // getAccountMetadatas may still be null when they are told.
                    requestAccountMetadatas();
                }
                for (KioskKitConnectionListener listener : _connectionListeners) {
                    listener.onAccountLinked(KioskKitController.this, email, error);
                }
            }
        });
    }

    public void unlinkDeviceWithUser() {
        // Sends the stored login, password and connection type; the listeners are told whatever
        // the outcome.
        _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), _connectionHelper.getLinkedPassword(), getAccountConnectionType(),
                new OnAccountUnlinkedListener() {
                    @Override
                    public void onAccountUnlinked(ConnectionError error) {
                        if (error.getType() == ConnectionErrorType.NoError) {
                            _accountMetadatas = null;
                        }
                        for (KioskKitConnectionListener listener : _connectionListeners) {
                            listener.onAccountUnlinked(KioskKitController.this, error);
                        }
                    }
                });
    }

    public void lookUpUserAccount(String email) {
        _connectionHelper.lookupUser(email, new LookUpAccountListener() {
            @Override
            public void onLookUpAccountFinished(ConnectionError error) {
                for (KioskKitConnectionListener listener : _connectionListeners) {
                    // Any error, not only an unknown account, reads as "not found".
                    listener.onAccountFounded(KioskKitController.this, error.getType() == ConnectionErrorType.NoError);
                }
            }
        });
    }

    public void createUserAccount(String email, String password, boolean checkMailFormat) {
        _connectionHelper.createAccountWithUser(email, password, checkMailFormat, new OnAccountCreationListener() {
            @Override
            public void onAccountCreationFinished(ConnectionError error) {
                for (KioskKitConnectionListener listener : _connectionListeners) {
                    listener.onAccountCreated(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * @param isPersistent Whether the linked account is kept when the application starts again
     *            ("remember me").
     */
    public void setIsUserDataPersistent(boolean isPersistent) {
        // apply writes in the background; the flag matters only when a controller is next built.
        getPreferences().edit().putBoolean(USER_DATA_PERSISTENT_KEY, isPersistent).apply();
    }

    /**
     * @param isDeviceLocationAllowed Whether the user allowed the device location to be sent for
     *            localized notifications.
     */
    public void setDeviceLocationAllowed(boolean isDeviceLocationAllowed) {
        _isDeviceLocationAllowed = isDeviceLocationAllowed;
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ================================ //
    // ======== Store and push ======== //
    // ================================ //

    public boolean canRestoreInAppTransactions() {
        return InAppStore.canRestoreTransactions();
    }

    public boolean isPushSupported() {
        // Only the Google push profile is asked.
        return PushManagerFactory.createPushManager(_context, PushManagerFactory.PushStoreProfile.GOOGLE).isPushSupported();
    }

    public String getInAppStoreDisplayName() {
        return InAppStore.getDisplayName();
    }

    /**
     * Looks up the prices of the SKUs in the in-app store; the listener is answered later, on the
     * main thread, with the SKUs the store knows.
     */
    public void retrievePrice(final Set<String> skus, final KioskKitRetrievePriceListener listener) {
        // The listener is answered when the posted task runs, not within this call.
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                List<ItemData> prices = new ArrayList<ItemData>();
                for (Map.Entry<String, String> price : InAppStore.getPrices(skus).entrySet()) {
                    prices.add(new ItemData(price.getKey(), price.getValue()));
                }
                // The listener always gets NoError; SKUs the store does not give are simply
                // missing from the list.
                listener.onPricesRetrieved(prices, getError(ConnectionErrorType.NoError));
            }
        });
    }

    // ================================ //
    // ============ Titles ============ //
    // ================================ //

    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    public Title getTitleWithId(String titleId) {
        // Null when no stored title has the id.
        return first(_dataController.getTitleDao().queryEqual(Title.ID_FIELD_NAME, titleId));
    }

    public void requestAllTitles() {
        requestAllTitles(null);
    }

    /**
     * Asks the server for the titles and their products, stores them, tells the titles listeners,
     * then the listener, always. In demo mode the titles are stored and the listener gets a
     * DemoEnable error.
     */
    public void requestAllTitles(@Nullable final AllTitlesListener listener) {
        _connectionHelper.getAllTitles(new AllTitlesListener() {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> titleInfos, ConnectionError error) {
                // On error nothing is stored and the titles listeners are not told.
                if (error.getType() == ConnectionErrorType.NoError) {
                    saveTitles(titleInfos);
                    for (KioskKitTitlesListener titlesListener : _titlesListeners) {
                        titlesListener.onTitlesUpdated(KioskKitController.this);
                    }
                    // Demo mode turns a success into DemoEnable for the listener only, after the
                    // titles are stored.
                    if (_isDemoEnabled) {
                        error = getError(ConnectionErrorType.DemoEnable);
                    }
                }
                if (listener != null) {
                    // The list is passed as received, even with an error.
                    listener.onAllTitlesFinished(titleInfos, error);
                }
            }
        });
    }

    private void saveTitles(List<TitleInfo> titleInfos) {
        List<Title> titles = new ArrayList<Title>();
        List<Product> products = new ArrayList<Product>();
        // A set, so a SKU shared by several products is priced once.
        Set<String> skus = new HashSet<String>();
        for (TitleInfo titleInfo : titleInfos) {
            Title title = Title.getTitleFromTitleInfo(titleInfo);
            titles.add(title);
            for (ProductInfo productInfo : titleInfo.getProductInfos()) {
                // A product already stored keeps its price and its subscribed state.
                Product product = getProductWithId(productInfo.getProductId());
                if (product == null) {
                    product = Product.getProductFromProductInfo(productInfo, title);
                } else {
                    product.updateProductFromProductInfo(productInfo, title);
                }
                products.add(product);
                skus.add(product.getSku());
            }
        }
        // Titles are written before the products that point at them.
        _dataController.getTitleDao().createOrUpdate(titles);
        _dataController.getProductDao().createOrUpdate(products);
        // Prices are asked for after the products are stored.
        KioskKitProductController.getInstance().updatePricesForProducts(_context, skus);
    }

    // ================================ //
    // ============ Issues ============ //
    // ================================ //

    /**
     * @return The stored issues, the latest first.
     */
    public List<Issue> getAllIssues() {
        // 0 and 0: no limit and no offset.
        return getIssues(0, 0);
    }

    public Issue getIssue(String issueId) {
        return first(_dataController.getIssueDao().queryEqual(Issue.ID_FIELD_NAME, issueId));
    }

    /**
     * @param limit The number of issues at most, every issue when not positive.
     * @param offset The issues skipped first (with a positive limit only).
     * @return The stored issues, the latest first.
     */
    public List<Issue> getIssues(long limit, long offset) {
        // Null conditions match every issue; false orders by publication date, descending.
        return _dataController.getIssueDao().query(null, Issue.PUBLICATIONDATE_FIELD_NAME, false, limit, offset);
    }

    /**
     * @param filter The column values the issues have.
     * @return The stored issues of that availability with those values, the latest first.
     */
    public List<Issue> getIssues(long limit, long offset, HashMap<String, Object> filter, IssueAvailability availability) {
        // Copied, so the caller's filter is never changed; the filter must not be null.
        HashMap<String, Object> conditions = new HashMap<String, Object>(filter);
        // Overrides any availability the filter already holds.
        conditions.put(Issue.AVAILABLE_FIELD_NAME, availability.getIssueAvailability());
        return _dataController.getIssueDao().query(conditions, Issue.PUBLICATIONDATE_FIELD_NAME, false, limit, offset);
    }

    /**
     * @return The publication date of the oldest issue stored, null without issues.
     */
    public Date getFirstDate() {
        // Ascending with a limit of 1 gives the oldest issue.
        Issue firstIssue = first(_dataController.getIssueDao().query(null, Issue.PUBLICATIONDATE_FIELD_NAME, true, 1L, null));
        return firstIssue == null ? null : firstIssue.getPublicationDate();
    }

    /**
     * @return The latest issue stored, null without issues.
     */
    public Issue getLastIssue() {
        return first(getIssues(1, 0));
    }

    public List<Issue> getIssuesBetweenDates(Date from, Date to) {
        // No limit; ordered latest first.
        return _dataController.getIssueDao().queryBetween(Issue.PUBLICATIONDATE_FIELD_NAME, from, to, Issue.PUBLICATIONDATE_FIELD_NAME, false, null);
    }

    public long numberOfPurchasedIssues() {
        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put(Issue.ACQUIRED_FIELD_NAME, true);
        // Counts only the stored issues marked acquired.
        return _dataController.getIssueDao().countQuery(conditions, null);
    }

    public List<Issue> getIssuesWithSkus(Set<String> skus) {
        return _dataController.getIssueDao().query(Issue.SKU_FIELD_NAME, new ArrayList<Object>(skus), Issue.PUBLICATIONDATE_FIELD_NAME, false, null);
    }

    public void saveIssues(List<Issue> issues) {
        // Written as given: unlike a refresh, the local state of stored rows is not kept.
        _dataController.getIssueDao().createOrUpdate(issues);
    }

    /**
     * Asks the server for a page of the issues of a title, stores them with their sources, asks
     * the store for their prices, then answers the listener.
     *
     * @param fromDate The oldest publication date, every issue when null.
     * @param issueFields The fields of the issues to get, every field when null.
     * @param notifyIssueListUpdated Whether the controller listeners are told onIssueListUpdated.
     * @param limit The number of issues of the page, every issue when not positive.
     */
    public void requestIssuesForTitleWithId(final String titleId, @Nullable Date fromDate, @Nullable Map<String, Object> issueFields,
            @Nullable final KioskKitIssuesPaginatedListener listener, final boolean notifyIssueListUpdated, int limit, int offset) {
        // IssueAvailability.All: no availability filter on this request.
        _connectionHelper.getIssuesForTitle(titleId, fromDate, IssueAvailability.All, issueFields, new AllIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(String id, List<IssueInfo> issueInfos, boolean moreToLoad, ConnectionError error) {
                // Looked up when the answer comes, so null when the title was never stored.
                Title title = getTitleWithId(titleId);
                // Empty on error, never null.
                List<Issue> issues = new ArrayList<Issue>();
                if (error.getType() == ConnectionErrorType.NoError) {
                    issues = saveIssueInfos(title, issueInfos);
                    if (notifyIssueListUpdated) {
                        performIssueListUpdated();
                    }
                }
                if (listener != null) {
                    // On error the listener gets an empty list and the moreToLoad of the answer.
                    listener.onIssuesUpdated(title, issues, moreToLoad, error);
                }
            }

            @Override
            public void onAllIssuesFinished(String id, List<IssueInfo> issueInfos, ConnectionError error) {
                // An answer without pages is passed on as the last page.
                onAllIssuesFinished(id, issueInfos, false, error);
            }
        }, limit, offset);
    }

    /**
     * Asks the server for an issue and its source, as the linked account, stores them and tells
     * the controller listeners onIssueContentUpdated, then answers the listener.
     */
    public void requestIssueAndSource(String issueId, String titleId, KioskKitIssueAndSourceListener listener) {
        _connectionHelper.getIssueAndSource(issueId, null, null, getAccountConnectionType(), null, issueAndSourceListener(titleId, listener));
    }

    /**
     * Same as {@link #requestIssueAndSource}, for the issue the server gives for the title.
     */
    public void requestIssueAndSourceForTitle(String titleId, KioskKitIssueAndSourceListener listener) {
        _connectionHelper.getIssueAndSourceForTitle(titleId, getLinkedLogin(), getAccountConnectionType(), _connectionHelper.getLinkedPassword(), null,
                issueAndSourceListener(titleId, listener));
    }

    private IssueAndSourceListener issueAndSourceListener(final String titleId, final KioskKitIssueAndSourceListener listener) {
        return new IssueAndSourceListener() {
            @Override
            public void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error) {
                Issue issue = null;
                if (error.getType() == ConnectionErrorType.NoError && issueInfo != null) {
                    // Stored under the title asked for, looked up now; null when that title is not
                    // stored.
                    saveIssueInfos(getTitleWithId(titleId), Collections.singletonList(issueInfo));
                    // Read back, so the listeners get the stored row with its kept local state.
                    issue = getIssue(issueInfo.getId());
                    for (KioskKitControllerListener controllerListener : _controllerListeners) {
                        controllerListener.onIssueContentUpdated(KioskKitController.this, issue);
                    }
                }
                // Told always, with a null issue on error or without an issue; the listener must
                // not be null.
                listener.onIssueAndSourceRetrieved(issue, sourceInfo, error);
            }
        };
    }

    /**
     * Stores the issues of a title and their sources, and asks the store for their prices.
     */
    private List<Issue> saveIssueInfos(Title title, List<IssueInfo> issueInfos) {
        IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(title, issueInfos);
        transformer.transform();
        List<Issue> issues = transformer.getIssuesToSave();
        // Must run before the write: the write replaces the stored row, and the local state would
        // be lost.
        keepLocalState(issues);
        _dataController.getIssueDao().createOrUpdate(issues);
        // The KeepSourceOldValuesTrigger keeps the parts and images of a source listed without them.
        _dataController.getSourceDao().createOrUpdate(transformer.getSourcesToSave());
        // Prices are asked for only the SKUs the transformer lists.
        KioskKitProductController.getInstance().updatePricesForIssues(_context, transformer.getSkusToUpdate());
        return issues;
    }

    /**
     * Stores issues of several titles, each with its stored title.
     */
    private List<Issue> saveIssueInfos(List<IssueInfo> issueInfos) {
        // A linked map keeps titles in first-seen order, so the issues come back grouped by title
        // in that order.
        Map<String, List<IssueInfo>> issueInfosByTitle = new LinkedHashMap<String, List<IssueInfo>>();
        for (IssueInfo issueInfo : issueInfos) {
            if (!issueInfosByTitle.containsKey(issueInfo.getTitleId())) {
                issueInfosByTitle.put(issueInfo.getTitleId(), new ArrayList<IssueInfo>());
            }
            issueInfosByTitle.get(issueInfo.getTitleId()).add(issueInfo);
        }
        List<Issue> issues = new ArrayList<Issue>();
        for (Map.Entry<String, List<IssueInfo>> titleIssueInfos : issueInfosByTitle.entrySet()) {
            // A title that is not stored gives null here.
            issues.addAll(saveIssueInfos(getTitleWithId(titleIssueInfos.getKey()), titleIssueInfos.getValue()));
        }
        return issues;
    }

    /**
     * A refreshed issue keeps what the application set on the stored one: its price, manifest,
     * read state and buying state. Its kind is kept by the KeepOldKindValueTrigger.
     */
    private void keepLocalState(List<Issue> issues) {
        List<Object> issueIds = new ArrayList<Object>();
        for (Issue issue : issues) {
            issueIds.add(issue.getId());
        }
        Map<String, Issue> storedIssues = new HashMap<String, Issue>();
        // One query for every id; the order does not matter, as the rows go into a map.
        for (Issue storedIssue : _dataController.getIssueDao().query(Issue.ID_FIELD_NAME, issueIds, Issue.ID_FIELD_NAME, true, null)) {
            storedIssues.put(storedIssue.getId(), storedIssue);
        }
        for (Issue issue : issues) {
            Issue storedIssue = storedIssues.get(issue.getId());
            // A new issue keeps the values the transformer gave it.
            if (storedIssue != null) {
                issue.setPrice(storedIssue.getPrice());
                issue.setManifest(storedIssue.getManifest());
                issue.setRead(storedIssue.isRead());
                issue.setReadDate(storedIssue.getReadDate());
                issue.setBuying(storedIssue.isBuying());
            }
        }
    }

    // ================================ //
    // =========== Products =========== //
    // ================================ //

    public Product getProductWithSku(String sku) {
        return first(_dataController.getProductDao().queryEqual(Product.SKU_FIELD_NAME, sku));
    }

    public Product getProductWithId(String productId) {
        return first(_dataController.getProductDao().queryEqual(Product.ID_FIELD_NAME, productId));
    }

    /**
     * @return A product that sells the issues of this type, null if none is stored.
     */
    public Product getProductWithTypeOfIssue(String typeOfIssue) {
        // Several products may share a type; the first row the DAO gives is used.
        return first(_dataController.getProductDao().queryEqual(Product.TYPEOFISSUE_FIELD_NAME, typeOfIssue));
    }

    public void saveProduct(Product product) {
        _dataController.getProductDao().createOrUpdate(product);
    }

    // ================================ //
    // ========== Categories ========== //
    // ================================ //

    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    public Category getCategoryWithId(String categoryId) {
        return first(_dataController.getCategoryDao().queryEqual(Category.ID_FIELD_NAME, categoryId));
    }

    public List<Category> getSubcategoriesForCategory(Category category) {
        // Only direct subcategories, matched on the parent id.
        return _dataController.getCategoryDao().queryEqual(Category.CATEGORY_PARENT_ID_FIELD_NAME, category.getId());
    }

    public List<Issue> getIssuesForCategory(Category category) {
        List<Object> issueIds = new ArrayList<Object>();
        for (CategoryIssue categoryIssue : _dataController.getCategoryIssueDao().queryEqual(CategoryIssue.CATEGORY_ID_FIELD_NAME, category.getId())) {
            issueIds.add(categoryIssue.getIssue().getId());
        }
        // The ids come from the link rows; the issues are then read in one query, latest first.
        return _dataController.getIssueDao().query(Issue.ID_FIELD_NAME, issueIds, Issue.PUBLICATIONDATE_FIELD_NAME, false, null);
    }

    public List<Title> getTitlesForCategory(Category category) {
        List<Object> titleIds = new ArrayList<Object>();
        for (CategoryTitle categoryTitle : _dataController.getCategoryTitleDao().queryEqual(CategoryTitle.CATEGORY_ID_FIELD_NAME, category.getId())) {
            titleIds.add(categoryTitle.getTitle().getId());
        }
        // Ordered by name, ascending.
        return _dataController.getTitleDao().query(Title.ID_FIELD_NAME, titleIds, Title.NAME_FIELD_NAME, true, null);
    }

    public List<Category> getCategoriesForIssue(Issue issue) {
        List<Object> categoryIds = new ArrayList<Object>();
        for (CategoryIssue categoryIssue : _dataController.getCategoryIssueDao().queryEqual(CategoryIssue.ISSUE_ID_FIELD_NAME, issue.getId())) {
            categoryIds.add(categoryIssue.getCategory().getId());
        }
        // Ordered by name, ascending.
        return _dataController.getCategoryDao().query(Category.ID_FIELD_NAME, categoryIds, Category.NAME_FIELD_NAME, true, null);
    }

    /**
     * Asks the server for every category, stores them, then answers the listener (got, then
     * persisted). The server answers every category at once: the offset and the limit are not
     * sent.
     */
    public void requestAllCategories(int offset, int limit, final KioskKitCategoriesListener listener) {
        _connectionHelper.getAllCategories(new AllCategoriesListener() {
            @Override
            public void onAllCategoriesFinished(List<CategoryInfo> categoryInfos, ConnectionError error) {
                // Stored and reported even on error. A null parent lets each stored category keep
                // its parent.
                List<Category> categories = toCategories(categoryInfos, null);
                _dataController.getCategoryDao().createOrUpdate(categories);
                // Both calls come right after storing, with the same list.
                listener.onRequestCategoriesGot(categories, error);
                listener.onRequestCategoriesPersisted(categories, error);
            }
        });
    }

    /**
     * Asks the server for the issues, titles and (with withSubcategory) subcategories of a
     * category, stores them with their links to it (the first page replacing the links stored),
     * then answers the listener (got, then persisted) by what the category holds.
     */
    public void requestItemsForCategory(final String categoryId, final int offset, int limit, boolean withSubcategory, final KioskKitCategoriesListener listener) {
        _connectionHelper.getItemsForCategoryWithId(categoryId, null, offset, limit, withSubcategory, IssueAvailability.All, new ItemsForCategoryListener() {
            @Override
            public void onIssuesForCategoryFinished(List<IssueInfo> issueInfos, List<CategoryInfo> categoryInfos, HashMap<String, Object> filter,
                    ConnectionError error) {
                // Subcategories are stored before the items, for every form of answer.
                List<Category> subcategories = saveSubcategories(categoryId, categoryInfos);
                // Only the first page (offset 0) replaces the links of the category; later pages
                // add to them.
                List<Issue> issues = saveCategoryIssues(categoryId, offset, issueInfos);
                listener.onRequestIssuesAndCategoriesGot(issues, subcategories, error);
                listener.onRequestIssuesAndCategoriesPersisted(issues, subcategories, error);
            }

            @Override
            public void onTitlesForCategoryFinished(List<TitleInfo> titleInfos, List<CategoryInfo> categoryInfos, HashMap<String, Object> filter,
                    ConnectionError error) {
                List<Category> subcategories = saveSubcategories(categoryId, categoryInfos);
                List<Title> titles = saveCategoryTitles(categoryId, offset, titleInfos);
                listener.onRequestTitlesAndCategoriesGot(titles, subcategories, error);
                listener.onRequestTitlesAndCategoriesPersisted(titles, subcategories, error);
            }

            @Override
            public void onTitlesAndIssuesForCategoryFinished(List<TitleInfo> titleInfos, List<IssueInfo> issueInfos, List<CategoryInfo> categoryInfos,
                    HashMap<String, Object> filter, ConnectionError error) {
                List<Category> subcategories = saveSubcategories(categoryId, categoryInfos);
                List<Title> titles = saveCategoryTitles(categoryId, offset, titleInfos);
                List<Issue> issues = saveCategoryIssues(categoryId, offset, issueInfos);
                listener.onRequestIssuesAndTitlesAndCategoriesGot(titles, issues, subcategories, error);
                listener.onRequestIssuesAndTitlesAndCategoriesPersisted(titles, issues, subcategories, error);
            }

            @Override
            public void onSubcategoriesForCategoryFinished(List<CategoryInfo> categoryInfos, HashMap<String, Object> filter, ConnectionError error) {
                List<Category> subcategories = saveSubcategories(categoryId, categoryInfos);
                listener.onRequestSubcategoriesGot(subcategories, error);
                listener.onRequestSubcategoriesPersisted(subcategories, error);
            }
        });
    }

    /**
     * @param parent The parent of the categories; when null, a stored category keeps its parent.
     */
    private List<Category> toCategories(List<CategoryInfo> categoryInfos, @Nullable Category parent) {
        List<Category> categories = new ArrayList<Category>();
        for (CategoryInfo categoryInfo : categoryInfos) {
            Category category = new Category();
            category.setId(categoryInfo.getCategoryId());
            category.setName(categoryInfo.getName());
            category.setDescription(categoryInfo.getDescription());
            category.setHeaderText(categoryInfo.getHeaderText());
            category.setImagesIdsString(categoryInfo.getImagesIds());
            category.setHeaderImagesIdsString(categoryInfo.getHeaderImagesIds());
            category.setSubcategoriesCount(categoryInfo.getSubcategoriesCount());
            category.setItemsCount(categoryInfo.getItemsCount());
            // Metadata is stored as JSON text.
            category.setMetaDatasString(new Gson().toJson(categoryInfo.getMetadata()));
            // No matching name leaves the type of items unset.
            for (CategoryTypeOfItems typeOfItems : CategoryTypeOfItems.values()) {
                if (typeOfItems.name().equalsIgnoreCase(categoryInfo.getTypeOfItems())) {
                    category.setTypeOfItems(typeOfItems);
                }
            }
            // The stored row is looked up only when no parent is given; a given parent always
            // wins.
            Category storedCategory = parent == null ? getCategoryWithId(category.getId()) : null;
            category.setCategoryParent(storedCategory != null ? storedCategory.getCategoryParent() : parent);
            categories.add(category);
        }
        return categories;
    }

    private List<Category> saveSubcategories(String categoryId, List<CategoryInfo> categoryInfos) {
        // The parent is a bare reference holding only the id.
        List<Category> subcategories = toCategories(categoryInfos, categoryReference(categoryId));
        _dataController.getCategoryDao().createOrUpdate(subcategories);
        return subcategories;
    }

    private List<Issue> saveCategoryIssues(String categoryId, int offset, List<IssueInfo> issueInfos) {
        // Issues are stored first, so the links point at stored issues.
        List<Issue> issues = saveIssueInfos(issueInfos);
        SuperDao<CategoryIssue, Integer> categoryIssueDao = _dataController.getCategoryIssueDao();
        if (offset == 0) {
            // First page: the old links go, so issues the category no longer holds drop out.
            categoryIssueDao.delete(CategoryIssue.CATEGORY_ID_FIELD_NAME, Collections.<Object>singletonList(categoryId), null, null);
        }
        List<CategoryIssue> categoryIssues = new ArrayList<CategoryIssue>();
        for (Issue issue : issues) {
            categoryIssues.add(new CategoryIssue(issue, categoryReference(categoryId)));
        }
        categoryIssueDao.createOrUpdate(categoryIssues);
        return issues;
    }

    private List<Title> saveCategoryTitles(String categoryId, int offset, List<TitleInfo> titleInfos) {
        List<Title> titles = new ArrayList<Title>();
        List<CategoryTitle> categoryTitles = new ArrayList<CategoryTitle>();
        for (TitleInfo titleInfo : titleInfos) {
            // Unlike saveTitles, the products of these titles are not stored and no prices are
            // asked for.
            Title title = Title.getTitleFromTitleInfo(titleInfo);
            titles.add(title);
            categoryTitles.add(new CategoryTitle(title, categoryReference(categoryId)));
        }
        // The titles are written before their links.
        _dataController.getTitleDao().createOrUpdate(titles);
        SuperDao<CategoryTitle, Integer> categoryTitleDao = _dataController.getCategoryTitleDao();
        if (offset == 0) {
            // First page: the old links go, so titles the category no longer holds drop out.
            categoryTitleDao.delete(CategoryTitle.CATEGORY_ID_FIELD_NAME, Collections.<Object>singletonList(categoryId), null, null);
        }
        categoryTitleDao.createOrUpdate(categoryTitles);
        return titles;
    }

    /**
     * @return A category that holds only the id, as a link row stores it.
     */
    private static Category categoryReference(String categoryId) {
        // Meant only for link rows; every field but the id stays unset.
        Category category = new Category();
        category.setId(categoryId);
        return category;
    }

    // ================================ //
    // ======== Featured items ======== //
    // ================================ //

    /**
     * @return The featured items key of this kind of device: "phone" or "tablet".
     */
    public String getDefaultFeaturedItemKey() {
        // Any device that is not a phone counts as a tablet.
        return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
    }

    /**
     * @return The featured items stored for the key, in their order.
     */
    public List<FeaturedItem> getFeaturedItems(String key) {
        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put(FeaturedItem.KEY_FIELD_NAME, key);
        // Ordered by index, ascending.
        return _dataController.getFeaturedItemDao().query(conditions, FeaturedItem.INDEX_FIELD_NAME, true, null, null);
    }

    /**
     * Asks the server for the featured items of the key, which replace the ones stored for it,
     * then answers the listener.
     */
    public void requestFeaturedItems(final String key, final String language, final KioskKitFeaturedItemListener listener) {
        _connectionHelper.getFeaturedItems(key, language, new FeaturedItemInfoListener() {
            @Override
            public void onFeaturedItemsRetrieved(String feature, String forcedLocale, List<FeaturedItemInfo> featuredItemInfos, ConnectionError error) {
                List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
                // On error the stored items stay and the listener gets an empty list.
                if (error.getType() == ConnectionErrorType.NoError) {
                    for (FeaturedItemInfo featuredItemInfo : featuredItemInfos) {
                        featuredItems.add(new FeaturedItem(featuredItemInfo));
                    }
                    SuperDao<FeaturedItem, String> featuredItemDao = _dataController.getFeaturedItemDao();
                    // Delete, then insert, so items the server no longer lists go away.
                    featuredItemDao.delete(FeaturedItem.KEY_FIELD_NAME, Collections.<Object>singletonList(key), null, null);
                    featuredItemDao.createOrUpdate(featuredItems);
                }
                // The listener gets the key and language it asked with, not the feature and locale
                // of the answer.
                listener.onFeaturedItemsRetrieved(key, language, featuredItems, error);
            }
        });
    }

    /**
     * @deprecated The featured items of the server, not stored: use
     *             {@link #requestFeaturedItems(String, String, KioskKitFeaturedItemListener)}.
     */
    @Deprecated
    public void requestFeaturedItems(String key, String language, OnConnectionHelperFeaturedItemsListener listener) {
        _connectionHelper.getFeaturedItemsWithKey(key, language, listener);
    }

    // ================================ //
    // ============ Images ============ //
    // ================================ //

    public String getImageUrl(String imageId, Point size) {
        return _connectionHelper.getImageUrl(imageId, size);
    }

    public String getUrlForImageTitleWithId(String titleId, Point size) {
        return _connectionHelper.getImageUrlForTitle(titleId, size);
    }

    // ================================ //
    // ============ Tools ============= //
    // ================================ //

    private ConnectionError getError(ConnectionErrorType errorType) {
        // Errors come from the connection layer's factory, like the errors it reports itself.
        return _connectionHelper.getErrorFactory().getError(errorType);
    }

    private static <T> T first(List<T> list) {
        // Null for an empty list; the list itself must not be null.
        return list.isEmpty() ? null : list.get(0);
    }
}
