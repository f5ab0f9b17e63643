/*
 * Robolectric tests that open a sample issue through the SampleReader rule, place the reader at an
 * article, page and page in spread, and look up layout elements by id in the current layout
 * container. They check placement and fade-in, parallax, loading and unloading with the page,
 * actions, popups, full-screen viewing, web pages and their script bridge, the quiz server relay,
 * the slider, multi-triggers and PDF pages. open() sets the shared _reader field that element()
 * reads, so every test calls open() before it looks up an element. Tests that change the sample's
 * description call _sample.edit before the open() that loads it.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.find;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.LEImageFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.image.PanZoomImageViewEventWell;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.AbsTileView;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.layoutelements.webview.server.QuizzWebServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The layout elements of the sample issue's pages, as the reader loads them. */
@RunWith(RobolectricTestRunner.class)
public class LayoutElementsTest {

	/**
	 * As a JUnit rule, each test gets its own SampleReader. open(), edit(), tap() and root() all
	 * go through it.
	 */
	@Rule
	public SampleReader _sample = new SampleReader();

	/**
	 * Set by each call to open(). element() reads this reader's current container, so a lookup
	 * before open() has no reader to read.
	 */
	private ReaderView _reader;

	/** Opens the sample as the kiosk does (ReaderFactory, retargeted to ReaderPrivateActivity) at a page. */
	private ReaderView open(int article, int page, int pageInSpread) throws Exception {
		_reader = _sample.open();
		// The reader only navigates when some page other than article 0, page 0 is asked for. The
		// final assertion checks the resulting reference either way.
		if (article != 0 || page != 0) {
			_reader.goToArticlePage(article, page);
			idle(2000);
		}
		if (pageInSpread != 0) {
			_reader.getCurrentLayoutContainer().scrollToPageInSpread(pageInSpread, null, false);
			idle(500);
		}
		// The reference is written article/page/pageInSpread. For example, open(0, 1, 1) expects
		// "0/1/1", and a failed move stops the test here.
		assertEquals(article + "/" + page + "/" + pageInSpread, _reader.getCurrentPageReference());
		return _reader;
	}

	/**
	 * Only elements of the current layout container are found. After a page is unloaded and comes
	 * back, the same id can give a new object.
	 */
	private LayoutElement<?> element(String id) {
		return _reader.getCurrentLayoutContainer().getChildrenCollection().get(id);
	}

	@Test
	public void elementIsPlacedFromItsFrameAnimatedByItsDescriptionAndMovesWithTheParallax() throws Exception {
		open(0, 0, 0);
		LayoutElement<?> image = element("cover-image");
		double scale = _reader.getCurrentLayoutContainer().getScreenFitScale();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
		// The margin is rounded because it is compared exactly, while the other values allow 1 px.
		// For example, at scale 1.5 the left margin is 90, the width 720, the height 600 and the
		// top 120.
		int left = (int) Math.round(0.1 * 600 * scale);
		assertEquals(0.8 * 600 * scale, params.width, 1);
		assertEquals(0.5 * 800 * scale, params.height, 1);
		assertEquals(left, params.leftMargin);
		assertEquals(0.1 * 800 * scale, params.topMargin, 1);
		// Its animation fades it in over 800 ms from its start, once
		assertTrue(image.getAlpha() > 0 && image.getAlpha() < 1);
		// 1000 ms is past the 800 ms of the fade, so the alpha must have reached 1.
		idle(1000);
		assertEquals(1f, image.getAlpha(), 0.001f);

		// Brought back halfway from the next article, the cover's image lags behind its page
		int rest = params.leftMargin;
		SampleReader.drag(_reader, 0.9f, 0.5f, 0.1f, 0.5f, true);
		assertEquals("1/0/0", _reader.getCurrentPageReference());
		// (along its top, above the quizzes of the next article, which keep their touches)
		SampleReader.drag(_reader, 0.1f, 0.02f, 0.5f, 0.02f, false);
		// The image must lead by more than 5% of the reader's width. On a 1080 px wide reader,
		// that is more than 54 px past its resting margin.
		assertTrue(params.leftMargin > rest + 0.05 * _reader.getWidth());
		SampleReader.drag(_reader, 0.5f, 0.02f, 0.9f, 0.02f, true);
		assertEquals("0/0/0", _reader.getCurrentPageReference());
		// Once the cover is back in place, the parallax leaves no offset at all.
		assertEquals(rest, params.leftMargin);
	}

