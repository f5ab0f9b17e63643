/*
 * Keeps a process-wide map from cover keys to image URLs from KioskKitController, loaded once from
 * a private SharedPreferences file in the constructor and written back only when save is called.
 * Keys are built by getCoverID from an Issue, Title or Source id, its version (left empty for
 * titles) and the requested width and height, with '*' separators. getCoverURL returns a cached
 * URL or, on a miss, asks the kiosk kit controller and stores the answer; for issues and sources
 * it also drops cached keys for the same id under another version. Two static helpers build shadow
 * image processors with a fixed translucent black colour.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.RightBottomShadowImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CoverManager {

    /**
     * Preferences file whose keys are cover keys and whose values are the cached URLs.
     */
    private static final String PREFS_NAME = "CoverSharedPreferences";

    /**
     * Created by the first getInstance call; the context passed on later calls is ignored.
     */
    private static CoverManager sInstance;
    private KioskKitController _kkController;
    private Context _context;
    private Map<String, String> _coversURL;
    /**
     * Shared builder reset with setLength(0) on each getCoverID call; toString returns a new
     * String, so earlier keys are not affected.
     */
    private StringBuilder _coverIDBuilder;

    public static CoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }

        return sInstance;
    }

    private CoverManager(Context context) {
        _context = context;
        _coversURL = new HashMap<String, String>();
        _coverIDBuilder = new StringBuilder();
        _kkController = KioskKitController.getInstance(context);
        load();
    }

    public String getCoverURL(Object value, Point specsImage) {
        return getCoverURL(value, specsImage, getCoverID(value, specsImage));
    }

    public String getCoverURL(Object value, Point specsImage, String id) {
        // A hit returns immediately without contacting the kiosk kit controller, even if the
        // stored URL is an empty string.
        String coverURL = _coversURL.get(id);
        if (coverURL == null) {
            // Returned, and not cached, when the object has no id or is not an Issue, Title or
            // Source.
            coverURL = "";
            if (value instanceof Issue) {
                Issue issue = (Issue) value;
                if (issue == null || issue.getId() == null) {
                    return coverURL;
                }
                coverURL = _kkController.getImageUrl(issue.getCoverId(), specsImage);
                _coversURL.put(id, coverURL);

                //Remove all URL which starts with the same issue id but different version number
                Iterator<Entry<String, String>> iterator = _coversURL.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> entry = iterator.next();

                    // Example: issue "42" version 3 at 200x300 is stored as "42*3*200300"; this
                    // loop then removes "42*2*200300" but keeps "42*3*100150" and the new entry,
                    // since both contain "*3*".
                    if (entry.getKey().startsWith(issue.getId()) && !entry.getKey().contains("*" + issue.getVersion() + "*")) {
                        iterator.remove();
                    }
                }
            } else if (value instanceof Title) {
                Title title = (Title) value;
                if (title == null || title.getId() == null) {
                    return coverURL;
                }
                // Title keys carry no version, so no pruning is done for titles.
                coverURL = _kkController.getUrlForImageTitleWithId(title.getId(), specsImage);
                _coversURL.put(id, coverURL);

            } else if (value instanceof Source) {
                Source source = (Source) value;
                if (source == null || source.getId() == null) {
                    return coverURL;
                }
                // Uses the first entry of the image list; an empty list throws
                // IndexOutOfBoundsException.
                coverURL = _kkController.getImageUrl(source.getImageList().get(0), specsImage);
                _coversURL.put(id, coverURL);

                //Remove all URL which starts with the same source id but different version number
                Iterator<Entry<String, String>> iterator = _coversURL.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> entry = iterator.next();

                    if (entry.getKey().startsWith(source.getId()) && !entry.getKey().contains("*" + source.getVersion() + "*")) {
                        iterator.remove();
                    }
                }
            }
        }
        return coverURL;
    }

    /**
     * Caches an arbitrary image under a caller-supplied key, with no version pruning and no check
     * on value.
     */
    public String getImageURL(String value, Point imageSpecs, String id) {
        String coverURL = _coversURL.get(id);
        if (coverURL == null) {
            coverURL = _kkController.getImageUrl(value, imageSpecs);
            _coversURL.put(id, coverURL);
        }
        return coverURL;
    }

    /**
     * Lookup only; returns null when the key is not cached and never fetches.
     */
    public String getCoverURL(String id) {
        return _coversURL.get(id);
    }

    /*
     * Beware, the object must be an Issue, a Title or a Source !
     */
    public String getCoverID(Object value, Point specsImage) {

        // Example: a Title with id "7" at Point(200, 300) gives "7**200300"; width and height are
        // appended with no separator between them.
        if (value instanceof Issue) {
            Issue issue = (Issue) value;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(issue.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(issue.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(specsImage.x);
            _coverIDBuilder.append(specsImage.y);
        } else if (value instanceof Title) {
            Title title = (Title) value;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(title.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(specsImage.x);
            _coverIDBuilder.append(specsImage.y);

        } else if (value instanceof Source) {
            Source source = (Source) value;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(source.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(source.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(specsImage.x);
            _coverIDBuilder.append(specsImage.y);
        }

        return _coverIDBuilder.toString();
    }

    /*
     * Return only if there is one. Else return null
     */
    public String getAvailableCoverId(String startOfId) {
        // When several keys share the prefix, the one returned is whichever the HashMap iteration
        // reaches last, so no particular match is guaranteed.
        String availableCoverId = null;
        for (String id : _coversURL.keySet()) {
            if (id.startsWith(startOfId)) {
                availableCoverId = id;
            }
        }
        return availableCoverId;
    }

    public boolean containsCoverURL(String id) {
        return _coversURL.containsKey(id);
    }

    public void save() {
        // Writes every cached entry; commit is synchronous, so the write happens on the calling
        // thread.
        SharedPreferences sharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String id : _coversURL.keySet()) {
            editor.putString(id, _coversURL.get(id));
        }
        editor.commit();
    }

    public void load() {
        SharedPreferences sharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPreferences.getAll();
        for (String id : allEntries.keySet()) {
            // The cast assumes every value in this file is a String, as save writes them.
            String URL = (String) allEntries.get(id);
            _coversURL.put(id, URL);
        }
    }

    public static ImageProcessor buildShadowImageProcessor(Context context) {
        ShadowImageProcessor shadow = new ShadowImageProcessor();
        // Shadow of 4 dp converted to pixels, in black with alpha 120 out of 255.
        shadow.setShadowSize(DensityUtils.dpToPx(4));
        shadow.setShadowColor(Color.argb(120, 0, 0, 0));
        return shadow;
    }

    public static ImageProcessor buildRightBottomShadowImageProcessor(Context context, int size) {
        RightBottomShadowImageProcessor shadow = new RightBottomShadowImageProcessor();
        // Size is used as given, with no density conversion, unlike buildShadowImageProcessor.
        shadow.setShadowSize(size);
        shadow.setShadowColor(Color.argb(120, 0, 0, 0));
        return shadow;
    }
}
