/*
 * Checks that a TitlesController subclass reports the server's titles and the title selected
 * through the action listener it hands out. The registered listener records each titles update as
 * the space-joined ids and keeps the action listeners given to it. onResume leads to an update
 * from the stored titles and then one from the server. The first kept action listener is then used
 * to select t2.
 */
package com.ralvavan.dp.kioskwidgets.titles;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitlesControllerTest {

    /**
     * The stored titles, refreshed from the server.
     */
    static class AllTitles extends TitlesController {

        AllTitles(Context context) {
            super(context);
        }

        @Override
        protected List<Title> getTitles() {
            // Only stored titles are returned, so before the server answers the update is empty
            // and is recorded as "".
            return _kkController.getTitles();
        }

        @Override
        protected void updateTitles() {
            // Asks the server for every title; their arrival brings the "t1 t2" update.
            _kkController.requestAllTitles();
        }
    }

    @Test
    public void tellsTheTitlesOfTheServerAndTheOneSelected() throws Exception {
        Connections.server();
        Connections.helper();
        // Callbacks may add entries from other threads while the test polls, hence copy-on-write
        // lists.
        List<String> told = new CopyOnWriteArrayList<>();
        List<TitlesActionListener> actions = new CopyOnWriteArrayList<>();
        AllTitles controller = new AllTitles(RuntimeEnvironment.getApplication());
        controller.addTitlesControllerListener(new TitlesControllerListener() {
            @Override
            public void addTitlesActionListener(TitlesActionListener titlesActionListener) {
                actions.add(titlesActionListener);
            }

            @Override
            public void removeTitlesActionListener(TitlesActionListener titlesActionListener) {
                actions.remove(titlesActionListener);
            }

            @Override
            public void onTitlesUpdated(List<Title> titles) {
                told.add(titles.stream().map(Title::getId).collect(Collectors.joining(" ")));
            }
        });
        controller.addSelectTitleActionListener(title -> told.add("selected " + title.getId()));

        controller.onResume();
        await(() -> told.contains("t1 t2"));
        // Selecting through the action listener the controller registered should reach the
        // select-title listener added above.
        actions.get(0).onTitlesSelected(controller.getTitle("t2"));

        // The order traced: an empty update from the empty store, then the server's t1 and t2,
        // then the selection of t2.
        assertEquals(Arrays.asList("", "t1 t2", "selected t2"), told);
    }
}