	@Test
	public void elementsAreLoadedWithTheirPageAndUnloadedWhenItIsFar() throws Exception {
		open(0, 0, 0);
		final LayoutElement<?> image = element("cover-image");
		assertTrue(image.isInCurrentPage());
		// The listener is added only after Loaded is reached, so the list records only the changes
		// that the page turns cause.
		waitFor(() -> image.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded);
		final List<Object> states = new ArrayList<Object>();
		image.getLayoutElementDescription().getStatus().addPropertyChangeListener(Status.PROPERTY_STATE, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				states.add(event.getNewValue());
			}
		});
		// Two pages away, the cover is unloaded and its elements destroyed; back, new ones load
		_reader.goToArticlePage(0, 2);
		idle(2000);
		// Exactly one change, to None, is recorded while the cover is two pages away.
		assertEquals(Arrays.asList(Status.LoadState.None), states);
		assertFalse(image.isInCurrentPage());
		assertNull(image.getParent());
		_reader.goToArticlePage(0, 0);
		idle(2000);
		// The reload goes through Loading before Loaded, so the test waits for both before
		// comparing.
		waitFor(() -> states.size() == 3);
		assertEquals(Arrays.asList(Status.LoadState.None, Status.LoadState.Loading, Status.LoadState.Loaded), states);
		// A fresh lookup, because the old object was removed from its parent.
		assertTrue(element("cover-image").isInCurrentPage());
	}

	@Test
	public void elementShownByAnActionStaysShownWhenItsPageComesBack() throws Exception {
		open(1, 0, 0);
		// Before the action runs, the element starts hidden.
		assertEquals(View.INVISIBLE, element("well-done").getVisibility());
		AveGenAction show = new AveGenAction("show");
		show.setContentId("well-done");
		// The action is run from another element, "box-a", and reaches "well-done" through its
		// content id.
		element("box-a").performOnAveAction(show);
		idle(600);
		assertEquals(View.VISIBLE, element("well-done").getVisibility());
		_reader.goToArticlePage(1, 2);
		idle(2000);
		_reader.goToArticlePage(1, 0);
		idle(2000);
		// The shown state outlives the page being unloaded two pages away and then loaded again.
		assertEquals(View.VISIBLE, element("well-done").getVisibility());
	}

	@Test
	public void tapOnAnImageShowsItsPopupWithAnElement() throws Exception {
		open(0, 0, 0);
		_sample.tap(element("cover-image"));
		// The shadow application keeps the most recent popup, which is the one the tap opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final LEImage shown = find(popup.getContentView(), LEImage.class).get(0);
		assertEquals("cover-text", shown.getLayoutElementDescription().getID());
		waitFor(() -> shown.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded);
		popup.dismiss();
		// Checked right after dismiss(), so dismissing the popup must unload the shown element at
		// once.
		assertEquals(Status.LoadState.None, shown.getLayoutElementDescription().getStatus().getState());

		// A quiz element too, whose controller wants the reader's activity
		_sample.edit("showPopup\" contentId=\"cover-text\"", "showPopup\" contentId=\"q-free\"");
		open(0, 0, 0);
		_sample.tap(element("cover-image"));
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("q-free", find(popup.getContentView(), LEElementQuizz.class).get(0).getLayoutElementDescription().getID());
	}

	@Test
	public void imageIsShownAndDoubleTappedFullScreen() throws Exception {
		open(0, 0, 0);
		final LEImage image = (LEImage) element("cover-image");
		waitFor(() -> find(image, ImageView.class).get(0).getDrawable() != null);
		// The decoded file is kept for the other elements that show it
		assertNotNull(BitmapCache.getInstance(image.getContext()).get(MD5.getHashString(new File(_sample.root(), "images/square.png").getPath())));
		int[] at = new int[2];
		image.getLocationOnScreen(at);
		// The centre of the image on screen. For example, an image at (100, 200) that is 400 × 300
		// gives (300, 350).
		Constants.Point middle = new Constants.Point(at[0] + image.getWidth() / 2, at[1] + image.getHeight() / 2);
		// True means the image's event well takes the double tap, which starts the full-screen
		// activity below.
		assertTrue(image.getEventWellListener().beginGesture(GestureEngine.GestureType.DoubleTap, GestureEngine.GestureContext.None, middle));
		Intent intent = shadowOf(_sample.controller().get()).getNextStartedActivity();
		assertEquals(new File(_sample.root(), "images/square.png").getPath(), intent.getStringExtra("ImagePath"));

		// The started intent is replayed into a real activity, whose pan-zoom view must get a
		// drawable.
		Activity full = Robolectric.buildActivity(LEImageFullScreenActivity.class, intent).setup().get();
		idle(100);
		PanZoomImageViewEventWell view = find(full.findViewById(android.R.id.content), PanZoomImageViewEventWell.class).get(0);
		assertNotNull(view.getDrawable());

		// Shown alone full screen, it is handed back to the page once that screen closes, not when it turns
		final int[] closed = new int[1];
		// Counts each time the full-screen viewer reports that it has closed.
		DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.OnFullscreenClosedListener.class, state -> closed[0]++);
		_reader.openFullscreenElement(image);
		idle(1500);
		intent = shadowOf(_sample.controller().get()).getNextStartedActivity();
		ActivityController<FullscreenLEActivity> alone = Robolectric.buildActivity(FullscreenLEActivity.class, intent).setup();
		// Turned: Android destroys it to create it again
		ReflectionHelpers.setField(alone.get(), "mChangingConfigurations", true);
		alone.pause().stop().destroy();
		// A destroy caused by a configuration change must not count as a close.
		assertEquals(0, closed[0]);
		alone = Robolectric.buildActivity(FullscreenLEActivity.class, intent).setup();
		// A destroy after finish() counts exactly once.
		alone.get().finish();
		alone.pause().stop().destroy();
		assertEquals(1, closed[0]);
	}

	@Test
	public void localPageIsShownAndItsScriptRunsAnActionAndReadsAValue() throws Exception {
		open(0, 1, 1);
		LEWebView web = (LEWebView) element("web");
		ShadowWebView page = shadowOf(find(web, WebView.class).get(0));
		assertEquals("file://" + new File(_sample.root(), "web/index.html").getPath(), page.getLastLoadedUrl());
		// Its scripts reach no other file and no other site
		WebSettings settings = find(web, WebView.class).get(0).getSettings();
		assertFalse(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());
		// The page asks for the reader action of its list "hello": a link opened in the browser
		LEWebView.WebViewJavascriptInterface bridge = (LEWebView.WebViewJavascriptInterface) page.getJavascriptInterface("WebViewJsInterface");
		// The page sends the reader an action as XML, as its own script would.
		bridge.JsActionToAndroid("<action typeId=\"gen\" name=\"webAction\" key=\"hello\"/>");
		idle(100);
		// The action opens its link through a view intent that the reader's activity starts.
		assertEquals("https://example.org/", shadowOf(_sample.controller().get()).getNextStartedActivity().getDataString());
		// The reader reads a value of the page's dictionary
		final String[] value = new String[1];
		web.getDictValue("answer", false, new LEWebView.DictRequestListener() {
			@Override
			public void onValueRetreived(String jsonVal) {
				value[0] = jsonVal;
			}
		});
		idle(100);
		// The reader asks the page for the key through script, passing request id 0, which the
		// page sends back with the value.
		assertEquals("WebViewJsInterface.passDictValue(0, afdp.afDict['answer']);", page.getLastEvaluatedJavascript());
		// The page's answer is simulated: id "0" matches the request, so the listener gets "42".
		bridge.passDictValue("0", "42");
		idle(100);
		assertEquals("42", value[0]);
		// Hidden and shown again with a fade, as any element
		web.setVisibilityWithAnimation(View.INVISIBLE);
		// The 600 ms idle lets the fade finish before the visibility is read.
		idle(600);
		assertEquals(View.INVISIBLE, web.getVisibility());
		web.setVisibilityWithAnimation(View.VISIBLE);
		idle(600);
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void quizPageGetsItsConnectionAndTheLocalServerRelaysItsStatements() throws Exception {
		// The typeId marks this web view as a quiz page.
		_sample.edit("<webView id=\"web\"", "<webView id=\"web\" typeId=\"com.ralvavan.quizz2\"");
		open(0, 0, 0);
		QuizzConnectionData connection = new QuizzConnectionData();
		connection.setEndPoint("https://lrs.example.org/xapi/");
		connection.setUserName("student");
		connection.setPassword("secret");
		connection.setActorName("Ann");
		ReaderSettings settings = _reader.getAVEDocument().getReaderSettings();
		// The connection is set before the quiz page is reached, so it is used when that page is
		// loaded.
		settings.setQuizzConnectionData(connection);
		final List<String> received = new ArrayList<String>();
		settings.setWebServerControllerListener(new WebServerControllerListener() {
			@Override
			public boolean onRequestReceived(NanoHTTPD.IHTTPSession session) {
				return false;
			}

			@Override
			public void onRequestReceived(String endpoint, String username, String password, Map<String, String> requests) {
				try {
					// Each relayed request becomes one line: endpoint, user name, password and the
					// UTF-8 text of the file named under "content".
					received.add(endpoint + " " + username + " " + password + " " + new String(Files.readAllBytes(new File(requests.get("content")).toPath()), "UTF-8"));
				} catch (IOException e) {
					received.add(e.toString());
				}
			}

			@Override
			public void onRequestSaved(List<String> items) {
			}
		});
		_reader.goToArticlePage(0, 1);
		idle(2000);
		ShadowWebView page = shadowOf(find(element("web"), WebView.class).get(0));
		// Only the endpoint (URL-encoded, with ":" as %3A and "/" as %2F) and the actor name are
		// added to the page URL; the user name and password are not.
		assertEquals("file://" + new File(_sample.root(), "web/index.html").getPath() + "?endpoint=https%3A%2F%2Flrs.example.org%2Fxapi%2F&actorName=Ann", page.getLastLoadedUrl());
		// whose page may reach that server
		assertTrue(find(element("web"), WebView.class).get(0).getSettings().getAllowUniversalAccessFromFileURLs());

		HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + QuizzWebServer.PORT + "/statements").openConnection();
		request.setRequestMethod("PUT");
		request.setDoOutput(true);
		request.getOutputStream().write("{\"verb\":\"answered\"}".getBytes("UTF-8"));
		// A PUT to the local server's statements path must be answered 200 and passed to the
		// listener.
		assertEquals(200, request.getResponseCode());
		// Exactly one request is relayed, carrying the credentials from the connection data and
		// the body that was sent.
		assertEquals(Arrays.asList("https://lrs.example.org/xapi/ student secret {\"verb\":\"answered\"}"), received);
	}

	@Test
	public void sliderScrollsByItselfAndItsCellRunsItsActionsOnTap() throws Exception {
		open(0, 1, 0);
		LayoutElement<?> slider = element("slider");
		final ListView list = find(slider, ListView.class).get(0);
		final int top = list.getChildAt(0).getTop();
		// Five seconds a row, two cycles one way then the other
		for (int i = 0; i < 30 && list.getChildAt(0).getTop() == top && list.getFirstVisiblePosition() == 1073741823; i++) {
			idle(1000);
		}
		assertTrue(list.getChildAt(0).getTop() != top || list.getFirstVisiblePosition() != 1073741823);
		// The square's cell leads to the quiz
		list.setSelection(1073741824);
		idle(100);
		_sample.tap(slider);
		idle(1500);
		// The cell's action moves the reader to the next article.
		assertEquals("1/0/0", _reader.getCurrentPageReference());
	}

	@Test
	public void multiTriggerRunsItsActionOnceAllItsTriggersAreSet() throws Exception {
		open(0, 1, 1);
		ShadowWebView page = shadowOf(find(element("web"), WebView.class).get(0));
		String show = "afdp.callInAction(\"<action typeId='gen' name='show' contentId='web'></action>\");";
		_sample.tap(element("lamp-a"));
		// With only one of its triggers set, the action has not yet reached the page's script.
		assertFalse(show.equals(page.getLastEvaluatedJavascript()));
		_sample.tap(element("lamp-b"));
		// Once the second trigger is set, the action is sent into the page as a callInAction
		// script.
		assertEquals(show, page.getLastEvaluatedJavascript());
	}

	@Test
	public void pdfPageIsDrawnByTilesRunsItsTapActionsAndShowsItsAnnotations() throws Exception {
		// Turns on the PDF annotations for the page.
		_sample.edit("zoomMax=\"4\"", "zoomMax=\"4\" pdfAnnotation=\"1\"");
		// Turns the self-closing backgroundPdf into one that holds a goToMarker action to the
		// cover.
		_sample.edit("previewHeight=\"400\"/>", "previewHeight=\"400\"><action typeId=\"goToMarker\" marker=\"cover\"/></backgroundPdf>");
		open(1, 2, 0);
		final LEBackgroundPDF pdf = (LEBackgroundPDF) element("pdf-page");
		// Waits until the first tile view reports memory in use, that is, until a tile has been
		// drawn.
		waitFor(() -> find(pdf, AbsTileView.class).get(0).computeMemorySize() > 0);
		assertTrue(pdf.getAnnotationOverlay().isLoaded());
		// The annotation overlay is added directly into the PDF element.
		assertEquals(pdf, pdf.getAnnotationOverlay().getParent());
		_sample.tap(pdf);
		idle(1500);
		// The tap runs the goToMarker action, which brings the reader back to the cover.
		assertEquals("0/0/0", _reader.getCurrentPageReference());
	}
}
