/*
 * Checks two debug widgets on a Robolectric activity. The multiple-choice dialog must hand its
 * callback the objects of the checked labels in the order the choices were listed. The toggle view
 * must show only the views bound to the headers it is given and hide the others. Each test builds
 * its own activity and views, so the two tests share no state.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugViewsTest {

    @Test
    public void theMultipleChoiceDialogGivesTheObjectsCheckedInTheOrderOfItsChoices() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A LinkedHashMap keeps insertion order, so the label list given to the dialog reads Id,
        // URL, Data, and the expected order follows from it.
        Map<String, PacketHeader> choices = new LinkedHashMap<>();
        choices.put("Id", PacketHeader.ID);
        choices.put("URL", PacketHeader.URL);
        choices.put("Data", PacketHeader.DATA);
        // The callback runs during dismissal handling on the main looper, so its result is held
        // here and read only after the looper is idled.
        AtomicReference<LinkedList<PacketHeader>> chosen = new AtomicReference<>();

        // Data starts checked. Clicking item 0 (Id) makes the checked set Id and Data, which the
        // callback must give in list order.
        AlertDialog dialog = new MultipleChoiceAlertDialog<PacketHeader>(activity).getDialog(new LinkedList<>(choices.keySet()), Arrays.asList("Data"),
                choices, null, chosen::set);
        dialog.show();
        shadowOf(dialog).clickOnItem(0);
        dialog.dismiss();
        // Runs the pending main-looper work so the dismissal callback has fired before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(PacketHeader.ID, PacketHeader.DATA), chosen.get());
    }

    @Test
    public void theToggleViewShowsTheViewsOfTheHeadersGivenOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View idView = new View(activity);
        idView.setId(View.generateViewId());
        View urlView = new View(activity);
        urlView.setId(View.generateViewId());
        root.addView(idView);
        root.addView(urlView);
        // The anonymous subclass fills the header-to-view-id map through bindHeaderToView, using
        // the ids generated above so each view is distinct.
        ToggleView<PacketHeader> toggleView = new ToggleView<PacketHeader>(root) {
            @Override
            protected void bindHeaderToView() {
                _headerToViewId.put(PacketHeader.ID, idView.getId());
                _headerToViewId.put(PacketHeader.URL, urlView.getId());
            }
        };

        // Only URL is given, so ID's view should end GONE and URL's VISIBLE.
        toggleView.toggleView(Arrays.asList(PacketHeader.URL));

        assertEquals(View.GONE, idView.getVisibility());
        assertEquals(View.VISIBLE, urlView.getVisibility());
    }
}
