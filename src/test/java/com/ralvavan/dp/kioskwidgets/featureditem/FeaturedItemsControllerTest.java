/*
 * Robolectric tests of the shared FeaturedItemsController against the in-process PublishingServer
 * that Connections provides. The first test makes one server request, then shows that a second
 * request within fifteen minutes is answered at once with f1 even though the server is down. It
 * then moves the main looper's clock forward fifteen minutes, after which a request reaches the
 * down server and fails. The second test adds a banner item to the server's data and checks that
 * it arrives with an unknown link type. Because the controller is one shared instance, every
 * listener a test adds is removed again, and the first test restores the server in a finally
 * block.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.codesrousseau.server.PublishingServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo.FeaturedItemLinkType;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturedItemsControllerTest {

    /**
     * Joins the ids with single spaces, so a whole result compares as one string; an empty list
     * gives an empty string.
     */
    private static String ids(List<FeaturedItem> featuredItems) {
        return featuredItems.stream().map(FeaturedItem::getId).collect(Collectors.joining(" "));
    }

    /**
     * Each callback adds exactly one entry, either the joined ids or "failed", so the size of the
     * list counts the calls that were made.
     */
    private static FeaturedItemsController.FeaturedItemListener listener(List<String> told) {
        return new FeaturedItemsController.FeaturedItemListener() {
            @Override
            public void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems) {
                told.add(ids(featuredItems));
            }

            @Override
            public void onFeaturedItemRequestFailed(ConnectionError error) {
                told.add("failed");
            }
        };
    }

    @Test
    public void asksTheServerAtMostEveryFifteenMinutesAndElseReadsTheDatabase() throws Exception {
        PublishingServer server = Connections.server();
        Connections.helper();
        Application application = RuntimeEnvironment.getApplication();
        FeaturedItemsController controller = FeaturedItemsController.getInstance();
        // A thread-safe list, because await reads it in a loop while the controller's callbacks
        // add to it.
        List<String> told = new CopyOnWriteArrayList<>();
        FeaturedItemsController.FeaturedItemListener registered = listener(told);
        // The registered listener hears every outcome, including those of calls that pass no
        // listener of their own.
        controller.addFeaturedItemControllerListener(registered);
        try {
            List<String> perCall = new CopyOnWriteArrayList<>();
            // The result goes to both the per-call listener and the registered one, which is why
            // told later holds "f1" twice.
            controller.updateFeaturedItemsFromServer(application, "", listener(perCall));
            await(() -> !perCall.isEmpty());
            // f2 is for French devices only
            assertEquals(Arrays.asList("f1"), perCall);
            assertEquals("f1", ids(controller.getFeaturedItemsFromCache(application, null)));

            // There is no await here: within the fifteen minutes the answer is delivered
            // synchronously, although the server is down.
            server.setDown(true);
            controller.updateFeaturedItemsFromServer(application, "phone", null);
            assertEquals(Arrays.asList("f1", "f1"), told);

            // Moving the main looper's clock fifteen minutes ahead ends the interval, so the next
            // call goes to the down server and the registered listener's third entry is "failed".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            controller.updateFeaturedItemsFromServer(application, null, null);
            await(() -> told.size() == 3);
            assertEquals("failed", told.get(2));
        } finally {
            // The state is restored for later tests: the listener comes off the singleton, the
            // server comes back, eleven seconds of looper time pass, and await blocks until
            // ConnectionHelper reports the server available again.
            controller.removeFeaturedItemControllerListener(registered);
            server.setDown(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            await(ConnectionHelper::isServerAvailable);
        }
    }

    @Test
    public void anItemOfAnUnlistedLinkTypeIsUnknownAndAOneShotListenerLeavesWhenTold() throws Exception {
        PublishingServer server = Connections.server();
        Connections.helper();
        // the test's copy of the server data gets a banner whose item links to a page, a type the app doesn't list
        Field featuredItems = PublishingServer.class.getDeclaredField("_featuredItems");
        featuredItems.setAccessible(true);
        ((JsonObject) featuredItems.get(server)).add("banner", JsonParser.parseString(
                "[{\"id\": \"f4\", \"enable\": true, \"itemId\": \"i105\", \"link\": {\"type\": \"page\", \"src\": \"i105/3\"}}]"));
        FeaturedItemsController controller = FeaturedItemsController.getInstance();
        List<List<FeaturedItem>> told = new CopyOnWriteArrayList<>();
        // A one-shot listener removes itself while the controller is dispatching to it, on success
        // and on failure alike, so no later update reaches it.
        controller.addFeaturedItemControllerListener(new FeaturedItemsController.FeaturedItemListener() {
            @Override
            public void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems) {
                controller.removeFeaturedItemControllerListener(this);
                told.add(featuredItems);
            }

            @Override
            public void onFeaturedItemRequestFailed(ConnectionError error) {
                controller.removeFeaturedItemControllerListener(this);
            }
        });
        controller.updateFeaturedItemsFromServer(RuntimeEnvironment.getApplication(), "banner", null);
        await(() -> !told.isEmpty());
        assertEquals("f4", ids(told.get(0)));
        // The item is still delivered with its id; only its link type falls back to unknown.
        assertEquals(FeaturedItemLinkType.unknown, told.get(0).get(0).getLinkType());
    }
}
