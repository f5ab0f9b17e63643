/*
 * Robolectric tests of ReaderView opened on the sample issue by the SampleReader rule. They drive
 * it with drags given as fractions of its size, with navigation calls, configuration changes and
 * activity callbacks. Results are checked through page references of the form
 * article/page/page-in-spread: in portrait a horizontal swipe on "0/1/0" reaches "0/1/1", while in
 * landscape it leaves for the next article. open stores the view in _reader, and drag and the raw
 * touch events use that view, so open must run first in each test.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.ReaderDispatchListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.ReaderLocationListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

	@Rule
	public SampleReader _sample = new SampleReader();

	private ReaderView _reader;

	/**
	 * Every open makes the page user-scalable and turns off fitting in the best layout; a starting
	 * location is added only when one is given.
	 */
	private ReaderView open(ReaderLocation location) throws Exception {
		ReaderFactory factory = _sample.factory("sample");
		if (location != null) {
			factory.putExtra("readerLocation", location);
		}
		factory.putExtra("ExtraOptionUserScalable", true);
		factory.putExtra("ExtraOptionFitInBestLayout", false);
		return _reader = _sample.open(factory);
	}

	/**
	 * The coordinates are fractions of the reader's width and height. When lift is false the
	 * finger stays down, so a transition can be inspected halfway.
	 */
	private void drag(float fromX, float fromY, float toX, float toY, boolean lift) {
		SampleReader.drag(_reader, fromX, fromY, toX, toY, lift);
	}

	@Test
	public void sampleIssueOpensOnItsFirstPage() throws Exception {
		ReaderView reader = open(null);
		assertNotNull(reader);
		assertEquals(0, reader.getCurrentArticleIndex());
		assertEquals(0, reader.getCurrentPageIndex());
		assertEquals("0/0/0", reader.getCurrentPageReference());
		assertEquals("1", reader.getCurrentLayoutContainer().getPageModel().getName());
		assertTrue(reader.getCurrentLayoutContainer().isLoaded());
		assertTrue(reader.getCurrentLayoutContainer().getChildrenCollection().get("cover-image") instanceof LEImage);
		assertTrue(reader.getCurrentLayoutContainer().getChildrenCollection().get("cover-image").getWidth() > 0);
	}

	@Test
	public void swipesGoToTheNextAndPreviousPageAndArticleWithTheirTransition() throws Exception {
		ReaderView reader = open(null);
		// Upward drags move to the next page of the article and downward drags move back; a
		// right-to-left drag moves to the next article.
		drag(0.5f, 0.8f, 0.5f, 0.1f, true);
		assertEquals("0/1/0", reader.getCurrentPageReference());
		drag(0.5f, 0.1f, 0.5f, 0.8f, true);
		assertEquals("0/0/0", reader.getCurrentPageReference());
		drag(0.9f, 0.5f, 0.1f, 0.5f, true);
		assertEquals("1/0/0", reader.getCurrentPageReference());

		// Back to the first article (from below the quiz's questions, which keep the touches made on them): its
		// cover asks for a push with a fade, which dims both pages halfway
		drag(0.1f, 0.65f, 0.5f, 0.65f, false);
		// The article views are the pager's children: child 0 is the article coming in and child 1
		// is the one being left, and both are checked mid-drag.
		ViewGroup articles = reader.getPagerArticles();
		assertEquals(0.6f, articles.getChildAt(1).getAlpha(), 0.05f);
		assertEquals(0.5f, articles.getChildAt(0).getAlpha(), 0.05f);
		// Let go before halfway: the article comes back; dragged further, the first article comes
		_reader.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis() + 1000, MotionEvent.ACTION_UP, 0.5f * reader.getWidth(), 0.5f * reader.getHeight(), 0));
		idle(1500);
		assertEquals("1/0/0", reader.getCurrentPageReference());
		drag(0.1f, 0.65f, 0.9f, 0.65f, true);
		assertEquals("0/0/0", reader.getCurrentPageReference());
		// Once the drag is complete, the article that came in is fully opaque again.
		assertEquals(1f, articles.getChildAt(0).getAlpha(), 0.01f);
	}

	@Test
	public void spreadIsShownPageByPageInPortraitAndWholeInLandscape() throws Exception {
		ReaderView reader = open(null);
		// One upward swipe from the cover reaches the spread, whose content is wider than the view
		// in portrait.
		drag(0.5f, 0.8f, 0.5f, 0.1f, true);
		LayoutContainer spread = reader.getCurrentLayoutContainer();
		assertTrue(spread.getContentWidth() > spread.getWidth());
		// In portrait a horizontal swipe stays inside the spread and reaches its second page
		// instead of the next article.
		drag(0.9f, 0.5f, 0.1f, 0.5f, true);
		assertEquals("0/1/1", reader.getCurrentPageReference());

		// The same container is checked after rotation. It is now wider than tall, its content
		// fits within one pixel, and the same swipe leaves for article 1.
		RuntimeEnvironment.setQualifiers("+land");
		_sample.controller().configurationChange();
		idle(500);
		assertTrue(spread.getWidth() > spread.getHeight());
		assertTrue(spread.getContentWidth() <= spread.getWidth() + 1);
		assertEquals(View.VISIBLE, spread.getVisibility());
		drag(0.9f, 0.5f, 0.1f, 0.5f, true);
		assertEquals("1/0/0", reader.getCurrentPageReference());
	}

	@Test
	public void farJumpRunsThroughTheThumbnailsOfThePagesBetween() throws Exception {
		ReaderView reader = open(null);
		// A far jump adds a PagerAnimationFrame as the reader's last child. After 2000 ms of idle
		// the frame has been removed and the target page is loaded.
		reader.goToArticlePage(0, 2);
		View frame = reader.getChildAt(reader.getChildCount() - 1);
		assertTrue(frame instanceof PagerAnimationFrame);
		idle(2000);
		assertTrue(frame.getParent() == null);
		assertEquals("0/2/0", reader.getCurrentPageReference());
		assertTrue(reader.getCurrentLayoutContainer().isLoaded());

		// In landscape, where the spread shows whole, back across it to the cover
		RuntimeEnvironment.setQualifiers("+land");
		_sample.controller().configurationChange();
		idle(500);
		reader.goToArticlePage(0, 0);
		idle(2000);
		assertEquals("0/0/0", reader.getCurrentPageReference());
	}

	@Test
	public void goesToALocationAnAnchorAndATableOfContentsEntry() throws Exception {
		// A location passed in the intent decides the first page shown, here the second page of
		// the spread.
		ReaderView reader = open(new PagePositionLocation(0, 1, 1));
		assertEquals("0/1/1", reader.getCurrentPageReference());

		// The "quiz" anchor lies in article 1, on its first page.
		reader.goToAnchor("quiz", true);
		idle(1500);
		assertEquals("1/0/0", reader.getCurrentPageReference());
		// A scene of the spread, in the other article: there, the spread
		reader.goToScene("left", false, true);
		idle(1500);
		assertEquals(0, reader.getCurrentArticleIndex());
		assertEquals(1, reader.getCurrentPageIndex());

		AVEDocument document = reader.getAVEDocument();
		// The first table-of-contents entry points to the cover.
		reader.goToLocation(document.getTocContent().getChildren().get(0).getLocation(), true);
		idle(1500);
		assertEquals("0/0/0", reader.getCurrentPageReference());
		// The spread of the first article, its first page
		int[] reached = reader.goToLocation(document.getTocContent().getChildren().get(0).getChildren().get(0).getLocation(), true);
		idle(1500);
		// The returned array is compared as a whole; its first two values are the article and page
		// that were reached.
		assertArrayEquals(new int[] {0, 1, 4}, reached);
		assertEquals("0/1/0", reader.getCurrentPageReference());
	}

	@Test
	public void pageReferencesAndLocationListenersFollowTheReader() throws Exception {
		ReaderView reader = open(null);
		final List<String> locations = new ArrayList<String>();
		// The listener is registered on the global DispatchListenersManager, which is where the
		// reader sends its location changes.
		DispatchListenersManager.getInstance().addListener(ReaderLocationListener.class, new ReaderLocationListener() {
			@Override
			public void onLocationChanged(PagePositionLocation location, AVEDocument document) {
				locations.add(location.getPath());
			}
		});
		final List<Integer> loaded = new ArrayList<Integer>();
		// Records the index in the article of each page that finishes loading.
		reader.addGlobalPageLoadListener(new ReaderView.PageLoadListener() {
			@Override
			public void currentPageLoaded(LayoutContainer layoutContainer, int articleIndex) {
				loaded.add(layoutContainer.getPageModel().getIndexInArticle());
			}
		});

		drag(0.5f, 0.8f, 0.5f, 0.1f, true);
		drag(0.9f, 0.5f, 0.1f, 0.5f, true);
		assertEquals("0/1/1", reader.getCurrentPageReference());
		assertEquals("0/1/0", reader.getPageReferenceAt(0));
		// The first location reported is the spread's first page and the last is its second, and
		// the first page to load is page 1, the spread.
		assertEquals(new PagePositionLocation(0, 1, 0).getPath(), locations.get(0));
		assertEquals(new PagePositionLocation(0, 1, 1).getPath(), locations.get(locations.size() - 1));
		assertEquals(1, (int) loaded.get(0));
	}

	@Test
	public void documentSettingsAreApplied() throws Exception {
		// The landscape qualifier must be set before open so that the document is laid out in
		// landscape. edit adds pageDisplay by rewriting the exact zoomMax="4" text of
		// document.xml.
		RuntimeEnvironment.setQualifiers("+land");
		_sample.edit("zoomMax=\"4\"", "zoomMax=\"4\" pageDisplay=\"PageDisplayFill\"");
		ReaderView reader = open(null);
		LayoutContainer cover = reader.getCurrentLayoutContainer();
		// The page fills the width and goes on below the screen
		assertEquals(cover.getWidth(), cover.getContentWidth(), 1);
		assertTrue(cover.getContentHeight() > cover.getHeight());

		// Scaling by 10 is clamped at zoomMax 4. Once zoomMax is lowered to 2, a scale by 0.1
		// followed by a scale by 10 ends at 2 instead of 4.
		GestureEngine well = reader.getPagerArticles().getPagerLayoutEventWell();
		assertEquals(GestureEngine.GestureResult.Handled, well.scale(100, 100, 10f));
		assertEquals(4, cover.getScale(), 0.001);
		reader.getAVEDocument().getReaderSettings().setZoomMax(2);
		well.scale(100, 100, 0.1f);
		well.scale(100, 100, 10f);
		assertEquals(2, cover.getScale(), 0.001);
	}

	@Test
	public void orientationIsLockedAndReleased() throws Exception {
		ReaderView reader = open(null);
		Activity activity = _sample.controller().get();
		// The requested orientation goes from unspecified to portrait when locked, stays portrait
		// through a page swipe, and returns to unspecified when released.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		reader.requestOrientationLock();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		drag(0.5f, 0.8f, 0.5f, 0.1f, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		reader.releaseOrientationLock();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void resultOfAnElementScreenIsReplayedAsItsAction() throws Exception {
		ReaderView reader = open(null);
		AveActionGoToMarker marker = new AveActionGoToMarker();
		marker.setMarkerId("quiz");
		// The result uses request code 1 and RESULT_OK and carries a goToMarker action under
		// EXTRA_RESULT_AVEACTION. The reader runs that action, so it lands on the quiz at 1/0/0.
		shadowOf(_sample.controller().get()).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT_AVEACTION", marker));
		idle(1500);
		assertEquals("1/0/0", reader.getCurrentPageReference());
	}

	@Test
	public void backClosesTheReaderAndReleasesIt() throws Exception {
		ReaderView reader = open(null);
		final boolean[] told = new boolean[1];
		DispatchListenersManager.getInstance().addListener(ReaderDispatchListener.class, new ReaderDispatchListener() {
			@Override
			public void onReaderEvent() {
				told[0] = true;
			}
		});
		// Back only marks the activity as finishing; the lifecycle is then walked to destroy by
		// hand, which is when the ReaderDispatchListener is told and the views are emptied.
		_sample.controller().get().onBackPressed();
		assertTrue(_sample.controller().get().isFinishing());
		_sample.controller().pause().stop().destroy();
		assertTrue(told[0]);
		assertEquals(0, reader.getChildCount());
		assertEquals(0, reader.getPagerArticles().getChildCount());
		assertFalse(DispatchListenersManager.getInstance() == null);
	}

	@Test
	public void pdfIssueOpensWithItsPagesAndAMissingIssueIsRefused() throws Exception {
		// A second issue folder is built by hand: a copy of the sample PDF and a one-page
		// document.xml that names it.
		File pdf = _sample.newFolder("pdf");
		Files.copy(new File(_sample.root(), "sample.pdf").toPath(), new File(pdf, "sample.pdf").toPath());
		Files.write(new File(pdf, "document.xml").toPath(), "<document title=\"PDF\" pdf=\"sample.pdf\" pageCount=\"1\" width=\"300\" height=\"400\"/>".getBytes("UTF-8"));
		// start returns either the intent it built or the exception it met, hence the cast here
		// and the instanceof check for the missing "unknown" issue below.
		assertEquals(Constants.AVEDocumentType.AVEDocumentTypePdf, ((Intent) SampleReader.start(_sample.factory("pdf"))).getSerializableExtra(ReaderFactory.EXTRA_DOCUMENT_TYPE));
		ReaderView reader = _sample.open(_sample.factory("pdf"));
		assertEquals(1, reader.getAVEDocument().getArticles().size());
		// The page of a PDF issue has a background PDF element as its first layout element.
		assertTrue(reader.getCurrentLayoutContainer().getLayoutElements().get(0) instanceof LEBackgroundPDF);
		assertTrue(reader.getCurrentLayoutContainer().isLoaded());

		assertTrue(SampleReader.start(_sample.factory("unknown")) instanceof FileNotFoundException);
	}
}
