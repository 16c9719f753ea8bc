package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnenix.hpchydraulics.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the phone's screen and the user's fingers: boots the app in Robolectric (through
 * Phone), starts the manifest's launcher activity, brings up the activities the app starts, and
 * reads commands from stdin, one a line, printing what the screen shows. Time passes only on
 * `wait`. The vehicle's receiver is the Controller.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String HELP = "commands:\n"
            + "  screen                 activity, title, open dialog or visible views, menu, drawer\n"
            + "  tap <id> [n]           tap the n-th visible view with that id (0 first)\n"
            + "  hold <id> <ms>         press, let <ms> pass, release\n"
            + "  longpress <id> [n]     long-press a view\n"
            + "  type <id> <text>       set the text of an input field\n"
            + "  check <id>             toggle a check box\n"
            + "  button positive|negative|neutral   a button of the open dialog\n"
            + "  menu <item-id>         options menu or drawer item\n"
            + "  refresh <id>           pull to refresh\n"
            + "  back                   the back key\n"
            + "  launch                 start the app again from its launcher once it has closed\n"
            + "  wait <ms>              let time pass\n"
            + "  device set <Module>.<Field> <value> | device code <4 chars> | device add <name> <address> | device away <address> | device drop\n"
            + "  bluetooth off|on       switch the phone's Bluetooth\n"
            + "  trace on|off           print the frames the controller receives and sends\n"
            + "  quit";

    private final PrintStream out = System.out;
    private final List<Screen> stack = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();
    private final Queue<String> notes = new ConcurrentLinkedQueue<>();
    private Application app;
    private Controller device;
    /** The app an earlier start left running in this JVM; its timers must not reach the next. */
    private static Console last;

    /** One started activity; the front one is last in the stack. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen caller;
        int requestCode;
        boolean resumed = true, stopped;
        final List<Object[]> results = new ArrayList<>();
    }

    /** A mistake in the command, as opposed to something the app did. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Boots the phone with one receiver in range and starts the launcher activity. */
    public Console start() throws Exception {
        boot();
        exec("launch");
        return this;
    }

    /** Boots the phone with one receiver in range; the `launch` command starts the app. */
    public Console boot() throws Exception {
        if (last != null) {
            last.close();
        }
        last = this;
        app = Phone.boot();
        device = new Controller();
        device.attach();
        device.addReceiver("HPC-Receiver-1", "AA:BB:CC:DD:EE:01", "1234");
        addresses.add("AA:BB:CC:DD:EE:01");
        return this;
    }

    /** Takes the activities down, as leaving the app does, so their timers stop. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            try {
                if (s.resumed) {
                    s.controller.pause();
                }
                (s.stopped ? s.controller : s.controller.stop()).destroy();
            } catch (RuntimeException e) {
                // the earlier test's environment is gone; the pause above already stopped its timers
            }
        }
        stack.clear();
    }

    /** Runs one command line, lets the app settle and returns its result. */
    public String exec(String line) {
        String result;
        try {
            result = execute(line);
        } catch (Refused e) {
            result = "error: " + e.getMessage();
        } catch (Throwable e) {
            result = "error: app exception: " + describe(e);
        }
        try {
            settle();
        } catch (Throwable e) {
            notes.add("app exception: " + describe(e));
        }
        return result;
    }

    /** The activity in front, or null once the app has closed. */
    public Activity activity() {
        return front() == null ? null : front().activity;
    }

    public Controller device() {
        return device;
    }

    @Test
    public void run() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> notes.add("app exception in " + t.getName() + ": " + describe(e)));
        start();
        flushNotes();

        boolean echo = Boolean.getBoolean("stubs.echo");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; ; ) {
            if (!echo) {
                out.print("> ");
                out.flush();
            }
            if ((line = in.readLine()) == null || (line = line.trim()).equals("quit")) {
                break;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            out.println(exec(line));
            flushNotes();
        }
        out.flush();
    }

    private String execute(String line) throws Exception {
        String[] w = line.split("\\s+");
        if (front() == null && !Arrays.asList("help", "device", "bluetooth", "trace", "launch").contains(w[0])) {
            throw new Refused("the app has closed (no activity)");
        }
        int n = w.length > 2 && (w[0].equals("tap") || w[0].equals("longpress")) ? (int) number(w[2]) : 0;
        switch (w[0]) {
            case "help":
                return HELP;
            case "screen":
                return screen();
            case "tap":
                return tap(view(arg(w, 1), n));
            case "hold":
                return hold(view(arg(w, 1), 0), number(arg(w, 2)));
            case "longpress":
                return as(view(arg(w, 1), n), View.class, "").performLongClick() ? "ok" : "ok (nothing happened)";
            case "type":
                String[] parts = line.split("\\s+", 3);
                as(view(arg(w, 1), 0), EditText.class, "no input field").setText(parts.length > 2 ? parts[2] : "");
                return "ok";
            case "check":
                CompoundButton box = as(view(arg(w, 1), 0), CompoundButton.class, "no check box");
                box.performClick();
                return box.isChecked() ? "ok: checked" : "ok: unchecked";
            case "button":
                return button(arg(w, 1));
            case "menu":
                return menu(arg(w, 1));
            case "refresh":
                SwipeRefreshLayout swipe = as(view(arg(w, 1), 0), SwipeRefreshLayout.class, "not pulled to refresh");
                swipe.setRefreshing(true);
                SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener");
                if (listener != null) {
                    listener.onRefresh();
                }
                return "ok";
            case "back":
                Dialog open = dialog();
                if (open != null) {
                    open.onBackPressed();
                    return open.isShowing() ? "ok (the dialog stays)" : "ok: dialog closed";
                }
                front().activity.onBackPressed();
                return "ok";
            case "launch":
                if (front() != null) {
                    throw new Refused("the app is still open");
                }
                launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
                return "ok";
            case "wait":
                passTime(number(arg(w, 1)));
                return "ok: " + w[1] + " ms passed";
            case "device":
                try {
                    return device(w);
                } catch (IllegalArgumentException e) {
                    throw new Refused(e.getMessage());
                }
            case "bluetooth":
                return bluetooth(arg(w, 1));
            case "trace":
                if (!arg(w, 1).matches("on|off")) {
                    throw new Refused("trace on|off");
                }
                device.setTrace(w[1].equals("on") ? System.out : null);
                return "ok: trace " + w[1];
            default:
                throw new Refused("unknown command " + w[0] + " (help lists the commands)");
        }
    }

    // ---- activities ----

    private Screen front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        boolean enableBluetooth = BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()) && front() != null;
        // Here an intent whose component is not in the app's own package, or that has no
        // component, apart from the Bluetooth enable request, only becomes a note and starts
        // nothing. On a phone the system would resolve it and open a matching activity of another
        // app, or throw ActivityNotFoundException if none matches.
        if (!enableBluetooth && (component == null || !component.getPackageName().equals(app.getPackageName()))) {
            notes.add("(not available here: " + intent + ")");
            return;
        }
        Screen below = front();
        if (below != null && below.resumed) {
            below.controller.windowFocusChanged(false).pause();
            below.resumed = false;
        }
        if (enableBluetooth) {
            // The phone's own prompt, answered as a user tapping "Allow"; settle() resumes the asker.
            bluetooth("on");
            below.results.add(new Object[] {requestCode, Activity.RESULT_OK, null});
            return;
        }
        Screen screen = new Screen();
        screen.caller = below;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        screen.activity = screen.controller.get();
        stack.add(screen);
        screen.controller.setup();
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Runs queued work, then brings up started activities and takes down finished ones. */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowMainLooper().idle();
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(0, s);
            }
            shadowOf(app).clearNextStartedActivities();
            for (IntentForResult s : started) {
                launch(s.intent, s.requestCode);
            }
            List<Screen> closed = new ArrayList<>();
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity.isFinishing()) {
                    if (s.resumed) {
                        s.controller.pause();
                    }
                    stack.remove(s);
                    closed.add(s);
                    if (s.caller != null && s.requestCode >= 0) {
                        s.caller.results.add(new Object[] {s.requestCode, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent()});
                    }
                }
            }
            Screen top = front();
            boolean resume = top != null && !top.resumed;
            if (resume) {
                if (top.stopped) {
                    top.controller.restart();
                    top.stopped = false;
                }
                for (Object[] r : top.results) {
                    shadowOf(top.activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
                }
                top.results.clear();
                top.controller.resume().windowFocusChanged(true);
                top.resumed = true;
            }
            for (Screen s : closed) {
                (s.stopped ? s.controller : s.controller.stop()).destroy();
            }
            if (started.isEmpty() && closed.isEmpty() && !resume) {
                return;
            }
        }
    }

    /** The app's Timer threads run in real time; the main looper gets the same time in 10 ms steps. */
    private void passTime(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            try {
                shadowMainLooper().idleFor(Duration.ofMillis(10));
                settle();
            } catch (RuntimeException e) {
                notes.add("app exception: " + describe(e));
            }
        }
    }

    // ---- what the screen shows ----

    private String screen() {
        Activity a = front().activity;
        StringBuilder b = new StringBuilder("activity: ").append(a.getClass().getSimpleName());
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
            b.append("\ntitle: ").append(((AppCompatActivity) a).getSupportActionBar().getTitle());
        }
        Dialog d = dialog();
        if (d != null) {
            b.append("\ndialog: ").append(d.getClass().getSimpleName());
            Object alert = field(d, "mAlert");
            CharSequence title = alert != null ? (CharSequence) field(alert, "mTitle") : null;
            title = title != null ? title : shadowOf(d).getTitle();
            CharSequence message = alert != null ? (CharSequence) field(alert, "mMessage") : null;
            b.append(title != null && title.length() > 0 ? "\n  title: " + oneLine(title) : "");
            b.append(message != null ? "\n  message: " + oneLine(message) : "");
            StringBuilder buttons = new StringBuilder();
            for (String which : new String[] {"positive", "negative", "neutral"}) {
                Button button = dialogButton(d, which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.append(buttons.length() > 0 ? ", " : "").append(which).append(" \"").append(button.getText()).append('"')
                            .append(button.isEnabled() ? "" : " [disabled]");
                }
            }
            b.append(buttons.length() > 0 ? "\n  buttons: " + buttons : "");
            views(dialogContent(d), b, "  ");
        } else {
            b.append("\nviews:");
            views(a.findViewById(android.R.id.content), b, "  ");
        }
        Toolbar toolbar = find(a.getWindow().getDecorView(), Toolbar.class);
        String items = toolbar != null ? items(toolbar.getMenu()) : "";
        b.append(items.isEmpty() ? "" : "\nmenu:" + items);
        NavigationView drawer = find(a.getWindow().getDecorView(), NavigationView.class);
        items = drawer != null ? items(drawer.getMenu()) : "";
        return b.append(items.isEmpty() ? "" : "\ndrawer:" + items).toString();
    }

    /** The visible views below v that have an id (v itself left out); list rows with their index. */
    private void views(View v, StringBuilder b, String indent) {
        ViewGroup group = v instanceof ViewGroup && !(v instanceof Toolbar) && !(v instanceof NavigationView) ? (ViewGroup) v : null;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String name = idName(child);
            if (!child.isShown()) {
                continue;
            }
            if (v instanceof RecyclerView) {
                b.append('\n').append(indent).append("row ").append(((RecyclerView) v).getChildAdapterPosition(child)).append(':');
            }
            String inner = v instanceof RecyclerView ? indent + "  " : indent;
            if (name != null && !(child instanceof Toolbar) && !(child instanceof NavigationView)) {
                b.append('\n').append(inner).append(name).append(' ').append(child.getClass().getSimpleName());
                if (child instanceof TextView) {
                    TextView t = (TextView) child;
                    b.append(" \"").append(oneLine(t.getText())).append('"');
                    b.append(t instanceof EditText && t.length() == 0 && t.getHint() != null ? " hint \"" + oneLine(t.getHint()) + "\"" : "");
                }
                b.append(child.isEnabled() ? "" : " [disabled]").append(child.isSelected() ? " [selected]" : "")
                        .append(child.isPressed() ? " [pressed]" : "").append(child instanceof Checkable && ((Checkable) child).isChecked() ? " [checked]" : "");
            }
            views(child, b, inner + (child instanceof RecyclerView ? "  " : ""));
        }
    }

    private static String items(Menu menu) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                b.append(b.length() > 0 ? "," : "").append(' ').append(idName(item.getItemId())).append(" \"").append(item.getTitle()).append('"')
                        .append(item.isEnabled() ? "" : " [disabled]").append(item.isChecked() ? " [checked]" : "");
            }
        }
        return b.toString();
    }

    /** The open dialog of the front activity: the latest shown that still shows. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == front().activity) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Button dialogButton(Dialog d, String which) {
        int id = Arrays.asList("neutral", "negative", "positive").indexOf(which) - 3;
        if (id == -4) {
            throw new Refused("which button? positive, negative or neutral");
        }
        if (d instanceof android.app.AlertDialog) {
            return ((android.app.AlertDialog) d).getButton(id);
        }
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(id) : null;
    }

    /** The part of a dialog that the app filled: its custom view or bottom sheet (else the window of other dialogs). */
    private View dialogContent(Dialog d) {
        View decor = d.getWindow().getDecorView();
        Resources res = app.getResources();
        for (int id : new int[] {android.R.id.custom, res.getIdentifier("custom", "id", app.getPackageName()),
            res.getIdentifier("design_bottom_sheet", "id", app.getPackageName())}) {
            View v = id != 0 ? decor.findViewById(id) : null;
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return d instanceof android.app.AlertDialog || d instanceof androidx.appcompat.app.AlertDialog ? null : decor;
    }

    /** The n-th visible view with that id name: the open dialog first, then the activity. */
    private View view(String name, int n) {
        List<View> found = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            shown(d.getWindow().getDecorView(), found);
        }
        shown(front().activity.getWindow().getDecorView(), found);
        found.removeIf(v -> !name.equals(idName(v)));
        if (n < 0 || found.size() <= n) {
            throw new Refused("no visible view " + name + (n > 0 ? " number " + n : "") + " (" + found.size() + " found)");
        }
        return found.get(n);
    }

    private static List<View> shown(View v, List<View> into) {
        return all(v, into, true);
    }

    private static List<View> all(View v, List<View> into, boolean shownOnly) {
        if (!shownOnly || v.isShown()) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), into, shownOnly);
            }
        }
        return into;
    }

    /** The first view of that type, shown or not (a closed drawer is hidden). */
    private static <T> T find(View root, Class<T> type) {
        return all(root, new ArrayList<>(), false).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    // ---- the user's hands ----

    private static <T> T as(View v, Class<T> type, String otherwise) {
        if (!type.isInstance(v)) {
            throw new Refused(idName(v) + " is " + otherwise);
        }
        if (!v.isEnabled()) {
            throw new Refused(idName(v) + " is disabled");
        }
        return type.cast(v);
    }

    private String tap(View v) {
        as(v, View.class, "");
        if (shadowOf(v).getOnTouchListener() == null) {
            return v.performClick() ? "ok" : "ok (nothing happened)";
        }
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        touch(v, MotionEvent.ACTION_UP, down);
        return "ok";
    }

    private String hold(View v, long ms) throws Exception {
        as(v, View.class, "");
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        passTime(ms);
        touch(v, MotionEvent.ACTION_UP, down);
        return "ok: held " + ms + " ms";
    }

    private static void touch(View v, int action, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private String button(String which) {
        Dialog d = dialog();
        if (d == null) {
            throw new Refused("no dialog is open");
        }
        Button button = dialogButton(d, which);
        if (button == null || !button.isShown()) {
            throw new Refused("the dialog has no " + which + " button");
        }
        if (!button.isEnabled()) {
            throw new Refused("the " + which + " button is disabled");
        }
        button.performClick();
        return "ok";
    }

    private String menu(String name) {
        Activity a = front().activity;
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Toolbar toolbar = find(a.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = toolbar != null && id != 0 ? toolbar.getMenu().findItem(id) : null;
        if (item != null && item.isVisible()) {
            if (!item.isEnabled()) {
                throw new Refused(name + " is disabled");
            }
            return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) ? "ok" : "ok (nothing happened)";
        }
        NavigationView drawer = find(a.getWindow().getDecorView(), NavigationView.class);
        item = drawer != null && id != 0 ? drawer.getMenu().findItem(id) : null;
        if (item != null && item.isVisible()) {
            return drawer.getMenu().performIdentifierAction(id, 0) ? "ok" : "ok (nothing happened)";
        }
        throw new Refused("no visible menu item " + name);
    }

    // ---- the vehicle and the phone's Bluetooth ----

    private String device(String[] w) {
        switch (arg(w, 1)) {
            case "set":
                device.set(arg(w, 2), (int) number(arg(w, 3)));
                return "ok: " + w[2] + " = " + device.get(w[2]);
            case "code":
                device.setCode(receiverAddress(), arg(w, 2));
                return "ok";
            case "add":
                String name = String.join(" ", Arrays.copyOfRange(w, 2, Math.max(2, w.length - 1))), address = w[w.length - 1];
                if (name.isEmpty()) {
                    throw new Refused("device add <name> <address>");
                }
                device.addReceiver(name, address, "1234");
                addresses.add(address);
                return "ok: " + name + " " + address + " in range, code 1234";
            case "away":
                device.removeReceiver(arg(w, 2));
                addresses.remove(w[2]);
                return "ok: " + w[2] + " out of range";
            case "drop":
                device.drop();
                return "ok";
            default:
                throw new Refused("device set|code|add|away|drop");
        }
    }

    /** The only receiver, else the one the app is connected or connecting to. */
    private String receiverAddress() {
        if (addresses.size() == 1) {
            return addresses.get(0);
        }
        for (String address : new String[] {MainActivity.ConnectedDeviceAddress, MainActivity.TryToConnectDeviceAddress,
            MainActivity.connectReceiverMACaddress}) {
            if (addresses.contains(address)) {
                return address;
            }
        }
        throw new Refused("several receivers and none connected");
    }

    private String bluetooth(String state) {
        boolean on = state.equals("on");
        if (!on && !state.equals("off")) {
            throw new Refused("bluetooth on|off");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == on) {
            return "ok: already " + state;
        }
        int from = adapter.getState(), between = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        shadowOf(adapter).setState(between);
        broadcast(between, from);
        shadowOf(adapter).setEnabled(on);
        broadcast(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF, between);
        if (!on && device.isConnected()) {
            device.drop();
            return "ok: bluetooth off, link lost";
        }
        return "ok: bluetooth " + state;
    }

    private void broadcast(int state, int previous) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        shadowMainLooper().idle();
    }

    // ---- helpers ----

    private static String arg(String[] w, int i) {
        if (i >= w.length) {
            throw new Refused("missing argument (help lists the commands)");
        }
        return w[i];
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Refused("not a number: " + s);
        }
    }

    private void flushNotes() {
        Map<String, Integer> counted = new LinkedHashMap<>();
        for (String note; (note = notes.poll()) != null; ) {
            counted.merge(note, 1, Integer::sum);
        }
        counted.forEach((note, times) -> out.println(note + (times > 1 ? " (" + times + " times)" : "")));
    }

    private static String idName(View v) {
        return v.getId() == View.NO_ID ? null : idName(v.getId());
    }

    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String oneLine(CharSequence text) {
        return String.valueOf(text).replace("\n", "\\n");
    }

    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The exception and the app's line it came from. */
    private static String describe(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StackTraceElement at = root.getStackTrace().length > 0 ? root.getStackTrace()[0] : null;
        for (StackTraceElement frame : root.getStackTrace()) {
            if (frame.getClassName().startsWith("com.alnenix")) {
                at = frame;
                break;
            }
        }
        return root + (at != null ? " at " + at : "");
    }
}
