// Stand-in for the TV box that hosts the app: it starts the manifest's launcher activity under Robolectric and plays the box's part.
package foods.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The box's parts that Robolectric leaves to its caller: started activities are created and become
 * the top one, finished ones go, started services run, media sources prepare and play, and an
 * intent for another app is printed. Remote keys come one per line from standard input (up, down,
 * left, right, ok, back, menu, "wait N" for N seconds); after each line it prints the top
 * activity, the focused view and the visible texts, and saves a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvBox {

    public static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    public static final List<Intent> otherApps = new ArrayList<>();
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(TvBox.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int shot = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("wait")) {
                waitFor(Math.round(Double.parseDouble(line.substring(4).trim()) * 1000));
            } else if (!line.isEmpty()) {
                press(line);
            }
            System.out.println("> " + line);
            report(new File("target/screens", String.format("%03d.png", ++shot)));
        }
    }

    /**
     * Starts the package's launcher activity, as the box's home screen does.
     */
    public static Activity launch() {
        activities.clear();
        otherApps.clear();
        services.clear();
        // Every media source reports a 30000 ms duration and prepares after 300 ms, whatever it
        // points at. A real player takes both from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 300));
        // A remote control, no touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        waitFor(1000);
        return top();
    }

    public static Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /**
     * Lets app time pass, with real time for the network and worker threads beside it.
     */
    public static void waitFor(long millis) {
        // Each 100 ms step of main-looper time costs only 40 ms of real sleep. Network and worker
        // threads therefore get less than half the time the app's clock shows, while on a real box
        // both run on wall time. A 1000 ms wait makes ten steps.
        for (long t = 0; t < millis; t += 100) {
            pump();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        pump();
    }

    public static void press(String key) {
        int code;
        switch (key) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            default: throw new IllegalArgumentException("unknown key " + key);
        }
        key(code);
        waitFor(500);
    }

    /**
     * Sends the key to the focused window; an arrow that nothing handles moves the focus, as the
     * box's input pipeline does.
     */
    public static void key(int code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean inDialog = dialog != null && dialog.isShowing();
        View root = inDialog ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        boolean handled = inDialog ? dialog.dispatchKeyEvent(down) : top().dispatchKeyEvent(down);
        int direction = direction(code);
        if (!handled && direction != 0) {
            View focused = root.findFocus();
            if (focused == null) {
                root.restoreDefaultFocus();
            } else {
                View next = focused.focusSearch(direction);
                if (next != null && next != focused) {
                    Rect rect = new Rect();
                    focused.getFocusedRect(rect);
                    ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, rect);
                    ((ViewGroup) root).offsetRectIntoDescendantCoords(next, rect);
                    next.requestFocus(direction, rect);
                } else {
                    root.dispatchUnhandledMove(focused, direction);
                }
            }
        }
        KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        if (inDialog) {
            dialog.dispatchKeyEvent(up);
        } else if (top() != null) {
            top().dispatchKeyEvent(up);
        }
    }

    private static int direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /**
     * Starts what the app asked for and drops the activities that finished.
     */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            start(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            runService(intent);
        }
        // Only finishing activities at the top are torn down. One that finishes below the top
        // stays in the stack until it surfaces, whereas Android destroys it without waiting.
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().resume().topActivityResumed(true);
            }
        }
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        // An intent with no component goes to otherApps even when this app could handle it.
        // Android instead resolves implicit intents against every installed app, this one
        // included.
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            otherApps.add(intent);
            System.out.println("intent for another app: " + intent + " data=" + intent.getData() + " type=" + intent.getType());
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> below = activities.peek();
        // Only singleTop reuse is modelled. singleTask, singleInstance and flags such as
        // FLAG_ACTIVITY_CLEAR_TOP still push a new instance here, while Android would bring an
        // existing one forward and clear those above it.
        if (below != null && below.get().getClass() == type && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(app, component) == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            below.newIntent(intent);
            return;
        }
        if (below != null) {
            below.pause();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    private static int launchMode(Application app, ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * One instance a service, created on its first start, as the system keeps it.
     */
    private static void runService(Intent intent) {
        ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.put(type.getName(), service = Robolectric.buildService(type, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Prints the top activity, the focused view and the visible texts, and saves a screenshot.
     */
    public static void report(File screenshot) throws Exception {
        Activity activity = top();
        System.out.println("top: " + (activity == null ? "none" : activity.getClass().getSimpleName()));
        if (activity == null) {
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View focused = root.findFocus();
        System.out.println("focused: " + describe(focused));
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("texts: " + texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screenshot.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    public static String describe(View view) {
        if (view == null) {
            return "none";
        }
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : "#" + view.getResources().getResourceEntryName(view.getId());
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return view.getClass().getSimpleName() + id + (texts.isEmpty() ? "" : " " + texts);
    }

    public static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
