package com.ralvavan.dp.reader.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderAnnotationsTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private Activity _kiosk;
	private ActivityController<ReaderPrivateActivity> _reader;

	/** The sample issue unpacked where the kiosk keeps the zave "sample". */
	@Before
	public void unpackSample() throws Exception {
		final File root = _folder.newFolder("sample");
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File("../stubs/server/data/archives/sample.zave").toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(root, entry.getName());
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath());
			}
		}
		_kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		_kiosk.getApplicationInfo().nativeLibraryDir = _kiosk.getFilesDir().getPath();
		Fresco.initialize(_kiosk);
		ZaveDownloadManager.getInstance(_kiosk).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {
			@Override
			public String buildPathFromId(Context context, String id) {
				return new File(root.getParentFile(), id).getPath();
			}
		});
	}

	/** Opens the issue for its user as the kiosk does, once the first page and the annotations are there. */
	private AnnotationsManager openReader() throws Exception {
		ReaderFactory factory = new ReaderFactory(_kiosk, "reader");
		factory.putExtraIntegrityInfo("fingerprint", "issue-1");
		factory.putExtra("ExtraUniqueZaveID", "sample");
		UserData user = new UserData();
		user.setCryptedLogin("user-1");
		factory.putExtra("ExtraUserData", user);
		IssueData issue = new IssueData();
		issue.setIssueId("issue-1");
		factory.putExtra("ExtraIssueData", issue);
		final Intent[] intent = new Intent[1];
		factory.start(new IReaderFactory.EventsListener() {
			@Override
			public void onDocTypeDetermined(Object result) {
				intent[0] = ((Intent) result).setClass(_kiosk, ReaderPrivateActivity.class);
			}

			@Override
			public void onDocTypeDeterminationException(Exception e) {
				throw new AssertionError(e);
			}
		});
		waitFor(() -> intent[0] != null);
		_reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent[0]).setup();
		final ReaderView reader = readerView();
		waitFor(() -> reader.getCurrentLayoutContainer() != null && reader.getAVEDocument().getAnnotationsManager().isInitialized());
		return reader.getAVEDocument().getAnnotationsManager();
	}

	private ReaderView readerView() {
		View view = _reader.get().findViewById(android.R.id.content);
		while (!(view instanceof ReaderView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (ReaderView) view;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the reader's "Note" item in the notes screen. */
	private ActivityController<NotesActivity> openNotes() {
		_reader.get().onMenuAction(null, MenuBarItemDescription.TYPE_NOTE, null);
		Intent started = shadowOf(_reader.get()).getNextStartedActivity();
		return Robolectric.buildActivity(NotesActivity.class, started).setup();
	}

	private static void write(Activity notes, String title, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) notes.findViewById(AppResources.id.note_title)).setText(title);
		((TextView) notes.findViewById(AppResources.id.note_text)).setText(text);
	}

	private static List<String> texts(List<IAnnotation> notes) {
		List<String> texts = new ArrayList<String>();
		for (IAnnotation note : notes) {
			texts.add(note.getTitle() + ": " + note.getNote());
		}
		return texts;
	}

	@Test
	public void bookmarksTheCurrentPageAndKeepsItAfterTheReaderIsOpenedAgain() throws Exception {
		AnnotationsManager annotations = openReader();
		String page = readerView().getCurrentPageReference();

		_reader.get().onMenuAction(null, MenuBarItemDescription.TYPE_BOOKMARK, null);
		assertEquals("1", annotations.getBookmark(page).getTitle());
		_reader.get().onMenuAction(null, MenuBarItemDescription.TYPE_BOOKMARK, null);
		assertNull(annotations.getBookmark(page));
		_reader.get().onMenuAction(null, MenuBarItemDescription.TYPE_BOOKMARK, null);

		_reader.pause().stop().destroy();
		assertEquals("1", openReader().getBookmark(page).getTitle());
	}

	@Test
	public void createsEditsAndDeletesTheNotesOfThePageFromTheNotesScreen() throws Exception {
		AnnotationsManager annotations = openReader();
		String page = readerView().getCurrentPageReference();
		annotations.save(annotations.createNote("0/1/0", "Elsewhere", "another page", "{}"));

		// The page has no note yet: the screen opens on a new one, saved when it closes.
		ActivityController<NotesActivity> notes = openNotes();
		write(notes.get(), "Cover", "first words");
		notes.get().onBackPressed();
		notes.pause().stop().destroy();
		assertEquals(Collections.singletonList("Cover: first words"), texts(annotations.getNotes(page)));

		// Now it lists the page's notes; a tap edits one, back saves it and returns to the list.
		notes = openNotes();
		ListView list = (ListView) notes.get().findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		write(notes.get(), "Cover", "second thoughts");
		notes.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("Cover: second thoughts"), texts(annotations.getNotes(page)));

		// A row swiped aside is deleted.
		list = (ListView) notes.get().findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		for (int step = 0; step <= 10; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, 10 + step * list.getWidth() / 12f, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(annotations.getNotes(page).isEmpty());
		assertEquals(Collections.singletonList("Elsewhere: another page"), texts(annotations.getNotes()));
	}
}
