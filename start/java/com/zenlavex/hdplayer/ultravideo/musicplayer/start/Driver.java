/*
 * Simulates the device around an app under Robolectric so that a test or a command line can drive
 * it like a user. boot installs the media folder, places the widgets and launches the app; after
 * that every command goes through run, which acts, settles and renders the screen as text. A list
 * of Opened entries stands in for the system's task: components() takes what the app started from
 * the shadow application, opens the app's own activities and services, keeps the rest as notes or
 * pending intents for pick and allow, answers permission requests and closes finished activities.
 * The clock moves only inside settle, waitSeconds and swipe, so timers in the app advance only
 * when a command asks for time.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.start;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.SplashActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.device.Device;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a device would: opens the activities and services it starts,
 * answers its permission requests, runs loopers and background tasks until idle, and acts on
 * commands (screen, tap, type, menu, back, wait, pick, allow, shot, swipe, restart), each returning
 * the screen. Its home screen holds one widget of each widget provider the app declares.
 */
public class Driver {
    /**
     * The action of the platform's permission request intent; such an intent is answered in place
     * by answerPermissions instead of being opened.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** An activity the driver opened, with who started it for a result (or null). */
    private static final class Opened {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        /**
         * Set when an opaque activity opened over this one stopped it; close(int) restarts only
         * such entries, and close() skips pause and stop for them.
         */
        boolean stopped;

        Opened(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    /** A started intent no activity of the app answers, kept for pick and allow. */
    private static final class Pending {
        /**
         * The activity that receives the result when pick or allow answers this intent.
         */
        final Activity caller;
        final Intent intent;

        Pending(Activity caller, Intent intent) {
            this.caller = caller;
            this.intent = intent;
        }
    }

    public final Application app;
    /**
     * When true, every permission request is refused and the refusals are kept in refused for
     * allow to grant later.
     */
    private final boolean deny;
    /**
     * Activities bottom first; the last entry is the top, which top(), roots() and most commands
     * act on.
     */
    private final List<Opened> stack = new ArrayList<>();
    /**
     * Service controllers keyed by class name, so each service is created once per process and
     * later starts reuse it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Lines such as intent: and shot: that the next screen() prints once and then clears.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * Intents started for a result that no app activity answers, newest last; pick and allow
     * search from the end.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Permission requests already answered, compared by identity, so the same last-requested
     * object is not answered again on later rounds.
     */
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    /** Runtime permissions the user refused, which the app's settings page can grant. */
    private final List<String> refused = new ArrayList<>();
    /** The widgets placed on the home screen. */
    private final List<Integer> widgets = new ArrayList<>();
    /**
     * How many shown toasts screen() has already printed, so each toast appears on one screen
     * only.
     */
    private int toastsSeen;
    /**
     * Start ids for onStartCommand, counting up from 1 across all services.
     */
    private int startId;

    public Driver(Application app, boolean deny) {
        this.app = app;
        this.deny = deny;
    }

    /** Installs the device with mediaFolder, starts the app's launcher activity and runs until idle. */
    public static Driver boot(File mediaFolder, boolean deny) {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app, mediaFolder);
        // apps may not write system settings until the user allows it
        ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        // frames come with the clock, which only the driver moves (a vsync would advance it)
        ShadowChoreographer.setPaused(true);
        // Widgets go in before the launch, so screen() lists them from the very first screen.
        Driver driver = new Driver(app, deny);
        driver.placeWidgets();
        driver.launch();
        return driver;
    }

