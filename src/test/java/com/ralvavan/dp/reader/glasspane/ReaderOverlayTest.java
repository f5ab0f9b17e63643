package com.ralvavan.dp.reader.glasspane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.find;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.tap;
import static com.ralvavan.dp.reader.SampleReader.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.ModelEditor;
import com.ralvavan.dp.reader.DebugFlags;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.reader.engine.FeatureRequestListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.gui.quickaction.ActionButtonsView;
import com.ralvavan.dp.reader.gui.quickaction.QuickActionButtonView;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.LocalAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.SynchronizationManager;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.sync.amazon.AmazonSynchronizationFactory;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The reader's overlay, as the kiosk opens the sample issue: its bars, menus, panels and quick actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOverlayTest {

	@Rule
	public SampleReader _sample = new SampleReader();

	private ReaderActivity _activity;
	private ReaderView _reader;
	/** The distant store of the annotations, when the reader is to synchronize them. */
	private AnnotationsSettings _synchronization;

	/** Opens the sample issue for its user as the kiosk does, its document.xml first changed as asked (pairs of text and replacement). */
	private Glasspane open(String... replacements) throws Exception {
		_sample.edit(replacements);
		ReaderFactory factory = _sample.factoryForUser();
		if (_synchronization != null) {
			factory.putExtra("ExtraAnnotationConnectionModel", _synchronization);
		}
		_reader = _sample.open(factory);
		_activity = _sample.controller().get();
		waitFor(() -> _reader.getAVEDocument().getAnnotationsManager().isInitialized());
		idle(500);
		return _activity.getGlasspane();
	}

	/** Lets the background work (search, filters, thumbnails) end, then the main thread take its results. */
	private static void settle() {
		SampleReader.waitUntil(() -> false, 200, true);
		idle(1000);
	}

	/** A tap on the page below its cover image: the overlay comes or goes. */
	private void tapPage() {
		tap(_reader, 160, 400);
		idle(1000);
	}

	private List<String> menuTitles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < _sample.menu().size(); i++) {
			titles.add(_sample.menu().getItem(i).getTitle().toString());
		}
		return titles;
	}

	private MenuItem menuItem(String title) {
		return _sample.menu().getItem(menuTitles().indexOf(title));
	}

	private static <T> T first(View view, Class<T> type) {
		return find(view, type).get(0);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle(1000);
	}

	@Test
	public void aTapShowsAndHidesTheOverlayThatTheBarsFeatureRequestsReach() throws Exception {
		final Glasspane glasspane = open();
		assertEquals(View.GONE, glasspane.getVisibility());
		tapPage();
		assertEquals(View.VISIBLE, glasspane.getVisibility());
		tapPage();
		assertEquals(View.GONE, glasspane.getVisibility());

		// A bar asks for a feature on the listener type the bars send on
		DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
			@Override
			public void dispatch(FeatureRequestListener listener) {
				listener.requestFeatureVisibility(3, true, false, null);
			}
		});
		assertTrue(glasspane.getBarByFeatureID(3).getBarState());
	}

	@Test
	public void toolbarOffersTheItemsOfTheDocument() throws Exception {
		open();
		assertTrue(menuTitles().containsAll(Arrays.asList("Search", "Table of contents", "Bookmarks and notes", "Bookmark")));
		// held here, so that the resources' cache, which holds it weakly, keeps giving it
		Drawable.ConstantState border = _activity.getResources().getDrawable(R.drawable.glasspane_bookmark_border).getConstantState();
		assertSame(border, menuItem("Bookmark").getIcon().getConstantState());
		_sample.choose("Bookmark");
		assertEquals("1", _reader.getAVEDocument().getAnnotationsManager().getBookmark("0/0/0").getTitle());
		assertNotSame(border, menuItem("Bookmark").getIcon().getConstantState());
		// chosen again, it takes the bookmark off
		_sample.choose("Bookmark");
		assertNull(_reader.getAVEDocument().getAnnotationsManager().getBookmark("0/0/0"));
		assertSame(border, menuItem("Bookmark").getIcon().getConstantState());

		// A document that can't be searched and has no table of contents: the search bar stays out of the overlay
		Glasspane glasspane = open("search=\"1\"", "search=\"0\"", "<toc>", "<!--", "</toc>", "-->",
				"<layoutDescription", "<menuBar><item type=\"16\"/><item type=\"20\"/><item type=\"11\"/></menuBar><layoutDescription");
		assertEquals(Arrays.asList("Bookmark"), menuTitles());
		assertNull(glasspane.getBarByFeatureID(4));
	}

	/** The thumbnail shown for a page of an article (and a page of its spread, or -1). */
	private static View thumbnail(View browser, int article, int page, int pageInSpread) {
		for (DocumentThumbnailsBrowserView.AsyncThumbnail thumbnail : find(browser, DocumentThumbnailsBrowserView.AsyncThumbnail.class)) {
			if (thumbnail._col == article && thumbnail._row == page && thumbnail._uniquePageInSpread == pageInSpread && thumbnail.getVisibility() == View.VISIBLE) {
				return thumbnail;
			}
		}
		throw new AssertionError("No thumbnail of " + article + "/" + page);
	}

	@Test
	public void thumbnailsBrowserGoesToTheTappedPageOrPageOfASpread() throws Exception {
		Glasspane glasspane = open();
		tapPage();
		_sample.choose("Browser");
		View browser = glasspane.getBarByFeatureID(2).getView();
		settle();
		// A thumbnail fills its cell, as wide as the sample's thumbnails
		assertEquals(90, thumbnail(browser, 1, 0, -1).getWidth());
		tap(thumbnail(browser, 1, 0, -1), 0, 0);
		idle(1000);
		assertEquals("1/0/0", _reader.getCurrentPageReference());
		assertEquals(View.GONE, glasspane.getVisibility());

		// Shown again, the browser is at the page read: here the spread, a thumbnail for each of its pages
		_reader.goToArticlePage(0, 1);
		idle(2000);
		tapPage();
		settle();
		tap(thumbnail(browser, 0, 1, 1), 0, 0);
		idle(1000);
		assertEquals("0/1/1", _reader.getCurrentPageReference());
	}

	@Test
	public void tableOfContentsGoesToTheTappedEntry() throws Exception {
		Glasspane glasspane = open();
		tapPage();
		_sample.choose("Table of contents");
		TocBar toc = (TocBar) glasspane.getBarByFeatureID(3);
		assertTrue(toc.getBarState());
		ListView entries = toc._view._listView;
		assertEquals(2, entries.getAdapter().getCount());
		click(entries, 1);
		assertEquals("1/0/0", _reader.getCurrentPageReference());
	}

	@Test
	public void searchListsTheHitsAndGoesToOne() throws Exception {
		Glasspane glasspane = open();
		tapPage();
		_sample.choose("Search");
		SearchView search = (SearchView) glasspane.getBarByFeatureID(4).getView();
		assertTrue(search.isShown());
		first(search, TextView.class).setText("disc");
		settle();
		ListView hits = search._listView;
		assertEquals(5, hits.getAdapter().getCount());
		assertTrue("the hits show", hits.getChildCount() > 0);
		assertEquals("Drop the disc", ((SearchResult) hits.getAdapter().getItem(3)).getText());
		// a % is looked for as it is, not as any text
		first(search, TextView.class).setText("d%c");
		settle();
		assertEquals(0, hits.getAdapter().getCount());
		first(search, TextView.class).setText("disc");
		settle();
		click(hits, 3);
		settle();
		assertEquals("1/0/0", _reader.getCurrentPageReference());
	}

	@Test
	public void annotationsPanelListsFiltersDeletesWithASwipeAndRefreshes() throws Exception {
		_synchronization = new AnnotationsSettings();
		_synchronization.setSynchServiceClassName(AmazonSynchronizationFactory.class.getName());
		_synchronization.setDistantSettings(Collections.<String, Object>singletonMap("cognitoPoolID", "pool-1"));
		Glasspane glasspane = open();
		AnnotationsManager annotations = _reader.getAVEDocument().getAnnotationsManager();
		annotations.save(annotations.createNote("0/0/0", "Cover", "a first note", "{}"));
		annotations.save(annotations.createNote("0/1/0", "Spread", "a second note", "{}"));
		tapPage();
		_sample.choose("Bookmarks and notes");
		AnnotationView panel = (AnnotationView) glasspane.getBarByFeatureID(6).getView();
		assertTrue(panel.isShown());
		settle();
		ListView notes = panel._listView;
		waitFor(() -> notes.getAdapter().getCount() == 2);
		assertEquals(2, notes.getAdapter().getCount());

		panel._searchEditText.setText("second");
		waitFor(() -> notes.getAdapter().getCount() == 1);
		assertEquals(1, notes.getAdapter().getCount());
		View row = notes.getChildAt(0);
		SampleReader.touch(notes, 10, row.getTop() + row.getHeight() / 2f, 10 + notes.getWidth() * 10 / 12f, row.getTop() + row.getHeight() / 2f, true, false);
		waitFor(() -> annotations.getNotes().size() < 2);
		// The row shown is deleted, not the first of the whole list
		assertEquals(1, annotations.getNotes().size());
		assertEquals("Cover", annotations.getNotes().get(0).getTitle());

		// A note of another device comes in when the list is pulled down
		LocalAnnotationsEntities otherStore = new LocalAnnotationsEntities(_sample.kiosk(), "other-device.db");
		AnnotationsManager otherDevice = new AnnotationsManager(_sample.kiosk(), null, "issue-1", "user-1", otherStore, false);
		waitFor(otherDevice::isInitialized);
		otherDevice.save(otherDevice.createNote("1/0/0", "Quiz", "from the other device", "{}"));
		// The note is written on the background tasks' one thread: a load of its store queued behind it ends once it is written
		waitFor(new AnnotationsManager(_sample.kiosk(), null, "issue-1", "user-1", otherStore, false)::isInitialized);
		new SynchronizationManager(new AmazonSynchronizationFactory().createDistantEntities(_sample.kiosk(), _synchronization.getDistantSettings()), otherStore)
				.synchronize("user-1", _sample.kiosk().getPackageName());
		// The list's pull-to-refresh asks the panel to synchronize (its spinner, which starts it, only moves when drawn)
		panel._searchEditText.setText("");
		panel._impl.synchronize();
		waitFor(() -> notes.getAdapter().getCount() == 2);
		assertEquals(2, notes.getAdapter().getCount());
		assertEquals("Quiz", ((AnnotationItem) notes.getAdapter().getItem(1)).getAnnotation().getTitle());

		// A note of a page that the issue lacks is left out
		annotations.save(annotations.createNote("0/9/0", "Lost", "a page the issue lacks", "{}"));
		settle();
		assertEquals(2, notes.getAdapter().getCount());
	}

	@Test
	public void settingsHelpAndSideToolbarPanelsOpenAndApply() throws Exception {
		Glasspane glasspane = open("<layoutDescription", "<sideToolbar size=\"100\"><image id=\"side\" frame=\"0;0;1;1\" file=\"images/disc.png\"><action typeId=\"goToMarker\" marker=\"quiz\"/></image></sideToolbar><layoutDescription");
		_sample.choose("Settings");
		SettingsBar settings = (SettingsBar) glasspane.getBarByFeatureID(101);
		assertTrue(settings.getBarState());
		settings._pageMode.setSelection(2);
		settings._maxZoom.setProgress(150);
		idle(500);
		assertEquals("PageDisplayFill", _reader.getAVEDocument().getReaderSettings().getPageDisplay().name());
		_reader.getPagerArticles().getPagerLayoutEventWell().scale(100, 100, 10f);
		assertEquals(1.5, _reader.getCurrentLayoutContainer().getScale(), 0.001);

		_sample.choose("Help");
		assertFalse(settings.getBarState());
		HelpBar help = (HelpBar) glasspane.getBarByFeatureID(100);
		assertTrue(help.getBarState());
		assertNotNull(find(help.getView(), "Pinch to zoom"));

		// The side toolbar, asked for as the debug panel does: its element runs its action in the reader
		DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
			@Override
			public void dispatch(FeatureRequestListener listener) {
				listener.requestToggleFeatureWithAnimation(20, null);
			}
		});
		// a tap above the zoomed page's cover image (below it, its lower image takes a photo)
		tap(_reader, 160, 20);
		settle();
		SideToolbarBar side = (SideToolbarBar) glasspane.getBarByFeatureID(20);
		assertTrue(side.getBarState());
		View element = side._view._layoutElement;
		assertTrue(element.getWidth() > 0);
		tap(side._view._eventWell, 20, 20);
		idle(2000);
		assertEquals("1/0/0", _reader.getCurrentPageReference());
	}

	@Test
	public void noteAndBookmarkQuickActionsShowThePageCountAndState() throws Exception {
		open();
		AnnotationsManager annotations = _reader.getAVEDocument().getAnnotationsManager();
		ActionButtonsView buttons = first(_activity.findViewById(android.R.id.content), ActionButtonsView.class);
		annotations.save(annotations.createNote("0/0/0", "One", "first", "{}"));
		annotations.save(annotations.createNote("0/0/0", "Two", "second", "{}"));
		annotations.save(annotations.createNote("0/1/0", "Three", "elsewhere", "{}"));
		settle();
		assertEquals("2", ((TextView) buttons.findViewById(R.id.notes_counter)).getText().toString());
		View bookmark = buttons.findViewById(R.id.button_bookmark);
		bookmark.performClick();
		settle();
		assertTrue(((android.widget.ToggleButton) bookmark).isChecked());
		assertNotNull(annotations.getBookmark("0/0/0"));

		// A document whose menu offers bookmarks only: the bookmark button alone, checked on a bookmarked page
		open("<layoutDescription", "<menuBar><item type=\"11\"/></menuBar><layoutDescription");
		QuickActionButtonView button = first(_activity.findViewById(android.R.id.content), QuickActionButtonView.class);
		settle();
		assertTrue(button.isChecked());
		_reader.goToArticlePage(1, 0);
		settle();
		assertFalse(button.isChecked());
		button.performClick();
		settle();
		assertTrue(button.isChecked());
		assertNotNull(_reader.getAVEDocument().getAnnotationsManager().getBookmark("1/0/0"));
	}

	@Test
	public void oldMenuAndSpreadBarsDoTheSameJobsForADocumentThatAsksForThem() throws Exception {
		Glasspane glasspane = open("<layoutDescription", "<menuBar barType=\"1\"/><layoutDescription");
		OldMenuBar menuBar = (OldMenuBar) glasspane.getBarByFeatureID(1);
		SpreadBar spreadBar = ((OldSpreadBar) glasspane.getBarByFeatureID(2))._spreadBar;
		tapPage();
		// A button of a default image shows its word too
		assertEquals("Close", ((TextView) find(menuBar.getView(), "Close")).getText().toString());
		find(menuBar.getView(), "Table of contents").performClick();
		idle(1000);
		assertTrue(glasspane.getBarByFeatureID(3).getBarState());

		// The bookmark button's popup bookmarks the page, and tells it
		menuBar._bookmarkButton.performClick();
		menuBar._bookmarkPopup._bookmarkText.performClick();
		settle();
		assertNotNull(_reader.getAVEDocument().getAnnotationsManager().getBookmark("0/0/0"));
		assertEquals(_activity.getString(R.string.afdpreader_unbookmark_this_page), menuBar._bookmarkPopup._bookmarkText.getText().toString());
		assertEquals(1, menuBar._bookmarkAdapter.getCount());

		// The spread bar goes to the tapped article and frames it
		View practise = find(spreadBar, "Practise");
		practise.performClick();
		idle(2000);
		assertEquals("1/0/0", _reader.getCurrentPageReference());
		assertTrue(((android.graphics.drawable.ColorDrawable) practise.getBackground()).getColor() != 0);
	}

	@Test
	public void debugPanelOpensTheModelEditorWhichChangesAFieldAndRefreshesTheOverlay() throws Exception {
		DebugFlags.enabled = true;
		try {
			Glasspane glasspane = open();
			tapPage();
			_sample.choose("Debug");
			DebugBar.DebugView debug = (DebugBar.DebugView) glasspane.getBarByFeatureID(5).getView();
			assertTrue(debug.isShown());
			ListView items = debug._listView;
			int editors = -1;
			for (int i = 0; i < items.getAdapter().getCount(); i++) {
				if (((DebugBar.DebugItem) items.getAdapter().getItem(i))._text.startsWith("GUI model editors")) {
					editors = i;
				}
			}
			click(items, editors);
			click(items, editors + 1);
			// Left while open (turned, or another screen over it), the editor still edits the menu bar
			Intent edit = shadowOf(_activity).getNextStartedActivity();
			Robolectric.buildActivity(ModelEditor.class, edit).setup().pause().stop().destroy();
			ListView fields = first(Robolectric.buildActivity(ModelEditor.class, edit).setup().get().findViewById(android.R.id.content), ListView.class);
			// A row reused for a field without value edits nothing
			View row = fields.getAdapter().getView(field(fields, "_enable"), null, fields);
			find(fields.getAdapter().getView(field(fields, "_backgroundImageFilePath"), row, fields), TextView.class).get(2).performClick();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// A whole number is typed on a number keyboard with a sign
			find(fields.getAdapter().getView(field(fields, "_height"), null, fields), TextView.class).get(2).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, first(dialog.getWindow().getDecorView(), EditText.class).getInputType());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			find(fields.getAdapter().getView(field(fields, "_enable"), null, fields), TextView.class).get(2).performClick();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			first(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(false);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(500);

			// A new overlay, whose toolbar is hidden now that the menu bar is off
			Glasspane refreshed = _activity.getGlasspane();
			assertTrue(refreshed != glasspane);
			tapPage();
			assertEquals(View.VISIBLE, refreshed.getVisibility());
			assertEquals(View.GONE, refreshed.getToolbarController().getView().getVisibility());

			// A decimal number takes a sign and a point
			ModelEditor.sRef = new StackBarDescription(0, 0, 0.5f);
			fields = first(Robolectric.buildActivity(ModelEditor.class).setup().get().findViewById(android.R.id.content), ListView.class);
			find(fields.getAdapter().getView(field(fields, "_scrollDeceleration"), null, fields), TextView.class).get(2).performClick();
			assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).getInputType());
		} finally {
			DebugFlags.enabled = false;
		}
	}

	/** The row of the model editor's field of that name. */
	private static int field(ListView fields, String name) {
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			if (((java.lang.reflect.Field) fields.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}
}
