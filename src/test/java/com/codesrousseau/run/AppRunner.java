package com.codesrousseau.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.codesrousseau.server.PublishingServer;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.store.inapp.InAppStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, not a test: runs the app as a phone would under Robolectric. The Application
 * comes from the manifest, then the launcher activity starts, then the steps of the system property
 * "steps" run one by one (separated by ';'). After each step it prints the visible views (class, id
 * name, text) and writes a PNG of the screen under target/run/.
 * <p>
 * Steps: tap:TEXT_OR_ID, tapat:X,Y, type:ID_OR_HINT=TEXT, enter:ID_OR_HINT (the keyboard's action),
 * drag:X1,Y1,X2,Y2, swipe:left|right|up|down, back, menu:TITLE, rotate:land|port, start:CLASS (an activity of the
 * app started from the top one, as adb shell am start does), wait:MS. The windows are the top activity's,
 * its dialogs and its popups. The system property "qualifiers" sets the device (Robolectric's
 * qualifiers, e.g. "w600dp-h960dp-land"), "activity" starts another activity of the app instead of the launcher,
 * with the string extras of "extras" (KEY=VALUE, separated by ','), "push" copies files of this machine
 * (paths from the project's root) to the device's external storage first (LOCAL=DEVICE_PATH, separated by ','),
 * "logcat" prints the app's log lines of these tags (separated by ',') after each step.
 * <p>
 * It uses the publishing-server stand-in on 127.0.0.1 when one runs, and otherwise starts one on a
 * copy of stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /**
     * These three lists stay index-aligned: the controller, the intent as it was started, and its
     * request code (-1 when no result is expected). Every add or remove touches all three.
     */
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    private final List<Intent> _forResult = new ArrayList<>();
    private final List<Integer> _requestCodes = new ArrayList<>();
    private final File _shots = new File("target/run");
    private int _step;
    private int _logged;

    @Test
    public void run() throws Exception {
        startServer();
        // the hosts outside this machine (the clock host of the splash screen) answer here
        ClockHost.answerWithOffset(0);
        // the device's storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the image pipeline, started as the reader finds it, without its native code
        SampleReader.startImagePipeline(RuntimeEnvironment.getApplication());
        // the files of this machine put on the device's external storage, as adb push does (-Dpush=LOCAL=DEVICE_PATH,...)
        for (Map.Entry<String, String> push : pairs("push").entrySet()) {
            File device = new File(Environment.getExternalStorageDirectory(), push.getValue());
            device.getParentFile().mkdirs();
            // Local paths are resolved from "..", the parent of the working directory.
            Files.copy(new File("..").toPath().resolve(push.getKey()), device.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // the prices the device's store shows (-Dprices=SKU=PRICE,...)
        pairs("prices").forEach(InAppStore::setPrice);
        _shots.mkdirs();
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        String launch = System.getProperty("activity");
        Intent intent;
        if (launch != null && !launch.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), launch);
            pairs("extras").forEach(intent::putExtra);
        } else {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // The launch expects no result, so its request code is -1.
        open(intent, -1);
        show("start");
        String steps = System.getProperty("steps", "");
        // An empty property splits into one empty string, and empty pieces such as the middle of
        // "a;;b" are skipped.
        for (String step : steps.split(";")) {
            step = step.trim();
            // Once the app has closed, the remaining steps are skipped.
            if (_stack.isEmpty()) {
                break;
            }
            if (!step.isEmpty()) {
                perform(step);
                show(step);
            }
        }
    }

    /** The KEY=VALUE pairs of a system property, separated by ','. */
    private static Map<String, String> pairs(String property) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : System.getProperty(property, "").split(",")) {
            // A piece with no '=' or starting with '=' is dropped. Only the first '=' splits, so
            // "b=x=y" gives b → "x=y". A repeated key keeps its first position but takes the later
            // value.
            if (pair.indexOf('=') > 0) {
                pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return pairs;
    }

    private void perform(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String argument = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                click(find(argument));
                break;
            case "tapat": {
                String[] xy = argument.split(",");
                touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0, 0);
                break;
            }
            case "type": {
                int equals = argument.indexOf('=');
                View field = find(argument.substring(0, equals));
                ((EditText) field).setText(argument.substring(equals + 1));
                break;
            }
            case "enter": {
                // the keyboard's action key on the field: search, go, done...
                TextView field = (TextView) find(argument);
                // The mask drops flags such as IME_FLAG_NO_EXTRACT_UI, leaving only the action.
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "drag": {
                String[] points = argument.split(",");
                float x = Float.parseFloat(points[0]), y = Float.parseFloat(points[1]);
                touch(x, y, Float.parseFloat(points[2]) - x, Float.parseFloat(points[3]) - y);
                break;
            }
            case "swipe": {
                View root = top().getWindow().getDecorView();
                float w = root.getWidth(), h = root.getHeight();
                switch (argument) {
                    // The finger moves 60% of the width or height from 80% or 20% of it: with a
                    // width of 1080, left goes from 864 to 216. Any argument other than left,
                    // right or up swipes down.
                    case "left": touch(w * 0.8f, h / 2, -w * 0.6f, 0); break;
                    case "right": touch(w * 0.2f, h / 2, w * 0.6f, 0); break;
                    case "up": touch(w / 2, h * 0.8f, 0, -h * 0.6f); break;
                    default: touch(w / 2, h * 0.2f, 0, h * 0.6f); break;
                }
                break;
            }
            case "back": {
                View window = roots().get(0);
                // The first root is the topmost window; when it is not the activity's own, the key
                // pair goes to it instead of onBackPressed.
                if (window != top().getWindow().getDecorView()) {
                    // the topmost dialog or popup window takes the back key
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "menu":
                chooseMenuItem(argument);
                break;
            case "rotate": {
                // "+land" and "+port" change only the orientation of the current qualifiers;
                // anything not starting with "land" gives port. Only the top activity is told of
                // the change.
                RuntimeEnvironment.setQualifiers(argument.startsWith("land") ? "+land" : "+port");
                Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
                ActivityController<? extends Activity> controller = _stack.get(_stack.size() - 1);
                controller.configurationChange(configuration);
                break;
            }
            case "start":
                // The start only goes through the shadow here; followActivities opens it during
                // the settle that follows.
                top().startActivity(new Intent().setClassName(RuntimeEnvironment.getApplication(), argument));
                break;
            case "wait":
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        // Every step is followed by 300 ms of settling, and wait:MS uses MS instead; a non-numeric
        // MS throws.
        settle(verb.equals("wait") ? Long.parseLong(argument) : 300);
    }

    /** Lets time pass for the main looper and the app's threads, following the activities it starts and finishes. */
    private void settle(long millis) {
        // Settling ends early once the stack is empty, since nothing is left to run.
        SampleReader.waitUntil(() -> {
            followActivities();
            return _stack.isEmpty();
        }, millis, true);
    }

    private void followActivities() {
        // an activity that finished below the top one ends, and its windows (a dialog) with it
        for (int i = _stack.size() - 2; i >= 0; i--) {
            if (_stack.get(i).get().isFinishing()) {
                _stack.remove(i).destroy();
                _forResult.remove(i);
                _requestCodes.remove(i);
            }
        }
        Activity top = top();
        // each start is recorded twice, with and without its request code
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            open(started, forResult != null ? forResult.requestCode : -1);
        } else if (top.isFinishing()) {
            ActivityController<? extends Activity> finished = _stack.remove(_stack.size() - 1);
            Intent request = _forResult.remove(_forResult.size() - 1);
            int requestCode = _requestCodes.remove(_requestCodes.size() - 1);
            finished.pause().stop().destroy();
            if (_stack.isEmpty()) {
                System.out.println("-- the app has closed");
                return;
            }
            ActivityController<? extends Activity> previous = _stack.get(_stack.size() - 1);
            // A request code of -1 means the activity was started without a result, so nothing is
            // delivered.
            if (requestCode >= 0) {
                ShadowActivity finishedShadow = shadowOf(finished.get());
                shadowOf(previous.get()).receiveResult(request, finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            }
            // The previous activity was paused and stopped in open, so it goes through restart
            // before start and resume.
            previous.restart().start().resume();
        }
    }

    private void open(Intent request, int requestCode) {
        // resolved on a copy: the result goes back for the intent as it was started
        Intent intent = request.getComponent() != null ? request : new Intent(request).setComponent(request.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        // An intent that no activity of the app resolves is only printed; the stack is left
        // unchanged.
        if (intent.getComponent() == null) {
            System.out.println("-- opens outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent().getClassName(), e);
        }
        if (type.getName().startsWith("com.ralvavan.dp.reader.")) {
            // From the reader on, frames come as time passes, so that endless animations (the slider) leave idleFor free to end
            ShadowChoreographer.setPaused(true);
        }
        // With CLEAR_TOP, everything above the nearest matching instance is destroyed and that
        // instance gets the new intent. Without a match, a new instance opens as usual.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = _stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(_stack.get(i).get())) {
                    while (_stack.size() > i + 1) {
                        _stack.remove(_stack.size() - 1).pause().stop().destroy();
                        _forResult.remove(_forResult.size() - 1);
                        _requestCodes.remove(_requestCodes.size() - 1);
                    }
                    _stack.get(i).newIntent(intent).restart().start().resume();
                    System.out.println("-- back to " + type.getName());
                    return;
                }
            }
        }
        if (!_stack.isEmpty()) {
            // The old top is paused and stopped before the new one is set up, in the order the
            // system uses.
            _stack.get(_stack.size() - 1).pause().stop();
        }
        System.out.println("-- opens " + type.getName());
        _stack.add(Robolectric.buildActivity(type, intent).setup());
        _forResult.add(request);
        _requestCodes.add(requestCode);
    }

    private Activity top() {
        return _stack.get(_stack.size() - 1).get();
    }

    /** The windows of the activity on top: its own, then its dialogs and popups in the order they opened; the topmost first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (_stack.isEmpty()) {
            return roots;
        }
        View activity = top().getWindow().getDecorView();
        roots.add(activity);
        // a dialog's window stands on the activity's token, a popup's on the window it was opened from
        List<IBinder> tokens = new ArrayList<>(Arrays.asList(top().getWindow().getAttributes().token, activity.getWindowToken()));
        ShadowWindowManagerImpl windowManager = Shadow.extract(top().getWindowManager());
        for (View window : windowManager.getViews()) {
            // The token list grows as windows are accepted, so a popup opened from a dialog is
            // found only if its dialog came first in getViews. Inserting at 0 puts the latest
            // window first.
            if (window != activity && window.isShown() && tokens.contains(((WindowManager.LayoutParams) window.getLayoutParams()).token)) {
                roots.add(0, window);
                tokens.add(window.getWindowToken());
            }
        }
        return roots;
    }

    /** Where a window stands on the screen, as its layout parameters place it. */
    private Rect frame(View window) {
        View screen = top().getWindow().getDecorView();
        Rect frame = new Rect(0, 0, window.getWidth(), window.getHeight());
        if (window != screen) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect display = new Rect(0, 0, screen.getWidth(), screen.getHeight());
            Gravity.apply(Gravity.getAbsoluteGravity(params.gravity, window.getLayoutDirection()), window.getWidth(), window.getHeight(),
                    display, params.x, params.y, frame);
            // Without NO_LIMITS, applyDisplay pulls a frame that overhangs the display back inside
            // it.
            if ((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
                // the window manager keeps it on the screen
                Gravity.applyDisplay(params.gravity, display, frame);
            }
        }
        return frame;
    }

    /**
     * The visible view whose text, hint, content description or id name is the given one, in any case, as a person
     * names it; the topmost window first, and in a window the view drawn last (the last in the tree, or the outermost
     * of the views around it that match too).
     */
    private View find(String key) {
        for (View root : roots()) {
            View found = null;
            for (View view : SampleReader.find(root, View.class)) {
                // A later match replaces the current one unless it lies inside it, so an enclosing
                // view beats the views it contains, while a later sibling beats an earlier one.
                if (view.isShown() && (key.equalsIgnoreCase(idName(view)) || key.equalsIgnoreCase(String.valueOf(text(view)))
                        || (view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getHint()))))
                        && (found == null || !isDescendant(view, found))) {
                    found = view;
                }
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No visible view " + key);
    }

    private static boolean isDescendant(View view, View ancestor) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static void click(View view) {
        // The walk goes up to the first clickable ancestor. A view directly in an AdapterView gets
        // an item click at its position instead. If neither is found, the view itself is clicked.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** A finger put down at (x, y) of the screen, moved by (dx, dy), and lifted, on the topmost window. */
    private void touch(float x, float y, float dx, float dy) {
        View root = roots().get(0);
        Rect frame = frame(root);
        // Screen coordinates are shifted into the window's own by its frame: with a window at
        // (100, 200), a tap at (150, 260) lands at (50, 60).
        SampleReader.touch(root, x - frame.left, y - frame.top, x - frame.left + dx, y - frame.top + dy, true, true);
    }

    /** The item of the top activity's options menu, in any case (the reader tests choose from the reader's toolbar: SampleReader.choose). */
    private void chooseMenuItem(String title) {
        Activity activity = top();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // With no menu recorded yet, one invalidation and idle gives the activity a chance to
        // build one.
        if (menu == null) {
            activity.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            menu = shadowOf(activity).getOptionsMenu();
        }
        if (menu == null) {
            // an AppCompat activity keeps its menu in its action bar: ask the activity for its items
            menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
        }
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    private void show(String step) throws IOException {
        _step++;
        System.out.println("== " + _step + ". " + step + (_stack.isEmpty() ? "" : " (" + top().getClass().getSimpleName() + ")"));
        // the app's log lines of the tags asked for since the last step, as adb logcat -s shows them
        List<String> tags = Arrays.asList(System.getProperty("logcat", "").split(","));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // _logged remembers how far the log has been read, so each line prints once across steps.
        for (; _logged < logs.size(); _logged++) {
            if (tags.contains(logs.get(_logged).tag)) {
                // Log.VERBOSE is 2 and ASSERT is 7, so type minus VERBOSE indexes "VDIWEA" from V
                // to A.
                System.out.println("   log " + "VDIWEA".charAt(logs.get(_logged).type - Log.VERBOSE) + "/" + logs.get(_logged).tag + ": " + logs.get(_logged).msg);
            }
        }
        List<View> roots = roots();
        // The bottom window prints first and the topmost prints last.
        for (int i = roots.size() - 1; i >= 0; i--) {
            print(roots.get(i), 1);
        }
        if (!roots.isEmpty()) {
            View screen = roots.get(roots.size() - 1);
            // createBitmap rejects a zero size, which a window not yet laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = roots.size() - 1; i >= 0; i--) {
                // each window where it stands, the topmost last
                Rect frame = frame(roots.get(i));
                canvas.save();
                canvas.translate(frame.left, frame.top);
                // drawn as a frame of now, so that the views' animations go on from one screen to the next
                Object attachInfo = ReflectionHelpers.getField(roots.get(i), "mAttachInfo");
                if (attachInfo != null) {
                    ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                }
                roots.get(i).draw(canvas);
                canvas.restore();
            }
            // Step 3 gives 03.png; the names sort in order up to step 99.
            File file = new File(_shots, String.format("%02d.png", _step));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + file.getAbsolutePath());
        }
    }

    private static void print(View view, int depth) {
        // A GONE or INVISIBLE view hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        CharSequence text = text(view);
        // A view with neither an id name nor text prints no line, but its children are still
        // visited.
        if (id != null || (text != null && text.length() > 0)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(view.getClass().getSimpleName());
            if (id != null) {
                line.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static String idName(View view) {
        // Ids whose top byte is 0, such as those from View.generateViewId, name no resource.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static CharSequence text(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text;
            }
            CharSequence hint = ((TextView) view).getHint();
            if (hint != null && hint.length() > 0) {
                return hint;
            }
        }
        return view.getContentDescription();
    }

    /** The publishing-server stand-in on a copy of its data, unless one already listens on its port. */
    private static void startServer() throws Exception {
        try {
            PublishingServer server = Connections.start(0);
            // -Dserver=down: it answers every request as a server that is down
            server.setDown("down".equals(System.getProperty("server")));
            System.out.println("-- publishing-server stand-in started on 127.0.0.1:" + PublishingServer.PORT);
        } catch (BindException e) {
            System.out.println("-- using the publishing-server stand-in already on 127.0.0.1:" + PublishingServer.PORT);
        }
    }
}
