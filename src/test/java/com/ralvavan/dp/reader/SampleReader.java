package com.ralvavan.dp.reader;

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

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sample issue unpacked where the kiosk keeps the zave "sample", and the reader opened on it as the kiosk does.
 * The reader is closed after each test, so that it lets go of what the readers share (the event well, the listeners,
 * the elements' storage); frames come only as time passes, so that the slider's endless scrolling lets idle end.
 */
public class SampleReader extends TemporaryFolder {

	private Activity _kiosk;
	private File _root;
	private ActivityController<ReaderPrivateActivity> _controller;
	private ReaderView _reader;

	@Override
	protected void before() throws Throwable {
		super.before();
		_root = newFolder("sample");
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File("../stubs/server/data/archives/sample.zave").toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(_root, entry.getName());
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath());
			}
		}
		_kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		startImagePipeline(_kiosk);
		ZaveDownloadManager.getInstance(_kiosk).setZaveDestinationPathBuilder((context, id) -> new File(_root.getParentFile(), id).getPath());
	}

	/**
	 * Fresco as the reader finds it started: the folder of the native libraries as a device gives it, and the image
	 * pipeline's native code (not built for this host) left out, so that the thumbnails decode here.
	 */
	public static void startImagePipeline(Context context) {
		context.getApplicationInfo().nativeLibraryDir = context.getFilesDir().getPath();
		Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.experiment().setNativeCodeDisabled(true).build());
	}

	@Override
	protected void after() {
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
		for (int i = 0; i < replacements.length; i += 2) {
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

	/** The intent that the factory gives for its document, or the error. */
	public static Object start(ReaderFactory factory) throws InterruptedException {
		final Object[] result = new Object[1];
		factory.start(new IReaderFactory.EventsListener() {
			@Override
			public void onDocTypeDetermined(Object intent) {
				result[0] = intent;
			}

			@Override
			public void onDocTypeDeterminationException(Exception e) {
				result[0] = e;
			}
		});
		waitFor(() -> result[0] != null);
		return result[0];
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
		ShadowChoreographer.setPaused(true);
		_controller = Robolectric.buildActivity(ReaderPrivateActivity.class, ((Intent) intent).setClass(_kiosk, ReaderPrivateActivity.class)).setup();
		// The reader's resume reached the storage through the quiz of an earlier test, in its application
		ElementStorage.clear();
		idle(500);
		return _reader = find(_controller.get().getWindow().getDecorView(), ReaderView.class).get(0);
	}

	public void close() {
		if (_controller != null && !_controller.get().isDestroyed()) {
			_controller.pause().stop().destroy();
			idle(500);
		}
	}

	/** Lets the main looper's time pass, a frame at a time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		for (long time = 0; time < ms; time += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Lets background work and the main looper run until a condition holds, ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle(16);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The views of a type under a view, the view included. */
	@SuppressWarnings("unchecked")
	public static <V> List<V> find(View view, Class<V> type) {
		List<V> found = new ArrayList<V>();
		if (type.isInstance(view)) {
			found.add((V) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** Drags a finger over a view in ten steps, from and to fractions of its size, and lifts it if asked. */
	public static void drag(View view, float fromX, float fromY, float toX, float toY, boolean lift) {
		long time = SystemClock.uptimeMillis();
		float w = view.getWidth();
		float h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
					(fromX + (toX - fromX) * i / 10) * w, (fromY + (toY - fromY) * i / 10) * h, 0));
		}
		if (lift) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
			idle(1500);
		}
	}

	/** The middle of a view, in the reader. */
	public float[] middle(View view) {
		int[] reader = new int[2];
		int[] at = new int[2];
		_reader.getLocationOnScreen(reader);
		view.getLocationOnScreen(at);
		return new float[] {at[0] - reader[0] + view.getWidth() / 2f, at[1] - reader[1] + view.getHeight() / 2f};
	}

	/** Taps the middle of a view through the reader, and lets the tap be confirmed. */
	public void tap(View view) {
		float[] point = middle(view);
		long time = SystemClock.uptimeMillis();
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		idle(500);
	}
}
