package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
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
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.codesrousseau.server.LearningRecordStore;

import org.junit.After;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class InteractiveElementsTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private Activity _kiosk;
	private ActivityController<ReaderPrivateActivity> _controller;
	private ReaderView _reader;
	private LearningRecordStore _store;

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
		File lrs = _folder.newFolder("lrs");
		Files.copy(new File("../stubs/server/data/lrs/account.json").toPath(), new File(lrs, "account.json").toPath());
		_store = new LearningRecordStore(lrs);
		_store.start();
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

	@After
	public void stopStore() {
		_store.stop();
	}

	/** The reader started as the kiosk does, on a page, with the student's quiz connection. */
	private LayoutContainer open(int article, int page) throws Exception {
		ReaderFactory factory = new ReaderFactory(_kiosk, "reader");
		factory.putExtraIntegrityInfo("fingerprint", "issue-1");
		factory.putExtra("ExtraUniqueZaveID", "sample");
		factory.putExtra("readerLocation", new PagePositionLocation(article, page, 0));
		QuizzConnectionData connection = new QuizzConnectionData();
		connection.setEndPoint(LearningRecordStore.ENDPOINT);
		connection.setUserName("sample-lrs");
		connection.setPassword("sample-secret");
		connection.setActorName("Ann");
		connection.setActorMail(_student);
		factory.putExtra(ReaderActivity.EXTRA_QUIZZ_CONNECTION, connection);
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
			shadowOf(Looper.getMainLooper()).idle();
		}
		intent[0].setClass(_kiosk, ReaderPrivateActivity.class);
		_controller = Robolectric.buildActivity(ReaderPrivateActivity.class, intent[0]).setup();
		idle(1500);
		_reader = find((ViewGroup) _controller.get().findViewById(android.R.id.content));
		return _reader.getCurrentLayoutContainer();
	}

	private static ReaderView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ReaderView) {
				return (ReaderView) child;
			}
			if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
				return find((ViewGroup) child);
			}
		}
		return null;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void dump(View v, String indent) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		System.out.println(indent + v.getClass().getSimpleName() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility()
				+ " scroll=" + v.getScrollX() + " tx=" + v.getTranslationX() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}

	private void drag(float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		float w = _reader.getWidth();
		float h = _reader.getHeight();
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
		for (int i = 1; i <= 10; i++) {
			_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
					(fromX + (toX - fromX) * i / 10) * w, (fromY + (toY - fromY) * i / 10) * h, 0));
		}
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
		idle(1500);
	}

	/** A tap on the middle of a view of the reader. */
	private void tap(View view) {
		int[] reader = new int[2];
		int[] at = new int[2];
		_reader.getLocationOnScreen(reader);
		view.getLocationOnScreen(at);
		float x = at[0] - reader[0] + view.getWidth() / 2f;
		float y = at[1] - reader[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	private String _student = "ann@example.org";

	/** The question's answer field: the dropdown's own, or the one in the free text's scroll view. */
	private static android.widget.EditText field(LayoutElement<?> question) {
		View child = ((ViewGroup) question).getChildAt(0);
		return (android.widget.EditText) (child instanceof android.widget.ScrollView ? ((ViewGroup) child).getChildAt(0) : child);
	}

	private static java.util.List<String> texts(android.widget.PopupWindow popup) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		ViewGroup content = (ViewGroup) popup.getContentView();
		for (int i = 0; i < content.getChildCount(); i++) {
			texts.add(((android.widget.TextView) content.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private android.widget.PopupWindow latestPopup() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Answers the questions of the quiz page: both boxes, the round shape, the star typed in another case and with an accent, a comment. */
	private java.util.Map<String, LayoutElement<?>> answerQuiz() {
		java.util.Map<String, LayoutElement<?>> page = _reader.getCurrentLayoutContainer().getChildrenCollection();
		tap(page.get("box-a"));
		tap(page.get("box-b"));
		tap(page.get("q-choices"));
		((android.widget.ListView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0)).performItemClick(null, 0, 0);
		tap(page.get("q-text"));
		field(page.get("q-text")).setText("s\u00f4LEIL");
		tap(page.get("q-free"));
		field(page.get("q-free")).setText("The colours");
		return page;
	}

	/** Drags a view of the reader's page onto another in ten steps. */
	private void drag(View from, View to) {
		int[] reader = new int[2];
		int[] a = new int[2];
		int[] b = new int[2];
		_reader.getLocationOnScreen(reader);
		from.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		float fromX = a[0] - reader[0] + from.getWidth() / 2f;
		float fromY = a[1] - reader[1] + from.getHeight() / 2f;
		float toX = b[0] - reader[0] + to.getWidth() / 2f;
		float toY = b[1] - reader[1] + to.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		_reader.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, toX, toY, 0));
		idle(1500);
	}

	/** The statements the learning record store holds once it has at least that many, or after five seconds. */
	private java.util.List<com.google.gson.JsonObject> statements(int count) throws InterruptedException {
		for (int i = 0; i < 100 && _store.getStatements().size() < count; i++) {
			Thread.sleep(50);
			idle(50);
		}
		return _store.getStatements();
	}

	/** Lets the physics run for a while, then shows what it moved. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			idle(50);
		}
	}

	@Test
	public void explore() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.codesrousseau.codesrousseau.permission.MAPS_RECEIVE", "com.google.android.providers.gsf.permission.READ_GSERVICES",
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.content.pm.ConfigurationInfo gl = new android.content.pm.ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		open(0, 0);
		_reader.goToArticlePage(0, 2);
		idle(2000);
		java.util.Map<String, LayoutElement<?>> page = _reader.getCurrentLayoutContainer().getChildrenCollection();
		com.ralvavan.dp.reader.layoutelements.map.LEMap map = (com.ralvavan.dp.reader.layoutelements.map.LEMap) page.get("map");
		System.out.println("MAP google=" + map.isGoogleMapsAvailable() + " amazon=" + map.isAmazonMapsAvailable());
		dump(map, "M ");
		System.out.println("CAM " + map.getCameraPosition().getLatitude() + "," + map.getCameraPosition().getLongitude() + " z" + map.getCameraPosition().getZoom() + " " + map.getCameraPosition().getMapType());
		ViewGroup m = map;
		View mapButton = m.getChildAt(1);
		tap(mapButton);
		android.widget.PopupWindow popup = latestPopup();
		System.out.println("POP " + popup + " " + (popup != null ? popup.isShowing() : null));
		dump(popup.getContentView(), "P ");
		android.location.Location here = new android.location.Location("gps");
		here.setLatitude(45.76); here.setLongitude(4.83);
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle(100);
		dump(popup.getContentView(), "P2 ");
	}
}
