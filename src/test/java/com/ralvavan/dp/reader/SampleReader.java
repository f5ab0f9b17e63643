package com.ralvavan.dp.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.ralvavan.dp.reader.common.ReaderSettingsHelper;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sample issue unpacked where the kiosk keeps the zave "sample", and the reader opened on it as the kiosk does.
 * The reader is closed after each test, so that it lets go of what the readers share (the event well, the listeners,
 * the elements' storage); frames come only as time passes, so that the slider's endless scrolling lets idle end.
 * Its static helpers are the tests' (and the runner's) one way to unpack an issue, wait, find views and touch them.
 */
public class SampleReader extends TemporaryFolder {

	/** The longest that a test waits for what it expects, as a slow machine needs. */
	public static final long TIMEOUT = 30_000;

	private Activity _kiosk;
	private File _root;
	private ActivityController<ReaderPrivateActivity> _controller;
	private ReaderView _reader;

	@Override
	protected void before() throws Throwable {
		super.before();
		// The folder is named after the zave id "sample", so the path builder set below resolves
		// that id to this very folder.
		_root = newFolder("sample");
		unpack("sample.zave", _root);
		// A bare activity stands for the kiosk that starts the reader; the factories and the
		// download manager take it as their context.
		_kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		// Fresco must be started before the reader opens, as the reader finds it started on a
		// device.
		startImagePipeline(_kiosk);
		// The reader's settings that an earlier test chose stay in the preferences of its application, not this one's
		ReflectionHelpers.setStaticField(ReaderSettingsHelper.class, "instance", null);
		// A zave's folder is the id's name beside the root, so for "sample" it is the root itself.
		ZaveDownloadManager.getInstance(_kiosk).setZaveDestinationPathBuilder((context, id) -> new File(_root.getParentFile(), id).getPath());
	}

	/** Unpacks an issue archive that the server stand-in serves (stubs/server/data/archives) into a folder. */
	public static void unpack(String archive, File folder) throws IOException {
		// The path is relative to the working directory, so the tests run from a folder that sits
		// beside stubs.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File("../stubs/server/data/archives", archive).toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(folder, entry.getName());
				// Entries may be nested; their parent folders are made as needed.
				file.getParentFile().mkdirs();
				// The zip stream ends at the end of the current entry, so only that entry is
				// copied; a file that is already there is written over.
				Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Fresco as the reader finds it started: the folder of the native libraries as a device gives it, and the image
	 * pipeline's native code (not built for this host) left out, so that the thumbnails decode here.
	 */
	public static void startImagePipeline(Context context) {
		// Fresco's native libraries are looked for in this folder instead of a device's library
		// folder.
		context.getApplicationInfo().nativeLibraryDir = context.getFilesDir().getPath();
		// Buffer memory chunks, with native code off, keep the decoding on the JVM of this host.
		Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.experiment().setNativeCodeDisabled(true).build());
	}

	@Override
	protected void after() {
		// The reader is destroyed before the temporary folder is deleted under it.
		close();
		super.after();
	}

	public Activity kiosk() {
		return _kiosk;
	}

	public File root() {
		return _root;
	}

	public ActivityController<ReaderPrivateActivity> controller() {
		return _controller;
	}

