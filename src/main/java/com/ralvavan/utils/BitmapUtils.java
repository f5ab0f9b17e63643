/*
 * Decodes image files sampled down to a size limit, reads bitmaps from a stream factory or from
 * assets, draws a blurred shadow around a bitmap, and measures a bitmap's memory. Both
 * getOptimizedBitmap overloads rely on sampleSize, which first reads only the image's bounds from
 * the file path and then leaves the options ready for a full decode.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding and effects.
 */
public class BitmapUtils {

    /**
     * Decodes the image file sampled down (by powers of two) so that neither side exceeds maxSize;
     * maxSize of 0 or less decodes it whole.
     *
     * @param options decode options; its sample size and bounds flag are set here
     */
    public static Bitmap getOptimizedBitmap(String path, int maxSize, BitmapFactory.Options options) {
        options.inSampleSize = sampleSize(path, maxSize, options);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same as getOptimizedBitmap(path, ...), decoding the given stream of that file.
     */
    public static Bitmap getOptimizedBitmap(String path, InputStream inputStream, int maxSize, BitmapFactory.Options options) {
        // The bounds come from the file at path, not from the stream, so the stream is expected to
        // hold that same image and still be at its start.
        options.inSampleSize = sampleSize(path, maxSize, options);
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * @return a new bitmap with the image in the middle and a blurred shadow of the given colour in
     * the margins given by padding
     */
    public static Bitmap addAllAroundShadow(Bitmap bitmap, Rect padding, int shadowColor) {
        if (bitmap == null) {
            return null;
        }
        // The result is larger by the margins: a 100x50 bitmap with 10 on every side gives 120x70.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + padding.left + padding.right,
                bitmap.getHeight() + padding.top + padding.bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The blur radius is the smallest margin, so the shadow fits on every side; it is kept at
        // 1 or more because BlurMaskFilter needs a positive radius. Margins of 4, 6, 2 and 8 give
        // a radius of 2.
        int blur = Math.max(1, Math.min(Math.min(padding.left, padding.right), Math.min(padding.top, padding.bottom)));
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        // The rectangle sits exactly under the image, so only its blurred spread shows in the
        // margins once the bitmap is drawn over it.
        canvas.drawRect(padding.left, padding.top, padding.left + bitmap.getWidth(), padding.top + bitmap.getHeight(), shadowPaint);
        canvas.drawBitmap(bitmap, padding.left, padding.top, null);
        return result;
    }

    /**
     * @return the memory the bitmap holds, in bytes
     */
    public static long getAllocationByteCount(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // From KitKat the allocation can be larger than the pixels in use, as when a bitmap reuses
        // a bigger one's memory; earlier releases only give the byte count.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
    }

    /**
     * Decodes an image file of plain (not crypted) content or, when no such file exists, the asset
     * of that path.
     *
     * @return the bitmap, or null when neither can be decoded
     */
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path) {
        InputStream inputStream = InputStreamFactory.getInstance().createInputStream(path);
        try {
            // Null from the factory means it gives no stream for this path, so the asset of the
            // same path is opened; an asset that cannot be opened throws IOException and the
            // method returns null.
            if (inputStream == null) {
                inputStream = context.getAssets().open(path);
            }
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // closed anyway
                }
            }
        }
    }

    private static int sampleSize(String path, int maxSize, BitmapFactory.Options options) {
        int sampleSize = 1;
        if (maxSize > 0) {
            // Reads only the width and height into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Doubles until the longer side divided by the sample fits: a 4000x3000 image with
            // maxSize 1000 goes 1, 2, 4 and stops at 4, since 4000/4 is 1000.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }
        // Reset on every path, even with no size limit, so the caller's decode returns pixels
        // rather than bounds only.
        options.inJustDecodeBounds = false;
        return sampleSize;
    }
}
