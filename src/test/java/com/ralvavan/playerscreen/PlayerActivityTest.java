/*
 * Tests the comic player on a sample comic issue that is unpacked into the folder the download
 * manager keeps for "i204". open() goes through ReaderFactory, which gives the player intent, and
 * then builds PlayerActivity from that intent. state() writes the position as page/scene[/cursor],
 * tap() taps the right or left tenth of the content view, and draw() renders the view into a
 * canvas that records each text's alpha. Together they check stepping order, timed bubble fades,
 * the settings and instructions dialogs, and the error dialog for an encrypted comic file.
 */
package com.ralvavan.playerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.playerscreen.screenview.sprite.PageSprite;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The comic player on the sample comic issue that the server stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * This folder is set before each test; the encrypted-pages test rewrites the comic file inside
	 * it.
	 */
	private File _issue;

	/** Unpacks the sample comic issue that the server stand-in serves where a download puts it. */
	@Before
	public void unpackSample() throws Exception {
		// The download manager's own path is used, so the player finds the issue as it would after
		// a download.
		_issue = new File(ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication()).getZavePath("i204"));
		SampleReader.unpack("comic.zave", _issue);
	}

	/** Opens the issue as the kiosk does: the reader's factory gives the intent of its player. */
	private PlayerActivity open() {
		// The factory needs a host activity, so a bare one is built for it.
		ReaderFactory factory = new ReaderFactory(Robolectric.buildActivity(Activity.class).setup().get(), "key");
		factory.putExtra(ReaderFactory.EXTRA_UNIQUE_ZAVE_ID, "i204");
		// The returned intent must target PlayerActivity before the activity is built from it.
		Intent player = (Intent) SampleReader.start(factory);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		return Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
	}

	private static String state(PlayerActivity activity) {
		com.ralvavan.comic.model.Cursor cursor = activity.getNavigationModel().getCursor();
		// For example, "p1/s1" at a scene with no cursor and "p1/s1/k1" at cursor k1.
		return activity.getNavigationModel().getPage().getId() + "/" + activity.getNavigationModel().getScene().getId() + (cursor != null ? "/" + cursor.getId() : "");
	}

	private static void tap(PlayerActivity activity, boolean right) {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The tap lands at 90% or 10% of the view's width, 100 pixels down.
		SampleReader.tap(view, right ? view.getWidth() * 0.9f : view.getWidth() * 0.1f, 100);
	}

	@Test
	public void opensTheComicOnItsFirstScene() {
		PlayerActivity activity = open();

		assertEquals("p1/s1", state(activity));
		assertEquals("At the crossing", activity.getTitle().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void stepsThroughCursorsScenesAndPagesAndJumpsPages() {
		PlayerActivity activity = open();
		List<String> told = new ArrayList<>();
		// Each navigation event is recorded with the state it leads to and its direction.
		activity.getNavigationModel().addListener(event -> told.add(state(activity) + " " + event.getDirection()));

		// Four taps forward pass k1, k2, s2 and s3, and the last one reaches page p2, whose title
		// is checked next.
		for (int i = 0; i < 4; i++)
			tap(activity, true);
		assertEquals("On the other side", activity.getTitle().toString());
		tap(activity, true);
		tap(activity, true);
		// Stepping back from p2/s3/k3 lands on p1/s2 and then p1/s1, without their cursors.
		tap(activity, false);
		tap(activity, false);
		shadowOf(activity).clickMenuItem(R.id.player_next_page);
		shadowOf(activity).clickMenuItem(R.id.player_previous_page);

		// the sixth tap forward is past the end: nothing is told
		assertEquals(Arrays.asList("p1/s1/k1 Forward", "p1/s1/k2 Forward", "p1/s2 Forward", "p2/s3 Forward", "p2/s3/k3 Forward",
				"p1/s2 Back", "p1/s1 Back", "p2/s3 Forward", "p1/s2 Back"), told);
	}

	/** Records the alpha of each text drawn, by text. */
	private static class RecordingCanvas extends Canvas {
		/**
		 * Only the String overload of drawText is recorded. A text drawn twice keeps the alpha of
		 * its last draw.
		 */
		final Map<String, Integer> alphas = new HashMap<>();

		RecordingCanvas() {
			// The 480 by 800 bitmap gives the canvas a surface, while texts are only recorded.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			alphas.put(text, paint.getAlpha());
		}
	}

	private static Map<String, Integer> draw(View view) {
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		return canvas.alphas;
	}

	private static void sleepUntil(long time) throws InterruptedException {
		// This is a wall-clock sleep measured from a fixed start time, and it returns at once if
		// that time has passed.
		Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
	}

	@Test
	public void drawsTheBubbleFadingInAndOutAndTheCaptionPulsing() throws Exception {
		PlayerActivity activity = open();
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		String bubble = "Green for the cars.";
		String caption = "Monday, 8 o'clock";

		// The start time is taken before the tap, so 1100 and 2400 ms count from the bubble's
		// appearance.
		long start = System.currentTimeMillis();
		tap(activity, true);
		Map<String, Integer> fadingIn = draw(view);
		sleepUntil(start + 1100);
		Map<String, Integer> holding = draw(view);
		sleepUntil(start + 2400);
		Map<String, Integer> faded = draw(view);

		// Just after the tap the bubble is under half alpha; at 1100 ms it is fully opaque; by
		// 2400 ms it is no longer drawn.
		assertTrue(fadingIn.get(bubble) < 128);
		assertEquals(255, (int) holding.get(bubble));
		assertFalse(faded.containsKey(bubble));
		// The caption never drops below alpha 64, so it pulses without vanishing.
		assertTrue(fadingIn.get(caption) >= 64 && faded.get(caption) >= 64);

		// the point of the page nearest to a screen point
		PageSprite page = new PageSprite(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// The 100 by 100 sprite is placed at (10, 20); one screen point lies above it and the
		// other far to its right.
		page.positionX = 10;
		page.positionY = 20;
		assertEquals(new Point(50, 21), page.convertScreenToPage(new Point(50, 5)));
		assertEquals(new Point(109, 60), page.convertScreenToPage(new Point(500, 60)));
	}

	@Test
	public void settingsDialogSavesItsValues() throws Exception {
		// a new process: no settings kept from an earlier test's application
		java.lang.reflect.Field instance = PlayerSettings.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		PlayerActivity activity = open();

		shadowOf(activity).clickMenuItem(R.id.player_settings);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Every checkbox in the dialog is ticked before saving.
		for (CheckBox checkBox : SampleReader.find(dialog.getWindow().getDecorView(), CheckBox.class))
			checkBox.setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Running the main looper lets the click handler save and close the dialog.
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences saved = activity.getSharedPreferences("PlayerSettings", Context.MODE_PRIVATE);
		assertTrue(saved.getBoolean("displayMask", false));
		assertTrue(saved.getBoolean("keypadActivated", false));
		assertFalse(dialog.isShowing());
		// the keypad now steps
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("p1/s1/k1", state(activity));
	}

	@Test
	public void instructionsDialogShowsTheZones() {
		PlayerActivity activity = open();

		shadowOf(activity).clickMenuItem(R.id.player_instructions);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> texts = SampleReader.texts(dialog.getWindow().getDecorView());

		assertTrue(texts.containsAll(Arrays.asList("Instructions", "Right half (green)", "Left half (blue)", "Menu bar (grey)", "Enjoy your reading!")));
		boolean picture = false;
		// The picture must be the same bitmap instance the theme holds, not just an equal one.
		for (ImageView image : SampleReader.find(dialog.getWindow().getDecorView(), ImageView.class))
			picture |= image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap() == Theme.get(activity).instructionsImage;
		assertTrue(picture);
		assertNotNull(Theme.get(activity).instructionsImage);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void encryptedPagesShowTheErrorDialogWhoseOkClosesThePlayer() throws Exception {
		File comic = new File(_issue, PlayerActivity.COMIC_FILE);
		// Prefixing "encrypted" to the comic file makes its pages fail to show.
		Files.write(comic.toPath(), ("encrypted\n" + new String(Files.readAllBytes(comic.toPath()), "UTF-8")).getBytes("UTF-8"));
		PlayerActivity activity = open();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> texts = SampleReader.texts(dialog.getWindow().getDecorView());
		// The message names the first page that fails.
		assertTrue(texts.contains("The page pages/p1.png cannot be shown."));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's OK button finishes the player.
		assertTrue(activity.isFinishing());
	}
}
