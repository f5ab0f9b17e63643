package com.ralvavan.stats;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.TasksManager;
import com.ralvavan.utils.crypto.MD5;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton collecting reader and kiosk statistics, posting each event to every registered stats
 * service and keeping failed sends in a queue that is saved to and restored from a private file.
 */
public class StatsController {

    /** Unique instance of the stat controller. */
    private static StatsController instance = null;

    /** Unique identifier of the user. */
    private static String userIdentifier = null;

    /** The current context. */
    private Context context;

    /** The current tasks manager. */
    private TasksManager tasksManager;

    /** Name of the application used in the statistics message. */
    private String applicationName;

    /** Used to register the stat settings where to send the stat event. */
    private SparseArray<StatSettings> statSettings = new SparseArray<StatSettings>();

    /** The current issue identifier. */
    private String issueId;

    /** The current event consequence of a call to isAtPage. If another call to isAtPage, we seal it. */
    private StatEvent currentPageEvent;

    /** All of the pending events. */
    private ConcurrentLinkedQueue<HashMap<String, Object>> pendingEvents;

    /** Listeners used to listen of all the dispatch actions. */
    private CopyOnWriteArrayList<StatOperationListener> listeners;

    static {
        // Maps each stats type number to the factory that builds its operations; register() keys
        // the settings by the same numbers, and type 0 is reserved for unregistering.
        StatOperationFactory.register(1, new RalvavanStatOperationFactory());
        StatOperationFactory.register(7, new URLBasedStatOperationFactory());
        StatOperationFactory.register(2, new XitiStatOperationFactory());
        StatOperationFactory.register(4, new GoogleAnalyticsStatOperationFactory());
        StatOperationFactory.register(3, new ATXitiStatOperationFactory());
        StatOperationFactory.register(5, new FlurryAnalyticsStatOperationFactory());
        StatOperationFactory.register(6, new MatStatOperationFactory());
    }

    /**
     * Use this method to get the unique instance of the stats controller.
     * @param context the current context.
     * @return the unique stats controller.
     */
    public static StatsController getInstance(Context context) {
        // The first caller's context is kept for the life of the instance; later calls ignore
        // their context argument. The check is not synchronized, so first use is expected from a
        // single thread.
        if (instance == null) {
            instance = new StatsController(context);
        }

        return instance;
    }

    /**
     * Release the instance and the operations of the registered services, and remove the reference to the context.
     */
    public static void releaseInstance() {
        if (instance != null) {
            // Each registered service gets a throwaway operation built with a null event only so
            // that its release() can run.
            int size = instance.statSettings.size();
            for (int i = 0; i < size; ++i) {
                int type = instance.statSettings.keyAt(i);
                StatOperationFactory.create(instance.context, type, null, instance.statSettings.get(type)).release();
            }

            // Clearing the context on the old object matters because callers may still hold it
            // after the static reference is dropped.
            instance.context = null;
        }

        instance = null;
    }

    /**
     * Get the current user identifier.
     * @return the user identifier.
     */
    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * Set the current user identifier.
     * @param userIdentifier the user identifier.
     */
    public static void setUserIdentifier(String userIdentifier) {
        StatsController.userIdentifier = userIdentifier;
    }

    /**
     * Get an anonymised version of the login.
     * @param login the login.
     * @return the anonymised version.
     */
    public static String getAnonymisedUserLogin(@Nullable String login, @Nullable String openUdid) {
        // Null or empty logins map to an empty string rather than a hash, so anonymous users all
        // share one value.
        if (TextUtils.isEmpty(login)) {
            return "";
        }

        // The hash covers the login together with the device id, so the same login on two devices
        // gives two different values; a null openUdid is concatenated as the text "null".
        return MD5.getHashString("SALT_PREFIX_PLACEHOLDER" + login + "SALT_SUFFIX_PLACEHOLDER" + openUdid);
    }

