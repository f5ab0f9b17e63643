/*
 * Robolectric test of the notes screen that the reader's Note menu action starts. A page's notes
 * are created, edited, deleted with a swipe and cancelled, and each result is checked in the
 * document's AnnotationsManager. openReader must run first: it opens the sample for its user,
 * keeps the activity in _reader and waits until a page is laid out and the manager is initialized.
 * openNotes then builds a NotesActivity from the intent that the reader started, and write fills
 * the shown note. Notes are compared as "title: text" strings, so a title and a text are checked
 * in one assertion.
 */
package com.ralvavan.dp.reader.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ReaderAnnotationsTest {

	@Rule
	public SampleReader _sample = new SampleReader();

	private ReaderPrivateActivity _reader;

	/** Opens the issue for its user as the kiosk does, once the first page and the annotations are there. */
	private AnnotationsManager openReader() throws Exception {
		final ReaderView reader = _sample.open(_sample.factoryForUser());
		// Kept for readerView and openNotes, which both reach the activity through this field.
		_reader = _sample.controller().get();
		waitFor(() -> reader.getCurrentLayoutContainer() != null && reader.getAVEDocument().getAnnotationsManager().isInitialized());
		return reader.getAVEDocument().getAnnotationsManager();
	}

	private ReaderView readerView() {
		// Takes the first ReaderView found under the activity's decor view.
		return SampleReader.find(_reader.getWindow().getDecorView(), ReaderView.class).get(0);
	}

	/** Opens the reader's "Note" item in the notes screen. */
	private ActivityController<NotesActivity> openNotes() {
		_reader.onMenuAction(null, MenuBarItemDescription.TYPE_NOTE, null);
		// getNextStartedActivity takes the intent off Robolectric's list, so each opening of the
		// notes screen needs a new Note action.
		Intent started = shadowOf(_reader).getNextStartedActivity();
		return Robolectric.buildActivity(NotesActivity.class, started).setup();
	}

	/** Writes in the note shown, once its screen has slid in. */
	private static void write(Activity notes, String title, String text) {
		idle(1000);
		((TextView) notes.findViewById(AppResources.id.note_title)).setText(title);
		((TextView) notes.findViewById(AppResources.id.note_text)).setText(text);
	}

	private static List<String> texts(List<IAnnotation> notes) {
		List<String> texts = new ArrayList<String>();
		for (IAnnotation note : notes) {
			// Builds the "title: text" form that the assertions compare.
			texts.add(note.getTitle() + ": " + note.getNote());
		}
		return texts;
	}

	@Test
	public void createsEditsAndDeletesTheNotesOfThePageFromTheNotesScreen() throws Exception {
		AnnotationsManager annotations = openReader();
		String page = readerView().getCurrentPageReference();
		// A note on 0/1/0, a page that is not the one shown, so the later checks show that the
		// screen only handles the current page's notes.
		annotations.save(annotations.createNote("0/1/0", "Elsewhere", "another page", "{}"));

		// The page has no note yet: the screen opens on a new one, saved when it closes.
		ActivityController<NotesActivity> notes = openNotes();
		write(notes.get(), "Cover", "first words");
		notes.get().onBackPressed();
		// The lifecycle is walked to destroy by hand, because the note is saved when the screen
		// closes.
		notes.pause().stop().destroy();
		assertEquals(Collections.singletonList("Cover: first words"), texts(annotations.getNotes(page)));

		// Now it lists the page's notes; a tap edits one, back saves it and returns to the list.
		notes = openNotes();
		ListView list = (ListView) notes.get().findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		// A tap on row 0 opens that note for editing, in the same activity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		write(notes.get(), "Cover", "second thoughts");
		notes.get().onBackPressed();
		// After back returns to the list, the edit has replaced the note instead of adding a
		// second one.
		idle(1000);
		assertEquals(Collections.singletonList("Cover: second thoughts"), texts(annotations.getNotes(page)));

		// A row swiped aside is deleted.
		list = (ListView) notes.get().findViewById(android.R.id.list);
		// A short idle lets the list lay out its row again before the row's position is read.
		idle(100);
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		// The swipe runs along the row's vertical middle from x = 10 across ten twelfths of the
		// list's width; for a list 600 wide it ends at x = 510.
		SampleReader.touch(list, 10, y, 10 + list.getWidth() * 10 / 12f, y, true, false);
		idle(1000);
		assertTrue(annotations.getNotes(page).isEmpty());
		// getNotes without a page returns every note, and only the one on the other page is left.
		assertEquals(Collections.singletonList("Elsewhere: another page"), texts(annotations.getNotes()));

		// Cancel, once the screen was made again (as on a rotation), closes it.
		notes = openNotes();
		write(notes.get(), "Draft", "dropped");
		Bundle state = new Bundle();
		// Saving the state and rebuilding from the same intent with that state re-creates the
		// screen as a rotation would. Cancel must still finish it.
		notes.saveInstanceState(state).pause().stop().destroy();
		notes = Robolectric.buildActivity(NotesActivity.class, notes.getIntent()).setup(state);
		notes.get().onOptionsItemSelected(new RoboMenuItem(AppResources.id.action_cancel));
		assertTrue(notes.get().isFinishing());
	}
}
