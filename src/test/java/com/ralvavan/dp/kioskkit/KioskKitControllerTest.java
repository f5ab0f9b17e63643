/*
 * Tests KioskKitController end to end under Robolectric, against the server and database that
 * Connections sets up. Before each test the user data is reset, and a fresh controller listener
 * records every callback as a short string in _events. Each test starts a request whose callback
 * fills an AtomicReference or a list, then blocks in await until that value is set or a condition
 * holds. The helper methods turn the callback APIs into plain return values, so the tests read as
 * sequential steps. Most tests first load the titles with requestTitles, then ask for issues,
 * sources, categories or prices.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.codesrousseau.server.PublishingServer;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.test.KioskKitTestActivity;
import com.ralvavan.store.inapp.InAppStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The kiosk kit as the application uses it: KioskKitController against the publishing-server
 * stand-in, with the real database.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    /**
     * Kept so a test can take the server down and bring it back, to see how the controller reports
     * a failed login.
     */
    private PublishingServer _server;
    private KioskKitController _controller;
    /**
     * Callbacks in arrival order, such as "login", "issues", "content i105" or "failed " plus an
     * error type. It is a copy-on-write list, so the await conditions can read it while callbacks
     * add to it.
     */
    private final List<String> _events = new CopyOnWriteArrayList<>();

    @Before
    public void startKioskKit() throws Exception {
        _server = Connections.server();
        // Clears what earlier tests stored, so counts such as 9 issues or 2 titles hold whatever
        // order the tests run in.
        Connections.helper().resetUserData();
        // the kiosk kit's full refresh (the application's own start asks for the titles only)
        KioskKitController.UPDATED_ONLY_TITLES = false;
        KioskKitController.initHandler();
        _controller = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        // Each controller callback becomes one _events entry. Error types are included, so an
        // assertion can tell a 503 from DemoEnable. canRemoveDataForIssue records nothing, so
        // purges never appear in the asserted lists.
        _controller.addKioskKitControllerListener(new KioskKitControllerListener() {
            @Override
            public void onLoginCompleted(KioskKitController sender) {
                _events.add("login");
            }

            @Override
            public void onLoginFailed(KioskKitController sender, ConnectionError connectionError) {
                _events.add("failed " + connectionError.getType());
            }

            @Override
            public void onIssueListUpdated(KioskKitController sender) {
                _events.add("issues");
            }

            @Override
            public void onIssueContentUpdated(KioskKitController sender, Issue issue) {
                _events.add("content " + issue.getId());
            }

            @Override
            public void onError(KioskKitController sender, ConnectionError connectionError) {
                _events.add("error " + connectionError.getType());
            }

            @Override
            public void canRemoveDataForIssue(List<Issue> purgeableIssues) {
            }
        });
    }

    /**
     * Keeps the order the controller returned, so assertions on issue lists also check their
     * order.
     */
    private static List<String> ids(List<Issue> issues) {
        return issues.stream().map(Issue::getId).collect(Collectors.toList());
    }

    /**
     * Sorted, unlike ids, so category assertions don't depend on the order the controller returns
     * them in.
     */
    private static List<String> categoryIds(List<Category> categories) {
        return categories.stream().map(Category::getId).sorted().collect(Collectors.toList());
    }

    private List<TitleInfo> requestTitles() {
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        // The error passed to the callback is ignored; only the list is awaited.
        _controller.requestAllTitles((list, error) -> titles.set(list));
        return await(titles);
    }

    /**
     * Packs one page into an array: index 0 the Title, 1 the issue ids, 2 moreToLoad and 3 the
     * error type. For example, t1 with limit 3 and offset 0 gives i105, i104, i103 and true.
     */
    private Object[] requestIssues(String titleId, int limit, int offset) {
        AtomicReference<Object[]> page = new AtomicReference<>();
        _controller.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
            }

            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                // Reads error.getType() directly, so the controller has to pass an error object
                // even on success, with the type NoError.
                page.set(new Object[] { title, ids(issues), moreToLoad, error.getType() });
            }
        }, false, limit, offset);
        return await(page);
    }

    private Issue requestIssueAndSource(String issueId) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Always asks with title id "t1". The source passed to the callback is ignored; the tests
        // read it back through getIssue.
        _controller.requestIssueAndSource(issueId, "t1", (issue, source, error) -> result.set(new Object[] { issue, error }));
        // Fails the test at once on any error type other than NoError, before the issue is used.
        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) await(result)[1]).getType());
        return (Issue) result.get()[0];
    }

    @Test
    public void initializesThenConnectsAndRefreshesTheIssueList() {
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        _controller.isInitialized(initialized::set);
        assertTrue(await(initialized));

        _controller.connect();
        // connect reports its steps through the listener, so the test waits for the "issues" event
        // rather than for a return value.
        await(() -> _events.contains("issues"));

        // Exactly these two events, in this order: nothing else is reported between the login and
        // the issue list update.
        assertEquals(Arrays.asList("login", "issues"), _events);
        assertTrue(_controller.isConnected());
        assertEquals(9, _controller.getAllIssues().size());
        assertEquals(5, _controller.getTitleWithId("t1").getIssues().size());
    }

    @Test
    public void tellsAFailedLoginThenSeesTheServerComeBack() {
        // Taken down before connect, so the first login attempt fails.
        _server.setDown(true);
        try {
            _controller.connect();
            await(() -> !_events.isEmpty());
            assertFalse(ConnectionHelper.isServerAvailable());
        } finally {
            _server.setDown(false);
            // Moves the main looper clock on by 11 seconds, so tasks delayed on it run; then the
            // test waits until ConnectionHelper reports the server available again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            await(ConnectionHelper::isServerAvailable);
        }
        // A single failure event with the 503 type, and no "login" afterwards, even though the
        // server came back.
        assertEquals(Arrays.asList("failed " + ConnectionErrorType.ServerError503), _events);
        assertEquals(2, requestTitles().size());
    }

    @Test
    public void tellsTheDemoModeAndStillStoresTheTitles() {
        // A licence type that puts the connection into demo mode. The list is static, so the
        // finally block clears it to keep it out of other tests.
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        try {
            AtomicReference<Boolean> initialized = new AtomicReference<>();
            Connections.helper().initialize(null, initialized::set);
            await(initialized);
            // Demo mode is reported through the controller's onError callback, after
            // initialisation.
            await(() -> _events.contains("error " + ConnectionErrorType.DemoEnable));
            AtomicReference<ConnectionError> titles = new AtomicReference<>();
            _controller.requestAllTitles((list, error) -> titles.set(error));

            // The titles request still ends with DemoEnable as its error, yet both titles were
            // stored.
            assertEquals(ConnectionErrorType.DemoEnable, await(titles).getType());
            assertEquals(2, _controller.getTitles().size());
        } finally {
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        }
    }

    @Test
    public void storesTheTitlesWithTheirProducts() {
        List<String> updated = new ArrayList<>();
        _controller.addKioskKitTitlesListener(sender -> updated.add("titles"));

        assertEquals(2, requestTitles().size());

        // The titles listener fires once for the single requestTitles call.
        assertEquals(Arrays.asList("titles"), updated);
        assertEquals(Arrays.asList("Codes Rousseau Magazine", "Road Code Practice"),
                _controller.getTitles().stream().map(Title::getName).sorted().collect(Collectors.toList()));
        Title title = _controller.getTitleWithId("t2");
        assertEquals("book", title.getType());
        Product product = title.getProducts().get(0);
        assertEquals("quarterly", title.getPeriodicity());
        assertEquals("com.codesrousseau.t2.year", product.getSku());
        assertEquals(Arrays.asList("series", "exam"), product.getTypeOfIssueFilteredList());
        // getProductWithTypeOfIssue finds t2's product through the "series" entry of its filtered
        // issue types.
        assertEquals(product, _controller.getProductWithTypeOfIssue("series"));

        // A title stored again as a new row is refused, and its writer is told
        SuperDao<Title, String> titles = new KioskKitDataController(RuntimeEnvironment.getApplication()).getTitleDao();
        // The title is already stored under its id, so create returns false, while createOrUpdate
        // accepts the same title.
        assertFalse(titles.create(title));
        assertTrue(titles.createOrUpdate(Arrays.asList(title)));
    }

    @Test
    public void pagesTheIssuesOfATitleAndQueriesThem() {
        requestTitles();

        // Pages of 3: offset 0 gives the three newest issues with moreToLoad true; offset 3 gives
        // the last two with false.
        Object[] first = requestIssues("t1", 3, 0);
        Object[] second = requestIssues("t1", 3, 3);

        assertEquals("t1", ((Title) first[0]).getId());
        assertEquals(Arrays.asList("i105", "i104", "i103"), first[1]);
        assertEquals(true, first[2]);
        assertEquals(Arrays.asList("i102", "i101"), second[1]);
        assertEquals(false, second[2]);
        assertEquals(ConnectionErrorType.NoError, second[3]);
        assertEquals(Arrays.asList("i105", "i104", "i103", "i102", "i101"), ids(_controller.getAllIssues()));
        // Out of i105 to i101, this call skips one issue and takes two, giving i104 and i103.
        assertEquals(Arrays.asList("i104", "i103"), ids(_controller.getIssues(2, 1)));
        // With -1 for both arguments there is no limit and no offset, so all 5 of t1's issues come
        // back.
        assertEquals(5, _controller.getIssues(-1, -1).size());
        HashMap<String, Object> filter = new HashMap<>();
        filter.put(Issue.NUMBER_FIELD_NAME, "4");
        // Number "4" matches only i104, and only under SoldOut; the same filter under ReadyForSale
        // gives nothing.
        assertEquals(Arrays.asList("i104"), ids(_controller.getIssues(2, -1, filter, IssueAvailability.SoldOut)));
        assertTrue(_controller.getIssues(2, -1, filter, IssueAvailability.ReadyForSale).isEmpty());
        assertEquals("i105", _controller.getLastIssue().getId());
        // The first date is the publication date of the oldest issue, i101.
        assertEquals(_controller.getIssue("i101").getPublicationDate(), _controller.getFirstDate());
        assertEquals(Arrays.asList("i103", "i102"),
                ids(_controller.getIssuesBetweenDates(new Date(1706745600000L), new Date(1709251200000L))));
    }

    @Test
    public void storesTheSourceOfAnIssueWithItsParts() {
        requestTitles();

        Issue issue = requestIssueAndSource("i105");

        // connect was never called, so the only event is the content update for i105, with no
        // "login".
        assertEquals(Arrays.asList("content i105"), _events);
        assertEquals("t1", issue.getTitle().getId());
        Source source = _controller.getIssue("i105").getForeignSources().iterator().next();
        assertEquals("http://127.0.0.1:18231/archives/sample.zave", source.getUrl());
        // The stored hash has 32 characters.
        assertEquals(32, source.getHash().length());
        // The parts come back in the order s105 then s105-2.
        assertEquals(Arrays.asList("s105", "s105-2"), source.getParts().stream().map(part -> part.getId()).collect(Collectors.toList()));
    }

    @Test
    public void aRefreshKeepsTheLocalStateOfAnIssue() {
        requestTitles();
        Issue issue = requestIssueAndSource("i105");
        issue.setRead(true);
        issue.setReadDate(new Date(1714600000000L));
        issue.setKind("preview");
        issue.setManifest("manifest-1");
        issue.setBuying(true);
        // Local-only fields are set on the issue and saved before the refresh below fetches it
        // again from the server.
        _controller.saveIssues(Arrays.asList(issue));

        // Limit 0 and offset 0 refetch all of t1's issues, and the source is requested again.
        requestIssues("t1", 0, 0);
        requestIssueAndSource("i105");

        Issue refreshed = _controller.getIssue("i105");
        assertTrue(refreshed.isRead());
        assertEquals(new Date(1714600000000L), refreshed.getReadDate());
        assertEquals("preview", refreshed.getKind());
        assertEquals("manifest-1", refreshed.getManifest());
        assertTrue(refreshed.isBuying());
        // Still 2 parts after the second source request, so the refresh replaces the parts rather
        // than adding them again.
        assertEquals(2, refreshed.getForeignSources().iterator().next().getParts().size());
    }

    @Test
    public void formatsAndRefreshesThePricesFromTheStore() {
        Locale locale = Locale.getDefault();
        // The formatted prices below depend on the default locale, so it is set to US and restored
        // in the finally block.
        Locale.setDefault(Locale.US);
        try {
            InAppStore.setPrice("com.codesrousseau.i101", "10");
            InAppStore.setPrice("com.codesrousseau.t1.month", "4.99");
            requestTitles();
            requestIssues("t1", 0, 0);
            // The store prices reach the issue and the product at some later point, so the test
            // polls until both read back as set.
            await(() -> "10".equals(_controller.getIssue("i101").getPrice()) && "4.99".equals(_controller.getProductWithId("p-t1-month").getPrice()));

            KioskKitProductController productController = KioskKitProductController.getInstance();
            assertEquals("$10.00", productController.getFormatedPriceForIssue(RuntimeEnvironment.getApplication(), _controller.getIssue("i101")));
            // i102 was given no store price, so its formatted price is the empty string.
            assertEquals("", productController.getFormatedPriceForIssue(RuntimeEnvironment.getApplication(), _controller.getIssue("i102")));
            // A product's price is formatted differently from an issue's: amount first, then the
            // symbol, here "4.99 $".
            assertEquals("4.99 $", productController.getFormatedPriceForProduct(RuntimeEnvironment.getApplication(), _controller.getProductWithId("p-t1-month")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void linksCategoriesWithTheirIssuesAndTitles() {
        requestTitles();
        AtomicReference<List<Category>> categories = new AtomicReference<>();
        List<String> persisted = new CopyOnWriteArrayList<>();
        KioskKitCategoriesListener listener = new KioskKitCategoriesListener() {
            @Override
            public void onRequestCategoriesGot(List<Category> listCategories, ConnectionError connectionError) {
                categories.set(listCategories);
            }

            @Override
            public void onRequestCategoryByIdGot(Category category, ConnectionError connectionError) {
            }

            @Override
            public void onRequestSubcategoriesGot(List<Category> listSubCategories, ConnectionError connectionError) {
            }

            @Override
            public void onRequestIssuesAndCategoriesGot(List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError) {
            }

            @Override
            public void onRequestTitlesAndCategoriesGot(List<Title> listTitles, List<Category> listCategories, ConnectionError connectionError) {
            }

            @Override
            public void onRequestIssuesAndTitlesAndCategoriesGot(List<Title> listTitles, List<Issue> listIssues, List<Category> listCategories,
                    ConnectionError connectionError) {
            }

            @Override
            public void onMetadataValuesGot(HashMap<String, Object> mapValues, ConnectionError connectionError) {
            }

            @Override
            public void onIssuesMetadataGot(HashMap<String, Object> mapOfLists, ConnectionError connectionError) {
            }

            @Override
            public void onRequestCategoriesPersisted(List<Category> listCategories, ConnectionError connectionError) {
                // Each persisted callback adds one entry, and the awaits below count them: 2 after
                // c-new, 3 after c-titles, 4 after c-free.
                persisted.add("categories");
            }

            @Override
            public void onRequestCategoryByIdPersisted(Category category, ConnectionError connectionError) {
            }

            @Override
            public void onRequestSubcategoriesPersisted(List<Category> listSubCategories, ConnectionError connectionError) {
            }

            @Override
            public void onRequestIssuesAndCategoriesPersisted(List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError) {
                persisted.add("issues " + ids(listIssues));
            }

            @Override
            public void onRequestTitlesAndCategoriesPersisted(List<Title> listTitles, List<Category> listCategories, ConnectionError connectionError) {
                persisted.add("titles " + categoryIds(listCategories));
            }

            @Override
            public void onRequestIssuesAndTitlesAndCategoriesPersisted(List<Title> listTitles, List<Issue> listIssues, List<Category> listCategories,
                    ConnectionError connectionError) {
                persisted.add("both");
            }
        };

        _controller.requestAllCategories(0, 0, listener);
        await(categories);
        // The false flag gives the issues of c-new. The true flag below gives titles with c-free
        // as a subcategory. c-free itself gives titles and issues together ("both").
        _controller.requestItemsForCategory("c-new", 0, 0, false, listener);
        await(() -> persisted.size() == 2);
        _controller.requestItemsForCategory("c-titles", 0, 0, true, listener);
        await(() -> persisted.size() == 3);
        _controller.requestItemsForCategory("c-free", 0, 0, false, listener);
        await(() -> persisted.size() == 4);
        // Cleared, so the await below waits for the second categories answer instead of returning
        // the first list.
        categories.set(null);
        _controller.requestAllCategories(0, 0, listener);
        await(categories);

        assertEquals(Arrays.asList("categories", "issues [i105, i104, i203]", "titles [c-free]", "both", "categories"), persisted);
        Category newIssues = _controller.getCategoryWithId("c-new");
        Category titles = _controller.getCategoryWithId("c-titles");
        assertEquals(Arrays.asList("c-free", "c-new"), categoryIds(_controller.getCategoriesForIssue(_controller.getIssue("i105"))));
        // The stored order, i105, i203, i104, differs from the order the persisted callback
        // reported.
        assertEquals(Arrays.asList("i105", "i203", "i104"), ids(_controller.getIssuesForCategory(newIssues)));
        assertEquals(2, _controller.getTitlesForCategory(titles).size());
        assertEquals(Arrays.asList("c-free"), categoryIds(_controller.getSubcategoriesForCategory(titles)));
        // 3 categories after the second request: c-new, c-titles and c-free.
        assertEquals(3, _controller.getCategories().size());
    }

    @Test
    public void storesTheFeaturedItems() {
        AtomicReference<List<FeaturedItem>> english = new AtomicReference<>();
        // The default key with "en" gives one item. "phone" with "fr" then stores f1 and f2 under
        // "phone", read back in that order.
        _controller.requestFeaturedItems(_controller.getDefaultFeaturedItemKey(), "en", (key, language, items, error) -> english.set(items));
        assertEquals(1, await(english).size());
        AtomicReference<List<FeaturedItem>> french = new AtomicReference<>();
        _controller.requestFeaturedItems("phone", "fr", (key, language, items, error) -> french.set(items));
        await(french);

        assertEquals(Arrays.asList("f1", "f2"), _controller.getFeaturedItems("phone").stream().map(FeaturedItem::getId).collect(Collectors.toList()));
    }

    @Test
    public void runsTheKioskKitTestScreen() {
        Robolectric.buildActivity(KioskKitTestActivity.class).setup();

        // Waits for the screen's log entry " stop" (with its leading space) under tag "test"; only
        // then is the p-t1-month product checked.
        await(() -> ShadowLog.getLogsForTag("test").stream().anyMatch(log -> log.msg.equals(" stop")));
        assertNotNull(_controller.getProductWithId("p-t1-month"));
    }
}
