package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryController;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The screens the reader opens over the sample issue: the gallery, its full screen images and
 * details, the reflow popup, the clipping tool and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private Activity _kiosk;
	private File _root;
	private ReaderPrivateActivity _readerActivity;
	private ReaderView _reader;

	@Before
	public void unpackSample() throws Exception {
		final File root = _root = _folder.newFolder("sample");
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

	/** Starts the reader on the sample issue as the kiosk does. */
	private ReaderView open() throws Exception {
		ReaderFactory factory = new ReaderFactory(_kiosk, "reader");
		factory.putExtraIntegrityInfo("fingerprint", "issue-1");
		factory.putExtra("ExtraUniqueZaveID", "sample");
		final Intent[] intent = new Intent[1];
		factory.start(new IReaderFactory.EventsListener() {
			@Override
			public void onDocTypeDetermined(Object result) {
				intent[0] = (Intent) result;
			}

			@Override
			public void onDocTypeDeterminationException(Exception e) {
				throw new AssertionError(e);
			}
		});
		for (int i = 0; i < 200 && intent[0] == null; i++) {
			Thread.sleep(10);
			idle(0);
		}
		intent[0].setClass(_kiosk, ReaderPrivateActivity.class);
		_readerActivity = Robolectric.buildActivity(ReaderPrivateActivity.class, intent[0]).setup().get();
		idle(500);
		_reader = find(_readerActivity.getWindow().getDecorView(), ReaderView.class).get(0);
		return _reader;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> List<V> find(View view, Class<V> type) {
		List<V> found = new ArrayList<V>();
		if (type.isInstance(view)) {
			found.add((V) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	private static View withText(View root, String text) {
		for (TextView view : find(root, TextView.class)) {
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		throw new AssertionError("No view shows " + text);
	}

	/** Drags a finger over a view, from and to fractions of its size, in ten steps. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		float w = view.getWidth();
		float h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 30, MotionEvent.ACTION_MOVE,
					(fromX + (toX - fromX) * i / 10) * w, (fromY + (toY - fromY) * i / 10) * h, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 330, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
		idle(1000);
	}

	/** Opens the gallery from the reader's menu. */
	private GalleryActivity openGallery() throws Exception {
		open();
		Menu menu = shadowOf(_readerActivity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if ("Gallery".contentEquals(menu.getItem(i).getTitle())) {
				shadowOf(_readerActivity).clickMenuItem(menu.getItem(i).getItemId());
			}
		}
		Intent intent = shadowOf(_readerActivity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		idle(500);
		return gallery;
	}

	@Test
	public void galleryShowsItsThumbnailsAndGroupsSortedAndScrolledBySlider() throws Exception {
		GalleryActivity gallery = openGallery();
		GalleryController controller = GalleryController.getInstance();
		View content = gallery.getWindow().getDecorView();
		GalleryAbsSpinner thumbnails = find(content, GalleryAbsSpinner.class).get(0);
		GalleryAbsSpinner groups = find(content, GalleryAbsSpinner.class).get(1);
		// By group: the discs, then the squares; each group as wide as its thumbnails
		assertEquals(Arrays.asList("Discs", "Squares"), controller.getGroups());
		assertEquals("g2", controller.getGallery().getImageCollection().get(0).getID());
		assertEquals(2, thumbnails.getChildCount());
		assertEquals(thumbnails.getChildAt(1).getLeft(), groups.getChildAt(1).getLeft());

		// A drag on the thumbnails moves the groups with them, and settles on the next image
		drag(thumbnails, 0.9f, 0.5f, 0.1f, 0.5f);
		assertEquals(thumbnails.getChildAt(1).getLeft(), thumbnails.getScrollX());
		assertEquals(thumbnails.getScrollX(), groups.getScrollX());
		assertEquals(1, controller.getCurrentImageIndex());

		// By caption: the square first, grouped by the first letters, back to the first image
		Spinner sort = find(content, Spinner.class).get(0);
		sort.setSelection(1);
		idle(500);
		assertEquals("g1", controller.getGallery().getImageCollection().get(0).getID());
		assertEquals(Arrays.asList("B", "R"), controller.getGroups());
		assertEquals(0, thumbnails.getScrollX());
		assertEquals(0, controller.getCurrentImageIndex());

		// The slider pulled to its end brings the last image
		SeekBar slider = find(content, SeekBar.class).get(0);
		drag(slider, 0f, 0.5f, 1f, 0.5f);
		assertEquals(1, controller.getCurrentImageIndex());
		assertEquals(thumbnails.getScrollX(), groups.getScrollX());
	}
}
