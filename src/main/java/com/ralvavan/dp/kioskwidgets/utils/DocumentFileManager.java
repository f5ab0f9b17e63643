/*
 * Tracks each download by identifier in a pending list from the moment downloadFile accepts it
 * until the task's postExecute, and turns filenames into paths under a directory fixed when the
 * first instance is built. downloadFile refuses an empty or already pending identifier, and the
 * background task skips the network entirely when the target file already exists. documentFilePath
 * and documentFileExist only resolve and check paths; they do not consult the pending list.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.kioskwidgets.model.DocumentFileItem;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Singleton that downloads documents into the external cache directory (or the internal cache
 * directory when external storage is unavailable), one at a time on a shared
 * single-thread executor.
 */
public class DocumentFileManager {
    
    /**
     * Directory prefix ending with a separator; stays null until an instance is created with a
     * non-null context.
     */
    public static String DOCUMENT_PATH_DIR = null;

    private static DocumentFileManager _instance;
    
    private Context _context;
    /**
     * Static, so every download from every instance goes through the same executor.
     */
    private static IExecutor _executor = new SingleThreadExecutor();
    /**
     * Identifiers with a queued or running download; added before submission and removed in
     * postExecute.
     */
    private List<String> _pendingIdentifiers = new ArrayList<String>();
    
    /**
     * Holds only the most recently submitted task.
     */
    private Task<DocumentFileItem, Void> _task;

    private DocumentFileManager(Context context) {
        if (context != null) {
            _context = context;

            // Set once, from the first non-null context. If the external cache is unavailable,
            // getExternalCacheDir() returns null and the internal cache directory is used instead.
            if (DOCUMENT_PATH_DIR == null) {
                File cacheDir = _context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = _context.getCacheDir();
                }
                DOCUMENT_PATH_DIR = cacheDir.getAbsolutePath() + File.separator;
            }

        }

    }

    public static DocumentFileManager getInstance(Context context) {
        if (_instance == null) {
            // Built only once, so a null context on the first call leaves _context and
            // DOCUMENT_PATH_DIR unset for later callers too.
            _instance = new DocumentFileManager(context);
        }

        return _instance;
    }

    public String documentFilePath(String filename) {
        // Returns "" for a null or empty filename instead of the bare directory path.
        String result = "";

        if (!TextUtils.isEmpty(filename)) {
            result = DOCUMENT_PATH_DIR + filename;
        }

        return result;
    }

    public boolean documentFileExist(String filename) {
        boolean result = false;

        if (!TextUtils.isEmpty(filename)) {
            String filePath = documentFilePath(filename);
            File file = new File(filePath);
            // True as soon as the file exists on disk, regardless of whether its identifier is
            // still pending.
            if (file != null && file.exists())
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isPendingDownload(String identifier) {
        // An empty identifier reports as pending, matching downloadFile's refusal of it.
        return TextUtils.isEmpty(identifier) || _pendingIdentifiers.contains(identifier);
    }

    public boolean downloadFile(String identifier, String documentUrl, String documentFilename) {
        // True means the identifier passed these checks; with an empty URL or filename
        // downloadFileInTask schedules nothing, yet true is still returned.
        if (!TextUtils.isEmpty(identifier) && !_pendingIdentifiers.contains(identifier)) {
            downloadFileInTask(identifier, documentUrl, documentFilename);
            return true;
        } else {
            return false;
        }
    }

    private void downloadFileInTask(String identifier, String documentUrl, String documentFilename) {
        if (!TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(documentUrl) && !TextUtils.isEmpty(documentFilename)) {
            DocumentFileItem item = new DocumentFileItem(identifier, documentUrl, documentFilename);

            // Marked pending before submission so a second downloadFile call for the same
            // identifier is refused even before the task starts.
            _pendingIdentifiers.add(item.getIdentifier());

            _task = new Task<DocumentFileItem, Void>(item) {
                @Override
                public Void doInBackground() {
                    try {
                        URL url = new URL(_data.getURL());

                        File file = new File(DOCUMENT_PATH_DIR + _data.getFileName());

                        // An existing file is kept as is and never downloaded again, even if the
                        // URL differs.
                        if (!file.exists()) {
                            URLConnection ucon = url.openConnection();
                            InputStream is = ucon.getInputStream();
                            BufferedInputStream bis = new BufferedInputStream(is);

                            // The whole response is read into memory byte by byte before the file
                            // is opened for writing; 50 is only the initial capacity, which grows
                            // as needed.
                            ByteArrayBuffer baf = new ByteArrayBuffer(50);
                            int current = 0;
                            while ((current = bis.read()) != -1) {
                                baf.append((byte) current);
                            }

                            FileOutputStream fos = new FileOutputStream(file);

                            fos.write(baf.toByteArray());
                            fos.close();

                            bis.close();
                            is.close();
                        }

                    } catch (IOException e) {
                        // A failure returns the same null as success, so postExecute cannot tell
                        // them apart.
                        return null;
                    }

                    return null;
                }

                @Override
                public void postExecute(Void result) {

                    // Frees the identifier so the same document can be requested again.
                    _pendingIdentifiers.remove(_data.getIdentifier());

                }
            };

            _task.executeOnExecutor(_executor);
        }
    }

}
