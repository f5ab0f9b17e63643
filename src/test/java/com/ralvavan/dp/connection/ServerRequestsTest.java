package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.codesrousseau.server.PublishingServer;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest;
import com.ralvavan.dp.connection.education.model.TincanData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo.StoreElementType;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.utils.web.AsyncHTTPRequest.HTTPRequestMethodType;
import com.ralvavan.utils.web.HTTPRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static ConnectionErrorType type(AtomicReference<ConnectionError> error) {
        return await(error).getType();
    }

    private static List<String> ids(List<IssueInfo> issues) {
        return issues.stream().map(IssueInfo::getId).collect(Collectors.toList());
    }

    private void connectWithAccount(String mail, String password) {
        _connectionHelper.closeSession();
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        _connectionHelper.connectWithUser(mail, password, connected::set);
        assertEquals(ConnectionErrorType.NoError, type(connected));
    }

    private List<IssueInfo> purchasedIssues() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<>();
        _connectionHelper.getPurchasedIssues(0, 0, null, (list, infos, error) -> issues.set(list));
        return await(issues);
    }

    @Test
    public void connectsAsADeviceAndWithAnAccount() {
        AtomicReference<ConnectionError> device = new AtomicReference<>();
        _connectionHelper.connect(device::set);
        assertEquals(ConnectionErrorType.NoError, type(device));
        assertTrue(_connectionHelper.hasSessionOpen());
        assertFalse(_connectionHelper.isLinked());
        assertTrue(_connectionHelper.getEducationData() instanceof TincanData);

        AtomicReference<ConnectionError> again = new AtomicReference<>();
        _connectionHelper.connect(again::set);
        assertEquals(ConnectionErrorType.NoError, type(again));

        connectWithAccount("reader@example.com", "rousseau");
        assertTrue(_connectionHelper.isLinked());
        assertEquals("reader@example.com", _connectionHelper.getLinkedLogin());
        assertEquals(Arrays.asList("i102"), ids(purchasedIssues()));
    }

    @Test
    public void getsTheTitles() {
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        _connectionHelper.getAllTitles((list, error) -> titles.set(list));
        AtomicReference<TitleInfo> title = new AtomicReference<>();
        _connectionHelper.getTitleById("t2", (info, error) -> title.set(info));

        assertEquals(Arrays.asList("Codes Rousseau Magazine", "Road Code Practice"),
                await(titles).stream().map(TitleInfo::getName).collect(Collectors.toList()));
        assertEquals("quarterly", await(title).getPeriodicity());
    }

    @Test
    public void getsTheIssuesOfATitlePageByPage() {
        List<Object[]> pages = new CopyOnWriteArrayList<>();
        AllIssuesPaginatedListener listener = new AllIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> issues, boolean moreToLoad, ConnectionError error) {
                pages.add(new Object[] { ids(issues), moreToLoad, error.getType() });
            }

            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error) {
            }
        };
        _connectionHelper.getIssuesForTitle("t1", null, IssueAvailability.All, null, listener, 3, 0);
        await(() -> pages.size() == 1);
        _connectionHelper.getIssuesForTitle("t1", null, IssueAvailability.All, null, listener, 3, 3);
        await(() -> pages.size() == 2);

        assertEquals(Arrays.asList("i105", "i104", "i103"), pages.get(0)[0]);
        assertEquals(true, pages.get(0)[1]);
        assertEquals(Arrays.asList("i102", "i101"), pages.get(1)[0]);
        assertEquals(false, pages.get(1)[1]);
        assertEquals(ConnectionErrorType.NoError, pages.get(1)[2]);
    }

    @Test
    public void findsIssuesByIdsByQueryAndBySearch() {
        AtomicReference<List<IssueInfo>> byIds = new AtomicReference<>();
        _connectionHelper.getIssuesById(Arrays.asList("i201", "i102"), null, (issues, error) -> byIds.set(issues));
        AtomicReference<HashMap<String, ArrayList<IssueInfo>>> byQuery = new AtomicReference<>();
        _connectionHelper.getIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("t2", 2)), null, (issues, error) -> byQuery.set(issues));
        AtomicReference<List<IssueInfo>> found = new AtomicReference<>();
        _connectionHelper.searchIssuesWithTerm("road signs", null, (issues, error) -> found.set(issues));

        assertEquals(Arrays.asList("i201", "i102"), ids(await(byIds)));
        assertEquals(Arrays.asList("i203", "i202"), ids(await(byQuery).get("t2")));
        assertEquals(Arrays.asList("i202", "i102"), ids(await(found)));
    }

    @Test
    public void getsTheCategoriesAndTheirItems() {
        AtomicReference<List<CategoryInfo>> categories = new AtomicReference<>();
        _connectionHelper.getAllCategories((list, error) -> categories.set(list));
        AtomicReference<Object[]> content = new AtomicReference<>();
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
        assertEquals(3, categories.get().get(0).getItemsCount());
        assertEquals(2, ((List<?>) await(content)[0]).size());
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
        assertEquals(Arrays.asList(StoreElementType.FEATURED, StoreElementType.CATEGORY, StoreElementType.TITLE, StoreElementType.TITLE),
                await(storeModel).getStoreElementInfos().stream().map(element -> element.getType()).collect(Collectors.toList()));
    }

    @Test
    public void getsAnIssueWithItsSource() {
        AtomicReference<Object[]> result = new AtomicReference<>();
        _connectionHelper.getIssueAndSource("i105", null, null, null, null, (issue, source, error) -> result.set(new Object[] { issue, source, error }));

        SourceInfo source = (SourceInfo) await(result)[1];
        assertEquals(SourceInfo.SourceKind.MULTI_PART, source.getKind());
        assertEquals("http://127.0.0.1:18231/archives/i105-part1.zave", source.getUrl());
        assertEquals(32, source.getHash().length());
        assertEquals(Arrays.asList("s105", "s105-2"), source.getParts().stream().map(part -> part.getId()).collect(Collectors.toList()));
        HTTPRequest archive = new HTTPRequest(source.getParts().get(1).getUrl(), HTTPRequestMethodType.GET, null);
        archive.connect();
        assertTrue(archive.getResponseResult().startsWith("PK"));
        assertTrue(((IssueInfo) result.get()[0]).getSourceInfos().contains(source));
    }

    @Test
    public void addsAFreeIssueAndRefusesAPaidOneWithoutReceipt() {
        AtomicReference<ConnectionError> free = new AtomicReference<>();
        _connectionHelper.addFreeIssueToCurrentAccount("i201", (issueId, error, request) -> free.set(error));
        assertEquals(ConnectionErrorType.NoError, type(free));
        AtomicReference<ConnectionError> paid = new AtomicReference<>();
        _connectionHelper.addFreeIssueToCurrentAccount("i202", (issueId, error, request) -> paid.set(error));
        assertEquals(ConnectionErrorType.IssueNotAcquiredError, type(paid));
        AtomicReference<ConnectionError> source = new AtomicReference<>();
        _connectionHelper.getIssueAndSource("i202", null, null, null, null, (issue, sourceInfo, error) -> source.set(error));

        assertEquals(ConnectionErrorType.IssueNotAcquiredError, type(source));
        assertTrue(ids(purchasedIssues()).contains("i201"));
        assertFalse(ids(purchasedIssues()).contains("i202"));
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

        assertEquals(ConnectionErrorType.VoucherAlreadyUsedError, type(second));
        assertTrue(ids(purchasedIssues()).contains("i103"));
    }

    @Test
    public void addsToAndRemovesFromTheUserLibrary() {
        AtomicReference<List<IssueInfo>> library = new AtomicReference<>();
        AtomicReference<ConnectionError> changed = new AtomicReference<>();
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

        changed.set(null);
        library.set(null);
        _connectionHelper.removeIssuesFromUserLibrary(Arrays.asList("i101"), listener);
        assertEquals(ConnectionErrorType.NoError, type(changed));
        _connectionHelper.getUserLibrary(0, 0, null, listener);
        assertEquals(Arrays.asList("i201"), ids(await(library)));
    }

    @Test
    public void createsLooksUpLinksAndUnlinksAnAccount() {
        AtomicReference<ConnectionError> created = new AtomicReference<>();
        _connectionHelper.createAccountWithUser("new@example.com", "secret", true, created::set);
        assertEquals(ConnectionErrorType.NoError, type(created));
        AtomicReference<ConnectionError> found = new AtomicReference<>();
        _connectionHelper.lookupUser("new@example.com", found::set);
        assertEquals(ConnectionErrorType.NoError, type(found));
        AtomicReference<ConnectionError> unknown = new AtomicReference<>();
        _connectionHelper.lookupUser("nobody@example.com", unknown::set);
        assertEquals(ConnectionErrorType.UserNotFoundError, type(unknown));

        AtomicReference<ConnectionError> wrong = new AtomicReference<>();
        _connectionHelper.linkDeviceWithUser("new@example.com", "wrong", wrong::set);
        assertEquals(ConnectionErrorType.BadLoginError, type(wrong));
        assertFalse(_connectionHelper.isLinked());
        AtomicReference<ConnectionError> linked = new AtomicReference<>();
        _connectionHelper.linkDeviceWithUser("new@example.com", "secret", linked::set);
        assertEquals(ConnectionErrorType.NoError, type(linked));
        assertTrue(_connectionHelper.isLinked());

        AtomicReference<String> metadata = new AtomicReference<>();
        _connectionHelper.getAccountMetadatas((error, url) -> metadata.set(url));
        assertTrue(await(metadata).startsWith("http://127.0.0.1:18231/metadata/"));

        AtomicReference<ConnectionError> unlinked = new AtomicReference<>();
        _connectionHelper.unlinkDeviceWithUser("new@example.com", "secret", unlinked::set);
        assertEquals(ConnectionErrorType.NoError, type(unlinked));
        assertFalse(_connectionHelper.isLinked());
        assertTrue(_connectionHelper.hasSessionOpen());
    }

    @Test
    public void subscribesToAndUnsubscribesFromNotifications() {
        AtomicReference<String> token = new AtomicReference<>();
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
        _connectionHelper.subscribeToNotifications(await(token), Arrays.asList("t1"), subscribed::set);
        assertEquals(ConnectionErrorType.NoError, type(subscribed));
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        AtomicReference<ConnectionError> located = new AtomicReference<>();
        _connectionHelper.updateNotificationsLocation(location, located::set);
        assertEquals(ConnectionErrorType.NoError, type(located));

        AtomicReference<ConnectionError> unsubscribed = new AtomicReference<>();
        _connectionHelper.unsubscribeToNotifications(unsubscribed::set);
        assertEquals(ConnectionErrorType.NoError, type(unsubscribed));
        AtomicReference<ConnectionError> notSubscribed = new AtomicReference<>();
        _connectionHelper.updateNotificationsLocation(location, notSubscribed::set);
        assertEquals(ConnectionErrorType.BadParameterError, type(notSubscribed));
    }

    @Test
    public void sendsStats() {
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        _connectionHelper.connect(connected::set);
        await(connected);
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("data", Base64.getEncoder().encodeToString("{\"event\":\"issueOpened\",\"issueId\":\"i101\"}".getBytes()));

        HTTPRequest request = new HTTPRequest(_connectionHelper.buildURLRequest(AFDPConnectionRequest.AFDPConnectionRequestStats, stats),
                HTTPRequestMethodType.GET, null);
        request.connect();

        assertEquals(ConnectionErrorType.NoError, _connectionHelper.parseResponse(request).getConnectionError().getType());
        List<?> received = _server.getStats();
        assertEquals("i101", ((com.google.gson.JsonObject) received.get(received.size() - 1)).get("issueId").getAsString());
    }

    @Test
    public void seesTheServerGoDownAndComeBack() {
        List<Boolean> available = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                available.add(intent.getBooleanExtra(ConnectionHelper.SERVER_AVAILABLE, true));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver,
                new IntentFilter(ConnectionHelper.ACTION_DPCONNECTION_SERVER_CONNECTIVITY));
        try {
            AtomicReference<ConnectionError> connected = new AtomicReference<>();
            _connectionHelper.connect(connected::set);
            assertEquals(ConnectionErrorType.NoError, type(connected));
            _server.setDown(true);
            AtomicReference<ConnectionError> down = new AtomicReference<>();
            _connectionHelper.getAllTitles((titles, error) -> down.set(error));
            assertEquals(ConnectionErrorType.ServerError503, type(down));
            await(() -> available.equals(Arrays.asList(false)));
            assertFalse(ConnectionHelper.isServerAvailable());

            _server.setDown(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            await(() -> available.equals(Arrays.asList(false, true)));
            AtomicReference<ConnectionError> up = new AtomicReference<>();
            _connectionHelper.getAllTitles((titles, error) -> up.set(error));
            assertEquals(ConnectionErrorType.NoError, type(up));
        } finally {
            _server.setDown(false);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
    }

    @Test
    public void seesARemoteLogoutOnResume() {
        connectWithAccount("reader@example.com", "rousseau");
        _server.closeSessions("reader@example.com");

        AtomicBoolean disconnected = new AtomicBoolean();
        _connectionHelper.notifyApplicationResumed(() -> disconnected.set(true));
        await(disconnected::get);
    }
}
