/*
 * Checks an annotations manager over a store of annotations. The tests cover toggling bookmarks on
 * a landscape spread, listing notes by page and for the whole issue, and merging notes edited on
 * two devices through one distant store. Every manager is built by open, which waits until the
 * manager has read its store, so a fresh manager shows what an earlier one saved. Paths are three
 * slash-separated numbers, which the int lookups take in the same order.
 */
package com.ralvavan.dp.reader.model.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.waitFor;

import android.content.Context;

import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.sync.amazon.AmazonSynchronizationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsManagerTest {

	private final Context _context = RuntimeEnvironment.getApplication();

	/** A manager of the issue's annotations of one user, once its store is read. */
	private AnnotationsManager open(AnnotationsSettings settings, IAnnotationsEntities store) {
		// The manager is returned only after isInitialized turns true, so callers find its store
		// already read.
		final AnnotationsManager manager = new AnnotationsManager(_context, settings, "issue-1", "user-1", store, false);
		waitFor(manager::isInitialized);
		return manager;
	}

	/** Lets the background tasks run a moment, and this machine's clock move on. */
	private static void idle() {
		// The condition never holds, so this just lets five milliseconds pass. The merge test
		// relies on it so that a later save gets a later modification date.
		SampleReader.waitUntil(() -> false, 5, false);
	}

	private static List<String> texts(List<IAnnotation> annotations) {
		List<String> texts = new ArrayList<String>();
		for (IAnnotation annotation : annotations) {
			// Each annotation is shown as "path title: note", for example "0/3/0 Left: left page".
			texts.add(annotation.getPath() + " " + annotation.getTitle() + ": " + annotation.getNote());
		}
		return texts;
	}

	@Test
	public void togglesInLandscapeTheBookmarkOfEitherPageOfTheSpread() throws Exception {
		AnnotationsManager manager = open(null, new LocalAnnotationsEntities(_context));
		RuntimeEnvironment.setQualifiers("land");

		manager.save(manager.createBookmark("0/2/1", "Page 4", "{}"));
		// In landscape, 0/2/0 and 0/2/1 share a spread, so this toggle removes the bookmark saved
		// on 0/2/1 instead of adding one. The second toggle then adds a bookmark on 0/2/0.
		manager.toggleBookmark("0/2/0", "Page 3", "{}");
		assertTrue(manager.getBookmarks().isEmpty());
		manager.toggleBookmark("0/2/0", "Page 3", "{}");
		assertEquals("Page 3", manager.getBookmark(0, 2, 0).getTitle());
	}

	@Test
	public void listsTheNotesOfAPageAndOfTheIssueAndKeepsThemAfterReopening() throws Exception {
		AnnotationsManager manager = open(null, new LocalAnnotationsEntities(_context));
		manager.save(manager.createNote("1/0/0", "Later", "second article", "{}"));
		manager.save(manager.createNote("0/3/1", "Right", "right page", "{}"));
		IAnnotation left = manager.createNote("0/3/0", "Left", "draft", "{}");
		manager.save(left);
		IAnnotation gone = manager.createNote("0/3/0", "Gone", "deleted", "{}");
		manager.save(gone);
		manager.save(manager.createBookmark("0/3/0", "Page 7", "{}"));
		left.setNote("left page");
		manager.save(left);
		manager.delete(gone);

		// Left keeps its edited note and Gone is deleted, so page 0/3/0 lists one note. The
		// bookmark there is not counted among the notes.
		assertEquals(Collections.singletonList("0/3/0 Left: left page"), texts(manager.getNotes(0, 3, 0)));
		List<String> all = texts(manager.getNotes());
		assertEquals(all, texts(manager.getAnnotationsAndNotes()));

		// A new manager reads the same store from the device.
		AnnotationsManager reopened = open(null, new LocalAnnotationsEntities(_context));
		assertEquals(all, texts(reopened.getNotes()));
		// The issue's notes come in path order, not in the order they were saved.
		assertEquals(Arrays.asList("0/3/0 Left: left page", "0/3/1 Right: right page", "1/0/0 Later: second article"), all);
		assertEquals("Page 7", reopened.getBookmark("0/3/0").getTitle());
	}

	@Test
	public void mergesTheAnnotationsOfTwoDevicesByModificationDate() throws Exception {
		AnnotationsSettings settings = new AnnotationsSettings();
		settings.setSynchServiceClassName(AmazonSynchronizationFactory.class.getName());
		settings.setDistantSettings(Collections.<String, Object>singletonMap("cognitoPoolID", "pool-1"));
		String appId = _context.getPackageName();

		// Device B has its own store and synchronizes with the same distant store.
		IAnnotationsEntities storeB = new LocalAnnotationsEntities(_context, "device-b.db");
		// Device B uses its own database file, and only this SynchronizationManager connects it to
		// the distant store. Device A reaches that store through the settings given to its
		// manager.
		SynchronizationManager synchronizationB = new SynchronizationManager(
				new AmazonSynchronizationFactory().createDistantEntities(_context, settings.getDistantSettings()), storeB);
		AnnotationsManager deviceA = open(settings, new LocalAnnotationsEntities(_context));
		AnnotationsManager deviceB = open(null, storeB);

		IAnnotation olderOnA = deviceA.createNote("0/0/0", "Shared 1", "A, first", "{}");
		deviceA.save(olderOnA);
		idle();
		IAnnotation newerOnB = deviceB.createNote("0/0/0", "Shared 1", "B, later", "{}");
		// Sharing the id makes this the same annotation as olderOnA, edited later on B.
		newerOnB.setId(olderOnA.getId());
		deviceB.save(newerOnB);
		IAnnotation olderOnB = deviceB.createNote("0/0/0", "Shared 2", "B, first", "{}");
		deviceB.save(olderOnB);
		deviceB.save(deviceB.createNote("0/1/0", "Only B", "from B", "{}"));
		open(null, storeB);
		synchronizationB.synchronize("user-1", appId);
		idle();
		IAnnotation newerOnA = deviceA.createNote("0/0/0", "Shared 2", "A, later", "{}");
		// Device A in turn edits B's Shared 2 later, so each device holds one newer edit.
		newerOnA.setId(olderOnB.getId());
		deviceA.save(newerOnA);
		open(null, new LocalAnnotationsEntities(_context));

		// The reader synchronizes device A, then device B synchronizes again.
		deviceA.synchronize();
		// Device A is done once it holds three notes: Shared 1, Shared 2 and Only B.
		waitFor(() -> deviceA.getNotes().size() == 3);
		synchronizationB.synchronize("user-1", appId);

		// Each shared note keeps its later edit, Shared 1 from B and Shared 2 from A. A note made
		// on one device alone reaches the other.
		List<String> merged = Arrays.asList("0/0/0 Shared 1: B, later", "0/0/0 Shared 2: A, later", "0/1/0 Only B: from B");
		List<String> onA = texts(deviceA.getNotes());
		List<String> onB = texts(open(null, storeB).getNotes());
		// Both lists are sorted so the comparison does not depend on the order in which the
		// managers list notes.
		Collections.sort(onA);
		Collections.sort(onB);
		assertEquals(merged, onA);
		assertEquals(merged, onB);
		assertNotNull(deviceA.getAnnotation(newerOnB.getId()));
	}
}
