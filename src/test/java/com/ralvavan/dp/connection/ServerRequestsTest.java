/*
 * Runs ConnectionHelper against the PublishingServer from Connections, under Robolectric. Each
 * test passes callbacks that store their result in an AtomicReference, reads that result back
 * through Connections.await, and checks errors by their ConnectionErrorType. Helpers wrap the
 * repeated steps: logging in with an account, listing purchases, and reducing issues to their ids.
 * The later tests drive the paused main looper and the connectivity shadow directly, to order
 * network loss against a reply.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.codesrousseau.server.PublishingServer;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.education.model.TincanData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo.StoreElementType;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each request of ConnectionHelper, answered by the publishing-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    private PublishingServer _server;
    private ConnectionHelper _connectionHelper;

    @Before
    public void connectAsDevice() throws Exception {
        _server = Connections.server();
        _connectionHelper = Connections.helper();
        // a device that is not linked: the first request opens its session
        _connectionHelper.resetUserData();
    }

    /**
     * Reads, through await, the error the callback stored, and keeps only its type.
     */
    private static ConnectionErrorType type(AtomicReference<ConnectionError> error) {
        return await(error).getType();
    }

    /**
     * Keeps the server's order, so the assertions on ids check order as well.
     */
    private static List<String> ids(List<IssueInfo> issues) {
        return issues.stream().map(IssueInfo::getId).collect(Collectors.toList());
    }

    /**
     * Closes any open session first, so the login opens a new one linked to the account. The test
     * fails unless the login reports NoError.
     */
    private void connectWithAccount(String mail, String password) {
        _connectionHelper.closeSession();
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        _connectionHelper.connectWithUser(mail, password, connected::set);
        assertEquals(ConnectionErrorType.NoError, type(connected));
    }

    /**
     * Keeps only the list from the callback and ignores its other arguments.
     */
    private List<IssueInfo> purchasedIssues() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<>();
        _connectionHelper.getPurchasedIssues(0, 0, null, (list, infos, error) -> issues.set(list));
        return await(issues);
    }

    @Test
    public void connectsAsADeviceAndWithAnAccount() {
        AtomicReference<ConnectionError> device = new AtomicReference<>();
        _connectionHelper.connect(device::set);
        // With no linked user, a first connect opens a device session.
        assertEquals(ConnectionErrorType.NoError, type(device));
        assertTrue(_connectionHelper.hasSessionOpen());
        assertFalse(_connectionHelper.isLinked());
        assertTrue(_connectionHelper.getEducationData() instanceof TincanData);

        // Connecting again with a session already open must also report NoError.
        AtomicReference<ConnectionError> again = new AtomicReference<>();
        _connectionHelper.connect(again::set);
        assertEquals(ConnectionErrorType.NoError, type(again));

        connectWithAccount("reader@example.com", "rousseau");
        assertTrue(_connectionHelper.isLinked());
        assertEquals("reader@example.com", _connectionHelper.getLinkedLogin());
        // The account's purchases, in the server's order.
        assertEquals(Arrays.asList("i102", "i105"), ids(purchasedIssues()));
    }

    @Test
    public void findsIssuesByIdsByQueryAndBySearch() {
        AtomicReference<List<IssueInfo>> byIds = new AtomicReference<>();
        // The ids come back in the order requested, not sorted.
        _connectionHelper.getIssuesById(Arrays.asList("i201", "i102"), null, (issues, error) -> byIds.set(issues));
        AtomicReference<HashMap<String, ArrayList<IssueInfo>>> byQuery = new AtomicReference<>();
        _connectionHelper.getIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("t2", 2)), null, (issues, error) -> byQuery.set(issues));
        AtomicReference<List<IssueInfo>> found = new AtomicReference<>();
        _connectionHelper.searchIssuesWithTerm("road signs", null, (issues, error) -> found.set(issues));

        // All three requests were sent before any result is awaited.
        assertEquals(Arrays.asList("i201", "i102"), ids(await(byIds)));
        // The query result is a map keyed by each query's title id.
        assertEquals(Arrays.asList("i203", "i202"), ids(await(byQuery).get("t2")));
        assertEquals(Arrays.asList("i202", "i102"), ids(await(found)));
    }

    @Test
    public void getsTheCategoriesAndTheirItems() {
        AtomicReference<List<CategoryInfo>> categories = new AtomicReference<>();
        _connectionHelper.getAllCategories((list, error) -> categories.set(list));
        AtomicReference<Object[]> content = new AtomicReference<>();
        // Only onTitlesForCategoryFinished stores a result; for c-titles the expected answer is
        // titles plus their subcategories.
        _connectionHelper.getItemsForCategoryWithId("c-titles", null, 0, 0, true, IssueAvailability.All, new ItemsForCategoryListener() {
            @Override
            public void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> subcategories, HashMap<String, Object> filter, ConnectionError error) {
            }

            @Override
            public void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> subcategories, HashMap<String, Object> filter, ConnectionError error) {
                content.set(new Object[] { titles, subcategories });
            }

            @Override
            public void onTitlesAndIssuesForCategoryFinished(List<TitleInfo> titles, List<IssueInfo> issues, List<CategoryInfo> subcategories,
                    HashMap<String, Object> filter, ConnectionError error) {
            }

            @Override
            public void onSubcategoriesForCategoryFinished(List<CategoryInfo> subcategories, HashMap<String, Object> filter, ConnectionError error) {
            }
        });

        assertEquals(3, await(categories).size());
        // The first category reports three items.
        assertEquals(3, categories.get().get(0).getItemsCount());
        assertEquals(2, ((List<?>) await(content)[0]).size());
        // Unchecked cast of the stored subcategory list; its first entry must be named Free.
        assertEquals("Free", ((List<CategoryInfo>) content.get()[1]).get(0).getName());
    }

    @Test
    public void getsTheFeaturedItemsAndTheStoreModel() {
        AtomicReference<List<FeaturedItemInfo>> featured = new AtomicReference<>();
        _connectionHelper.getFeaturedItems("phone", "en", (key, locale, items, error) -> featured.set(items));
        AtomicReference<StoreModelInfo> storeModel = new AtomicReference<>();
        _connectionHelper.getStoreModel("store", null, (model, infos, error) -> storeModel.set(model));

        assertEquals(1, await(featured).size());
        assertEquals(FeaturedItemInfo.FeaturedItemLinkType.issue, featured.get().get(0).getLinkType());
        assertEquals("http://127.0.0.1:18231/images?id=f1", featured.get().get(0).getImageSource());
        // The store model's elements in order: one featured block, one category, then two titles.
        assertEquals(Arrays.asList(StoreElementType.FEATURED, StoreElementType.CATEGORY, StoreElementType.TITLE, StoreElementType.TITLE),
                await(storeModel).getStoreElementInfos().stream().map(element -> element.getType()).collect(Collectors.toList()));
    }

    @Test
    public void addsAFreeIssue() {
        AtomicReference<ConnectionError> free = new AtomicReference<>();
        _connectionHelper.addFreeIssueToCurrentAccount("i201", (issueId, error, request) -> free.set(error));
        assertEquals(ConnectionErrorType.NoError, type(free));
        // The free issue then appears among the purchases of the device session.
        assertTrue(ids(purchasedIssues()).contains("i201"));
    }

    @Test
    public void redeemsAVoucherOnce() {
        // not as the device, which the later tests share on the server stand-in with its paid issues unpaid
        connectWithAccount("reader@example.com", "rousseau");
        AtomicReference<ConnectionError> first = new AtomicReference<>();
        _connectionHelper.useVouncherCode("WELCOME", (code, error) -> first.set(error));
        assertEquals(ConnectionErrorType.NoError, type(first));
        AtomicReference<ConnectionError> second = new AtomicReference<>();
        _connectionHelper.useVouncherCode("WELCOME", (code, error) -> second.set(error));

        // Using the same code a second time gives VoucherAlreadyUsedError, while the issue the
        // first use unlocked stays purchased.
        assertEquals(ConnectionErrorType.VoucherAlreadyUsedError, type(second));
        assertTrue(ids(purchasedIssues()).contains("i103"));
    }

    @Test
    public void addsToAndRemovesFromTheUserLibrary() {
        AtomicReference<List<IssueInfo>> library = new AtomicReference<>();
        AtomicReference<ConnectionError> changed = new AtomicReference<>();
        // One listener serves all library calls: add and remove both write changed, and the
        // listing writes library.
        DisplayInLibraryIssuesListener listener = new DisplayInLibraryIssuesListener() {
            @Override
            public void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error) {
                library.set(issues);
            }

            @Override
            public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error) {
                changed.set(error);
            }

            @Override
            public void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error) {
                changed.set(error);
            }
        };
        _connectionHelper.addIssuesToUserLibrary(Arrays.asList("i101", "i201"), listener);
        assertEquals(ConnectionErrorType.NoError, type(changed));
        _connectionHelper.getUserLibrary(0, 0, null, listener);
        assertEquals(Arrays.asList("i101", "i201"), ids(await(library)));
        assertTrue(library.get().get(0).isInLibrary());

        // Both references are cleared so the following awaits read the new results, not the
        // earlier ones.
        changed.set(null);
        library.set(null);
        _connectionHelper.removeIssuesFromUserLibrary(Arrays.asList("i101"), listener);
        assertEquals(ConnectionErrorType.NoError, type(changed));
        _connectionHelper.getUserLibrary(0, 0, null, listener);
        assertEquals(Arrays.asList("i201"), ids(await(library)));
    }

    @Test
    public void createsAndLooksUpAnAccount() {
        AtomicReference<ConnectionError> created = new AtomicReference<>();
        _connectionHelper.createAccountWithUser("new@example.com", "secret", true, created::set);
        assertEquals(ConnectionErrorType.NoError, type(created));
        AtomicReference<ConnectionError> found = new AtomicReference<>();
        _connectionHelper.lookupUser("new@example.com", found::set);
        assertEquals(ConnectionErrorType.NoError, type(found));
        AtomicReference<ConnectionError> unknown = new AtomicReference<>();
        _connectionHelper.lookupUser("nobody@example.com", unknown::set);
        // An unknown login gives UserNotFoundError.
        assertEquals(ConnectionErrorType.UserNotFoundError, type(unknown));
    }

    @Test
    public void subscribesToAndUnsubscribesFromNotifications() {
        AtomicReference<String> token = new AtomicReference<>();
        // Registers with the GOOGLE push profile to obtain a token; the failure callback does
        // nothing.
        PushManagerFactory.createPushManager(RuntimeEnvironment.getApplication(), PushManagerFactory.PushStoreProfile.GOOGLE)
                .requestRegister("sender", new PushManager.PushRegisterListener() {
                    @Override
                    public void onPushRegisterCompleted(String registrationToken) {
                        token.set(registrationToken);
                    }

                    @Override
                    public void onPushRegisterFailed(int errorCode) {
                    }
                });
        AtomicReference<ConnectionError> subscribed = new AtomicReference<>();
        // Waits for the registration token, then subscribes it to title t1.
        _connectionHelper.subscribeToNotifications(await(token), Arrays.asList("t1"), subscribed::set);
        assertEquals(ConnectionErrorType.NoError, type(subscribed));
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        AtomicReference<ConnectionError> located = new AtomicReference<>();
        // With a subscription in place, the location update is accepted.
        _connectionHelper.updateNotificationsLocation(location, located::set);
        assertEquals(ConnectionErrorType.NoError, type(located));

        AtomicReference<ConnectionError> unsubscribed = new AtomicReference<>();
        _connectionHelper.unsubscribeToNotifications(unsubscribed::set);
        assertEquals(ConnectionErrorType.NoError, type(unsubscribed));
        AtomicReference<ConnectionError> notSubscribed = new AtomicReference<>();
        _connectionHelper.updateNotificationsLocation(location, notSubscribed::set);
        // After unsubscribing, the same location update is refused with BadParameterError.
        assertEquals(ConnectionErrorType.BadParameterError, type(notSubscribed));
    }

    @Test
    public void seesARemoteLogoutOnResume() {
        connectWithAccount("reader@example.com", "rousseau");
        // The sessions are closed on the server only, so the helper still holds its session.
        _server.closeSessions("reader@example.com");

        AtomicBoolean disconnected = new AtomicBoolean();
        // On resume the helper checks its session; this callback must run once it sees the session
        // is gone.
        _connectionHelper.notifyApplicationResumed(() -> disconnected.set(true));
        await(disconnected::get);
    }

    @Test
    public void aRefusedLoginWhileTheNetworkGoesLeavesLaterRequestsAnswered() {
        connectWithAccount("reader@example.com", "rousseau");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        AtomicReference<ConnectionError> refused = new AtomicReference<>();
        // the linked reader logs in again with a mistyped password: the login is sent at once, and the
        // network goes before the main thread reads the server's refusal
        _connectionHelper.closeSession();
        // With Runnable::run as executor, the login's background work runs inline here. The
        // request therefore reaches the server now, while its result waits on the paused main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        _connectionHelper.connectWithUser("reader@example.com", "mistyped", refused::set);
        // Restores the usual executor, so later requests are not run inline.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // No active network while the queued main-thread work runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Runs the queued main-thread work, which handles the refused login while offline.
        shadowOf(Looper.getMainLooper()).idle();

        // The network is back before the next request.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AtomicReference<List<IssueInfo>> later = new AtomicReference<>();
        _connectionHelper.getIssuesById(Arrays.asList("i101"), null, (issues, error) -> later.set(issues));
        assertEquals(Arrays.asList("i101"), ids(await(later)));
        // Read directly, without await, because the idle() above already ran the login's callback.
        assertEquals(ConnectionErrorType.BadLoginError, refused.get().getType());
    }
}