    /**
     * Create the stats controller.
     * @param context the current context.
     */
    public StatsController(Context context) {
        this.context = context;
        tasksManager = new TasksManager();
        applicationName = "";

        // Restore must come first: it is what creates pendingEvents, and the size check below
        // would throw on a null queue otherwise.
        restoreStats();
        if (pendingEvents.size() > 0) {
            sendPendingEvents();
        }

        // listeners is created after sendPendingEvents is queued, so nothing in the constructor
        // path may dispatch to listeners.
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Get the current page event.
     * @return the current page event.
     */
    public StatEvent getCurrentPageEvent() {
        return currentPageEvent;
    }

    /**
     * Set the current page event.
     * @param currentPageEvent the current page event.
     */
    public void setCurrentPageEvent(StatEvent currentPageEvent) {
        this.currentPageEvent = currentPageEvent;
    }

    /**
     * Register a listener. No duplicated entry.
     * @param listener the listener to add.
     */
    public void addStatOperationListener(StatOperationListener listener) {
        // The contains check keeps a listener from being registered twice, so it is never notified
        // twice for one action.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a registered listener.
     * @param listener the listener to remove.
     */
    public void removeStatOperationListener(StatOperationListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /** Restore the statistics, present in the file, if needed. */
    public void restoreStats() {
        FileInputStream is = null;
        ObjectInputStream ois = null;
        // A missing file and an unreadable file both end with an empty queue; read errors are only
        // printed, never thrown.
        if (context.getFileStreamPath("statistics.stat").exists()) {
            try {
                is = context.openFileInput("statistics.stat");
                ois = new ObjectInputStream(is);

                // The file holds one serialized queue of parameter maps, exactly as storeStats
                // writes it; the unchecked cast fails only when an element is later read as a map.
                pendingEvents = (ConcurrentLinkedQueue<HashMap<String, Object>>) ois.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    Log.e("DPStats", "Can not store data");
                }
            }

            // An unreadable file leaves no queue behind, so start with an empty one.
            if (pendingEvents == null) {
                pendingEvents = new ConcurrentLinkedQueue<>();
            }
        } else {
            pendingEvents = new ConcurrentLinkedQueue<>();
        }
    }

    /** Store the current stats information into the file. */
    public void storeStats() {
        // An empty queue deletes the file instead of writing an empty one, so an existing file
        // always means there is something to resend.
        if (pendingEvents.size() > 0) {
            FileOutputStream os = null;
            ObjectOutputStream oos = null;
            try {
                os = this.context.openFileOutput("statistics.stat", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(os);

                oos.writeObject(pendingEvents);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }

                    if (oos != null) {
                        oos.close();
                    }
                } catch (IOException e) {
                    Log.e("DPStats", "Can not store data");
                }
            }
        } else {
            cleanStats();
        }
    }

    /** Remove the file containing statistics. */
    public void cleanStats() {
        context.deleteFile("statistics.stat");
        // Replacing the queue, rather than clearing it, leaves any iterator already taken over the
        // old queue still walking the old events.
        pendingEvents = new ConcurrentLinkedQueue<>();
    }

    /* ------------------------------------- */
    /* ---- High level stats comments  ---- */
    /**
     * Post the statistics.
     */
    private void postEvent(StatEvent statEvent) {
        // One event fans out to every registered service: with types 1 and 7 registered, two
        // operations are queued for the same event.
        int size = statSettings.size();
        for (int i = 0; i < size; ++i) {
            int type = statSettings.keyAt(i);
            StatOperation statOperation = StatOperationFactory.create(context, type, statEvent, statSettings.get(type));
            // The listeners are attached weakly, so these operations do not keep the controller
            // alive through them.
            statOperation.addWeakCompleteListener(completeListener);
            statOperation.addWeakExceptionListener(exceptionListener);
            tasksManager.post(statOperation);
        }
    }

    /** Listener called when a stat operation has completed. */
    GenericEvent<Boolean> completeListener = new GenericEvent<Boolean>() {
        /**
         * Performed when the GenericEvent is raised
         *
         * @param o               Object who raised the event
         * @param genericEventArg Values transported by the event
         */
        @Override
        public void performed(Object o, EventArgs<Boolean> genericEventArg) {
            // We get the stats operation.
            StatOperation statOperation = (StatOperation)o;

            // A success is taken as a sign the service is reachable again, so every queued event
            // is resent at that moment.
            if (genericEventArg.getValue1()) {
                sendPendingEvents();
            } else {
                // A failed send is requeued only by operation types that say they can be rebuilt
                // from saved data; other failures are dropped.
                if (statOperation.restoreIfNoService() == true) {
                    HashMap<String, Object> restoredData = statOperation.restoredData();

                    // We try to check the value in case of it should be change because of the absence of network.
                    if (restoredData.get("cn") != null) {
                        // A connection value that is present is overwritten with "offline" so the
                        // stored record reflects the network state at send time.
                        restoredData.put("cn", "offline");
                    }

                    pendingEvents.add(restoredData);
                    storeStats();
                }
            }
        }
    };

    /** Listener called when a stat operation has failed. */
    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>() {
        /**
         * Performed when the GenericEvent is raised
         *
         * @param o               Object who raised the event
         * @param genericEventArg Values transported by the event
         */
        @Override
        public void performed(Object o, EventArgs<Exception> genericEventArg) {
            // We get the stats operation.
            StatOperation statOperation = (StatOperation)o;
            // Exceptions follow the same requeue rule as a failed completion, but the saved data
            // is stored unchanged.
            if (statOperation.restoreIfNoService() == true) {
                pendingEvents.add(statOperation.restoredData());
                storeStats();
            }
        }
    };

    /**
     * Perform statistics in case of a watch of the video.
     * @param urlVideo was the URL of the video watched/listened.
     * @param timeSpent the timespent on the video.
     * @param statsInfo information about the link.
     */
    public void watchMedia(String urlVideo, StatEventType type, long timeSpent, double rating, String statsInfo) {
        // The page id is set only when a page has been entered through isAtPage.
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setIssueId(issueId);
            if (currentPageEvent != null) {
                event.setPageId(currentPageEvent.getPageId());
            }
            event.setStatsInfo(statsInfo);
            event.setDate(new Date());
            event.setType(type);

            // Here, we set the duration time, and the url of the video viewed.
            HashMap<String, Object> extraInfos = new HashMap<>();
            // Keys "dur", "rat" and "media" are the extra-info names the stat operations read.
            extraInfos.put("dur", timeSpent);
            extraInfos.put("rat", rating);
            extraInfos.put("media", urlVideo);

            event.setExtraInfos(extraInfos);
            postEvent(event);
        }
    }

