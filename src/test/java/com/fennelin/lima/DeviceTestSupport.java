package com.fennelin.lima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.mdl.UploadHelper;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.CoreService.CoreState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import de.greenrobot.event.EventBus;

/**
 * Shared test setup against the device stand-in, and the host's part that Robolectric leaves out:
 * CoreService exists once and is handed to every bind, and started services get their start.
 */
public final class DeviceTestSupport {

    public static final String EMAIL = System.getProperty("lima.device.email");
    public static final String PASSWORD = System.getProperty("lima.device.password");

    private static ServiceController<CoreService> core;
    private static int startId;
    private static final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<>();
    private static final List<Intent> startedActivities = new ArrayList<>();

    private DeviceTestSupport() {
    }

    /** A file or folder in the device's storage, e.g. file("/Music/a.mp3"). */
    public static File file(String path) {
        return new File(System.getProperty("lima.device.root"), path);
    }

    /**
     * Creates CoreService, as the first bind would, and hands its binder to every bind of it. Call it
     * first in a test: it also gives the test a new default EventBus, since the one of an earlier
     * test may hold a main-thread post that Robolectric dropped, and then delivers nothing more.
     */
    public static CoreService createCore() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // nor a hold or a sync that an earlier test left in CoreService, as in a new process
            for (String flag : new String[]{"isHold", "syncing"}) {
                Field field = CoreService.class.getDeclaredField(flag);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        startedActivities.clear();
        // the engine's UploadHelper is made once a process, with the application of this test
        try {
            Field helper = UploadHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        UploadHelper.initialize(app);
        core = Robolectric.buildService(CoreService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CoreService.class),
                new ComponentName(app, CoreService.class), core.get().onBind(null));
        return core.get();
    }

    /** Creates a service that the app both binds and starts (MusicService): one instance for every bind and start. */
    public static <T extends Service> T createBound(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> service = Robolectric.buildService(type).create();
        bound.put(type, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
        return service.get();
    }

    /** Starts the core and signs in with the device's account; returns once the core runs. */
    public static CoreService logIn() throws Exception {
        createCore();
        core.startCommand(0, ++startId);
        waitFor(() -> CoreService.getCoreState() == CoreState.ECORE_STATE_READY);
        DataManager.getInstance(RuntimeEnvironment.getApplication()).login(EMAIL, PASSWORD);
        waitFor(() -> CoreService.getCoreState() == CoreState.ECORE_STATE_RUNNING);
        return core.get();
    }

    /** Ends CoreService, and so the engine; for @After. */
    public static void stopCore() {
        if (core != null) {
            ServiceController<CoreService> ended = core;
            core = null;
            ended.destroy();
        }
        for (ServiceController<? extends Service> service : bound.values()) {
            service.destroy();
        }
        bound.clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Gives each service the app started its start: CoreService its onStartCommand, others a new instance. */
    @SuppressWarnings("unchecked")
    public static void serveStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == CoreService.class) {
                if (core == null) {
                    createCore();
                }
                core.withIntent(intent).startCommand(0, ++startId);
            } else if (bound.containsKey(type)) {
                // Robolectric records each bind as a start too; the app binds with a bare intent
                if (intent.getAction() != null || intent.getExtras() != null) {
                    bound.get(type).withIntent(intent).startCommand(0, ++startId);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent runs on the service's own worker thread, as on a device
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get().onStartCommand(intent, 0, ++startId);
            } else {
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper, its clock along with real time, and the started services until the condition holds or 30 s pass. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            serveStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The tables of musics.db that the app reads (MusicDatabase). */
    public static final String[] MUSIC_TABLES = {"CREATE TABLE Artist(id INTEGER PRIMARY KEY, name TEXT, pvw TEXT)",
            "CREATE TABLE Album(id INTEGER PRIMARY KEY, name TEXT, pvw TEXT, artist_id INTEGER)",
            "CREATE TABLE Music(id INTEGER PRIMARY KEY, title TEXT, path TEXT, pvw TEXT, duration INTEGER,"
                    + " number INTEGER, album_id INTEGER, track_artist_id INTEGER)"};

    /** The tables of movies.db that the app reads (MovieDatabase). */
    public static final String[] MOVIE_TABLES = {"CREATE TABLE movie(id INTEGER PRIMARY KEY, path TEXT, title TEXT, pvw TEXT,"
            + " cover TEXT, year INTEGER, duration INTEGER, synopsis TEXT)",
            "CREATE TABLE person(id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE casting(role TEXT, movie_id INTEGER, person_id INTEGER, type TEXT)"};

    /** Publishes an index of the device, as the device does: the database the statements make, gzipped at /.lima/meta1/indexes/<name>.gz. */
    public static void writeIndex(String name, String... statements) throws Exception {
        File db = File.createTempFile(name, ".db");
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        for (String statement : statements) {
            sql.execSQL(statement);
        }
        sql.setVersion(1);
        sql.close();
        File index = file("/.lima/meta1/indexes/" + name + ".gz");
        index.getParentFile().mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(index))) {
            Files.copy(db.toPath(), out);
        }
        db.delete();
    }

    /** Puts the phone on Wi-Fi (connected, and the active network). */
    public static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    /** The last activity of the type that the app started since createCore (any screen or the app), or null. */
    public static Intent startedActivity(Class<?> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            startedActivities.add(intent);
        }
        Intent found = null;
        for (Intent intent : startedActivities) {
            found = intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()) ? intent : found;
        }
        return found;
    }

    /** The texts of the shown TextViews (buttons and fields included) under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
