package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.find;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.codesrousseau.camera.DeviceCameraActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.gallery.GalleryController;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBar;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The screens the reader opens over the sample issue: the gallery, its full screen images and
 * details, the guided reading and its reflow, the clipping tool and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

	@Rule
	public SampleReader _sample = new SampleReader();

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		SampleReader.drag(view, fromX, fromY, toX, toY, true);
	}

	/** Chooses an item of the reader's menu and gives the screen it starts. */
	private Intent chooseMenuItem(String title) {
		_sample.choose(title);
		return shadowOf(_sample.controller().get()).getNextStartedActivity();
	}

	/** Opens the gallery from the reader's menu. */
	private GalleryActivity openGallery() throws Exception {
		_sample.open();
		Intent intent = chooseMenuItem("Gallery");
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

		// A drag on the thumbnails moves the groups with them; let go, they settle on the next image
		SampleReader.drag(thumbnails, 0.9f, 0.5f, 0.5f, 0.5f, false);
		assertTrue(thumbnails.getScrollX() > 0);
		assertEquals(thumbnails.getScrollX(), groups.getScrollX());
		drag(thumbnails, 0.9f, 0.5f, 0.1f, 0.5f);
		assertEquals(thumbnails.getChildAt(1).getLeft(), thumbnails.getScrollX());
		assertEquals(thumbnails.getScrollX(), groups.getScrollX());
		assertEquals(1, controller.getCurrentImageIndex());

		// Flung back and caught at once, the strip stays under the finger that holds it
		float width = thumbnails.getWidth();
		long time = SystemClock.uptimeMillis();
		touch(thumbnails, time, time, MotionEvent.ACTION_DOWN, 0.1f * width);
		for (int step = 1; step <= 3; step++) {
			touch(thumbnails, time, time + 10 * step, MotionEvent.ACTION_MOVE, (0.1f + 0.2f * step) * width);
		}
		touch(thumbnails, time, time + 40, MotionEvent.ACTION_UP, 0.9f * width);
		touch(thumbnails, time + 40, time + 40, MotionEvent.ACTION_DOWN, 0.5f * width);
		touch(thumbnails, time + 40, time + 50, MotionEvent.ACTION_MOVE, 0.6f * width);
		int held = thumbnails.getScrollX();
		idle(1000);
		assertEquals(held, thumbnails.getScrollX());
		touch(thumbnails, time + 40, time + 1000, MotionEvent.ACTION_UP, 0.6f * width);
		idle(1000);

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

	private static void touch(View view, long down, long time, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, view.getHeight() / 2f, 0));
	}

	@Test
	public void fullScreenImagesAreSwipedPannedZoomedAndGoBackToTheGallery() throws Exception {
		GalleryActivity gallery = openGallery();
		find(gallery.getWindow().getDecorView(), "Full screen").performClick();
		endAnimations(gallery.getWindow().getDecorView());
		Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(LEImageListFullScreenActivity.class.getName(), intent.getComponent().getClassName());
		LEImageListFullScreenActivity fullScreen = Robolectric.buildActivity(LEImageListFullScreenActivity.class, intent).setup().get();
		idle(1000);
		View content = fullScreen.getWindow().getDecorView();
		EventWellLayout well = find(content, EventWellLayout.class).get(0);
		Pager pager = find(content, Pager.class).get(0);
		assertEquals(0, pager.getCurrentPage());
		assertNotNull(((ImagesCollectionItem) pager.getChildAt(0)).getLEImage().getPanZoomImageViewEventWell().getDrawable());

		// A swipe goes to the next image
		drag(well, 0.9f, 0.5f, 0.1f, 0.5f);
		assertEquals(1, pager.getCurrentPage());
		assertEquals(1, GalleryController.getInstance().getCurrentIndex());

		// Zoomed in, a drag pans the image and leaves the pager where it is
		ImagesCollectionItem item = (ImagesCollectionItem) pager.getChildAt(1);
		float[] zoomed = new float[9];
		item.getLEImage().getPanZoomImageViewEventWell().getImageMatrix().getValues(zoomed);
		float fitted = zoomed[Matrix.MSCALE_X];
		item.getPanZoomImageViewEventWell().scale(well.getWidth() / 2, well.getHeight() / 2, 3f);
		item.getLEImage().getPanZoomImageViewEventWell().getImageMatrix().getValues(zoomed);
		assertEquals(3 * fitted, zoomed[Matrix.MSCALE_X], 0.01f);
		drag(well, 0.5f, 0.5f, 0.9f, 0.5f);
		float[] panned = new float[9];
		item.getLEImage().getPanZoomImageViewEventWell().getImageMatrix().getValues(panned);
		assertTrue(panned[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X]);
		assertEquals(1, pager.getCurrentPage());

		// A tap shows the navigation bar, another hides it
		GalleryNavigationBar bar = find(content, GalleryNavigationBar.class).get(0);
		tap(well, 100, 100);
		idle(500);
		assertEquals(View.VISIBLE, bar.getVisibility());
		tap(well, 100, 100);
		idle(500);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// A double tap goes back to the gallery, which stays open on the image shown
		tap(well, 100, 100);
		idle(100);
		tap(well, 100, 100);
		idle(500);
		assertTrue(fullScreen.isFinishing());
		shadowOf(gallery).receiveResult(intent, Activity.RESULT_CANCELED, null);
		idle(100);
		assertTrue(!gallery.isFinishing());
		assertEquals(1, GalleryController.getInstance().getCurrentImageIndex());
	}

	@Test
	public void detailScreenGivesBackTheIndexOfItsImage() throws Exception {
		GalleryActivity gallery = openGallery();
		find(gallery.getWindow().getDecorView(), "Details").performClick();
		endAnimations(gallery.getWindow().getDecorView());
		Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(0, intent.getIntExtra("ExtraDiaporamaIndex", -1));
		ActivityController<GalleryDetailActivity> detail = Robolectric.buildActivity(GalleryDetailActivity.class, intent).setup();
		idle(100);
		find(detail.get().getWindow().getDecorView(), "Red disc");
		// A fling to the left shows the next image
		drag(find(detail.get().getWindow().getDecorView(), ImageView.class).get(0), 0.9f, 0.5f, 0.1f, 0.5f);
		find(detail.get().getWindow().getDecorView(), "Blue square");
		detail.get().onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
		assertEquals(1, shadowOf(detail.get()).getResultIntent().getIntExtra("ExtraDiaporamaIndex", -1));
		assertEquals(1, GalleryController.getInstance().getCurrentImageIndex());
	}

	@Test
	public void guidedReadingGoesFromSceneToSceneOfTheSpreadAndItsTextIsLeftByTheTitleBar() throws Exception {
		ReaderView reader = _sample.open();
		Glasspane glasspane = _sample.controller().get().getGlasspane();
		View detectorBar = glasspane.getBarByFeatureID(10).getView();
		// The spread has two scenes on its first page: the detector bar; back on the cover, which has none, no bar
		reader.goToArticlePage(0, 1);
		idle(1500);
		assertTrue(detectorBar.isShown());
		reader.goToArticlePage(0, 0);
		idle(1500);
		assertTrue(!detectorBar.isShown());
		reader.goToArticlePage(0, 1);
		idle(1500);

		// Its button: the first scene, the disc, across the screen
		find(detectorBar, "Guided reading").performClick();
		idle(1500);
		LayoutContainer page = reader.getCurrentLayoutContainer();
		assertEquals(0, page.getPageHorizontalPadding() - page.getScrollX() + 0.05 * page.getContentWidth(), 1);
		assertEquals(page.getWidth(), 0.2 * page.getContentWidth(), 1);
		View navigationBar = glasspane.getBarByFeatureID(11).getView();
		assertTrue(navigationBar.isShown() && !detectorBar.isShown());
		assertTrue(!find(navigationBar, "Previous").isEnabled() && find(navigationBar, "Next").isEnabled());
		find(navigationBar, "Next").performClick();
		idle(1500);
		assertTrue(find(navigationBar, "Previous").isEnabled() && !find(navigationBar, "Next").isEnabled());

		// Text: the article's title across the bottom, and the popup above the scene reached, centred on it, its arrow down
		find(navigationBar, "Text").performClick();
		idle(1500);
		View title = find(reader, "Discover");
		View popup = (View) find(reader, "Leave the guided reading").getParent().getParent();
		assertEquals(reader, popup.getParent());
		double zoneTop = page.getPageVerticalPadding() - page.getScrollY() + 0.5 * page.getContentHeight();
		double zoneLeft = page.getPageHorizontalPadding() - page.getScrollX() + 0.05 * page.getContentWidth();
		assertEquals(zoneTop, popup.getTop() + popup.getHeight(), 1);
		assertTrue(popup.getLeft() >= zoneLeft - 1 && popup.getRight() <= zoneLeft + 0.4 * page.getContentWidth() + 1);

		// The title bar's button leaves the guided reading: the page whole, no bar, no popup
		((ViewGroup) title.getParent().getParent()).getChildAt(1).performClick();
		idle(500);
		assertTrue(!reader.getAVEDocument().getReaderSettings().isGuidedNavigationActivated());
		assertEquals(0, page.getScrollY());
		assertTrue(!title.isShown() && popup.getParent() == null && !glasspane.isShown());
	}

	@Test
	public void regionClippedFromThePageBecomesThePictureOfTheElementUnderIt() throws Exception {
		ReaderView reader = _sample.open();
		LEImage cover = (LEImage) reader.getCurrentLayoutContainer().getChildrenCollection().get("cover-image");
		ClippingToolActivity tool = Robolectric.buildActivity(ClippingToolActivity.class, chooseMenuItem("Screenshot")).setup().get();
		idle(100);
		ImageView page = find(tool.getWindow().getDecorView(), ImageView.class).get(0);
		View regionView = ((ViewGroup) page.getParent()).getChildAt(1);
		// A region in the middle of the cover's image, 40% of the page wide and 20% high
		drag(regionView, 0.3f, 0.2f, 0.7f, 0.4f);
		find(tool.getWindow().getDecorView(), "Clip").performClick();
		assertTrue(tool.isFinishing());
		endAnimations(reader);
		idle(1500);
		Bitmap picture = ((BitmapDrawable) find(cover, ImageView.class).get(0).getDrawable()).getBitmap();
		float[] scale = new float[9];
		page.getImageMatrix().getValues(scale);
		assertEquals(0.4f * regionView.getWidth() / scale[Matrix.MSCALE_X], picture.getWidth(), 2);
		assertEquals(0.2f * regionView.getHeight() / scale[Matrix.MSCALE_Y], picture.getHeight(), 2);
	}

	@Test
	public void photoTakenForAnImageElementReplacesItsPicture() throws Exception {
		ReaderView reader = _sample.open();
		// A tap on the cover's lower image asks for a photo for it
		LEImage cover = (LEImage) reader.getCurrentLayoutContainer().getChildrenCollection().get("cover-text");
		_sample.tap(cover);
		ActivityController<CameraCaptureActivity> camera = Robolectric.buildActivity(CameraCaptureActivity.class,
				shadowOf(_sample.controller().get()).getNextStartedActivity()).setup();
		// The device's camera takes the photo asked for
		Intent photoRequest = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		Activity device = Robolectric.buildActivity(DeviceCameraActivity.class, new Intent(photoRequest)).setup().get();
		shadowOf(camera.get()).receiveResult(photoRequest, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
		assertTrue(camera.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());

		// Back in the reader, the element shows the photo, cut to its portrait ratio
		_sample.controller().pause().resume();
		idle(1500);
		Bitmap picture = ((BitmapDrawable) find(cover, ImageView.class).get(0).getDrawable()).getBitmap();
		assertEquals(3, (double) picture.getWidth() / picture.getHeight(), 0.05);
	}

	/** Runs the view animations under a view to their end, as the frames of a screen would. */
	private static void endAnimations(View root) {
		long now = AnimationUtils.currentAnimationTimeMillis();
		for (View view : find(root, View.class)) {
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.getTransformation(now, new Transformation());
				animation.getTransformation(now + animation.computeDurationHint() + 1, new Transformation());
			}
		}
		idle(100);
	}
}
