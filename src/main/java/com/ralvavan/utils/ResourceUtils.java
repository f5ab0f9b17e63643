package com.ralvavan.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files packed with the code.
 */
public class ResourceUtils {

    /**
     * Opens a class-path resource (a path from the class-path root, e.g. "com/x/file.xml") through
     * the class loader of the given class, or, when the class path lacks it, the asset of that path.
     *
     * @return the stream, or null when neither exists
     */
    public static InputStream getInputStream(Context context, Class<?> loaderClass, String path) {
        // When both the class path and the assets hold the path, the class path wins. The caller
        // closes the returned stream.
        InputStream stream = loaderClass.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            try {
                // A missing asset throws here, and it becomes null like a missing resource.
                stream = context.getAssets().open(path);
            } catch (IOException e) {
                stream = null;
            }
        }
        return stream;
    }
}