    /** Opens the app from its launcher icon and runs until idle. */
    private void launch() {
        // The manifest's launcher intent; when the package has none, SplashActivity is started
        // directly with the launcher category.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // No caller, since nobody waits for a result; settle(5000) gives start-up delays up to
        // five seconds of clock.
        open(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
        settle(5000);
    }

    /** Places one home-screen widget of each widget provider the manifest declares, with its
     * initial layout. */
    @SuppressWarnings("unchecked")
    private void placeWidgets() {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
            // A receiver without the appwidget-provider meta-data reads as 0 and is skipped; a
            // missing receivers array counts as empty.
            for (ActivityInfo receiver : info.receivers == null ? new ActivityInfo[0] : info.receivers) {
                int xml = receiver.metaData == null ? 0
                        : receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
                if (xml == 0) {
                    continue;
                }
                try (XmlResourceParser parser = app.getResources().getXml(xml)) {
                    // Skips to the first start tag, the root element of the provider XML, whose
                    // initialLayout is read as a resource id, 0 when absent.
                    while (parser.next() != XmlPullParser.START_TAG) {
                        // to the appwidget-provider element
                    }
                    int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                            "initialLayout", 0);
                    // The shadow manager creates a widget of that provider class with the initial
                    // layout and returns its id, kept for screen().
                    widgets.add(home.createWidget((Class<? extends AppWidgetProvider>)
                            Class.forName(receiver.name, true, app.getClassLoader()), layout));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException | XmlPullParserException
                 | IOException e) {
            // Any failure to read the manifest or the provider XML ends boot instead of continuing
            // without widgets.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the app's process as the system does: its activities and services are destroyed and its
     * static playback state is that of a new process. Storage, the media store, preferences and
     * databases stay.
     */
    public void close() {
        // Top first, as the system tears down; entries already stopped when covered are only
        // destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Opened opened = stack.remove(i);
            if (!opened.stopped) {
                opened.controller.pause().stop();
            }
            opened.controller.destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        pending.clear();
        // The JVM and its statics outlive the simulated process, so the static playback state must
        // be put back by hand.
        resetPlayerState();
    }

    /** The playback state of a new process. */
    public static void resetPlayerState() {
        // The lists are cleared in place rather than replaced, and every other field gets its
        // new-process value.
        PlayerState.queue.clear();
        PlayerState.shuffleOrder.clear();
        PlayerState.currentPosition = -1;
        PlayerState.currentSongId = -1;
        PlayerState.paused = true;
        PlayerState.shuffle = PlayerState.isRepeatOne = PlayerState.isRepeatAll = PlayerState.isRestored = false;
        PlayerState.queueListId = -1;
        PlayerState.queueSongType = 7;
        PlayerState.queueFolderPath = null;
    }

    /** Ends the app's process, then opens the app anew from its launcher icon. */
    public void restart() {
        // close runs first, so the launch finds an empty stack and a reset playback state, while
        // storage and preferences carry over.
        close();
        launch();
    }

    /**
     * Recreates the top activity from its saved state, as the system does on a configuration
     * change (a rotation); the process and its static state stay. Runs until idle.
     */
    public void recreate() {
        // The stack must not be empty; the top entry is replaced in the same position.
        Opened opened = stack.remove(stack.size() - 1);
        Bundle state = new Bundle();
        // The system's shutdown order, with the state saved between stop and destroy so the new
        // instance receives it in setup(state).
        opened.controller.pause().stop().saveInstanceState(state).destroy();
        Class<? extends Activity> cls = opened.controller.get().getClass();
        // Same class, intent and caller, so a result the new instance later returns still reaches
        // the activity that asked for it.
        stack.add(new Opened(Robolectric.buildActivity(cls, opened.intent).setup(state), opened.caller, opened.intent));
        settle(1000);
    }

    public Activity top() {
        // null when no activity is open, for example after close().
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    // ---------------------------------------------------------------- running

    /**
     * Runs the main looper, background tasks, started activities and services until nothing is
     * left to do; delayed tasks and frames due within 300 ms run too, the clock moving up to
     * budgetMs in all.
     */
    public void settle(long budgetMs) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet counts consecutive rounds with nothing to do; three in a row end the loop, and
        // 2000 rounds cap it in any case.
        int quiet = 0;
        for (int round = 0; round < 2000 && quiet < 3; round++) {
            // Runs everything due now on the main looper without moving the clock.
            main.idle();
            // Started or finished components, AsyncTask work in flight or new looper tasks mean
            // another round, after a short real sleep that lets background threads progress.
            if (components() || backgroundBusy() || !main.isIdle()) {
                quiet = 0;
                sleep(5);
                continue;
            }
            long now = SystemClock.uptimeMillis();
            // One draw per clock value; the round then repeats so work posted by the draw runs
            // before time moves.
            if (now != drawnAt) {
                // as the display does: a frame drawn runs scrolls and animations that step on draw
                drawnAt = now;
                draw(null);
                continue;
            }
            // The next wake-up is the sooner of the next looper task and the next vsync; a task
            // time of 0 or less counts as nothing queued.
            long next = main.getNextScheduledTaskTime().toMillis();
            long vsync = ShadowChoreographer.getNextVsyncTime();
            if (vsync > now && (next <= 0 || vsync < next)) {
                next = vsync;
            }
            // The clock jumps only to work due within 300 ms and only while budget remains; the
            // budget is checked before the step, not capped by it, so a budget of 50 with a task
            // 200 ms off still moves the clock 200 ms and ends at -150, and settle(0) never moves
            // it.
            if (next > 0 && next - now <= 300 && budgetMs > 0) {
                // At least 1 ms, so a round can never step without moving the clock.
                long step = Math.max(1, next - now);
                budgetMs -= step;
                main.idleFor(Duration.ofMillis(step));
                quiet = 0;
                continue;
            }
            // Nothing due soon: a quiet round, with a real sleep so a background thread can still
            // post work before the next check.
            quiet++;
            sleep(10);
        }
    }

    /**
     * Clock value of the last automatic frame; -1 so the first settle always draws.
     */
    private long drawnAt = -1;
    /**
     * The reused RGB_565 bitmap for automatic frames, replaced only when the base window's size
     * changes.
     */
    private Bitmap frame;

    private static boolean backgroundBusy() {
        // Only a ThreadPoolExecutor exposes its active count and queue; any other executor is
        // treated as idle.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Advances the clock by seconds, the app running meanwhile. */
    public void waitSeconds(double seconds) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Steps of 100 ms with a shorter last one: 2.35 seconds gives 23 steps of 100 ms and one
        // of 50 ms.
        for (long left = Math.round(seconds * 1000); left > 0; left -= 100) {
            main.idleFor(Duration.ofMillis(Math.min(100, left)));
            // Each step drains the looper, opens started components and draws a frame, so timers,
            // player progress and animations see time pass as on a device; the short real sleep
            // lets background threads catch up.
            sleep(2);
            main.idle();
            components();
            draw(null);
        }
        // settle(0) finishes what is due without moving the clock further.
        settle(0);
    }

    /** Opens started activities and services, answers permission requests, closes finished
     * activities; true when anything changed. */
    private boolean components() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // The shadow hands back the most recent start first; inserting each at index 0 restores
        // the order the app started them in.
        for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
        }
        // Clears the shadow's record of started activities so these starts are not handled again.
        shadowApp.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : started) {
            changed = true;
            // The activity now on top is taken as the one that started the intent.
            Activity caller = top();
            if (REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                answerPermissions(caller, r.intent);
            } else if (!open(r.intent, r.requestCode >= 0 ? caller : null)) {
                notes.add("intent: " + describe(r.intent));
                if (r.requestCode >= 0 && caller != null) {
                    pending.add(new Pending(caller, r.intent));
                }
            }
        }
        // Each start creates the service on first use through service() and delivers
        // onStartCommand with the next start id; intents for services outside the app are dropped.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            changed = true;
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        Activity top = top();
        if (top != null) {
            // Catches requests made through the activity's shadow, which never start the
            // REQUEST_PERMISSIONS intent; answered stops the same request being answered every
            // round.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && !answered.containsKey(request)) {
                // the platform's permission screen did not open: answer the activity directly
                answered.put(request, true);
                int[] results = grant(request.requestedPermissions);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                changed = true;
            }
        }
        // Top down, so removing an entry does not shift the entries still to be checked.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Opened opened = stack.get(i);
            if (opened.controller.get().isFinishing()) {
                close(i);
                changed = true;
            }
        }
        return changed;
    }

    /** Grants (or with --deny refuses) permissions; returns the results. */
    private int[] grant(String[] permissions) {
        // The results line up with permissions by index; with deny, each refusal is also added to
        // refused, duplicates included.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (deny) {
                shadowOf(app).denyPermissions(permissions[i]);
                refused.add(permissions[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(app).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        return results;
    }

    /** Answers the system's permission dialog the way the platform does, through the activity
     * result of its request intent. */
    private void answerPermissions(Activity caller, Intent request) {
        // A request with no caller or no names is dropped unanswered.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (caller == null || names == null) {
            return;
        }
        Intent data = new Intent(REQUEST_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grant(names));
        // Marks the shadow's record of the same request as answered, so components() does not
        // answer it a second time through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(caller).getLastRequestedPermission();
        if (asked != null) {
            answered.put(asked, true);
        }
        // The caller gets RESULT_OK with the names and one result per name, as the platform's
        // dialog returns them.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The app's class answering an intent, or null. */
    private Class<?> appClass(Intent intent, boolean activity) {
        String name = null;
        PackageManager pm = app.getPackageManager();
        // An explicit component counts only when it is in this package; an implicit intent is
        // resolved through the package manager, as an activity or a service per the flag, and kept
        // only when the match belongs to this app.
        if (intent.getComponent() != null) {
            if (intent.getComponent().getPackageName().equals(app.getPackageName())) {
                name = intent.getComponent().getClassName();
            }
        } else if (activity) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && app.getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        } else {
            ResolveInfo info = pm.resolveService(intent, 0);
            if (info != null && info.serviceInfo != null
                    && app.getPackageName().equals(info.serviceInfo.packageName)) {
                name = info.serviceInfo.name;
            }
        }
        try {
            // A class that cannot be loaded gives null, as if the app did not answer the intent.
            return name == null ? null : Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Opens an activity of the app over the top one; false when the intent is not the app's. */
    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, Activity caller) {
        Class<?> cls = appClass(intent, true);
        // A class that is not an activity falls through as not handled.
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            return false;
        }
        // The activities are only marked finishing here; components() removes them on its next
        // pass.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // the task's activities finish; the new one starts the task anew
            stack.forEach(opened -> opened.controller.get().finish());
        }
        // The current top is paused before the new activity starts and stopped after it only when
        // the new one is opaque, the order the system uses.
        Opened below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            // Services are created before an app class opens over another activity, so a bind in
            // its onCreate finds a registered binder; repeating this is harmless since service()
            // reuses existing controllers.
            if (cls.getName().startsWith(app.getPackageName())) {
                startServices();
            }
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.add(new Opened(controller, caller, intent));
        // A translucent activity leaves the one below started, since it still shows through.
        if (below != null && !translucent(controller.get())) {
            below.controller.stop();
            below.stopped = true;
        }
        return true;
    }

    private static boolean translucent(Activity activity) {
        // Reads windowIsTranslucent from the activity's theme, false when unset; the TypedArray is
        // recycled either way.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** Closes a finished activity; its result goes to the activity that asked for it. */
    private void close(int index) {
        Opened opened = stack.remove(index);
        Activity activity = opened.controller.get();
        // After the removal, index equals size exactly when the entry was the top: closing index 2
        // of three leaves size 2.
        boolean wasTop = index == stack.size();
        opened.controller.pause();
        // Only a closed top hands control down; a finished activity under the top is just torn
        // down.
        if (wasTop && !stack.isEmpty()) {
            Opened below = stack.get(stack.size() - 1);
            // The result goes back only while the caller is still in the stack, taken from the
            // finished activity's shadow result code and data.
            if (opened.caller != null && stack.stream().anyMatch(o -> o.controller.get() == opened.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(opened.caller).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // Restart runs only for an activity that was stopped when covered; one under a
            // translucent activity was only paused and goes straight to resume.
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            below.controller.resume();
        }
        // The closed activity is stopped and destroyed last, after the one below has resumed, as
        // the platform orders it.
        opened.controller.stop().destroy();
    }

    /**
     * Creates the app's services, as a bind with BIND_AUTO_CREATE would. Robolectric answers a
     * bind with the binder registered when bindService is called, so this runs before the app
     * opens its own second activity (the first that may bind) or when it starts a service.
     */
    private void startServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                // Every declared service is created up front; none of them receives a start
                // command here.
                for (ServiceInfo s : info.services) {
                    service(new Intent().setClassName(app.getPackageName(), s.name));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service an intent names, created (and its binder offered to binds) on first use. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        Class<?> cls = appClass(intent, false);
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            return null;
        }
        // Keyed by class name, so any intent naming the same class reaches the running instance.
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            Intent bind = new Intent(app, cls);
            controller = Robolectric.buildService((Class<? extends Service>) cls, bind);
            services.put(cls.getName(), controller);
            // onCreate without ServiceController.create(), which would run the main looper and so
            // answer a pending bind before the binder is registered
            controller.get().onCreate();
            // A later bind with an intent for this class receives this instance's binder under
            // this component name.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, cls), controller.get().onBind(bind));
        }
        return controller;
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser " + (inner == null ? "" : describe(inner));
        }
        // The action first (a null action prints as null), then data, type, the component in short
        // form and any EXTRA_STREAM, each only when present.
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            sb.append(' ').append(intent.getComponent().flattenToShortString());
        }
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            sb.append(" stream=").append((Object) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- commands

    /** Runs one command line and returns the screen after it. */
    public String run(String line) {
        String cmd = line.trim();
        String arg = "";
        // The first word is the command and the rest, trimmed, its argument: type clip gives type
        // and clip, while type followed by a space trims to type with an empty argument, so an
        // empty text is typed.
        int space = cmd.indexOf(' ');
        if (space > 0) {
            arg = cmd.substring(space + 1).trim();
            cmd = cmd.substring(0, space);
        }
        String error = null;
        try {
            // Commands match in lower case; arguments keep their case.
            error = command(cmd.toLowerCase(Locale.ROOT), arg);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            error = "crash: " + e;
        }
        try {
            // Up to half a second of clock lets the command's effects play out, also after a
            // failed command.
            settle(500);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            error = (error == null ? "" : error + "; ") + "crash: " + e;
        }
        return (error == null ? "" : "! " + error + "\n") + screen();
    }

    /** Acts on one command; returns an error message or null. */
    private String command(String cmd, String arg) {
        switch (cmd) {
            case "screen":
                return null;
            case "tap":
                // The word notification is taken as this keyword before any view is searched.
                if (arg.equalsIgnoreCase("notification")) {
                    return tapNotification();
                }
                View view = find(arg);
                if (view == null) {
                    return "nothing to tap: " + arg;
                }
                click(view);
                return null;
            case "type":
                return type(arg);
            case "menu":
                return menu(arg);
            case "back":
                return back();
            case "wait":
                try {
                    // A bare wait means one second; fractions are accepted.
                    waitSeconds(arg.isEmpty() ? 1 : Double.parseDouble(arg));
                } catch (NumberFormatException e) {
                    return "wait takes seconds: " + arg;
                }
                return null;
            case "pick":
                return pick(arg);
            case "allow":
                return allow();
            case "shot":
                return shot(arg.isEmpty() ? "shot.png" : arg);
            case "swipe":
                return swipe(arg);
            case "restart":
                restart();
                return null;
            case "recreate":
                recreate();
                return null;
            default:
                return "unknown command: " + cmd
                        + " (screen, tap, type, menu, back, wait, pick, allow, shot, swipe, restart, recreate, quit)";
        }
    }

    private static void click(View view) {
        View target = view;
        // Climbs to the first clickable ancestor; on the way, a view whose parent is an
        // AdapterView is a list row and gets an item click at its position instead.
        while (target != null && !target.isClickable()) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        (target == null ? view : target).performClick();
    }

    /** Sends the content intent of the newest notification the app has posted, as tapping it does. */
    private String tapNotification() {
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
            // With >= a notification later in the list wins a tie on post time.
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        if (newest == null || newest.getNotification().contentIntent == null) {
            return "no notification to tap";
        }
        try {
            newest.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            return "the notification's intent is cancelled";
        }
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Drags a finger across the middle of the top window, or of a view named after the direction,
     * to the left, right, up or down, as a swipe between pages or a scroll does. */
    private String swipe(String arg) {
        // A direction, then an optional view name, split at the first run of whitespace.
        String[] parts = arg.split("\\s+", 2);
        String direction = parts[0].toLowerCase(Locale.ROOT);
        boolean left = direction.equals("left");
        boolean up = direction.equals("up");
        boolean vertical = up || direction.equals("down");
        if (!left && !vertical && !direction.equals("right")) {
            return "swipe takes left, right, up or down, then optionally a view";
        }
        List<View> roots = roots();
        if (roots.isEmpty()) {
            return "the app is closed";
        }
        // Without a view name the topmost window is swiped.
        View view = parts.length > 1 ? find(parts[1]) : roots.get(roots.size() - 1);
        if (view == null) {
            return "nothing to swipe: " + parts[1];
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // the finger moves from 80% to 20% of the view's width or height, or back
        boolean back = left || up;
        int start = vertical ? at[1] : at[0];
        int size = vertical ? view.getHeight() : view.getWidth();
        // across is the fixed middle of the other axis; a left swipe over a view 1000 wide at x 0
        // runs from 800 to 200 along it.
        float across = vertical ? at[0] + view.getWidth() / 2f : at[1] + view.getHeight() / 2f;
        float from = start + size * (back ? 0.8f : 0.2f);
        float to = start + size * (back ? 0.2f : 0.8f);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long down = SystemClock.uptimeMillis();
        // Twelve events: a down at i 0, moves at 1 to 10 stepping a tenth of the way each, and an
        // up at i 11 that repeats the end point, with 10 ms of clock between them so the motion
        // has a speed.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float along = from + (to - from) * Math.min(i, 10) / 10;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    vertical ? across : along, vertical ? along : across, 0);
            // Sent to the root view so the window's own touch dispatch picks the target.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            main.idleFor(Duration.ofMillis(10));
        }
        return null;
    }

    private String type(String text) {
        List<View> roots = roots();
        // Topmost window first; in it the focused text box wins, else the first one in drawing
        // order.
        for (int i = roots.size() - 1; i >= 0; i--) {
            EditText field = null;
            for (View v : visible(roots.get(i))) {
                if (v instanceof EditText && (field == null || v.hasFocus())) {
                    field = (EditText) v;
                }
            }
            if (field != null) {
                field.requestFocus();
                field.setText(text);
                // The cursor goes to the end, as after typing.
                field.setSelection(field.getText().length());
                return null;
            }
        }
        return "no text box to type into";
    }

    private String menu(String name) {
        List<View> roots = roots();
        // Toolbars of either the AndroidX or the platform class are searched first, top window
        // down, and the item run through performIdentifierAction.
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View v : visible(roots.get(i))) {
                if (v instanceof Toolbar || v instanceof android.widget.Toolbar) {
                    Menu menu = v instanceof Toolbar ? ((Toolbar) v).getMenu()
                            : ((android.widget.Toolbar) v).getMenu();
                    MenuItem item = findItem(menu, name);
                    if (item != null) {
                        menu.performIdentifierAction(item.getItemId(), 0);
                        return null;
                    }
                }
            }
        }
        // Then the activity's options menu from its shadow, handed to the activity's own
        // onOptionsItemSelected.
        Activity top = top();
        Menu options = top == null ? null : shadowOf(top).getOptionsMenu();
        MenuItem item = options == null ? null : findItem(options, name);
        if (item != null) {
            top.onOptionsItemSelected(item);
            return null;
        }
        return "no menu item: " + name;
    }

    private MenuItem findItem(Menu menu, String name) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A visible item matches by its trimmed title ignoring case or by its exact id name; a
            // submenu is searched after its parent item.
            if (item.isVisible() && (name.equalsIgnoreCase(String.valueOf(item.getTitle()).trim())
                    || name.equals(idName(item.getItemId())))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), name);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private String back() {
        // The newest showing dialog takes the back press before the activity does.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return null;
            }
        }
        Activity top = top();
        if (top == null) {
            return "the app is closed";
        }
        top.onBackPressed();
        return null;
    }

    private String pick(String path) {
        File file = file(path);
        if (!file.exists()) {
            return "no such file: " + file;
        }
        // Answers the newest pending content or document picker with a file URI of the path; other
        // pending intents stay.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.get(i);
            String action = String.valueOf(p.intent.getAction());
            if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK)
                    || action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
                pending.remove(i);
                shadowOf(p.caller).receiveResult(p.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(file)));
                return null;
            }
        }
        return "no picker is open";
    }

    private String allow() {
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.get(i);
            String action = String.valueOf(p.intent.getAction());
            // Each known settings screen grants what it manages; any other android.settings screen
            // is just closed, and intents that are not settings screens are skipped.
            if (action.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                // the user switches on there the permissions refused before
                shadowOf(app).grantPermissions(refused.toArray(new String[0]));
                refused.clear();
            } else if (action.equals(Settings.ACTION_MANAGE_WRITE_SETTINGS)) {
                // Write-settings needs both the app op set to allowed and the permission granted.
                ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE));
                appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                        app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                ShadowSettings.setCanDrawOverlays(true);
            } else if (!action.startsWith("android.settings.")) {
                continue;
            }
            pending.remove(i);
            // the settings screen answers with RESULT_CANCELED when the user goes back from it
            shadowOf(p.caller).receiveResult(p.intent, Activity.RESULT_CANCELED, null);
            return null;
        }
        return "no settings screen is open";
    }

    /** A path given in a command, relative to the folder the start was run from. */
    private static File file(String path) {
        File file = new File(path);
        // A relative path resolves against the start.cwd property, or against the JVM's working
        // folder when it is unset.
        return file.isAbsolute() ? file : new File(System.getProperty("start.cwd", "."), path).getAbsoluteFile();
    }

    /** Draws the screen (the top activity and the windows over it) into a PNG file. */
    public String shot(String path) {
        // A fresh ARGB_8888 bitmap, so the reused automatic frame is untouched.
        Bitmap bitmap = draw(Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return "nothing to draw";
        }
        File file = file(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return "cannot write " + file + ": " + e.getMessage();
        }
        notes.add("shot: " + file);
        return null;
    }

    /** Draws the top activity and the windows over it, into a new bitmap of the given config, or
     * with null into a reused one; returns it, or null when no window is shown. */
    private Bitmap draw(Bitmap.Config config) {
        List<View> roots = roots();
        // A base window of width 0 is not laid out yet, so nothing is drawn.
        if (roots.isEmpty() || roots.get(0).getWidth() == 0) {
            return null;
        }
        View base = roots.get(0);
        int width = base.getWidth();
        int height = base.getHeight();
        Bitmap bitmap = frame;
        // A requested config always gets a fresh bitmap; null reuses frame unless the base
        // window's size changed.
        if (config != null || bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // The automatic frames use RGB_565; their result is never returned from settle or
            // waitSeconds, only the drawing matters.
            bitmap = Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.RGB_565);
            if (config == null) {
                frame = bitmap;
            }
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int x = 0, y = 0;
            // Only windows above the base are placed; the base is drawn at 0,0.
            if (root != base && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // A dim-behind window darkens everything drawn so far by its dimAmount: 0.6 gives
                // alpha 153.
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                // The screen location plus the layout offsets, overridden by centre or bottom
                // gravity against the base's size: a dialog 600 high centred on a base 2000 high
                // lands at y 700.
                x = location[0] + lp.x;
                y = location[1] + lp.y;
                if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL || lp.gravity == Gravity.CENTER) {
                    x = (width - root.getWidth()) / 2;
                }
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL || lp.gravity == Gravity.CENTER) {
                    y = (height - root.getHeight()) / 2;
                } else if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    y = height - root.getHeight();
                }
            }
            canvas.save();
            canvas.translate(x, y);
            // The drawing time is set just before each window draws, so time-based view animations
            // see the current clock.
            setDrawingTime(root);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** Gives the window the frame time a real draw pass would, so that view animations run their course. */
    private static void setDrawingTime(View root) {
        try {
            // Reads View.mAttachInfo and sets its mDrawingTime to the current uptime by
            // reflection; a window not attached has no attach info and is left as is.
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            if (attachInfo != null) {
                Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                time.setLong(attachInfo, SystemClock.uptimeMillis());
            }
        } catch (ReflectiveOperationException e) {
            // drawn without the frame time
        }
    }

    // ---------------------------------------------------------------- the screen

    /** The windows on screen, bottom first: the top activity's and any dialog or popup over it. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return roots;
        }
        View decor = top.getWindow().getDecorView();
        List<View> all;
        try {
            // All window roots come from WindowManagerGlobal's mViews in the order they were
            // added, copied so later changes cannot disturb the walk.
            Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"),
                    "getInstance");
            all = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        } catch (ClassNotFoundException e) {
            all = new ArrayList<>();
        }
        roots.add(decor);
        // start is -1 when the decor is not among them; then only the decor is returned.
        int start = all.indexOf(decor);
        // dialogs the activity showed before its own window was added (e.g. in onCreate)
        Object token = decor.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) decor.getLayoutParams()).token : null;
        // Windows added before the decor count only when they share its window token and are
        // visible and attached.
        for (int i = 0; token != null && i < start; i++) {
            View root = all.get(i);
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()
                    && root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).token == token) {
                roots.add(root);
            }
        }
        // Every visible, attached window added after the decor is taken, whichever activity owns
        // it.
        for (int i = start + 1; start >= 0 && i < all.size(); i++) {
            View root = all.get(i);
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The views of a window that are shown on screen, in drawing order. */
    private static List<View> visible(View root) {
        List<View> out = new ArrayList<>();
        // Clipping to the on-screen area applies only when the root has been laid out; an
        // unmeasured root keeps all its visible views.
        collect(root, out, root.getWidth() > 0);
        return out;
    }

    private static void collect(View view, List<View> out, boolean clip) {
        // A hidden or gone view drops its whole subtree, and so does one wholly off screen when
        // clipping.
        if (view.getVisibility() != View.VISIBLE || (clip && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out, clip);
            }
        }
    }

    public String idName(int id) {
        // Ids with a zero top byte are not resource ids and have no name; a failed lookup also
        // gives null.
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view named by an id name, a number "#n" of the screen, or showing a text (exactly,
     * else as a part), topmost window first. */
    public View find(String name) {
        List<View> roots = roots();
        // #n counts unnamed clickable views from 1, in the order screen() numbers them; out of
        // range gives null.
        if (name.matches("#\\d+")) {
            List<View> numbered = unnamed(roots);
            int n = Integer.parseInt(name.substring(1));
            return n >= 1 && n <= numbered.size() ? numbered.get(n - 1) : null;
        }
        // Two passes over all windows top down: exact text or description first, then containment,
        // so an exact match in a lower window beats a partial one on top; id names match exactly
        // in both passes.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                for (View v : visible(roots.get(i))) {
                    if (name.equals(idName(v.getId())) || matches(text(v), name, pass)
                            || matches(v.getContentDescription(), name, pass)) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    private static boolean matches(CharSequence text, String name, int pass) {
        if (text == null || text.length() == 0) {
            return false;
        }
        // Both sides are lower-cased in the root locale; the view's text is trimmed, the name is
        // not.
        String s = text.toString().trim().toLowerCase(Locale.ROOT);
        String n = name.toLowerCase(Locale.ROOT);
        return pass == 0 ? s.equals(n) : s.contains(n);
    }

    private static CharSequence text(View v) {
        return v instanceof TextView ? ((TextView) v).getText() : null;
    }

    /**
     * The numbering made by the last screen(), read by line() to print [#n].
     */
    private List<View> unnamed = new ArrayList<>();

    /** Clickable views with no id name, text or description, in screen order ("#1", "#2"...). */
    private List<View> unnamed(List<View> roots) {
        List<View> out = new ArrayList<>();
        for (View root : roots) {
            for (View v : visible(root)) {
                // A view counts when it is clickable with no id name, no description, no own label
                // and, for a group, no text inside it.
                if (v.isClickable() && idName(v.getId()) == null && v.getContentDescription() == null
                        && label(v).isEmpty() && (!(v instanceof ViewGroup) || !hasText((ViewGroup) v))) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    private static boolean hasText(ViewGroup group) {
        // visible(group) includes the group itself, so its own label counts too.
        for (View v : visible(group)) {
            if (!label(v).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** What a user sees: texts, clickable views by id name, toasts and intents since last time. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = roots();
        // Renumbered on every screen, so #n in the next command means the number last shown.
        unnamed = unnamed(roots);
        if (roots.isEmpty()) {
            sb.append("(the app is closed)\n");
        }
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            // The base window is headed by the top activity's class name, the others by popup or
            // dialog.
            sb.append(i == 0 ? "== " + top().getClass().getSimpleName() : "== " + window(root)).append('\n');
            Map<View, Boolean> shown = new IdentityHashMap<>();
            for (View v : visible(root)) {
                // Views already folded into a clickable parent's line are skipped.
                String line = shown.containsKey(v) ? null : line(v, shown);
                if (line != null) {
                    sb.append(line).append('\n');
                }
            }
        }
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        for (int id : widgets) {
            StringBuilder texts = new StringBuilder();
            List<View> views = new ArrayList<>();
            // Widget views are collected with clipping off and their non-empty labels joined with
            // " | ".
            collect(home.getViewFor(id), views, false);
            for (View v : views) {
                String text = label(v);
                if (!text.isEmpty()) {
                    texts.append(texts.length() > 0 ? " | " : "").append(text);
                }
            }
            sb.append("widget: ").append(texts).append('\n');
        }
        // All posted notifications appear on every screen, unlike toasts and notes.
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            sb.append("notification: ").append(posted.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(posted.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts from toastsSeen on are printed, advancing it, so each appears once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast's text is read from its shadow's text field by reflection.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            sb.append("toast: ").append(text).append('\n');
        }
        for (String note : notes) {
            sb.append(note).append('\n');
        }
        // Notes are printed once and then dropped.
        notes.clear();
        return sb.toString();
    }

    private static String window(View root) {
        String name = root.getClass().getSimpleName();
        // A root whose class name contains Popup is a popup; every other root is reported as a
        // dialog.
        return name.contains("Popup") ? "popup" : "dialog";
    }

    /** One view's line: "[id] texts" for clickable views (with the texts inside them, which
     * are then marked shown), "text" for other texts, else null. */
    private String line(View v, Map<View, Boolean> shown) {
        String own = label(v);
        // A view that is neither clickable nor a text box prints its own text alone, or nothing.
        if (!v.isClickable() && !(v instanceof EditText)) {
            return own.isEmpty() ? null : own;
        }
        StringBuilder texts = new StringBuilder(own);
        if (v instanceof ViewGroup) {
            // A clickable group gathers the texts of its non-clickable descendants that are not
            // under another clickable view and marks them shown so screen() skips them; nested
            // clickables keep their own lines.
            for (View inner : visible(v)) {
                if (inner != v && !inner.isClickable() && !(inner instanceof EditText)
                        && !hasClickableParent(inner, v)) {
                    shown.put(inner, true);
                    String text = label(inner);
                    if (!text.isEmpty()) {
                        texts.append(texts.length() > 0 ? " | " : "").append(text);
                    }
                }
            }
        }
        String id = idName(v.getId());
        CharSequence description = v.getContentDescription();
        if (id == null && texts.length() == 0 && description == null) {
            // a bare clickable view (an icon button without id or description) gets a number
            int n = unnamed.indexOf(v) + 1;
            return n > 0 ? "[#" + n + "]" : null;
        }
        // A clickable view with no id name is labelled [*]; a row item_folder holding the texts
        // Clips and 1 videos prints [item_folder] Clips | 1 videos.
        String label = "[" + (id != null ? id : "*") + "]";
        // The description shows in parentheses only when there is neither an id name nor any text.
        if (texts.length() == 0 && description != null && id == null) {
            texts.append('(').append(description).append(')');
        }
        return (label + " " + texts).trim();
    }

    /** True when a clickable view lies between view and its ancestor top. */
    private static boolean hasClickableParent(View view, View top) {
        // Stops at top without checking it, so top's own clickability does not count.
        for (Object p = view.getParent(); p instanceof View && p != top; p = ((View) p).getParent()) {
            if (((View) p).isClickable()) {
                return true;
            }
        }
        return false;
    }

    /** A view's own text: a text view's text (a text box's in quotes, with its hint) and a
     * switch's state. */
    private static String label(View v) {
        CharSequence text = text(v);
        // Newlines become spaces so each view stays on one line.
        String shown = text == null ? "" : text.toString().replace('\n', ' ').trim();
        if (v instanceof EditText) {
            CharSequence hint = ((EditText) v).getHint();
            // A text box shows its text in quotes plus its hint: an empty box with the hint Search
            // prints "" (Search).
            shown = "\"" + shown + "\"" + (hint == null ? "" : " (" + hint + ")");
        }
        if (v instanceof Checkable) {
            // A Checkable adds (on) or (off), which is how a switch's state shows on screen.
            shown += ((Checkable) v).isChecked() ? " (on)" : " (off)";
        }
        return shown.trim();
    }
}
