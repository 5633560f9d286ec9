// Stands in for the phone: it does the host's part only. Under Robolectric it starts the game's
// launcher Activity, hosts the app's services (created at the first bind or start, destroyed once
// unbound and not started), follows the Activities the app starts, fires due alarms, plays the
// short sounds, and delivers the steps of a session: keys, taps, options-menu choices, list rows,
// dialog buttons, typing, time passing and screenshots. It prints every dialog, toast,
// notification and menu that appears. Run it with ./play, which keeps the app's data between runs
// in a device folder, or from a test, which starts from fresh data:
//   Phone.start(Tactics.class).run("MENU", "menu:Quick Game", "row:Desert", "wait:2000");
package com.larvalabs.tactics.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.*;
import android.graphics.*;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.*;
import android.widget.*;
import com.android.internal.view.menu.MenuBuilder;
import com.larvalabs.tactics.Tactics;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    /** The screen, landscape 480x320: tests that drive the game use @Config(qualifiers = Phone.SCREEN). */
    public static final String SCREEN = "w480dp-h320dp-land-mdpi";
    /** wait: advances the clock TICK_MS at a time and sleeps SLEEP_MS of real time so background threads run. */
    private static final int TICK_MS = 20, SLEEP_MS = 15;
    private static final String SEP = "\u001f";
    private static final Map<String, Integer> KEYS = Map.of("UP", KeyEvent.KEYCODE_DPAD_UP, "DOWN", KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT", KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT, "CENTER", KeyEvent.KEYCODE_DPAD_CENTER);
    private static final Map<Integer, Integer> FOCUS_KEYS = Map.of(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    /** The app's data that a phone keeps between starts, under its data folder. */
    private static final String[] KEPT = {"files", "shared_prefs", "databases"};

    /** ./play runs: java ... Phone [--lite] [--device=FOLDER] STEP..., the folder and each step %XX-encoded. */
    public static void main(String[] args) {
        List<String> steps = new ArrayList<>();
        for (String a : args) {
            String decoded = URLDecoder.decode(a.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (a.equals("--lite")) System.setProperty("phone.lite", "true");
            else if (a.startsWith("--device=")) System.setProperty("phone.device", decoded.substring("--device=".length()));
            else steps.add(decoded);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        // The sandbox loads its own copy of this class, so the steps travel as a property.
        System.setProperty("phone.steps", String.join(SEP, steps));
        Result result = new JUnitCore().run(Request.method(Program.class, "run"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println("phone: " + (result.wasSuccessful() ? "done" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that main runs inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = SCREEN)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Program {
        @Test
        public void run() throws IOException {
            String joined = System.getProperty("phone.steps", "");
            String device = System.getProperty("phone.device");
            File data = RuntimeEnvironment.getApplication().getDataDir();
            if (device != null) copy(new File(device), data);
            Phone phone = start(Tactics.class);
            if (Boolean.getBoolean("phone.lite") && !phone.activity().getPackageName().endsWith("lite")) {
                throw new IllegalStateException("--lite needs the lite build (-Dapp.manifest=lite/AndroidManifest.xml), as ./play --lite makes");
            }
            try {
                if (!joined.isEmpty()) phone.run(joined.split(SEP, -1));
            } finally {
                phone.home();
                if (device != null) copy(data, new File(device));
            }
        }

        /** Replaces the kept folders under to with those under from. */
        private static void copy(File from, File to) throws IOException {
            Files.createDirectories(to.toPath());
            for (String name : KEPT) {
                Path source = from.toPath().resolve(name), target = to.toPath().resolve(name);
                if (Files.exists(target)) {
                    try (java.util.stream.Stream<Path> old = Files.walk(target)) {
                        for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
                    }
                }
                if (!Files.exists(source)) continue;
                try (java.util.stream.Stream<Path> files = Files.walk(source)) {
                    for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, target.resolve(source.relativize(p).toString()));
                }
            }
        }
    }

    /**
     * The phone's part in binding, registered for every run in robolectric.properties: a service of
     * the manifest is created at its first bind or start and destroyed once nothing binds it and it
     * was not started. A bind to a service the manifest lacks (the lite build's) fails.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Hosted service = Hosted.of(intent);
            if (service == null) return false;
            service.connections.add(connection);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.binder);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            for (Hosted service : new ArrayList<>(Hosted.running().values())) {
                if (service.connections.remove(connection)) service.destroyIfUnused();
            }
        }
    }

    /** A service running on the phone, with its binder and the connections bound to it. */
    private static class Hosted {
        private static Map<String, Hosted> running;
        private static Application runningFor;
        final ServiceController<? extends Service> controller;
        final IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;

        private Hosted(ServiceController<? extends Service> controller, Intent intent) {
            this.controller = controller;
            this.binder = controller.get().onBind(intent);
        }

        /** The running services of the current app (each test has its own). */
        static Map<String, Hosted> running() {
            if (runningFor != RuntimeEnvironment.getApplication()) {
                runningFor = RuntimeEnvironment.getApplication();
                running = new HashMap<>();
            }
            return running;
        }

        /** The running service the intent names, created now if need be; null if the manifest lacks it. */
        static Hosted of(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            Map<String, Hosted> running = running();
            if (intent.getComponent() == null) return null;
            try {
                String name = app.getPackageManager().getServiceInfo(intent.getComponent(), 0).name;
                if (!running.containsKey(name)) {
                    Intent create = new Intent().setClassName(app, name);
                    running.put(name, new Hosted(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), create).create(), intent));
                }
                return running.get(name);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        void destroyIfUnused() {
            if (connections.isEmpty() && !started) {
                running().values().remove(this);
                controller.unbind().destroy();
            }
        }
    }

    /** One Activity on the phone's stack, with its options menu once built. */
    private static class Screen {
        final ActivityController<?> controller;
        final Activity activity;
        Boolean focus;
        Menu menu;

        Screen(ActivityController<?> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final Set<Notification> notificationsSeen = new HashSet<>();
    private int toastsSeen, startId, stepMark, lastStepMark;
    private boolean blurred;
    private Menu openMenu;

    /** Starts the launcher Activity as the phone's launcher does. */
    public static Phone start(Class<? extends Activity> launcher) {
        // The sounds are short: every data source opens as 300 ms of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // As on a phone, unbinding does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        return new Phone(Robolectric.buildActivity(launcher, intent).setup());
    }

    private Phone(ActivityController<?> controller) {
        screens.add(new Screen(controller));
        // No mail or market app on this phone: starting an Activity nobody answers throws.
        shadowOf(app).checkActivities(true);
        settle();
    }

    // ---- what a test reads

    /** Every dialog, toast, notification, menu and Activity change printed so far, in order. */
    public List<String> seen() { return seen; }

    /** True when something printed since the last step began contains the text. */
    public boolean saw(String text) { return sawSince(stepMark, text); }

    private boolean sawSince(int mark, String text) {
        for (int i = mark; i < seen.size(); i++) if (seen.get(i).contains(text)) return true;
        return false;
    }

    /** The Activity on top, or null once the app has finished. */
    public Activity activity() { return screens.isEmpty() ? null : top().activity; }

    /** The top-most showing dialog, or null. */
    public Dialog dialog() { return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1); }

    /** The texts of the top-most window (dialog or Activity), as printed. */
    public String screenText() { return String.join(" | ", texts(topWindow().getDecorView())); }

    // ---- steps

    public Phone run(String... steps) {
        for (String s : steps) step(s);
        return this;
    }

    /** One step: KEY, tap:X,Y, menu:, row:, button:, type:TEXT, wait:MS, await:TEXT, idle:MS, notification:TEXT, focus:off|on, shot:FILE. */
    public void step(String step) {
        System.out.println("> " + step);
        lastStepMark = stepMark;
        stepMark = seen.size();
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon), arg = step.substring(colon + 1);
        switch (verb) {
            case "menu": menu(arg); break;
            case "tap": tap(arg); break;
            case "row": row(arg); break;
            case "button": button(arg); break;
            case "type": type(arg); break;
            case "wait": waitUntil(() -> false, Long.parseLong(arg)); break;
            case "await":
                // printed since the step before began, or on the screen (a list that loaded late)
                if (!waitUntil(() -> sawSince(lastStepMark, arg) || activity() != null && screenText().contains(arg), 60000)) {
                    throw new AssertionError("not seen within 60 s: " + arg);
                }
                break;
            case "idle": idle(Long.parseLong(arg)); break;
            case "notification": notification(arg); break;
            case "focus": blurred = arg.equals("off"); break;
            case "shot": shot(arg); break;
            default:
                if (colon >= 0) throw new IllegalArgumentException("unknown step: " + step);
                key(step);
        }
        settle();
    }

    /** A key press (down, up) on the top-most window: MENU BACK UP DOWN LEFT RIGHT CENTER I, or any KEYCODE_ name. */
    public void key(String name) {
        int code = KEYS.containsKey(name) ? KEYS.get(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        requireRunning();
        if (openMenu != null) {
            // The menu panel has the keys: BACK and MENU close it, the rest move within it.
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) closeMenu();
            return;
        }
        long t = SystemClock.uptimeMillis();
        Dialog d = dialog();
        Window.Callback target = d != null ? d : activity();
        if (!target.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)) && FOCUS_KEYS.containsKey(code)) {
            // Unhandled arrows move the focus, as the window's input stage does.
            View focus = topWindow().getCurrentFocus();
            View next = focus == null ? null : focus.focusSearch(FOCUS_KEYS.get(code));
            if (next != null) next.requestFocus(FOCUS_KEYS.get(code));
        }
        shadowOf(Looper.getMainLooper()).idle();
        boolean handled = target.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
        if (d == null && code == KeyEvent.KEYCODE_MENU && !handled) openMenu(top());
    }

    /** A tap (down, up) on the top-most window at "X,Y", in pixels from its top left corner. */
    public void tap(String at) {
        requireRunning();
        String[] xy = at.split(",");
        float x = Float.parseFloat(xy[0].trim()), y = Float.parseFloat(xy[1].trim());
        View root = topWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The options panel: created once per Activity, prepared at every opening. */
    private void openMenu(Screen s) {
        Activity a = s.activity;
        if (s.menu == null) {
            MenuBuilder m = new MenuBuilder(a);
            if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m)) return;
            s.menu = m;
        }
        if (!a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, s.menu) || !s.menu.hasVisibleItems()) return;
        if (a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, s.menu)) showMenu(s.menu);
    }

    private void showMenu(Menu m) {
        openMenu = m;
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items(m)) {
            titles.add(item.getTitle() + (item.hasSubMenu() ? " >" : "") + (item.isEnabled() ? "" : " (disabled)"));
        }
        note("MENU: " + String.join(" | ", titles));
    }

    private static List<MenuItem> items(Menu m) {
        List<MenuItem> list = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) list.add(m.getItem(i));
        return list;
    }

    private void closeMenu() {
        openMenu = null;
        activity().onPanelClosed(Window.FEATURE_OPTIONS_PANEL, top().menu);
    }

    /** Chooses the item with this title in the open menu, or in a sub-menu of it (choosing its parent first). */
    public void menu(String title) {
        if (openMenu == null) throw new IllegalStateException("no menu is open (press MENU first): menu:" + title);
        MenuItem item = find(openMenu, title);
        for (MenuItem parent : items(openMenu)) {
            if (item == null && parent.hasSubMenu() && find(parent.getSubMenu(), title) != null) {
                select(parent);
                item = find(openMenu, title);
            }
        }
        if (item == null) throw new IllegalStateException("no menu item '" + title + "' in " + seen.get(seen.size() - 1));
        select(item);
    }

    private static MenuItem find(Menu m, String title) {
        MenuItem partial = null;
        for (MenuItem item : items(m)) {
            String t = String.valueOf(item.getTitle());
            if (t.equalsIgnoreCase(title)) return item;
            if (partial == null && t.toLowerCase().contains(title.toLowerCase())) partial = item;
        }
        return partial;
    }

    private void select(MenuItem item) {
        if (!item.isEnabled()) throw new IllegalStateException("menu item is disabled: " + item.getTitle());
        System.out.println("  chose " + item.getTitle());
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        if (item.hasSubMenu()) showMenu(item.getSubMenu());
        else closeMenu();
    }

    /** Clicks the first row containing this text (any case) of a list in the top-most window. */
    public void row(String text) {
        requireRunning();
        List<AdapterView> lists = new ArrayList<>();
        collect(topWindow().getDecorView(), AdapterView.class, lists);
        List<String> rows = new ArrayList<>();
        for (AdapterView<?> list : lists) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = rowView(list, i);
                String rowText = String.join(" ", texts(row));
                rows.add(rowText);
                if (rowText.toLowerCase().contains(text.toLowerCase())) {
                    System.out.println("  clicked row " + i + ": " + rowText);
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new IllegalStateException("no row with '" + text + "' among " + rows);
    }

    /** Clicks the button (or clickable text) with this text in the top-most window; an exact label wins. */
    public void button(String text) {
        requireRunning();
        List<TextView> views = new ArrayList<>();
        collect(topWindow().getDecorView(), TextView.class, views);
        TextView match = null;
        List<String> labels = new ArrayList<>();
        for (TextView v : views) {
            if (!(v instanceof Button) && !v.isClickable() || v instanceof EditText) continue;
            String label = String.valueOf(v.getText());
            labels.add(label);
            if (label.equalsIgnoreCase(text) || match == null && label.toLowerCase().contains(text.toLowerCase())) match = v;
            if (label.equalsIgnoreCase(text)) break;
        }
        if (match == null) throw new IllegalStateException("no button '" + text + "' among " + labels);
        if (!match.isEnabled()) throw new IllegalStateException("button is disabled: " + text);
        match.performClick();
    }

    /** Types into the focused text field of the top-most window (else its first), replacing what it held. */
    public void type(String text) {
        requireRunning();
        View focus = topWindow().getCurrentFocus();
        if (!(focus instanceof EditText)) {
            List<EditText> fields = new ArrayList<>();
            collect(topWindow().getDecorView(), EditText.class, fields);
            if (fields.isEmpty()) throw new IllegalStateException("no text field to type into");
            focus = fields.get(0);
            focus.requestFocus();
        }
        ((EditText) focus).setText(text);
        ((EditText) focus).setSelection(text.length());
    }

    /** Lets time pass, in small steps with short real sleeps, until the condition holds or maxMs have passed. */
    public boolean waitUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += TICK_MS) {
            try {
                Thread.sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(TICK_MS, TimeUnit.MILLISECONDS);
            settle();
        }
        return done.getAsBoolean();
    }

    /** The phone lies idle: the clock jumps ahead a second at a time, and alarms come due. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(1000, ms - t), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Taps the notification whose text contains this text; one that cancels itself goes away. */
    public void notification(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (describe(n).contains(text) && n.contentIntent != null) {
                try {
                    n.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(posted.getTag(), posted.getId());
                return;
            }
        }
        throw new IllegalStateException("no notification with '" + text + "'");
    }

    /** The HOME key: the Activity on top pauses and stops, and the app waits behind the launcher, its writes done. */
    public void home() {
        if (activity() != null && !top().activity.isFinishing()) {
            if (openMenu != null) closeMenu();
            top().controller.pause().stop();
            note("HOME");
        }
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.waitToFinish();
    }

    /** Saves the screen as PNG: the top Activity, each showing dialog over a dim, an open menu at the bottom. */
    public void shot(String path) {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        if (activity() != null) draw(canvas, activity().getWindow().getDecorView(), w, h, false);
        for (Dialog d : dialogs) {
            canvas.drawColor(0x99000000);
            draw(canvas, d.getWindow().getDecorView(), w, h, true);
        }
        if (openMenu != null) {
            List<MenuItem> list = items(openMenu);
            int cols = Math.min(3, list.size()), rows = (list.size() + cols - 1) / cols, cell = 44;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xF0303030);
            canvas.drawRect(0, h - rows * cell, w, h, paint);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < list.size(); i++) {
                paint.setColor(list.get(i).isEnabled() ? Color.WHITE : Color.GRAY);
                canvas.drawText(String.valueOf(list.get(i).getTitle()), (i % cols + 0.5f) * w / cols, h - (rows - i / cols) * cell + cell / 2f + 6, paint);
            }
        }
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  wrote " + file.getAbsolutePath());
    }

    private static void draw(Canvas canvas, View view, int w, int h, boolean centre) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int mode = centre ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        canvas.save();
        if (centre) canvas.translate((w - view.getWidth()) / 2f, (h - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    // ---- the host's part between steps

    /** Runs what is due now, then follows Activities, services, alarms, dialogs, toasts, notifications and focus. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        followActivities();
        runServices();
        fireAlarms();
        shadowOf(Looper.getMainLooper()).idle();
        announce();
        updateFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's Activities that were asked for (the one below pauses and stops) and closes finished ones. */
    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
            ComponentName cn = next.getComponent() != null ? next.getComponent()
                    : ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | NullPointerException e) {
                note("ACTIVITY not on this phone: " + next);
                continue;
            }
            if (top() != null && top().activity.getClass() == cls && !top().activity.isFinishing()) {
                top().controller.newIntent(next); // singleTop: the Activity on top gets the intent
                continue;
            }
            if (openMenu != null) closeMenu();
            if (top() != null) top().controller.pause().stop();
            screens.add(new Screen(Robolectric.buildActivity(cls, next).setup()));
            note("ACTIVITY: " + cls.getSimpleName());
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.activity.isFinishing()) continue;
            boolean wasTop = s == top();
            screens.remove(i);
            s.controller.pause().stop().destroy();
            note("FINISHED: " + s.activity.getClass().getSimpleName());
            if (wasTop && top() != null) top().controller.restart().resume();
        }
    }

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound intents here too; a bare intent is taken as a bind.
            if (intent.getAction() == null && intent.getExtras() == null) continue;
            Hosted service = Hosted.of(intent);
            if (service == null) {
                note("SERVICE not on this phone: " + intent);
                continue;
            }
            System.out.println("  service start: " + intent.getAction());
            service.started = true;
            service.controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void fireAlarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(am.getScheduledAlarms())) {
            boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                System.out.println("  alarm fires");
                am.fireAlarm(alarm);
            }
        }
    }

    /** Prints the dialogs that have come up, and new toasts and notifications. */
    private void announce() {
        dialogs.removeIf(d -> !d.isShowing());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !dialogs.contains(d)) {
                dialogs.add(d);
                List<String> texts = texts(d.getWindow().getDecorView());
                CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
                if (title != null && !texts.contains(title.toString())) texts.add(0, title.toString());
                note("DIALOG: " + String.join(" | ", texts));
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            note("TOAST: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // A notification posted again under its id is a new Notification, and shows again.
            if (notificationsSeen.add(posted.getNotification())) note("NOTIFICATION: " + describe(posted.getNotification()));
        }
    }

    private static String describe(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.tickerText != null ? " (" + n.tickerText + ")" : "");
    }

    /**
     * The top Activity's window has the focus unless a dialog, the menu or the shade (focus:off) is
     * over it. This phone is worked by keys, so no window stays in touch mode: the focus goes to the
     * first focusable view, as after a D-pad press.
     */
    private void updateFocus() {
        List<Window> windows = new ArrayList<>();
        if (activity() != null) windows.add(activity().getWindow());
        for (Dialog d : dialogs) windows.add(d.getWindow());
        for (Window w : windows) {
            Object root = w.getDecorView().getViewRootImpl();
            if (root != null && w.getDecorView().isInTouchMode()) {
                ReflectionHelpers.callInstanceMethod(root, "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, false));
            }
        }
        for (Screen s : screens) {
            boolean want = s == top() && dialogs.isEmpty() && openMenu == null && !blurred;
            Object root = s.activity.getWindow().getDecorView().getViewRootImpl();
            if (root != null && (s.focus == null || s.focus != want)) {
                s.focus = want;
                ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(want);
            }
        }
    }

    // ---- helpers

    private Screen top() { return screens.isEmpty() ? null : screens.get(screens.size() - 1); }

    private Window topWindow() { return dialog() != null ? dialog().getWindow() : activity().getWindow(); }

    private void requireRunning() {
        if (activity() == null) throw new IllegalStateException("the app has finished");
    }

    private void note(String line) {
        System.out.println("  " + line);
        seen.add(line);
    }

    private static <T> void collect(View v, Class<T> type, List<? super T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static View rowView(AdapterView<?> list, int i) {
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(i, null, list);
    }

    /** The visible texts under a view: [button], {field}, and list rows as "row: ...". */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) out.add("row: " + String.join(" ", texts(rowView(list, i))));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String t = ((TextView) v).getText().toString();
            out.add(v instanceof EditText ? "{" + t + "}" : v instanceof Button ? "[" + t + "]" : t);
        }
        return out;
    }
}
