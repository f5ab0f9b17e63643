package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.find;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.texts;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapView;
import com.codesrousseau.server.LearningRecordStore;
import com.google.gson.JsonObject;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.map.CameraPosition2;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.map.LEMapFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.map.LEMapFullScreenAmazonActivity;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The quiz, drag-and-drop, physics and map elements of the sample issue, as the reader shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveElementsTest {

	@Rule
	public SampleReader _sample = new SampleReader();

	private ReaderView _reader;
	private LearningRecordStore _store;
	/** The student reading; each test has its own, as what the elements keep is kept per student. */
	private String _student;

	@Before
	public void startTheStore() throws Exception {
		_store = new LearningRecordStore(Connections.copyData("lrs", _sample.newFolder("lrs")));
		_store.start();
	}

	/** The reader closed before the store stops. */
	@After
	public void stopTheStore() {
		_sample.close();
		_store.stop();
	}

	/** The reader started as the kiosk does, with the student's quiz connection, then moved to a page; its elements by id. */
	private Map<String, LayoutElement<?>> open(int article, int page) throws Exception {
		ReaderFactory factory = _sample.factory("sample");
		QuizzConnectionData connection = new QuizzConnectionData();
		connection.setEndPoint(LearningRecordStore.ENDPOINT);
		connection.setUserName("sample-lrs");
		connection.setPassword("sample-secret");
		connection.setActorName("Ann");
		connection.setActorMail(_student);
		factory.putExtra(ReaderActivity.EXTRA_QUIZZ_CONNECTION, connection);
		_reader = _sample.open(factory);
		_reader.goToArticlePage(article, page);
		idle(2000);
		return _reader.getCurrentLayoutContainer().getChildrenCollection();
	}

	/** Lets the physics run for a while, the screen following it. */
	private static void run(long ms) {
		SampleReader.waitUntil(() -> false, ms, true);
	}

	/** A finger from the middle of a view to a point of the reader, in ten steps. */
	private void drag(View from, float toX, float toY) {
		float[] point = _sample.middle(from);
		SampleReader.touch(_reader, point[0], point[1], toX, toY, true, false);
		idle(1500);
	}

	/** A generic action of the document, as its buttons raise them. */
	private void perform(String name, String contentId, String xml) {
		AveGenAction action = new AveGenAction(name);
		action.setContentId(contentId);
		action.setActionXml(xml);
		_reader.getAveActionController().performAction(null, action);
		idle(100);
	}

	/** A question's answer field: its own, or the one in its scroll view. */
	private static EditText field(LayoutElement<?> question) {
		View child = ((ViewGroup) question).getChildAt(0);
		return (EditText) (child instanceof ScrollView ? ((ViewGroup) child).getChildAt(0) : child);
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Both boxes, the round shape from the list, the star typed in capitals with an accent, a comment. */
	private void answerQuiz(Map<String, LayoutElement<?>> page) {
		_sample.tap(page.get("box-a"));
		_sample.tap(page.get("box-b"));
		_sample.tap(page.get("q-choices"));
		((ListView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0)).performItemClick(null, 0, 0);
		_sample.tap(page.get("q-text"));
		field(page.get("q-text")).setText("s\u00f4LEIL");
		_sample.tap(page.get("q-free"));
		field(page.get("q-free")).setText("The colours");
	}

	/** The statements the learning record store holds once it has that many, or after five seconds. */
	private List<JsonObject> statements(int count) {
		SampleReader.waitUntil(() -> _store.getStatements().size() >= count, 5000, true);
		return _store.getStatements();
	}

	private static String verb(JsonObject statement) {
		String id = statement.getAsJsonObject("verb").get("id").getAsString();
		return id.substring(id.lastIndexOf('/') + 1);
	}

	@Test
	public void quizIsAnsweredCheckedAndItsAnswersKeptForTheStudent() throws Exception {
		_student = "ann@example.org";
		Map<String, LayoutElement<?>> page = open(1, 0);
		answerQuiz(page);
		assertEquals("Disc", field(page.get("q-choices")).getText().toString());

		// One box of two right, the shape and the star right (case and accent aside), the comment unscored
		_sample.tap(page.get("check"));
		assertEquals(java.util.Arrays.asList("Score: 75%", "Right answers: 3", "Wrong answers: 1"), texts(latestPopup().getContentView()));
		assertEquals(Color.GREEN, field(page.get("q-choices")).getCurrentTextColor());
		assertEquals(Color.GREEN, field(page.get("q-text")).getCurrentTextColor());

		// Closed and opened again by the same student: the answers are back
		_sample.close();
		page = open(1, 0);
		assertEquals("Disc", field(page.get("q-choices")).getText().toString());
		assertEquals("s\u00f4LEIL", field(page.get("q-text")).getText().toString());
		assertEquals("The colours", field(page.get("q-free")).getText().toString());
		_sample.tap(page.get("check"));
		assertEquals("Right answers: 3", texts(latestPopup().getContentView()).get(1));
	}

	@Test
	public void submittedQuizIsSentWhenTheNetworkIsThereAndTriesAreCountedPerStudent() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) _sample.kiosk().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		_student = "bea@example.org";
		Map<String, LayoutElement<?>> page = open(1, 0);
		answerQuiz(page);
		_sample.tap(page.get("submit"));
		run(1000);
		assertTrue(_store.getStatements().isEmpty());

		// The network comes back while the store is out of reach, then the store too: the start, the five answers and the end reach it
		shadowOf(connectivity).setActiveNetworkInfo(network);
		_store.stop();
		_sample.kiosk().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run(1000);
		_store.start();
		_sample.kiosk().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		List<JsonObject> sent = statements(7);
		List<String> verbs = new ArrayList<String>();
		JsonObject completed = null;
		for (JsonObject statement : sent) {
			verbs.add(verb(statement));
			assertEquals("mailto:bea@example.org", statement.getAsJsonObject("actor").get("mbox").getAsString());
			if (verb(statement).equals("answered")) {
				assertTrue(statement.getAsJsonObject("context").getAsJsonObject("contextActivities").has("grouping"));
			} else if (verb(statement).equals("completed")) {
				completed = statement.getAsJsonObject("result");
			}
		}
		java.util.Collections.sort(verbs);
		assertEquals(java.util.Arrays.asList("answered", "answered", "answered", "answered", "answered", "completed", "launched"), verbs);
		// Boxes 1 (2 - 1) and shape 1 of 6 (the typed star has no score of its own): failed, one try left
		assertEquals(2, completed.getAsJsonObject("score").get("raw").getAsInt());
		assertEquals(6, completed.getAsJsonObject("score").get("max").getAsInt());
		assertFalse(completed.get("success").getAsBoolean());
		assertEquals(1, completed.getAsJsonObject("extensions").get("http://example.org/sample-quiz/remainingTries").getAsInt());

		// The second try is the last: the answers no longer change, a third try sends nothing
		_sample.tap(page.get("submit"));
		assertEquals(14, statements(14).size());
		_sample.tap(page.get("box-a"));
		_sample.tap(page.get("check"));
		assertEquals("Right answers: 3", texts(latestPopup().getContentView()).get(1));
		_sample.tap(page.get("submit"));
		run(1000);
		assertEquals(14, _store.getStatements().size());

		// Another student has tries of his own
		_sample.close();
		_student = "bob@example.org";
		page = open(1, 0);
		_sample.tap(page.get("submit"));
		assertEquals(21, statements(21).size());
	}

	@Test
	public void itemDroppedOnItsZoneRunsTheZoneActionsAndIsCheckedRight() throws Exception {
		_student = "carl@example.org";
		Map<String, LayoutElement<?>> page = open(1, 0);
		LayoutElement<?> target = page.get("target");
		assertEquals(View.INVISIBLE, page.get("well-done").getVisibility());
		float[] zone = _sample.middle(target);
		drag(page.get("item"), zone[0], _sample.middle(page.get("item"))[1]);

		assertTrue(target.getBounds().contains(page.get("item").getBounds().getCenter()));
		assertEquals(View.VISIBLE, page.get("well-done").getVisibility());
		View highlight = ((ViewGroup) target).getChildAt(((ViewGroup) target).getChildCount() - 1);
		assertEquals(0x8040A040, ((ColorDrawable) highlight.getBackground()).getColor());
		// The drop is right; the three questions left empty are wrong
		_sample.tap(page.get("check"));
		assertEquals("Right answers: 1", texts(latestPopup().getContentView()).get(1));
	}

	@Test
	public void answersMadeWrongAfterASubmitAreSentWrong() throws Exception {
		// A second item, whose place is not on the square
		_sample.edit("<image id=\"target\"", "<image id=\"item2\" frame=\"0.3;0.7;0.1;0.08\" file=\"images/disc.png\"/><image id=\"target\"",
				"<zone zone=\"target\"", "<zone zone=\"target\" item=\"item2\" score=\"-1\"/><zone zone=\"target\"");
		_student = "dan@example.org";
		Map<String, LayoutElement<?>> page = open(1, 0);
		// The right box alone (a failed try, which leaves one)
		_sample.tap(page.get("box-a"));
		_sample.tap(page.get("submit"));
		assertTrue(success(statements(7), "Colours"));
		// The wrong box checked too; both items dropped on the square
		_sample.tap(page.get("box-b"));
		float[] zone = _sample.middle(page.get("target"));
		drag(page.get("item"), zone[0], zone[1]);
		drag(page.get("item2"), zone[0], zone[1]);
		_sample.tap(page.get("submit"));
		assertFalse(success(statements(14), "Colours"));
		assertFalse(success(statements(14), "Drop the disc"));
	}

	/** Whether the last answer to the question of that name that the store holds was right. */
	private static boolean success(List<JsonObject> statements, String name) {
		Boolean success = null;
		for (JsonObject statement : statements) {
			if (verb(statement).equals("answered") && statement.getAsJsonObject("object").getAsJsonObject("definition").getAsJsonObject("name").toString().contains('"' + name + '"')) {
				success = statement.getAsJsonObject("result").get("success").getAsBoolean();
			}
		}
		return success;
	}

	@Test
	public void bodiesFallOnTheFloorAreDraggedAgainstTheWallsPausedAndReset() throws Exception {
		Map<String, LayoutElement<?>> page = open(1, 1);
		LayoutElement<?> ball = page.get("ball");
		double startX = ball.getBounds().origin.x;
		double startY = ball.getBounds().origin.y;
		double floor = page.get("floor").getBounds().origin.y;
		run(3000);
		// Fallen onto the floor, whose collision shows its element
		assertTrue(ball.getBounds().origin.y > startY + 100);
		assertTrue(ball.getBounds().origin.y + ball.getBounds().size.height <= floor + 2);
		assertEquals(View.VISIBLE, page.get("hit").getVisibility());

		// Thrown to the left, it bounces on the world's left wall
		drag(ball, 1, _sample.middle(ball)[1]);
		double left = startX;
		for (int i = 0; i < 20; i++) {
			run(50);
			left = Math.min(left, ball.getBounds().origin.x);
		}
		assertTrue(left < startX - 20);
		assertTrue(left >= -1);

		perform("pause", "physics", null);
		double pausedY = ball.getBounds().origin.y;
		run(500);
		assertEquals(pausedY, ball.getBounds().origin.y, 0.01);

		// Taken out of the world (parked above the page), then back where it began and falling again with the reset
		perform("play", "physics", null);
		perform("disable", "physics", "<action typeId=\"gen\" name=\"disable\"><actionData body=\"ball\"/></action>");
		run(500);
		assertTrue(ball.getBounds().origin.y < 0);
		perform("reset", "physics", null);
		assertEquals(startX, ball.getBounds().origin.x, 1);
		assertEquals(startY, ball.getBounds().origin.y, 1);
		run(1000);
		assertTrue(ball.getBounds().origin.y > startY + 10);

		// A body out of the world when its page is shown, put in: it comes in where its element stands
		open(0, 0);
		for (LayoutElementDescription element : _reader.getAVEDocument().getArticle(1).getPage(_reader.getContext(), 1).getLayoutElements()) {
			if (element instanceof LEPhysicsLightDescription) {
				for (PhysicsBody body : ((LEPhysicsLightDescription) element).getBodyList()) {
					body.setEnable(!body.getBodyName().equals("ball"));
				}
			}
		}
		_reader.goToArticlePage(1, 1);
		idle(2000);
		ball = _reader.getCurrentLayoutContainer().getChildrenCollection().get("ball");
		perform("enable", "physics", "<action typeId=\"gen\" name=\"enable\"><actionData body=\"ball\"/></action>");
		run(500);
		assertTrue(ball.getBounds().origin.y >= 0);
		assertTrue(ball.getBounds().origin.y + ball.getBounds().size.height <= floor + 2);
	}

	@Test
	public void mapShowsItsPinsItsToolbarMovesItAndItsCameraComesBackFromFullScreen() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions("com.codesrousseau.codesrousseau.permission.MAPS_RECEIVE",
				"com.google.android.providers.gsf.permission.READ_GSERVICES", Manifest.permission.ACCESS_FINE_LOCATION);
		ConfigurationInfo openGlEs2 = new ConfigurationInfo();
		openGlEs2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(openGlEs2);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.76);
		here.setLongitude(4.83);

		LEMap map = (LEMap) open(0, 2).get("map");
		assertTrue(texts(map.getChildAt(0)).containsAll(java.util.Arrays.asList("Tower", "Museum")));
		assertCamera(48.8566, 2.3522, 12, LEMapDescription.LEMapType.STANDARD, map.getCameraPosition());

		// The toolbar: the device's position once known, the start again, the satellite view
		_sample.tap(map.getChildAt(1));
		View toolbar = latestPopup().getContentView();
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle(100);
		assertEquals(java.util.Arrays.asList("My position", "Back to the start", "Map", "Satellite"), texts(toolbar));
		find(toolbar, "My position").performClick();
		assertCamera(45.76, 4.83, 13, LEMapDescription.LEMapType.STANDARD, map.getCameraPosition());
		find(toolbar, "Satellite").performClick();
		assertEquals(LEMapDescription.LEMapType.SATELLITE, map.getCameraPosition().getMapType());

		// Full screen opens where the map looks; back at the start there, the element's map follows
		_sample.tap(map.getChildAt(2));
		ShadowActivity.IntentForResult request = shadowOf(_sample.controller().get()).getNextStartedActivityForResult();
		assertEquals(6000, request.requestCode);
		ActivityController<LEMapFullScreenActivity> fullScreen = Robolectric.buildActivity(LEMapFullScreenActivity.class, request.intent).setup();
		idle(100);
		LEMap fullScreenMap = (LEMap) ((ViewGroup) fullScreen.get().findViewById(android.R.id.content)).getChildAt(0);
		assertCamera(45.76, 4.83, 13, LEMapDescription.LEMapType.SATELLITE, fullScreenMap.getCameraPosition());
		fullScreenMap.getChildAt(1).performClick();
		find(latestPopup().getContentView(), "Back to the start").performClick();
		fullScreenMap.getQuitFullScreenButton().performClick();
		ShadowActivity result = shadowOf(fullScreen.get());
		shadowOf(_sample.controller().get()).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		idle(100);
		assertCamera(48.8566, 2.3522, 12, LEMapDescription.LEMapType.SATELLITE, map.getCameraPosition());
	}

	@Test
	public void mapWithoutGoogleMapsShowsItsButtonsAndFullScreenItsPinsAndAPinsInfoWindow() throws Exception {
		// No Google Maps permission: the element shows its full-screen button, which opens the Amazon map
		LEMap map = (LEMap) open(0, 2).get("map");
		ImageView fullScreenButton = (ImageView) ((ViewGroup) map.getChildAt(0)).getChildAt(0);
		assertNotNull(((BitmapDrawable) fullScreenButton.getDrawable()).getBitmap());
		_sample.tap(fullScreenButton);
		ShadowActivity.IntentForResult request = shadowOf(_sample.controller().get()).getNextStartedActivityForResult();
		ActivityController<LEMapFullScreenAmazonActivity> fullScreen = Robolectric.buildActivity(LEMapFullScreenAmazonActivity.class, request.intent).setup();
		idle(100);
		LEMap fullScreenMap = (LEMap) ((ViewGroup) fullScreen.get().findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((BitmapDrawable) ((ImageView) fullScreenMap.getChildAt(1)).getDrawable()).getBitmap());
		assertNotNull(((BitmapDrawable) fullScreenMap.getQuitFullScreenButton().getDrawable()).getBitmap());

		// The pins drawn with their markers; a tap on one shows its title, a tap elsewhere hides it
		MapView mapView = (MapView) fullScreenMap.getChildAt(0);
		List<Integer> markers = new ArrayList<Integer>();
		mapView.draw(new Canvas() {
			@Override
			public void drawOval(RectF oval, Paint paint) {
				markers.add(paint.getColor());
			}
		});
		assertEquals(java.util.Arrays.asList(0xFF388E3C, 0xFFD32F2F), markers);
		Point museum = mapView.getProjection().toPixels(new GeoPoint(48860600, 2337600), new Point());
		SampleReader.tap(fullScreenMap, museum.x, museum.y - 10);
		assertEquals(java.util.Arrays.asList("Museum"), texts(mapView));
		SampleReader.tap(fullScreenMap, 10, mapView.getHeight() - 10);
		assertEquals(0, texts(mapView).size());
	}

	private static void assertCamera(double latitude, double longitude, float zoom, LEMapDescription.LEMapType type, CameraPosition2 camera) {
		assertEquals(latitude, camera.getLatitude(), 0.0001);
		assertEquals(longitude, camera.getLongitude(), 0.0001);
		assertEquals(zoom, camera.getZoom(), 0.01);
		assertEquals(type, camera.getMapType());
	}
}
