package com.ralvavan.dp.kioskwidgets.categories;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryControllerTest {

    private static List<String> ids(List<Category> categories) {
        return categories.stream().map(Category::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void givesTheCategoriesOfTheServerThenTheStoredOnes() throws Exception {
        Connections.server();
        Connections.helper();
        AtomicReference<List<String>> fromServer = new AtomicReference<>();
        CategoryController controller = new CategoryController(RuntimeEnvironment.getApplication());
        controller.addCategoryControllerListener(categories -> fromServer.set(ids(categories)));
        // The listener fires once the web-service answer is parsed, and await on fromServer blocks
        // until then.
        controller.getCategoriesFromWS();

        assertEquals(Arrays.asList("c-free", "c-new", "c-titles"), await(fromServer));

        AtomicReference<List<String>> fromDatabase = new AtomicReference<>();
        CategoryController other = new CategoryController(RuntimeEnvironment.getApplication());
        other.addCategoryControllerListener(categories -> fromDatabase.set(ids(categories)));
        // fromDatabase is read with no wait, so the test expects getCategoriesFromDB to call its
        // listener before it returns.
        other.getCategoriesFromDB();

        // Equal lists show that what the first controller fetched was saved to the database.
        assertEquals(fromServer.get(), fromDatabase.get());
    }
}