    /**
     * Function called when an application is launched.
     * @param appId the application identifier.
     */
    public void launchApp(String appId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setAppId(appId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKLAUNCHAPP);

            postEvent(event);
        }
    }

    /**
     * Function called when an issue is read.
     * @param issueId the issue identifier.
     * @param appId the issue name.
     */
    public void readIssue(String issueId, String appId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            event.setIssueName(appId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKREADISSUE);

            postEvent(event);
        }
    }

    /**
     * Function called when an issue is downloaded.
     * @param issueId the issue identifier.
     * @param appId the issue name.
     */
    public void downloadIssue(String issueId, String appId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            event.setIssueName(appId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKDOWNLOADISSUE);

            postEvent(event);
        }
    }

    /**
     * Function called when an issue is removed.
     * @param issueId the issue identifier.
     * @param appId the issue name.
     */
    public void removeIssue(String issueId, String appId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            event.setIssueName(appId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKREMOVEISSUE);

            postEvent(event);
        }
    }

    /**
     * Function called when a buy order is validated.
     * @param issueOrStoreId the issue or store identifier.
     * @param transactionId the transaction identifier to identify the sale.
     * @param sku the SKU.
     * @param storeName the store name.
     * @param itemName the item name.
     * @param price the price for the purchase.
     */
    public void validateBuyOrder(String issueOrStoreId, String transactionId, String sku, String storeName, String itemName, String price) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueOrStoreId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKBUYCOMPLETED);

            event.setTransactionId(transactionId);
            event.setSku(sku);
            event.setStoreName(storeName);
            event.setItemName(itemName);
            event.setPrice(price);

            postEvent(event);
        }
    }

    /**
     * Function called when a buy order is canceled.
     * @param issueOrStoreId the issue or store identifier.
     * @param transactionId the transaction identifier to identify the sale.
     */
    public void cancelBuyOrder(String issueOrStoreId, String transactionId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueOrStoreId);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKBUYCANCELED);

            event.setTransactionId(transactionId);

            postEvent(event);
        }
    }

    /**
     * Perform statistics in case of a watch of the video.
     * @param urlVideo was the URL of the video watched/listened.
     * @param timeSpent the timespent on the video.
     * @param statsInfo information about the link.
     */
    public void watchVideo(String urlVideo, long timeSpent, double rating, String statsInfo) {
        // Listeners are notified whether or not any stats service is registered.
        watchMedia(urlVideo, StatEventType.VIDEO, timeSpent, rating, statsInfo);
        dispatchWatchVideo(urlVideo, timeSpent, rating, statsInfo);
    }

    /**
     * Perform statistics in case of listening the podcast.
     * @param urlPodcast was the URL of the podcast listened.
     * @param timeSpent the timespent on the podcast.
     * @param statsInfo information about the link.
     */
    public void listenPodcast(String urlPodcast, long timeSpent, double rating, String statsInfo) {
        watchMedia(urlPodcast, StatEventType.PODCAST, timeSpent, rating, statsInfo);
        dispatchListenPodcast(urlPodcast, timeSpent, rating, statsInfo);
    }

    /**
     * Perform the statistics in case of a link selection.
     * @param urlLink the url of the link.
     * @param statsInfo information about the link.
     */
    public void selectLink(String urlLink, String statsInfo) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            // Like watchMedia and triggerAction, the page id is set only when there is a current
            // page.
            if (currentPageEvent != null) {
                event.setPageId(currentPageEvent.getPageId());
            }
            event.setStatsInfo(statsInfo);
            event.setDate(new Date());
            event.setType(StatEventType.LINK);

            HashMap<String, Object> extraInfos = new HashMap<>();
            extraInfos.put("link", urlLink);
            event.setExtraInfos(extraInfos);
            postEvent(event);
        }

        dispatchSelectLink(urlLink, statsInfo);
    }

    /**
     * Submit direct action to be put into the stats information.
     * @param eventType the {@link StatEventType} corresponding to the action.
     * @param statsInfo the stats info value.
     */
    public void triggerAction(StatEventType eventType, String statsInfo) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            if (currentPageEvent != null) {
                event.setPageId(currentPageEvent.getPageId());
            }
            event.setStatsInfo(statsInfo);
            event.setDate(new Date());
            event.setType(eventType);

            postEvent(event);
        }

        dispatchTriggerAction(eventType, statsInfo);
    }

    /**
     * To know if the current viewer is registered for statistics.
     * @return true if registered, false otherwise.
     */
    public boolean isRegisteredForStats() {
        // Registration means at least one service is configured; every event builder checks this
        // first.
        return statSettings != null && statSettings.size() > 0;
    }

    /**
     * Register the registrant for the given statistics service.
     * @param issueId the id of the issue.
     * @param statsType the type of statistics used.
     */
    public void register(String issueId, final int statsType) {
        // Wraps a bare type number in settings that carry only the type.
        register(issueId, new StatSettings() {
            @Override
            public int getType() {
                return statsType;
            }
        });
    }

    /**
     * Register the registrant for the given statistics service.
     * @param issueId the id of the issue.
     * @param statSettings the settings of the statistics service.
     */
    public void register(String issueId, StatSettings statSettings) {
        // If the type is 0, then we just unregister the stats.
        if (statSettings.getType() != 0) {
            // The open page is sealed before settings change, so its duration goes to the services
            // that were active while it was read.
            this.sealCurrentPage();

            // If we register for the same issue, stats are still possible to be done, otherwise, we empty.
            if (this.issueId == null || !this.issueId.equals(issueId)) {
                this.statSettings.clear();
                this.issueId = issueId;
            }

            // Settings are keyed by type, so a second registration of the same type replaces the
            // first.
            this.statSettings.put(statSettings.getType(), statSettings);
        } else {
            this.unregister();
        }
    }

    /** Unregister from stats. */
    public void unregister() {
        this.sealCurrentPage();
        this.statSettings.clear();
        this.issueId = null;
    }

    /**
     * Seal the page and post the information.
     * @param endPageEvent the event to seal.
     */
    public void sealEvent(StatEvent endPageEvent) {
        // Must have a non null current page, otherwise, there are no informations for this given stats.
        if (this.currentPageEvent != null && endPageEvent != null && isRegisteredForStats()) {
            // Duration in milliseconds from when the current page started until now: a page opened
            // 4000 ms ago gets "dur" = 4000.
            long diff = (new Date()).getTime() - this.currentPageEvent.getDate().getTime();

            // The duration is added to the event's own map, so the sealed event itself is changed
            // as well as posted.
            HashMap<String, Object> extraInfos = endPageEvent.getExtraInfos();
            if (extraInfos == null) {
                extraInfos = new HashMap<String, Object>();
                endPageEvent.setExtraInfos(extraInfos);
            }

            extraInfos.put("dur", diff);
            this.postEvent(endPageEvent);
        }
    }

    /** Seal the current page and post the information. */
    public void sealCurrentPage() {
        if (isRegisteredForStats()) {
            this.sealEvent(this.currentPageEvent);
            // Cleared only when registered; without services the page event is kept.
            this.currentPageEvent = null;
        }
    }

    /* ------------------------------------- */
    /* ---- Low level stats comments  ---- */
    /** Send all of the pending events. */
    public void sendPendingEvents() {
        if (pendingEvents.size() > 0) {
            // The iterator is taken before cleanStats swaps in a new queue, so it walks only the
            // old events while any new failures collect in the fresh queue.
            Iterator<HashMap<String, Object>> iterator = pendingEvents.iterator();
            // Clearing first also deletes the file, so events left unsent when the process ends
            // are lost unless storeStats runs again.
            cleanStats();
            while (iterator.hasNext() == true) {
                HashMap<String, Object> item = iterator.next();
                // Rebuilds each operation from its saved parameter map alone; the factory chooses
                // the service type from that map.
                StatOperation statOperation = StatOperationFactory.create(context, item);
                statOperation.addWeakCompleteListener(completeListener);
                statOperation.addWeakExceptionListener(exceptionListener);
                tasksManager.post(statOperation);
            }
        }
    }

    /**
     * Notify the page has been viewed.
     * @param pageId the identifier of the page.
     */
    public void pageViewed(String pageId) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setDate(new Date());
            event.setType(StatEventType.CONTENT_VIEW);

            event.setPageId(pageId);
            postEvent(event);
        }
    }
	
	/**
     * @param pageId the identifier of the page.
     * @param statsInfo the information that may be used to get more information about the atPage.
     * @param title the title of the article page.
     */
    public void isAtPage(String pageId, final String statsInfo, String title) {
        if (title == null) {
            title = "";
        }

        // Entering the same page again does nothing, so its start time and duration keep running
        // from the first entry.
        if (isRegisteredForStats() && (currentPageEvent == null || !currentPageEvent.getPageId().equals(pageId))) {
            String lastPageViewed = null;
            if (currentPageEvent != null)  {
                lastPageViewed = currentPageEvent.getPageId();
            }

            // Before assigning the new event, we seal previous.
            this.sealCurrentPage();

            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(applicationName);
            event.setIssueId(issueId);
            event.setPageId(pageId);
            event.setTitle(title);
            event.setStatsInfo(statsInfo);
            event.setDate(new Date());
            event.setType(StatEventType.READ);

            // We indicate from where the reader is coming.
            if (!TextUtils.isEmpty(lastPageViewed)) {
                HashMap<String, Object> extraInfos = new HashMap<>();
                extraInfos.put("out", lastPageViewed);
                event.setExtraInfos(extraInfos);
            }

            // The page is only remembered here and posted when it is sealed, with its duration, on
            // the next page change, registration change or unregister.
            currentPageEvent = event;
        }

        dispatchIsAtPage(pageId, statsInfo, title);
    }

    /**
     * @param statsInfo the information that may be used to get more information about the atPage.
     */
    public void isAtSubPage(final String statsInfo) {
        if (isRegisteredForStats()) {
            if (!TextUtils.isEmpty(statsInfo) && currentPageEvent != null) {
                StatEvent event = new StatEvent();
                event.setUserId(userIdentifier);
                event.setApplicationName(applicationName);
                event.setIssueId(issueId);
                // A sub-layout replaces the current page event without sealing it, so the page's
                // time is counted from the sub-layout start. It is skipped without a current page.
                event.setPageId(currentPageEvent.getPageId());
                event.setStatsInfo(statsInfo);
                event.setDate(new Date());
                event.setType(StatEventType.SUBLAYOUT);

                currentPageEvent = event;
            }
        }

        dispatchIsAtSubPage(statsInfo);
    }

    /**
     * Logout the current user.
     * @param login the current user login.
     */
    public void logoutUser(String login) {
        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(login);
            event.setApplicationName(applicationName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKUSERLOGOUT);

            postEvent(event);
        }

        // The identifier is cleared even when no service is registered; the logout event uses the
        // login passed in, not the stored one.
        setUserIdentifier("");
    }

    /**
     * Login the current user.
     * @param login the current user login.
     */
    public void loginUser(String login) {
        // Set before posting so later events carry this login even when no service is registered
        // now.
        setUserIdentifier(login);

        if (isRegisteredForStats()) {
            StatEvent event = new StatEvent();
            event.setUserId(login);
            event.setApplicationName(applicationName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKUSERLOGIN);

            postEvent(event);
        }
    }

    /**
     * Get the application name.
     * @return the application name.
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Set the application name.
     * @param applicationName the application name.
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Dispatch the navigation page.
     * @param pageId the identifier of the page.
     * @param statsInfo the information that may be used to get more information about the atPage.
     * @param title the title of the article page.
     */
    private void dispatchIsAtPage(String pageId, final String statsInfo, String title) {
        // CopyOnWriteArrayList iterates a snapshot, so listeners may add or remove themselves
        // during dispatch.
        for (StatOperationListener listener : listeners) {
            listener.isAtPage(this, pageId, statsInfo, title);
        }
    }

    /**
     * Dispatch the navigation sub layout.
     * @param statsInfo the information that may be used to get more information about the atPage.
     */
    private void dispatchIsAtSubPage(String statsInfo) {
        for (StatOperationListener listener : listeners) {
            listener.isAtSubPage(this, statsInfo);
        }
    }

    /**
     * Dispatch the link selection.
     * @param urlLink the url of the link.
     * @param statsInfo the link information.
     */
    private void dispatchSelectLink(String urlLink, String statsInfo) {
        for (StatOperationListener listener : listeners) {
            listener.selectLink(this, urlLink, statsInfo);
        }
    }

    /**
     * Dispatch the watched video.
     * @param urlVideo the url of the video.
     * @param timeSpent the timespent on the video.
     * @param statsInfo the video information.
     */
    private void dispatchWatchVideo(String urlVideo, long timeSpent, double rating, String statsInfo) {
        for (StatOperationListener listener : listeners) {
            listener.watchVideo(this, urlVideo, timeSpent, rating, statsInfo);
        }
    }

    /**
     * Dispatch the listened podcast.
     * @param urlPodcast the url of the podcast.
     * @param timeSpent the timespent on the podcast.
     * @param statsInfo the podcast information.
     */
    private void dispatchListenPodcast(String urlPodcast, long timeSpent, double rating, String statsInfo) {
        for (StatOperationListener listener : listeners) {
            listener.listenPodcast(this, urlPodcast, timeSpent, rating, statsInfo);
        }
    }

    /**
     * Dispatch the triggered action.
     * @param eventType the {@link StatEventType} corresponding to the action.
     * @param statsInfo the stats info value.
     */
    private void dispatchTriggerAction(StatEventType eventType, String statsInfo) {
        for (StatOperationListener listener : listeners) {
            listener.triggerAction(this, eventType, statsInfo);
        }
    }
}