	/** Changes the sample's document.xml before the reader opens it: pairs of a text it holds and its replacement. */
	public void edit(String... replacements) throws Exception {
		File xml = new File(_root, "document.xml");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// The pairs must be even in number: an odd last text fails on its missing replacement.
		// Each pair sees the text as the earlier pairs left it, and replaces every occurrence.
		for (int i = 0; i < replacements.length; i += 2) {
			// A text that isn't there fails with that text as the message, rather than leaving the
			// document unchanged.
			assertTrue(replacements[i], text.contains(replacements[i]));
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
	}

	/** The reader's factory for a zave, with the extras that the kiosk gives. */
	public ReaderFactory factory(String zaveId) {
		ReaderFactory factory = new ReaderFactory(_kiosk, "reader");
		factory.putExtraIntegrityInfo("fingerprint", "issue-1");
		factory.putExtra("ExtraUniqueZaveID", zaveId);
		return factory;
	}

	/** The reader's factory for the sample, with the extras that the kiosk gives for its user (user-1) and issue (issue-1). */
	public ReaderFactory factoryForUser() {
		ReaderFactory factory = factory("sample");
		UserData user = new UserData();
		user.setCryptedLogin("user-1");
		factory.putExtra("ExtraUserData", user);
		IssueData issue = new IssueData();
		issue.setIssueId("issue-1");
		factory.putExtra("ExtraIssueData", issue);
		return factory;
	}

	/** The intent that the factory gives for its document, or the error. */
	public static Object start(ReaderFactory factory) {
		// The listener may be called on another thread, and waitFor reads the result on this one.
		final AtomicReference<Object> result = new AtomicReference<>();
		factory.start(new IReaderFactory.EventsListener() {
			@Override
			public void onDocTypeDetermined(Object intent) {
				result.set(intent);
			}

			@Override
			public void onDocTypeDeterminationException(Exception e) {
				result.set(e);
			}
		});
		// A factory that never answers fails the test after TIMEOUT.
		waitFor(() -> result.get() != null);
		return result.get();
	}

	public ReaderView open() throws Exception {
		return open(factory("sample"));
	}

	/** Closes the reader open, then starts the factory's reader, retargeted to ReaderPrivateActivity. */
	public ReaderView open(ReaderFactory factory) throws Exception {
		close();
		Object intent = start(factory);
		if (intent instanceof Exception) {
			throw (Exception) intent;
		}
		// With the choreographer paused, frames come only as idle moves the clock, never on their
		// own.
		ShadowChoreographer.setPaused(true);
		// The class is replaced while the factory's extras are kept.
		_controller = Robolectric.buildActivity(ReaderPrivateActivity.class, ((Intent) intent).setClass(_kiosk, ReaderPrivateActivity.class)).setup();
		// The reader's resume reached the storage through the quiz of an earlier test, in its application
		ElementStorage.clear();
		idle(500);
		// The first reader view in the window, searched depth first.
		return _reader = find(_controller.get().getWindow().getDecorView(), ReaderView.class).get(0);
	}

	public void close() {
		// Only a controller whose activity is still alive is closed, so a second close, from open
		// and then from after, does nothing.
		if (_controller != null && !_controller.get().isDestroyed()) {
			_controller.pause().stop().destroy();
			idle(500);
		}
	}

	/** The menu of the open reader's toolbar. */
	public Menu menu() {
		// The toolbar controller's view holds the Toolbar as its first child.
		return ((Toolbar) ((ViewGroup) _controller.get().getGlasspane().getToolbarController().getView()).getChildAt(0)).getMenu();
	}

	/** Chooses the item of the reader's toolbar that has that title, as a tap on it would. */
	public void choose(String title) {
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the title as characters, whatever CharSequence the item
			// gives.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				idle(1000);
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	/** Lets the main looper's time pass, a frame at a time; for none, it runs what is due. */
	public static void idle(long ms) {
		// Runs what is due now, so that with 0 ms pending tasks still run.
		shadowOf(Looper.getMainLooper()).idle();
		// Steps of 16 ms with a shorter last one: for 500 ms, 31 steps of 16 and one of 4.
		for (long time = 0; time < ms; time += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - time)));
		}
	}

	/**
	 * The one waiting loop: lets the app's threads run and the main looper take what they post until the condition
	 * holds or the time is up, in turns of 20 ms. Each turn the main looper's clock moves as much, or, where it doesn't
	 * move, stays: only what is due runs (for the tests that move the clock themselves and tell what came before).
	 * The time is up once it has passed both for this machine and in turns, however slow the turns are.
	 * @return Whether the condition holds.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long millis, boolean clockMoves) {
		// Turns count 20 ms each: for 200 ms, 10 turns. Below 20 ms there are no turns, so the
		// wall clock alone ends the wait. At least one turn always runs.
		for (long end = System.currentTimeMillis() + millis, turns = millis / 20; ; turns--) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The flag is set again and the loop goes on; later sleeps then return at once.
				Thread.currentThread().interrupt();
			}
			// With the clock still, idle(0) runs only what is already due.
			idle(clockMoves ? 20 : 0);
			if (condition.getAsBoolean()) {
				return true;
			}
			// Both must be spent, so a slow machine still gets every turn, and fast turns still
			// wait out the real time.
			if (turns <= 1 && System.currentTimeMillis() >= end) {
				return false;
			}
		}
	}

	/** Lets background work and the main looper's frames run until a condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		assertTrue("Not done in time", waitUntil(condition, TIMEOUT, true));
	}

	/** The views of a type under a view, the view included. */
	@SuppressWarnings("unchecked")
	public static <V> List<V> find(View view, Class<V> type) {
		List<V> found = new ArrayList<V>();
		if (type.isInstance(view)) {
			found.add((V) view);
		}
		// Children are visited in order, depth first, so the list follows the drawing order of the
		// tree.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** The views under a view, the view included, whose text is the one given, then those whose content description is. */
	public static List<View> withText(View view, String text) {
		List<View> found = new ArrayList<View>();
		for (TextView textView : find(view, TextView.class)) {
			if (text.contentEquals(textView.getText())) {
				found.add(textView);
			}
		}
		// Every view is checked again by content description, so a text view matching both ways is
		// listed twice, once in each part.
		for (View any : find(view, View.class)) {
			if (any.getContentDescription() != null && text.contentEquals(any.getContentDescription())) {
				found.add(any);
			}
		}
		return found;
	}

	/** The first view under a view whose text, or else content description, is the one given. */
	public static View find(View view, String text) {
		List<View> found = withText(view, text);
		assertTrue("No view shows " + text, !found.isEmpty());
		return found.get(0);
	}

	/** The texts of the text views under a view, in their order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView textView : find(view, TextView.class)) {
			texts.add(textView.getText().toString());
		}
		return texts;
	}

	/**
	 * A finger put down on a view at (x, y), moved to (toX, toY) in ten steps (none when it stays), and lifted there
	 * if asked. Given whole, its steps are 20 ms apart by their times and the main looper waits (the tests' checks of
	 * where a swipe ends need it so); live, the main looper runs a frame before each step, as on a screen (the runner).
	 */
	public static void touch(View view, float x, float y, float toX, float toY, boolean lift, boolean live) {
		// The event times share the uptime clock that the main looper's shadow moves.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A finger that stays makes no moves: a tap is a down and an up.
		int moves = x == toX && y == toY ? 0 : 10;
		for (int i = 1; i <= moves; i++) {
			// Step i of 10 lies i tenths of the way: from x 10 to 110, step 3 is at 40.
			step(view, down, i, live, MotionEvent.ACTION_MOVE, x + (toX - x) * i / moves, y + (toY - y) * i / moves);
		}
		if (lift) {
			// The up is one step after the last move: at down + 20 ms for a tap, and down + 220 ms
			// after a swipe.
			step(view, down, moves + 1, live, MotionEvent.ACTION_UP, toX, toY);
		}
	}

	private static void step(View view, long down, int step, boolean live, int action, float x, float y) {
		if (live) {
			// A 16 ms frame before each live step lets the views take in the last event.
			idle(16);
		}
		// Given whole, the times are fixed apart from the real clock, so a velocity read from them
		// is the same on any machine.
		view.dispatchTouchEvent(MotionEvent.obtain(down, live ? SystemClock.uptimeMillis() : down + 20 * step, action, x, y, 0));
	}

	/** A tap on a view at (x, y). */
	public static void tap(View view, float x, float y) {
		touch(view, x, y, x, y, true, false);
	}

	/** Drags a finger over a view, from and to fractions of its size, and lifts it if asked, then lets it settle. */
	public static void drag(View view, float fromX, float fromY, float toX, float toY, boolean lift) {
		// Fractions scale by the view's size: 0.5 of a 320-wide view is x 160.
		float w = view.getWidth();
		float h = view.getHeight();
		touch(view, fromX * w, fromY * h, toX * w, toY * h, lift, false);
		if (lift) {
			// A lifted finger may start a fling or a page slide; 1.5 s lets it end.
			idle(1500);
		}
	}

	/** The middle of a view, in the reader. */
	public float[] middle(View view) {
		int[] reader = new int[2];
		int[] at = new int[2];
		_reader.getLocationOnScreen(reader);
		view.getLocationOnScreen(at);
		// Relative to the reader: a 40×20 view at (100, 200) in a reader at (0, 80) gives (120,
		// 130).
		return new float[] {at[0] - reader[0] + view.getWidth() / 2f, at[1] - reader[1] + view.getHeight() / 2f};
	}

	/** Taps the middle of a view through the reader, and lets the tap be confirmed. */
	public void tap(View view) {
		float[] point = middle(view);
		// The tap goes to the reader at that point, as a finger's would, not straight to the view.
		tap(_reader, point[0], point[1]);
		idle(500);
	}
}
