// Stand-in for the native core engine behind libcore.so (stubs/libcore/core.c hands every native
// method on to here): its life states, its upcalls to the app, and its constants.
package com.valrotor.core.stub;

import com.valrotor.core.CoreResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeCore {

    public static final int COLD = 0, INIT = 1, STARTING = 2, READY = 3, RUNNING = 4, STOPPING = 5;
    static final int O_RDONLY = 0, O_CREAT = 0100, ENOSPC = 28, S_IFMT = 0170000, S_IFDIR = 0040000;
    static final String VERSION = "1.0.0-stub";

    private static volatile int state = COLD;
    static final Set<String> suspended = new HashSet<>();
    static volatile String networkInterface;
    static Object uploadHelper;
    private static Device device;
    // engine events reach the app in order, on the engine's own thread
    private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "core-engine");
        t.setDaemon(true);
        return t;
    });

    /** A system property, else the environment variable of the same name in upper case with '_'. */
    public static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null || value.isEmpty() ? fallback : value;
    }

    static synchronized Device device() {
        if (device == null) {
            File root = new File(setting("lima.device.root", System.getProperty("java.io.tmpdir") + "/lima-device"));
            device = new Device(root, setting("lima.device.email", "user@example.com"),
                    setting("lima.device.password", "lima"));
        }
        return device;
    }

    public static CoreResponse callSync(String cmd, byte[] args) {
        return device().call(cmd, args);
    }

    public static String posixErrorDomain(int code) {
        switch (Math.abs(code)) {
            case 2: return "ENOENT: no such file or directory";
            case 5: return "EIO: input/output error";
            case 9: return "EBADF: bad file descriptor";
            case 13: return "EACCES: permission denied";
            case 17: return "EEXIST: file exists";
            case 20: return "ENOTDIR: not a directory";
            case 21: return "EISDIR: is a directory";
            case 22: return "EINVAL: invalid argument";
            case 28: return "ENOSPC: no space left on device";
            case 38: return "ENOSYS: function not implemented";
            case 39: return "ENOTEMPTY: directory not empty";
            case 10001: return "wrong account";
            case 10002: return "cannot reach the server";
            default: return "error " + code;
        }
    }

    public static int getEcoreState() {
        return state;
    }

    /** Moves the engine to a state; the app hears of it through CoreService, from the engine's thread. */
    static void setState(int newState) {
        state = newState;
        onEngine(() -> upcall("com.fennelin.lima.service.CoreService", null, "setCoreState", new Class[]{int.class}, newState));
    }

    static Object upcall(String className, Object target, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> c = target != null ? target.getClass()
                    : Class.forName(className, true, NativeCore.class.getClassLoader());
            return c.getMethod(method, types).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + method, e);
        }
    }

    static void onEngine(Runnable r) {
        engine.execute(r);
    }

    /** Called by the loader (com.core.loader.Core): brings up the engine's local file server. */
    public static void load() {
        device().serve();
    }

    public static boolean isLoaded() {
        return device != null && device.serving();
    }

    public static void setDefaultInterface(String name) {
        networkInterface = name;
    }

    public static int ecoreStart(String filesDir, String filesDirPath, String cacheDir, String deviceName,
                                 String deviceTag, boolean fresh, String castAddress) {
        if (state != COLD && state != INIT) {
            setState(state); // already up: the app hears its state again
            return -114;
        }
        device().start(deviceName);
        new java.io.File(filesDir, "db").mkdirs(); // the engine's own database folder
        if (state == COLD) {
            setState(INIT);
        }
        setState(STARTING);
        setState(READY);
        return 0;
    }

    public static int ecoreSuspend(String tag) {
        synchronized (suspended) {
            suspended.add(tag);
        }
        return 0;
    }

    public static int ecoreResume(String tag) {
        synchronized (suspended) {
            if ("all".equals(tag)) {
                suspended.clear();
            }
            suspended.remove(tag);
        }
        return 0;
    }

    public static int ecoreStop() {
        if (state == COLD) {
            return -1;
        }
        setState(STOPPING);
        device().stop();
        setState(COLD);
        // a stop returns once the app has heard that the engine is cold
        if (!Thread.currentThread().getName().equals("core-engine")) {
            try {
                engine.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return 0;
    }

    public static int getORDONLY() {
        return O_RDONLY;
    }

    public static int getOCREAT() {
        return O_CREAT;
    }

    public static int getNoSpaceError() {
        return -ENOSPC;
    }

    public static int getPlatformValue() {
        return 6; // Android, as in the device descriptions
    }

    public static boolean isDirectory(long mode) {
        return (mode & S_IFMT) == S_IFDIR;
    }

    public static String coreVersionNumber() {
        return VERSION.substring(0, VERSION.indexOf('-'));
    }

    /** The key the engine keeps for the app's saved password: the same on every run. */
    public static byte[] getSecretKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("lima core key".getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return key;
    }

    public static void jniInit(Object helper) {
        uploadHelper = helper;
    }

    public static void nativeCrash() {
        throw new IllegalStateException("native crash requested");
    }
}
