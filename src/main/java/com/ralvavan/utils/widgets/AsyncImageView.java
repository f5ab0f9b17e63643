/*
 * Loads the image at the set URL on a two-thread pool and shows it on the main thread through
 * SafeHandler. Each download is kept as a file in ImageLoader.CACHE_SDCARD_DIR_PATH, named by
 * ImageSDCache.getFileNameFromUrl applied to getBitmapIdentifier, so a later reload reads that
 * file instead of the network. When that folder path is null, the image is decoded straight from
 * the stream and nothing is kept.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ImageSDCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An image view that shows the image of a URL, loaded off the main thread and kept in the image
 * folder (ImageLoader.CACHE_SDCARD_DIR_PATH) under the name of its bitmap identifier, so that a
 * later load, or a reader of that folder, finds it there.
 */
public class AsyncImageView extends ImageView {

    /**
     * Shared by every view, so at most two images load at once; further loads wait in its queue.
     */
    private static final Executor sExecutor = Executors.newFixedThreadPool(2);

    /**
     * Read again when a load ends, so a result for an older URL is not shown.
     */
    private String _url;

    public AsyncImageView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        _url = url;
    }

    /**
     * @return The name an image is kept under: its URL (its id when it has no URL), with the
     *         processor that changed it.
     */
    public static String getBitmapIdentifier(String url, String id, ImageProcessor imageProcessor) {
        // For example, url "a" with a processor of class P gives "a#P"; an empty url falls back to
        // id.
        String identifier = TextUtils.isEmpty(url) ? id : url;
        return imageProcessor == null ? identifier : identifier + "#" + imageProcessor.getClass().getSimpleName();
    }

    /**
     * Loads the image of the URL, from the image folder when it is there, else from the network
     * into the folder, then shows it.
     */
    public void reload() {
        // Copied to a final local, so the background load uses the URL current at call time even
        // if setUrl changes _url meanwhile.
        final String url = _url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                SafeHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap, from a failed download or decode, leaves the current
                        // image in place. The URL check stops a slow, older load from replacing a
                        // newer one.
                        if (bitmap != null && url.equals(_url)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        // The file name comes from the identifier for this URL alone, with no id and no processor.
        File file = ImageLoader.CACHE_SDCARD_DIR_PATH == null ? null
                : new File(ImageLoader.CACHE_SDCARD_DIR_PATH, ImageSDCache.getFileNameFromUrl(getBitmapIdentifier(url, null, null)));
        try {
            if (file == null) {
                InputStream input = new URL(url).openStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            }
            // An existing file is taken as complete, since data is first written to a temporary
            // file and only then renamed into place.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                // The temporary file sits in the same folder, so renameTo stays within one file
                // system.
                File temp = File.createTempFile(file.getName() + ".part", ".tmp", file.getParentFile());
                try {
                    InputStream input = new URL(url).openStream();
                    OutputStream output = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        // The loop stops at the first read that returns zero or less; read returns
                        // -1 at the end of the stream.
                        for (int read; (read = input.read(buffer)) > 0; ) {
                            output.write(buffer, 0, read);
                        }
                    } finally {
                        input.close();
                        output.close();
                    }
                    // A failed rename is accepted if the target now exists, for example when
                    // another load wrote it meanwhile.
                    if (!temp.renameTo(file) && !file.exists()) {
                        throw new IOException("Could not move " + temp + " to " + file);
                    }
                } finally {
                    // Runs in every case; after a successful rename the temporary name no longer
                    // exists, so this only clears leftovers.
                    temp.delete();
                }
            }
            // decodeFile returns null for data it cannot decode, which reload treats as no image.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (IOException e) {
            if (file != null) {
                // On an I/O failure the cached file is deleted, so the next load downloads it
                // again.
                file.delete();
            }
            return null;
        }
    }
}
