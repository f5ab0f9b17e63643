/*
 * Hosts a WebView inside a reader layout element. It loads a file, a folder's index.html or a URL
 * from the element description, and keeps a preview image over it until the page reports it is
 * ready. Setup runs in steps: setLayoutElementDescription resolves paths and quiz settings, the
 * constructor posts initViews, onPreload posts applySettings and the load, and onPageFinished
 * injects scripts and the AFDP check that ends in setContentLoaded(true). Page scripts call back
 * through four JavaScript bridges. CustomWebView decides, for each touch, whether the page or the
 * shared event well gets it, using scrollable zones, scroll info and the scrollDir field that
 * bridge callbacks also write.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.engine.ScoreSaveTask;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.webview.server.QuizzWebServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.FileSourceType;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapPool;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Layout element that display an WebView.
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public class LEWebView extends LayoutElement<LEWebViewDescription> implements Animation.AnimationListener, ScoreSaveTask.Listener,
        ActionDataListener<AveActionDescription> {

    public static final boolean DEBUG = EngineFlags.DEBUG;
    /** The type of the quiz pages, which send their statements to the local server. */
    private static final String QUIZZ_TYPE_ID = "com.ralvavan.quizz2";
    /**
     * Gates the WVTouch log lines in onTouchEvent and getScrollDirection; it follows the same
     * engine flag as DEBUG.
     */
    public static final boolean DEBUG_TOUCH = EngineFlags.DEBUG;

    /**
     * Shared by all instances. configureQuizz creates and starts it the first time a quiz page is
     * configured while the reader settings supply a server listener; later instances reuse it as
     * it is.
     */
    protected static QuizzWebServer webServer;

    /**
     * Receives the answer to one getDictValue request. passDictValue calls it on the handler
     * thread with the raw string the page returned, and then drops it.
     */
    public static interface DictRequestListener {
        @JavascriptInterface
        void onValueRetreived(String jsonVal);
    }

    /**
     * Geometry of one scrollable page element as reported by the injected afdp_android_get_scroll
     * script and parsed by Gson in getScrollInfo; the field names must match the keys that script
     * writes.
     */
    public static class ScrollInfo {
        public String id;
        public int scrollLeft, scrollTop;
        public int clientWidth, clientHeight;
        public int scrollWidth, scrollHeight;
    }

    /**
     * Created in initViews on the handler thread and set to null in onDestroy, so the posted
     * runnables and bridge paths check it before use.
     */
    protected CustomWebView webView;
    protected ProgressBar progressBar;
    /**
     * Preview layer stacked above webView; it shows either the described alternate image or the
     * cachedBitmap snapshot while the web view is hidden.
     */
    protected AsyncImageView alternateImage;
    protected LEWebViewEventWell eventWellListener;

    /**
     * Set from the page's AFDP check run in onPageFinished. When true, setVisibility forwards
     * changes to afdp.setIsVisible and the touch code asks the page for scroll directions.
     */
    private boolean hasAfdp = false;
    /**
     * Last visibility value sent to the page, so updateVisibility runs its script only when the
     * value changes.
     */
    private boolean webVisible = false;

    /**
     * Pooled 512 by 512 bitmap taken in onPreload when there is no alternate image and memory is
     * not low. showWebView passes it to getSelfBitmap for the preview, and onDestroy returns it to
     * the pool.
     */
    protected Bitmap cachedBitmap = null;
    /**
     * scale is the current zoom from onScaleChanged. initialScale keeps the first reported value,
     * with -1 meaning none yet, and the zone math uses scale / initialScale as the zoom relative
     * to load time.
     */
    protected float scale = 1.0f, initialScale = -1;

    /**
     * pendingLoad marks a loadContent call made before the element had a size; onLayout retries it
     * once the width and height are positive.
     */
    protected boolean pendingLoad = false, hasAlternateImage = false;
    /**
     * True once the page has signalled it is ready, either by hasAFDP(false) or by the
     * readyToDisplay action. It gates loadContent, touch handling, preview swaps and the pause in
     * setFactorScale.
     */
    protected boolean contentLoaded = false;
    /**
     * True between onStart and onPause; a preloaded page reveals itself only while it is set.
     */
    protected boolean resumed = false;
    /**
     * Set by every CustomWebView invalidate override and cleared when showWebView retakes the
     * snapshot, so the cached preview is redrawn only after the page has changed.
     */
    protected boolean needsRedraw = false;

    /**
     * Direction chosen for the current gesture. It is reset to null on ACTION_DOWN, and written
     * both by the touch code and by the touch-hook callbacks through parseScrollDir.
     */
    protected ScrollableZone.Dir scrollDir = null;
    /**
     * ScrollInfo cache keyed by the id the page reports. getScrollInfo fills it, and each
     * ACTION_DOWN clears it so every gesture sees fresh scroll offsets.
     */
    protected final Map<String, ScrollInfo> scrollInfos = new HashMap<>();

    /**
     * Registered as AFAndroidTouchHooks. Its str_val holds the last string the page passed back,
     * which getScrollInfo and getScrollDirection read.
     */
    protected final TouchHooksInterface touchHooks = new TouchHooksInterface();
    /**
     * Volatile because cb_string runs on the WebView's JavaScript bridge thread, not the UI
     * thread, and reads it there to release a waiting getScrollInfo.
     */
    protected volatile CountDownLatch scrollInfoLatch = null;
    /**
     * Taken around each request in getScrollInfo, so only one request at a time sets up and waits
     * on scrollInfoLatch.
     */
    protected final LEDraw.DrawLock scrollLock = new LEDraw.DrawLock(false);

    /**
     * Pending getDictValue listeners keyed by request id. Every access synchronizes on the map
     * itself.
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, DictRequestListener> dictListeners = new HashMap<>();
    /**
     * Next request id. Each getDictValue takes the current value and then increments it, so ids
     * start at 0 and count up.
     */
    protected Integer dictRequestId = 0;

    /**
     * Fade-in from transparent over 375 ms. The constructor registers this element as its
     * listener, so onAnimationEnd clears the web view's animation.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f) {{
        this.setDuration(375);
        this.setInterpolator(new AccelerateInterpolator());
        this.setFillBefore(true);
        this.setFillEnabled(true);
    }};

    // Restores the web view size, makes it visible, then fades out the preview shortly after.
    private Runnable showWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                // Resets the web view to the element's current bounds before it is shown again.
                webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width,
                        (int) _bounds.size.height));
                webView.requestLayout();
                webView.setVisibility(View.VISIBLE);
                // Nearly transparent rather than invisible, so the web view is laid out and drawn
                // while the preview still covers it.
                webView.setAlpha(0.01f);
                // After 100 ms the preview fades out over the page, and the web view that
                // setFactorScale paused is resumed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPreview(true);
                        if (webView != null)
                            webView.onResume();
                    }
                }, 100);
            }
        }
    };

    protected Handler handler;

    /**
     * LEWebView constructor.
     * @param context android context.
     */
    public LEWebView(Context context) {
        super(context);
        fadeAnimation.setAnimationListener(this);
        this.eventWellListener = new LEWebViewEventWell(this);
        this.handler = SafeHandler.getInstance().createHandler();

        // Child views are built on a later handler turn, not in the constructor, so webView stays
        // null until then and early callers must check it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });
    }

    /**
     * The injected scroll scripts call back into these methods, and both callbacks recompute
     * scrollDir from the value they receive.
     */
    protected class TouchHooksInterface {
        public boolean bool_val;
        public String str_val;

        @JavascriptInterface
        public void cb_bool(String val) {
            // The JavaScript boolean arrives as a string, and parseScrollDir turns "true" or
            // "false" into NONE, so a call here sets scrollDir to NONE.
            bool_val = Boolean.valueOf(val);
            scrollDir = parseScrollDir(val);
        }

        @JavascriptInterface
        public void log(String msg) {
            Log.d("LEWebView", "TouchHook log: "+msg);
        }

        @JavascriptInterface
        public void cb_string(String val) {
            // str_val is written before the latch is released, so a getScrollInfo that wakes from
            // await reads this value. A null answer, sent when no element is found, makes the Gson
            // parse there return null.
            str_val = val;
            scrollDir = parseScrollDir(val);
            CountDownLatch latch = scrollInfoLatch;
            if (latch != null)
                latch.countDown();
        }
    }

    /**
     * Registered as WebViewOptionsInterface. Each method posts its work to the handler, because
     * bridge methods run off the UI thread and views must be changed on it.
     */
    protected class WebViewOptionsJavascriptInterface {
        WebViewOptionsJavascriptInterface() {
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setScaleFeatureEnabled(boolean activated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
                        webView.requestLayout();
                    }
                }
            });

        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setScrollBarEnabled(final boolean activated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.setVerticalScrollBarEnabled(activated);
                        webView.setHorizontalScrollBarEnabled(activated);
                    }
                }
            });
        }
    }

    /**
     * Registered as WebViewJsInterface. The page uses it to fire reader actions, to answer
     * dictionary requests and to report whether it follows the AFDP protocol.
     */
    public class WebViewJavascriptInterface {
        WebViewJavascriptInterface() {
        }

        /**
         * Method allowing javascript to call runAveAction with a string argument.
         * @param xmlActionRaw The String of the action to fire.
         */
        @JavascriptInterface
        public void JsActionToAndroid(final String xmlActionRaw) {
            // runAveAction posts the work to the handler, so the action task starts there and not
            // on the bridge thread.
            runAveAction(xmlActionRaw);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void passDictValue(final String requestId, final String result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id arrives as a string and is parsed back to the Integer key. A
                    // non-numeric id throws NumberFormatException on the handler thread.
                    Integer id = Integer.valueOf(requestId);
                    DictRequestListener listener;
                    synchronized (dictListeners){
                        listener = dictListeners.get(id);
                    }
                    // The listener is called outside the lock and then removed, so each request id
                    // is answered at most once; an unknown id is ignored.
                    if(listener != null)
                        listener.onValueRetreived(result);
                    synchronized (dictListeners) {
                        dictListeners.remove(id);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void hasAFDP(boolean val) {
            if(DEBUG) Log.d("LEWebView", LEWebView.this+" hasAFDP = "+val);
            // A page without AFDP never sends readyToDisplay, so it counts as loaded as soon as
            // the check fails. AFDP pages stay unloaded until that action arrives through
            // handleGenericAction.
            if(!val)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setContentLoaded(true);
                    }
                });
            hasAfdp = val;
        }
    }

    /**
     * Exposed as AFAndroidLocalStorage, a localStorage-like store backed by a SharedPreferences
     * file named after the issue id. Values persist across sessions and are shared by all web
     * views of the same issue.
     */
    static class AFLocalStorage{
        final SharedPreferences _prefs;
        public AFLocalStorage(Context context, String storageName) {
            _prefs = context.getSharedPreferences("WebViewAFLS_"+storageName, Context.MODE_PRIVATE);
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public String getItem(String key) {
            String res;
            synchronized (_prefs) {
                res= _prefs.getString(key, null);
            }
            return res;
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void setItem(String key, String value) {
            synchronized (_prefs) {
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the new value for the next getItem.
                _prefs.edit().putString(key, value).apply();
            }
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void removeItem(String key) {
            synchronized (_prefs) {
                _prefs.edit().remove(key).apply();
            }
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void clear() {
            synchronized (_prefs) {
                _prefs.edit().clear().apply();
            }
        }

        @JavascriptInterface
        public int size() {
            synchronized (_prefs) {
                return _prefs.getAll().size();
            }
        }

        @JavascriptInterface
        public String key(int n) {
            // n must be between 0 and size() - 1. The order comes from the map that getAll
            // returns, which SharedPreferences does not fix.
            synchronized (_prefs) {
                return (String) _prefs.getAll().keySet().toArray()[n];
            }
        }
    }

    /**
     * Class needed to catch the url to launch.
     */
    public class LEWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true for the cases it handles itself, and false only for other schemes,
            // which the WebView then loads normally; a mailto: link, for example, returns false.
            boolean res = true;
            if (url.startsWith("http") && _layoutElementDescription.getFileSource().getType() == FileSourceType.URL) {
                // A remote site's links stay in it; those of the issue's own content open in the
                // browser, away from the reader's interfaces.
                view.loadUrl(url);
            } else if (url.startsWith("http")) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(browser);
            } else if (url.startsWith("tel:")) {
                // tel: links open the dialer with the number filled in, rather than placing the
                // call.
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(tel);
            } else {
                res = false;
            }
            return res;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient cancels the request, so the page with the certificate error
            // is not loaded; the error is only logged here.
            super.onReceivedSslError(view, handler, error);
            if(DEBUG)
                Log.d("LEWebView", "SSL Error: "+error.toString());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // The first reported scale becomes the reference zoom. For example, a first report of
            // 2.0 and a later one of 3.0 give scale / initialScale = 1.5 in the zone math.
            if(initialScale == -1)
                initialScale = newScale;
            scale = newScale;
            // This invalidate also sets needsRedraw through the CustomWebView override, so the
            // preview snapshot is retaken.
            if(webView != null)
                webView.invalidate();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(DEBUG) Log.d("LEWebView", LEWebView.this+" finished loading, checking for AFDPlib.");
            // Empty hook for subclasses, run before the scripts are injected.
            onPageLoaded(view, url);
            if(webView != null) {
                // The helpers are injected again on each page finish, because a newly loaded page
                // starts without them.
                injectScrollScripts();
                progressBar.setVisibility(View.GONE);
                // Asks the page whether it has afdp.AFDPProtocolCompliant returning 1, and reports
                // the outcome through WebViewJsInterface.hasAFDP.
                String afTest = "if(window.hasOwnProperty('afdp') && typeof afdp.AFDPProtocolCompliant === 'function' && afdp.AFDPProtocolCompliant() == 1) " +
                        "WebViewJsInterface.hasAFDP(true); else " +
                        "WebViewJsInterface.hasAFDP(false);";
                ViewUtils.executeJavascript(webView, afTest);
                // Prefetches scroll info for the first zone that has a parent. getScrollInfo waits
                // only 8 ms, so the answer may come too late and leave the cache empty.
                for(ScrollableZone i : _layoutElementDescription.getScrollableZones())
                    if(!TextUtils.isEmpty(i.parentId)) {
                        getScrollInfo(i.parentId);
                        break;
                    }
            }
        }

        /**
         * Serves any local URL containing mzDoc.js as that file followed by the bundled
         * motioncomposer/mzDoc.js asset, joined with a SequenceInputStream. Other URLs return
         * null, so the default loading applies.
         */
        private WebResourceResponse interceptMzDoc(String url) {
            WebResourceResponse res = null;
            if(url.startsWith("file://") && url.contains("mzDoc.js")) {
                try {
                    int anchorIndex = url.indexOf('#');
                    if(anchorIndex <= 0) anchorIndex = url.length();
                    String cleanUrl = url.substring(0, anchorIndex);
                    URI idx = new URI(cleanUrl);
                    // readTextFile returns the detected charset name, not the text. That name is
                    // used both as the response encoding and as the charset for turning the asset
                    // text into bytes.
                    String content =  readTextFile(idx.getPath());
                    res = new WebResourceResponse("text/javascript", content, new SequenceInputStream(new FileInputStream(idx.getPath()),
                            IOUtils.toInputStream(IOUtils.toString(getContext().getAssets().open("motioncomposer/mzDoc.js")), content)));
                } catch(URISyntaxException e) {
                    // On a bad URI or an unreadable file the error is printed and null is
                    // returned, so the WebView loads the URL itself.
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            return res;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = null;

            // Only the mzDoc.js rewrite replaces a response; everything else falls through to the
            // default.
            res = interceptMzDoc(url);

            if(res == null)
                res = super.shouldInterceptRequest(view, url);

            return res;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("LEWebView", "onReceivedError "+description);
            // With an alternate image, the preview fades in over the failed page and the page is
            // hidden; without one, the failed page stays visible.
            if(hasAlternateImage) {
                showWebView(true);
            }
        }
    }

    public void initViews() {
        // Stacks three children in add order: the web view at the element's bounds, the alternate
        // image filling the element above it, and on top a centered spinner that onPageFinished
        // hides.
        this.addView(webView = new CustomWebView(getContext()) {{
            this.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width,
                    (int) _bounds.size.height));

            this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
            this.setPadding(0, 0, 0, 0);
            this.setFocusable(true);

            setWebViewClient(new LEWebViewClient());
            // Debug builds log page console messages and alerts; other builds install a plain
            // WebChromeClient.
            if (EngineFlags.DEBUG) {
                setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Log.d("LEWebView", "Console message from "+consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()+" : "+consoleMessage.message());
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        Log.d("LEWebView", "Webview alert from "+url+" "+message);
                        return super.onJsAlert(view, url, message, result);
                    }
                });
            }
            else
                setWebChromeClient(new WebChromeClient());
        }});
        this.addView(alternateImage = new AsyncImageView(getContext()){{
            this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            // hasAlternateImage is read only once, when the view is created; onPreload sets it.
            setVisibility(hasAlternateImage ? View.VISIBLE : View.GONE);
            setScaleType(ImageView.ScaleType.FIT_XY);
        }});
        this.addView(progressBar = new ProgressBar(getContext()){{
            this.setIndeterminate(true);
            this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.setVisibility(View.VISIBLE);
        }});
    }

    /**
     * Apply LEWebView settings.
     */
    @SuppressLint("NewApi")
    public void applySettings() {
        // Runs from preloadRunnable on the handler thread, and does nothing if initViews has not
        // yet built the web view.
        if (webView != null) {
            // The web view takes input only when the description allows interaction and gestures
            // are not blocked.
            webView.setEnabled(_layoutElementDescription.isUserInteractionEnable() && !isBlockGesture());
            webView.getSettings().setSupportZoom(_layoutElementDescription.canScale());
            webView.getSettings().setBuiltInZoomControls(_layoutElementDescription.canScale());
            webView.setBackgroundColor((_layoutElementDescription.isBackgroundTransparent()) ? Color.TRANSPARENT : _layoutElementDescription.getBackgroundColor());

            webView.setHorizontalScrollBarEnabled(_layoutElementDescription.canScroll());
            webView.setVerticalScrollBarEnabled(_layoutElementDescription.canScroll());

            // These names are the globals the injected scripts and page code call, so renaming one
            // breaks those scripts.
            webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
            webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
            webView.addJavascriptInterface(touchHooks, "AFAndroidTouchHooks");
            ReaderSettings readerSettings = _layoutElementDescription.getReaderSettings();
            IssueData issue = readerSettings != null ? readerSettings.getIssueData() : null;
            String issueId = issue != null ? issue.getIssueId() : null;
            // Storage is keyed by issue id; with no issue id the page gets no
            // AFAndroidLocalStorage object.
            if(issueId != null)
                webView.addJavascriptInterface(new AFLocalStorage(getContext(), issueId), "AFAndroidLocalStorage");
            else
                Log.d("LEWebView", this+": Can't init storage because can't acces readerSettings.");
        }
    }

    /**
     * Load the content.
     */
    @SuppressLint("NewApi")
    public void loadContent() {
        // Skipped once the page is loaded, until setContentLoaded(false) resets the flag.
        // contentLoaded is only set later by the page, so a call made while a load is still in
        // progress starts it again.
        if(!contentLoaded) {
        // With no size yet, the load is deferred to onLayout through pendingLoad.
        if (getWidth() > 0 && getHeight() > 0) {
            if (_layoutElementDescription != null && webView != null && progressBar != null) {
                contentLoaded = false;
                FileSource fileSource = _layoutElementDescription.getFileSource();
                String urlToLoad = fileSource.getAbsoluteFilePath();

                if (!TextUtils.isEmpty(urlToLoad)) {
                    if (fileSource.getType() == FileSourceType.File || fileSource.getType() == FileSourceType.Folder)
                        urlToLoad = "file://" + urlToLoad;

                    // Remote .pdf, .doc and .ppt links are wrapped in the embedded document viewer
                    // URL; local files with those endings load as they are.
                    if(urlToLoad.endsWith(".pdf") || urlToLoad.endsWith(".doc") || urlToLoad.endsWith(".ppt")) {
                        if(fileSource.getType() == FileSourceType.URL)
                            urlToLoad = "https://docs.google.com/viewer?embedded=true&url="+urlToLoad;
                    }

                    if(DEBUG) Log.d("LEWebView", this+" loading "+urlToLoad);
                    webView.loadUrl(urlToLoad);
                    // The spinner shows until onPageFinished hides it.
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            pendingLoad = true;
        }
        }
    }

    @Override
    public void setBounds(Constants.Rect bounds) {
        super.setBounds(bounds);
        // Resizes the web view only on the main thread; from other threads only the stored bounds
        // change, and showWebViewRunnable applies them later.
        if(webView != null && Looper.myLooper() == Looper.getMainLooper())
            webView.setLayoutParams(new FrameLayout.LayoutParams((int)_bounds.size.width, (int)_bounds.size.height));
    }

    @Override
    public void setFactorScale(double factorScale) {
        // While loaded, a scale change hides the page behind the preview, pauses it, and schedules
        // showWebViewRunnable one second later. Because the pending runnable is removed first, a
        // burst of changes restores the page once, one second after the last one.
        if(contentLoaded) {
                handler.removeCallbacks(showWebViewRunnable);
                showWebView(false);
                webView.onPause();
                handler.postDelayed(showWebViewRunnable, 1000);
        }
        super.setFactorScale(factorScale);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Retries a deferred load as soon as a layout gives the element a positive width and
        // height.
        if (pendingLoad && r - l > 0 && b - t > 0) {
            loadContent();
            pendingLoad = false;
        }
    }

    @Override
    public void onPreload() {
        // Needs the option enabled and the alternate image description, its file source and its
        // path all present.
        hasAlternateImage = _layoutElementDescription.isAlternativeImageEnabled() && _layoutElementDescription.getAlternateImageDescription() != null
                && _layoutElementDescription.getAlternateImageDescription().getFileSource() != null && _layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath() != null;

        // Without an alternate image, a snapshot bitmap is borrowed for the preview; on a
        // low-memory device none is taken and the preview has no snapshot.
        if(!hasAlternateImage && !DeviceUtils.hasLowMemory()) {
           cachedBitmap = BitmapPool.getInstance().obtain(512, 512, Bitmap.Config.ARGB_8888);
        }

        handler.post(preloadRunnable);
    }

    /**
     * Runs on the handler after onPreload. It loads the alternate image file and applies settings
     * and bridges, and it starts the load only for elements that requested preload; the others
     * load in onLoad.
     */
    Runnable preloadRunnable = new Runnable() {
        @Override
        public void run() {
            if(hasAlternateImage && alternateImage != null) {
                alternateImage.setImageFile(new File(_layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath()));
            }

            applySettings();

            if (_layoutElementDescription.hasRequestedPreload())
                loadContent();
        }
    };


    @Override
    public void onLoad() {
        // Preloaded elements already started loading in preloadRunnable; the others resume the web
        // view and load now.
        if(!_layoutElementDescription.hasRequestedPreload()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null)
                        webView.onResume();
                    loadContent();
                }
            });
        }
    }

    @Override
    public void onStart() {
        // If the page loaded while off screen, this reports Loaded, sends visibility to the page
        // and fades out the preview if it is still showing. resumed is set last, so these calls
        // still see its previous value.
        if (contentLoaded) {
            setLoadContentState(LoadState.Loaded);
            sendVisibility(getVisibility()==VISIBLE);
            if(alternateImage.getVisibility() == View.VISIBLE)
                showPreview(!_layoutElementDescription.hasRequestedPreload() || resumed);
        }
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onUnload() {
        handler.removeCallbacks(showWebViewRunnable);
        // Tells the page it is hidden. Non-preloaded elements also drop their loaded flag so the
        // next loadContent reloads the page; preloaded ones keep it.
        updateVisibility(false);

        if(!_layoutElementDescription.hasRequestedPreload())
            setContentLoaded(false);

        setLoadContentState(LoadState.None);
    }

    @Override
    public void onDestroy() {
        // Views are removed before the WebView is destroyed, and webView is set to null last, so
        // later runnables that check it skip their work.
        handler.removeCallbacks(preloadRunnable);
        removeAllViews();
        webView.destroy();
        alternateImage.setImageDrawable(null);
        if (cachedBitmap != null)
            BitmapPool.getInstance().release(cachedBitmap);
        webView = null;
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Passes the activity's pause on to the web view, which pauses its extra processing;
        // onActivityResume resumes it.
        if(webView != null)
            webView.onPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if(webView != null)
            webView.onResume();
    }

    /**
     * Shows the preview image over the web view, then hides the web view.
     * @param forceFade whether the preview fades in.
     */
    void showWebView(boolean forceFade) {
        // Acts only when the preview is hidden or still has an animation, so a call while the
        // preview is already fully shown does nothing.
        if (alternateImage.getVisibility() != View.VISIBLE || alternateImage.getAnimation() != null) {
            alternateImage.setAlpha(1.0f);
            webView.setAlpha(1.0f);

            alternateImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);

            // The snapshot is retaken only when there is no alternate image, the page is loaded,
            // something has redrawn since the last snapshot and a bitmap was borrowed.
            if ((
                    !hasAlternateImage &&
                            contentLoaded &&
                            needsRedraw &&
                            cachedBitmap != null)
                    ) {
                 alternateImage.setImageBitmap(cachedBitmap = getSelfBitmap(cachedBitmap));
                    // Debug builds tint the snapshot so it can be told apart from the live page.
                    if (EngineFlags.DEBUG)
                        alternateImage.getDrawable().setColorFilter(0x9900FFFF, PorterDuff.Mode.SRC_ATOP);
                needsRedraw = false;
            } else if (hasAlternateImage){
            }

            // With fade, the preview goes from alpha 0 to 1 over 250 ms, and the web view is
            // hidden only when that ends, so no gap opens between the two layers.
            if(forceFade){
                  alternateImage.clearAnimation();
                  alternateImage.setAlpha(0);
                  alternateImage.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter(){
                      @Override
                      public void onAnimationEnd(Animator animation) {
                          alternateImage.setVisibility(View.VISIBLE);
                          webView.setVisibility(View.INVISIBLE);
                      }
                  });
            } else {
                alternateImage.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the preview image and shows the web view.
     * @param forceFade whether the preview fades out.
     */
    void showPreview(boolean forceFade) {
        // Does nothing until the page is loaded, so a preview shown over a loading page stays up.
        if(contentLoaded) {
            alternateImage.setAlpha(1.0f);
            webView.setAlpha(1.0f);
            alternateImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            // With fade, the preview goes from alpha 1 to 0 over 250 ms above the visible web view
            // and is then set to GONE.
            if (forceFade) {
                alternateImage.clearAnimation();
                alternateImage.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alternateImage.setVisibility(View.GONE);
                    }
                });
            } else {
                alternateImage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setContentLoaded(boolean contentLoaded) {
        if (DEBUG) Log.d("LEWebView", LEWebView.this + " setContentLoaded  " + contentLoaded);
        this.contentLoaded = contentLoaded;

        if (contentLoaded && webView != null) {
            // The page is revealed only when the element is not preloaded or is already resumed. A
            // preloaded page that finishes off screen is only marked loaded, and onStart reveals
            // it later.
            if (!_layoutElementDescription.hasRequestedPreload() || resumed) {
                webView.setVisibility(View.VISIBLE);

                // The page is told it is visible only while the element is resumed and VISIBLE.
                updateVisibility(resumed && getVisibility() == VISIBLE);

                setLoadContentState(LoadState.Loaded);
                showPreview(!_layoutElementDescription.hasRequestedPreload() || resumed);
            }
        }
    }

    @Override
    public EventWellListener<?> getEventWellListener() {
        return eventWellListener;
    }

    @Override
    protected long onComputeMemorySize() {
        // 1MB
        return 1024 * 1024;
    }

    private void resolveIndexHtml(FileSource fs) {
        // For a folder source, points both the absolute and the relative path at its index.html
        // when that file exists; otherwise the source is left unchanged. For example, folder page
        // with index.html becomes page/index.html in both paths.
        if (new File(fs.getAbsoluteFilePath()).isDirectory()) {
            final String sep = "/";
            String absPath = fs.getAbsoluteFilePath();
            String relPath = fs.getRelativePath();

            if(!absPath.endsWith("/"))
                absPath += sep;
            if(!relPath.endsWith("/"))
                relPath += sep;

            String index = "index.html";
            if (new File(absPath + index).exists()) {
                absPath += index;
                relPath += index;
                fs.setRelativePath(relPath);
                fs.setAbsoluteFilePath(absPath);
            }
        }
    }
	
    public void callInAction(final String action){
        if(EngineFlags.DEBUG)
            Log.d("LEWebView", this+" launchAveGenActionInJavascript: "+action);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The action is placed inside double quotes in the script, so it must contain
                    // no double quotes or line breaks; handleGenericAction strips them before
                    // calling.
                    String js = "afdp.callInAction(\"" + action + "\");";
                    ViewUtils.executeJavascript(webView, js);
                }
            }
        });
    }

    public void runAveAction(final String action){
        if(EngineFlags.DEBUG)
            Log.d("LEWebView", this+" executeAveActionFromJavascript: " + action);
        // Called from the JS bridge. The post moves the AveActionTask onto the handler thread,
        // where it is attached to this element before it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AveActionTask task = new AveActionTask(action);
                task.attachTo(LEWebView.this);
                task.execute();
            }
        });
    }

    public void handleGenericAction(final AveGenAction action) {
        if(EngineFlags.DEBUG)
            Log.d("LEWebView", this+" executing generic action "+action);
        // Branches on the action name: saveScore, webAction with a key, readyToDisplay, and any
        // other name, which is sent back into the page.
        if(action.getActionName().equals("saveScore")) {
            // Reads afdp.afDict['score'] as a raw string. A positive long starts a ScoreSaveTask
            // with this element as listener, and zero or less only notifies the page; for example
            // "42" saves and "0" notifies. A non-number is only logged, and the page hears nothing
            // back.
            getDictValue("score", false, new DictRequestListener() {
                @Override
                public void onValueRetreived(String jsonVal) {
                    try {
                        long score = Long.valueOf(jsonVal);
                        if(score > 0)
                            new ScoreSaveTask(getContext(), action.getContentID(), LEWebView.this, score).execute();
                        else
                            notifyScoreSaved();
                    } catch (NumberFormatException e) {
                        Log.e("SaveScore", "Incompatible score value, expected a long, got "+jsonVal);
                        e.printStackTrace();
                    }
                }
            });
        } else if (action.getActionName().equals("webAction") && action.getActionKey() != null) {
            // webAction runs, in list order, each non-null action the description lists under the
            // action key.
            List<AveActionDescription> actionsList = _layoutElementDescription.getAveActionsList(action.getActionKey());
            if (actionsList != null && !actionsList.isEmpty()) {
                for (AveActionDescription actionDescription : actionsList) {
                    if (actionDescription != null && actionDescription instanceof AveActionDescription) {
                        performOnAveAction(actionDescription);
                    }
                }
            }
        } else if(action.getActionName().equals("readyToDisplay")) {
            if(DEBUG) Log.d("LEWebView", LEWebView.this+" received  readyToDisplay");
            // The page reports it is ready; this is the AFDP counterpart of hasAFDP(false).
            setContentLoaded(true);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String node = action.getActionXml();
                    // Double quotes become single quotes, and newlines and tabs are removed, so
                    // the XML fits in the quoted call that callInAction builds. For example,
                    // name="a" becomes name='a'.
                    node = node.replace("\"", "'").replace("\n", "").replace("\t", "");
                    callInAction(node);
                }
            });
        }
    }

    @Override
    public void onAction(View view, AveGenAction genAction) {
        handleGenericAction(genAction);
    }

    @Override
    public void onActionData(AveGenAction action, List<AveActionDescription> actions) {
    }

    @SuppressLint("UseSparseArrays")
    public void getDictValue(final String key, final boolean jsonify, final DictRequestListener listener) {
        Integer reqId = null;
        synchronized (dictRequestId) {
            reqId = dictRequestId;
            dictRequestId++;
        }
        StringBuilder jsStr = new StringBuilder();
        jsStr.append("WebViewJsInterface.passDictValue(").append(reqId).append(", ");
        if(jsonify)
            jsStr.append("JSON.stringify(");
        jsStr.append("afdp.afDict['").append(key).append("'])");
        if(jsonify)
            jsStr.append(")");
        jsStr.append(";");
        // The listener is stored before the script runs, so even a fast answer finds it.
        synchronized (dictListeners) {
            dictListeners.put(reqId, listener);
        }
        ViewUtils.executeJavascript(webView, jsStr.toString());
    }

    @Override
    public void notifyScoreSaved() {
        String jsAction = "<action targetId='self' name='didSaveScore' />";
        callInAction(jsAction);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        webView.clearAnimation();
    }

    /**
     * Empty hook called from onPageFinished before the scripts are injected; subclasses override
     * it.
     */
    protected void onPageLoaded(WebView view, String url) { }

    private void injectScrollScripts() {
        // Defines three globals. afdp_android_scroll_test walks up from the touched element to
        // find one that can scroll by the given delta, and reports through cb_bool.
        // afdp_android_get_scroll reports an element's scroll geometry through cb_string,
        // preferring the page's getSublayoutScroll. Its fallback goes down to the first child that
        // scrolls more than 16 px, and takes away the translate() offset of a sublayout-container
        // child.
        String scrollTestCode = "function afdp_android_scroll_test(touch_x, touch_y, dir_x, dir_y) {" +
                "   var el = document.elementFromPoint(touch_x, touch_y);" +
                "   var result;" +
                "   while(el && !(el instanceof Document)) {" +
                "       result = false;" +
                "       var scrollX = el.scrollLeft;" +
                "       var scrollY = el.scrollTop;" +
                "       var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                "       var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                "       if(dir_x > 0)" +
                "            result = scrollX < 0;" +
                "       else if(dir_x < 0)" +
                "            result = (scrollX + dir_x) > maxScrollX;" +
                "       else if(dir_y < 0)" +
                "            result = scrollY > 0;" +
                "       else if(dir_y > 0)" +
                "            result = (scrollY + dir_y) < maxScrollY;" +
                "       if(result) {" +
                "           el.scrollLeft = Math.min(el.scrollLeft + dir_x, maxScrollX);" +
                "           el.scrollTop = Math.min(el.scrollTop + dir_y, maxScrollY);" +
                "           if(el.scrollLeft != 0 || el.scrollTop != 0) {" +
                "               el.scrollLeft = scrollX;" +
                "               el.scrollTop = scrollY;" +
                "               break;" +
                "           }" +
                "       }" +
                "       el = el.parentNode;" +
                "   }" +
                "   AFAndroidTouchHooks.cb_bool(result);" +
                "   return result;" +
                "};" +

            "var afdp_android_translate_regexp = /translate\\(([0-9\\-\\.]*)(px)?, ([0-9\\-\\.]*)(px)?\\)/;" +

            "function afdp_android_get_scroll(elem_id) {" +
                   "\t if(typeof getSublayoutScroll == 'function') {" +
                    "    \tvar result = getSublayoutScroll(elem_id);" +
                   "       AFAndroidTouchHooks.cb_string(" +
                   "           \"{'id': \" + elem_id + \", 'scrollLeft': \" + result.scrollLeft + \", 'scrollTop': \" + result.scrollTop +" +
                   "           \", 'clientWidth': \" + result.containerWidth + \", 'clientHeight': \" + result.containerHeight +" +
                   "           \", 'scrollWidth': \" + result.scrollWidth + \", 'scrollHeight': \" + result.scrollHeight + \"}\");" +
                    "    } else {" +
                    "    \tafdp_android_get_scroll_old(elem_id);" +
                    "    }" +
            "};"+

            "function afdp_android_get_scroll_old(elem_id) {" +
            "    var el = document.getElementById(elem_id);" +
            "    while (el && !(el instanceof Document)) {" +
            "        result = false;" +
            "        var scrollX = el.scrollLeft;" +
            "        var scrollY = el.scrollTop;" +
            "        var maxScrollX = (el.scrollWidth - el.clientWidth);" +
            "        var maxScrollY = (el.scrollHeight - el.clientHeight);" +
            "        if (maxScrollX > 16 || maxScrollY > 16) {" +
            "           break;" +
            "        }" +
            "        el = el.childNodes[0];" +
            "    }" +
            "    if (el && !(el instanceof Document)) {" +
            "        var transformedScrollLeft = el.scrollLeft;" +
            "        var transformedScrollTop = el.scrollTop;" +
            "        for(childId in el.childNodes) {" +
            "           var child = el.childNodes[childId];" +
            "           if(!child || !child.style) continue;" +
            "           if(child.className == 'sublayout-container' && (child.style.transform || child.style.webkitTransform)) {" +
            "               var transform = child.style.transform || child.style.webkitTransform;" +
            "               if(afdp_android_translate_regexp.test(transform)) {" +
            "                   var res = afdp_android_translate_regexp.exec(transform);" +
            "                   transformedScrollLeft -= parseInt(res[1]);" +
            "                   transformedScrollTop -= parseInt(res[3]);" +
            "                   break;" +
            "               }" +
            "           }" +
            "        }" +
            "        AFAndroidTouchHooks.cb_string(" +
            "            \"{'id': \" + elem_id + \", 'scrollLeft': \" + transformedScrollLeft + \", 'scrollTop': \" + transformedScrollTop +" +
            "            \", 'clientWidth': \" + el.clientWidth + \", 'clientHeight': \" + el.clientHeight +" +
            "            \", 'scrollWidth': \" + el.scrollWidth + \", 'scrollHeight': \" + el.scrollHeight + \"}\");" +
            "    } else {" +
            "        AFAndroidTouchHooks.cb_string(null);" +
            "    }" +
            "};";
        // Defining the functions has no effect until something calls them.
        ViewUtils.executeJavascript(webView, scrollTestCode);
    }


    ScrollInfo getScrollInfo(final String parentId) {
        // Returns the cached info when present. Otherwise it runs afdp_android_get_scroll and
        // waits at most 8 ms for cb_string to release the latch. On timeout, on a parse error or
        // on a null answer it returns null and caches nothing, so the next call asks again.
        ScrollInfo res = scrollInfos.get(parentId);
        if(res == null) {
            scrollLock.lock();
            CountDownLatch latch = scrollInfoLatch = new CountDownLatch(1);
            ViewUtils.executeJavascript(webView, "afdp_android_get_scroll(\"" + parentId + "\");");
            Thread.yield();
            try {
                if (latch.await(8, TimeUnit.MILLISECONDS))
                    res = new Gson().fromJson(touchHooks.str_val, ScrollInfo.class);
                // Cached under the id the page reported; callers compare it with the parentId they
                // asked for.
                if(res != null)
                    scrollInfos.put(res.id, res);
            } catch(Exception e) {
                e.printStackTrace();
                res = null;
            } finally {
                scrollLock.unlock();
            }
        }

        return res;
    }

    void sendVisibility(boolean visible) {
        // Always sends the value, unlike updateVisibility, which sends only on a change. Both
        // scripts do nothing on pages without afdp.setIsVisible.
        webVisible = visible;
        ViewUtils.executeJavascript(webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + visible + ");");
    }

    void updateVisibility(boolean visible) {
        if (visible != webVisible) {
            webVisible = visible;
            ViewUtils.executeJavascript(webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + visible + ");");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Forwards the change only while resumed and when the page follows AFDP; otherwise nothing
        // is sent to the page.
        if (resumed && hasAfdp)
            updateVisibility(visibility == VISIBLE);
    }

    /**
     * WebView with fixed settings, touch routing to the event well based on zones, debug drawing
     * of the zones, and invalidate overrides that mark the preview snapshot as stale.
     */
    public class CustomWebView extends WebView {
        /**
         * downPoint and rawDownPoint are captured on ACTION_DOWN in view and screen coordinates.
         * lastPoint follows the last move the web view took and feeds the canScroll checks.
         */
        protected PointF downPoint = new PointF();
        protected PointF lastPoint = new PointF();
        protected PointF rawDownPoint = new PointF();
        protected Paint debugPaint = new Paint();


        public CustomWebView(Context context) {
            super(context);

            // Turns on remote debugging for all WebViews in the process in debug builds.
            if(EngineFlags.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                WebView.setWebContentsDebuggingEnabled(true);

            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setSaveFormData(true);
            getSettings().setAllowContentAccess(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The constructor reads the description, so setLayoutElementDescription must have run
            // before initViews builds this view.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Only a quiz page reaches other origins: it sends its statements to the local
                // server (configureQuizz). Other pages reach no other file and no other site.
                boolean quizz = QUIZZ_TYPE_ID.equals(_layoutElementDescription.getTypeID());
                getSettings().setAllowFileAccessFromFileURLs(quizz);
                getSettings().setAllowUniversalAccessFromFileURLs(quizz);
            }
            getSettings().setDisplayZoomControls(false);

            // Overview mode with a wide viewport starts pages zoomed out to fit their width.
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            getSettings().setSupportZoom(true);

            getSettings().setAppCacheEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setGeolocationEnabled(true);
            getSettings().setDatabaseEnabled(true);
        }

        @Nullable
        ScrollableZone findZoneById(String zoneId) {
            for(ScrollableZone i : _layoutElementDescription.getScrollableZones())
                if(i.elementId.equals(zoneId))
                    return i;
            return null;
        }

        ScrollableZone.Dir getZoneDirection(float x, float y) {
            // Converts the touch into fractions of the content size, corrected for zoom since
            // load. Child zones are tested first, placed inside their parent's scrolled content,
            // then top-level zones; the first zone holding the point gives the direction,
            // otherwise NONE. For example, width 1000, no scroll, x 250 and zoom ratio 1 give
            // xRatio 0.25.
            if(contentLoaded) {
                // Both axes use this one ratio, because the zoom is the same on both.
                float contentScaleX = scale / initialScale;
                float xRatio = (getScrollX() + x) / (webView.getWidth() * contentScaleX);
                float yRatio = (getScrollY() + y) / (webView.getHeight() * contentScaleX);
                for (ScrollableZone i : _layoutElementDescription.getScrollableZones()) {
                    if (!TextUtils.isEmpty(i.parentId)) {
                        ScrollableZone parent = findZoneById(i.parentId);
                        if ((parent != null && xRatio > parent.x1 && xRatio < parent.x2 && yRatio > parent.y1 && yRatio < parent.y2)) {
                            ScrollInfo si = getScrollInfo(i.parentId);
                            // Scroll info is requested a second time because the first request can
                            // time out after 8 ms. Either way, the reported id must equal
                            // parentId.
                            if (si != null && i.parentId.equals(si.id) || ((si = getScrollInfo(i.parentId)) != null && i.parentId.equals(si.id))) {
                                // The parent's top-left corner in view pixels, from its fractional
                                // position.
                                float parentOffsetX = parent.x1 * getWidth() * contentScaleX * getScaleY();
                                float parentOffsetY = parent.y1 * getHeight() * contentScaleX * getScaleY();

                                // Only one axis is corrected, and horizontal scrolling wins when
                                // the parent scrolls both ways. scrollRatio times maxDelta equals
                                // scrollLeft, so the offset shifts by the scrolled amount scaled
                                // to the screen.
                                if ((si.scrollWidth - si.clientWidth) > 0) {
                                    float maxDeltaX = (si.scrollWidth - si.clientWidth);
                                    float scrollRatioX = si.scrollLeft / maxDeltaX;
                                    parentOffsetX -= scrollRatioX * maxDeltaX * scale * getScaleX();
                                } else if ((si.scrollHeight - si.clientHeight) > 0) {
                                    float maxDeltaY = (si.scrollHeight - si.clientHeight);
                                    float scrollRatioY = si.scrollTop / maxDeltaY;
                                    parentOffsetY -= scrollRatioY * maxDeltaY * scale * getScaleY();
                                }

                                // A child zone's fractions refer to the parent's full scroll size,
                                // not to the view.
                                float zoneXRatio = (getScrollX() + x - parentOffsetX) / (si.scrollWidth * scale * getScaleX());
                                float zoneYRatio = (getScrollY() + y - parentOffsetY) / (si.scrollHeight * scale * getScaleY());
                                if (zoneXRatio > i.x1 && zoneXRatio < i.x2 && zoneYRatio > i.y1 && zoneYRatio < i.y2)
                                    return i.dir;
                            } else
                                continue;
                        }
                    }
                }

                // Top-level zones use the view-relative ratios directly; all bounds are exclusive.
                for (ScrollableZone i : _layoutElementDescription.getScrollableZones()) {
                    if (TextUtils.isEmpty(i.parentId))
                        if (xRatio > i.x1 && xRatio < i.x2 && yRatio > i.y1 && yRatio < i.y2) {
                            return i.dir;
                        }
                }
                return ScrollableZone.Dir.NONE;
            } else {
                return ScrollableZone.Dir.NONE;
            }
        }


        void forwardTouchToEventWell(MotionEvent event) {
            // Resets the shared event well, then sends it a synthetic ACTION_DOWN at the raw down
            // point and the original down time, so it starts its own gesture where the finger
            // first landed. The synthetic event is recycled afterwards.
            EventWellLayout.getInstance(getContext()).reset();

            MotionEvent MVEeventWrapper = MotionEvent.obtain(event.getDownTime(), event.getDownTime(), MotionEvent.ACTION_DOWN,
                    rawDownPoint.x, rawDownPoint.y, event.getMetaState());
            EventWellLayout.getInstance(getContext()).onTouchEvent(MVEeventWrapper);

            MVEeventWrapper.recycle();
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Returns false for every event until the page is loaded and interaction is enabled.
            // After that it decides, for each event, whether the web view takes it or hands the
            // gesture to the event well.
            boolean res = false;

            float touchSlop;
            boolean isTap;

            if (_layoutElementDescription.isUserInteractionEnable() && contentLoaded) {
                // A new gesture drops the old direction and all cached scroll info.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downPoint.set(event.getX(), event.getY());
                    rawDownPoint.set(event.getRawX(), event.getRawY());
                    lastPoint.set(downPoint);
                    scrollDir = null;
                    scrollInfos.clear();
                }
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                float dx = event.getX() - downPoint.x;
                float dy = event.getY() - downPoint.y;
                float adx = Math.abs(dx);
                float ady = Math.abs(dy);
                // A move counts as a tap while neither axis has passed the touch slop; only moves
                // beyond it can be handed off.
                isTap = Math.max(adx, ady) < touchSlop;

                if (_layoutElementDescription != null) {
                    // When another listener sits under the finger, non-move events are dropped and
                    // res stays false.
                    if (EventWellLayout.getInstance(getContext()).isRegistered(getEventWellListener())
                            && EventWellLayout.getInstance(getContext()).getListenerAt(event.getRawX(), event.getRawY()) != getEventWellListener()
                            && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                        if (DEBUG_TOUCH)
                            Log.d("WVTouch", "Ignoring event special case 1 (another LE ontop, or webvieweventwell not registered)");
                    }

                    else if (!_layoutElementDescription.canScroll() && _layoutElementDescription.canScale()
                            && event.getPointerCount() == 1
                            && !isTap
                            )
                        res = super.onTouchEvent(event);

                    else if (!_layoutElementDescription.canScale() && event.getActionMasked() == MotionEvent.ACTION_MOVE
                            && event.getPointerCount() > 1
                            && !isTap
                            ) {
                        if(DEBUG_TOUCH) Log.d("WVTouch", "Ignoring and asking intercept because webview shouldn't handle scales");
                        forwardTouchToEventWell(event);
                    }

                    else if (!_layoutElementDescription.canScroll()
                            && event.getActionMasked() == MotionEvent.ACTION_MOVE
                            && event.getPointerCount() == 1
                            && !isTap
                            ) {
                        if(DEBUG_TOUCH) Log.d("WVTouch", "Ignoring and asking intercept because webview shouldn't handle scrolls");
                        forwardTouchToEventWell(event);
                    }

                    else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                            && event.getPointerCount() == 1
                            && !isTap
                            ) {

                        // With zones, the direction is found on the first move of the gesture and
                        // then reused, though the touch-hook callbacks can replace it. A VERTICAL
                        // zone keeps the drag unless dx exceeds dy by more than the slop, and
                        // HORIZONTAL mirrors this. For example, slop 16, dx 40 and dy 10 in a
                        // VERTICAL zone give 30 > 16, so the event well takes it.
                        if(_layoutElementDescription.getScrollableZones().size() > 0) {
                            ScrollableZone.Dir dir = scrollDir == null ? scrollDir = getZoneDirection(event.getX(), event.getY()) : scrollDir ;
                            if(ScrollableZone.Dir.NONE.equals(dir)) {
                                forwardTouchToEventWell(event);
                            } else if(ScrollableZone.Dir.VERTICAL.equals(dir)) {
                                if(adx - ady > touchSlop) {
                                    forwardTouchToEventWell(event);
                                } else {
                                    lastPoint.set(event.getX(), event.getY());
                                    res = super.onTouchEvent(event);
                                }
                            } else if(ScrollableZone.Dir.HORIZONTAL.equals(dir)) {
                                if(ady - adx > touchSlop) {
                                    forwardTouchToEventWell(event);
                                } else {
                                    lastPoint.set(event.getX(), event.getY());
                                    res = super.onTouchEvent(event);
                                }
                            } else {
                                lastPoint.set(event.getX(), event.getY());
                                res = super.onTouchEvent(event);
                            }
                        }
                        else if (_layoutElementDescription.canScrollContent()) {
                            // Hands off once the page cannot scroll further along the main axis.
                            // The delta comes from lastPoint, which this branch leaves at the down
                            // point. For example, a move from x 300 to 250 checks whether the page
                            // can scroll 50 px to the right.
                            if ((adx > ady && !canScrollHorizontally((int) (lastPoint.x - event.getX())))
                                    || (ady > adx && !canScrollVertically((int) (lastPoint.y - event.getY())))) {
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "Ignoring and asking intercept because the contents can't scroll anymore");
                                forwardTouchToEventWell(event);
                            } else
                                res = super.onTouchEvent(event);
                        }
                        else if (hasAfdp) {
                            // Converts to page coordinates by dividing by the ratio of view height
                            // to content height.
                            float scale = ((float)getHeight() / getContentHeight());
                            // On the first move the page is asked for the direction. The return
                            // value is not used, so scrollDir changes only when cb_string answers,
                            // and this event is not passed to the web view.
                            if (scrollDir == null) {
                                getScrollDirection(event.getX() / scale, event.getY() / scale);
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "getSublayotuScrollDirection for " + event.getX() / scale + ", " + event.getY() / scale + " returned " + scrollDir + " (scale at " + scale + ")");
                            } else if (adx > ady && dx < 0 && adx > touchSlop && !scrollDir._left) {
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "Ignoring and asking intercept because can't scroll left, but got x:" + dx + ", y: " + dy);
                                forwardTouchToEventWell(event);
                            } else if (adx > ady && dx > 0 && adx > touchSlop && !scrollDir._right) {
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "Ignoring and asking intercept because can't scroll right, but got x:" + dx + ", y: " + dy);
                                forwardTouchToEventWell(event);
                            } else if (adx < ady && dy < 0 && ady > touchSlop && !scrollDir._top) {
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "Ignoring and asking intercept because can't scroll top, but got x:" + dx + ", y: " + dy);
                                forwardTouchToEventWell(event);
                            } else if (adx < ady && dy > 0 && ady > touchSlop && !scrollDir._bottom) {
                                if (DEBUG_TOUCH)
                                    Log.d("WVTouch", "Ignoring and asking intercept because can't scroll bottom, but got x:" + dx + ", y: " + dy);
                                forwardTouchToEventWell(event);
                            } else {
                                if (ScrollableZone.Dir.NONE.equals(scrollDir)) {
                                    if (DEBUG_TOUCH)
                                        Log.d("WVTouch", "Ignoring and asking intercept because scrolldir=NONE");
                                    forwardTouchToEventWell(event);
                                } else {
                                    // Once the page takes a move, scrollDir is cleared, so the
                                    // next move asks the page again.
                                    scrollDir = null;
                                    lastPoint.set(event.getX(), event.getY());
                                    res = super.onTouchEvent(event);
                                }
                            }
                        } else {
                            // When there are no zones, no content scrolling and no AFDP, the web
                            // view handles the move.
                            res = super.onTouchEvent(event);
                        }
                    } else {
                        // Down, up and tap-sized events reach the web view unless the first case
                        // dropped them, so taps and links work in every mode.
                        res = super.onTouchEvent(event);
                    }
                } else {
                    res = super.onTouchEvent(event);
                }
            }

            return res;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Debug builds outline each zone with its id, parent and direction, placing child
            // rectangles as getZoneDirection does. Drawing stops at the first child zone while the
            // page is not loaded, and each child zone can wait up to 16 ms for scroll info.
            super.onDraw(canvas);
            if(EngineFlags.DEBUG && _layoutElementDescription.getScrollableZones().size() > 0) {

                for(ScrollableZone i : _layoutElementDescription.getScrollableZones()) {
                    float contentScaleX = scale / initialScale;

                    float left = 0, top = 0, right = 0, bottom = 0;
                    if(TextUtils.isEmpty(i.parentId)) {
                        left = i.x1 * getWidth() * contentScaleX * getScaleX();
                        right = i.x2 * getWidth() * contentScaleX * getScaleX();
                        top = i.y1 * getHeight() * contentScaleX * getScaleY();
                        bottom = i.y2 * getHeight() * contentScaleX * getScaleY();
                    } else {
                        if(!contentLoaded)
                            break;
                        ScrollableZone parent = findZoneById(i.parentId);
                        ScrollInfo si = getScrollInfo(i.parentId);
                        if (si == null || !i.parentId.equals(si.id))
                            if (!((si = getScrollInfo(i.parentId)) != null && i.parentId.equals(si.id)))
                                continue;

                        float parentOffsetX = parent.x1 * getWidth() * contentScaleX * getScaleY();
                        float parentOffsetY = parent.y1 * getHeight() * contentScaleX * getScaleY();

                        if((si.scrollWidth - si.clientWidth) > 0) {
                            float maxDeltaX = (si.scrollWidth - si.clientWidth);
                            float scrollRatioX = si.scrollLeft / maxDeltaX;
                            parentOffsetX -= scrollRatioX * maxDeltaX * scale * getScaleX();
                        } else if((si.scrollHeight - si.clientHeight) > 0) {
                            float maxDeltaY = (si.scrollHeight - si.clientHeight);
                            float scrollRatioY = si.scrollTop / maxDeltaY;
                            parentOffsetY -= scrollRatioY * maxDeltaY * scale * getScaleY();
                        }

                        left = parentOffsetX + i.x1 * si.scrollWidth * scale * getScaleX();
                        right = parentOffsetX + i.x2 * si.scrollWidth * scale * getScaleX();
                        top = parentOffsetY + i.y1 * si.scrollHeight * scale * getScaleY();
                        bottom = parentOffsetY + i.y2 * si.scrollHeight * scale * getScaleY();
                    }
                    CanvasUtils.drawRect(canvas,
                            (int)left, (int)top, (int)right, (int)bottom,
                            debugPaint);
                    debugPaint.setColor(Color.WHITE);
                    CanvasUtils.drawText(canvas, "ID: "+i.elementId+", P:"+i.parentId+", D:"+i.dir.toString(), (int)left, (int)(top+15), debugPaint);
                }
            }
        }

        @Override
        public void invalidate() {
            // All three invalidate variants set needsRedraw, so showWebView knows the snapshot is
            // out of date.
            super.invalidate();
            needsRedraw = true;
        }

        @Override
        public void invalidate(@NonNull Rect dirty) {
            super.invalidate(dirty);
            needsRedraw = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            needsRedraw = true;
        }
    }

    @Override
    protected int getDebugTextOffset() {
        // Reserves two extra lines of debug text for the two lines that dispatchDraw adds.
        return super.getDebugTextOffset() + _debugTextSize*2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The debug text is drawn after the children so it sits on top, starting at the parent's
        // offset in the space getDebugTextOffset reserves.
        super.dispatchDraw(canvas);


        if (EngineFlags.DEBUG_INFO) {
            int y = super.getDebugTextOffset();
            _debugPaint.setColor(getDebugTextColor());
            CanvasUtils.drawText(canvas, "canScroll: "+_layoutElementDescription.canScroll()+ ", canScale: "+_layoutElementDescription.canScale(), 0, y, _debugPaint);
            y += _debugTextSize;
            CanvasUtils.drawText(canvas, "Zones: "+_layoutElementDescription.getScrollableZones().size(), 0, y, _debugPaint);
        }
    }

    LEWebViewDescription.ScrollableZone.Dir getScrollDirection(final float x, final float y) {
        // Asks the page to report afdp.getSubLayoutScrollDirection for page coordinates x and y
        // through cb_string. It then parses whatever str_val holds at that moment without waiting;
        // the new answer arrives on the bridge thread and updates scrollDir through
        // parseScrollDir.
        LEWebViewDescription.ScrollableZone.Dir res = LEWebViewDescription.ScrollableZone.Dir.NONE;
        long cur = SystemClock.elapsedRealtime();
        ViewUtils.executeJavascript(webView, "AFAndroidTouchHooks.cb_string(afdp.getSubLayoutScrollDirection(" + x + "," + y + "));");
        Thread.yield();
        try {
            try {
                if(DEBUG_TOUCH) Log.d("WVTouch", "canScroll2 got JS response: " + touchHooks.str_val+" (remember it's reversed) in "+(SystemClock.elapsedRealtime()-cur)+"ms");
                if("VERTICAL".equals(touchHooks.str_val))
                    res = LEWebViewDescription.ScrollableZone.Dir.VERTICAL;
                else if("HORIZONTAL".equals(touchHooks.str_val))
                    res = LEWebViewDescription.ScrollableZone.Dir.HORIZONTAL;
                else if("BOTH".equals(touchHooks.str_val))
                    res = LEWebViewDescription.ScrollableZone.Dir.BOTH;
                else if(touchHooks.str_val != null && touchHooks.str_val.startsWith("{")) {
                    JSONObject jsonObject = new JSONObject(touchHooks.str_val);
                    res = new LEWebViewDescription.ScrollableZone.Dir(jsonObject.getBoolean("right"), jsonObject.getBoolean("bottom"), jsonObject.getBoolean("left"), jsonObject.getBoolean("top"));
                }
            }  catch (Exception e) {
                e.printStackTrace();
                res = LEWebViewDescription.ScrollableZone.Dir.NONE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = LEWebViewDescription.ScrollableZone.Dir.NONE;
        }
        return res;
    }

    private ScrollableZone.Dir parseScrollDir(String val) {
        // Maps the page's answer to a direction: VERTICAL, HORIZONTAL and BOTH by name, and a JSON
        // object to a Dir built from its right, bottom, left and top booleans in that order. Null,
        // any other text or a failed parse gives NONE.
        ScrollableZone.Dir res = LEWebViewDescription.ScrollableZone.Dir.NONE;
        try {
            if("VERTICAL".equals(val))
                res = LEWebViewDescription.ScrollableZone.Dir.VERTICAL;
            else if("HORIZONTAL".equals(val))
                res = LEWebViewDescription.ScrollableZone.Dir.HORIZONTAL;
            else if("BOTH".equals(val))
                res = LEWebViewDescription.ScrollableZone.Dir.BOTH;
            else if(val != null && val.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(val);
                res = new LEWebViewDescription.ScrollableZone.Dir(jsonObject.getBoolean("right"), jsonObject.getBoolean("bottom"), jsonObject.getBoolean("left"), jsonObject.getBoolean("top"));
            }
        }  catch (Exception e) {
            e.printStackTrace();
            res = LEWebViewDescription.ScrollableZone.Dir.NONE;
        }
        return res;
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
        // Order matters: a folder source is turned into its index.html first, because
        // configureQuizz acts only on paths containing index.html.
        resolveIndexHtml(_layoutElementDescription.getFileSource());
        configureQuizz(_layoutElementDescription.getFileSource());
    }

    private void configureQuizz(final FileSource fileSource){
        // For a quiz page whose index.html exists, appends the connection parameters to the file
        // path, and starts the shared local server with the endpoint and credentials from the
        // reader settings.
        String absoluteFilePath = fileSource.getAbsoluteFilePath();
        if (QUIZZ_TYPE_ID.equals(_layoutElementDescription.getTypeID())) {
            if (absoluteFilePath.contains("index.html") && new File(absoluteFilePath).exists()) {
                QuizzConnectionData quizzData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
                fileSource.setAbsoluteFilePath(absoluteFilePath + quizzData.getQuizzConnectionParams());

                // The server is not rebuilt: once webServer exists, later quiz elements keep the
                // first endpoint and credentials.
                if (webServer == null && getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null) {
                    webServer = new QuizzWebServer(getContext());
                    webServer.setListener(getLayoutElementDescription().getReaderSettings().getWebServerControllerListener());
                    webServer.setEndPoint(quizzData.getEndPoint());
                    webServer.setUserName(quizzData.getUserName());
                    webServer.setPassword(quizzData.getPassword());
                    NanoHTTPD.ServerRunner.run(webServer);
                }
            }
        }
    }

    public static String readTextFile(String path) {
        // Returns the charset the UniversalDetector finds, reading 4 KB chunks until it is sure or
        // the file ends. It falls back to UTF-8 when none is detected and returns null if the file
        // cannot be read; the file text itself is not returned.
        InputStream sr = null;
        String code = null;
        try {
            byte[] buf = new byte[4096];
            sr = new FileInputStream(path);
            UniversalDetector d = new UniversalDetector(null);
            int read;
            while ((read = sr.read(buf)) > 0 && !d.isDone()) {
                d.handleData(buf, 0, read);
            }
            d.dataEnd();
            code = d.getDetectedCharset();
            if (code == null) {
                code = "UTF-8";
            }
            d.reset();
        } catch(IOException ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(sr);
        }
        return code;
    }
}
