/*
 * Checks that the view maps a chosen rectangle of its image onto its own bounds, then animates to
 * another matrix. A controller with an already finished data source supplies a 200 x 100 bitmap
 * without any fetch. The view is laid out at 100 x 100 inside an activity. The main looper is
 * advanced by hand so that layout, image delivery and the animation run within the test.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.components.DeferredReleaser;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.ralvavan.dp.reader.SampleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TransformableSimpleDraweeViewTest {

    /** Hands a ready bitmap to the drawee, as Fresco's pipeline does once an image is decoded. */
    static class ReadyImageController extends AbstractDraweeController<Bitmap, ImageInfo> {
        final Bitmap bitmap;

        ReadyImageController(Bitmap bitmap) {
            // Results reach the controller through the UI-thread executor, on the main looper that
            // the test advances; the id is "image" and there is no caller context.
            super(DeferredReleaser.getInstance(), UiThreadImmediateExecutorService.getInstance(), "image", null);
            this.bitmap = bitmap;
        }

        @Override
        protected DataSource<Bitmap> getDataSource() {
            // An immediate data source is already finished, with the bitmap as its result.
            return DataSources.immediateDataSource(bitmap);
        }

        @Override
        protected Drawable createDrawable(Bitmap image) {
            return new BitmapDrawable(null, image);
        }

        @Override
        protected ImageInfo getImageInfo(Bitmap image) {
            // Reports the bitmap's own size, 200 x 100, at full quality and with rotation 0.
            return new CloseableStaticBitmap(image, SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0);
        }

        @Override
        protected void releaseImage(Bitmap image) {
        }

        @Override
        protected void releaseDrawable(Drawable drawable) {
        }

        @Override
        public boolean isSameImageRequest(DraweeController other) {
            return other == this;
        }
    }

    /**
     * Maps the x, y pairs in place and returns the same array, so the values passed in are
     * overwritten.
     */
    private static float[] map(Matrix matrix, float... points) {
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void imageIsMappedToARectangleAndTheChangeAnimated() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SampleReader.startImagePipeline(activity);

        TransformableSimpleDraweeView view = new TransformableSimpleDraweeView(activity);
        view.setController(new ReadyImageController(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = 30;
        params.topMargin = 10;
        root.addView(view, params);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric keeps the window hidden: the view is told that it shows, so that Fresco loads
        view.onVisibilityAggregated(true);

        // The middle square of the 200 x 100 image fills the view
        view.setTransformToRect(new RectF(50, 0, 150, 100), Matrix.ScaleToFit.FILL);
        // FILL stretches the 100 x 100 source square onto the 100 x 100 view, so the matrix is a
        // shift of -50 in x only: 50 goes to 0, 150 goes to 100, and y is unchanged.
        assertArrayEquals(new float[] {0, 0, 100, 100}, map(view.getTransform(), 50, 0, 150, 100), 0.01f);

        // Animated back to the whole image
        view.animateTransform(new Matrix(), new LinearInterpolator(), 200);
        // 300 ms runs past the 200 ms duration, so the animation has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With the identity matrix as the target, the point 50, 0 ends where it started; before
        // the animation it mapped to 0, 0.
        assertArrayEquals(new float[] {50, 0}, map(view.getTransform(), 50, 0), 0.01f);
    }
}
