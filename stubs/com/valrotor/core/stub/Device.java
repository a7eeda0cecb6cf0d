// Stand-in for the storage device and the core's commands (callSync): the device's files are a
// folder on this machine, its account one e-mail and password (settings in NativeCore).
package com.valrotor.core.stub;

import com.valrotor.core.CoreResponse;
import com.valrotor.core.exception.LimaErrorException;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Device {

    static final String ADDR = "lima-device";
    private static final String SERIAL = "LMGU0000000001";
    private static final String[] CSV_COLUMNS = {"basename", "st_mode", "st_size", "st_local", "st_mtime",
            "st_mrtime", "st_default_forkid", "st_pin", "st_available_source", "st_source_nn_id", "st_sync_error",
            "st_persisted", "st_file_local_origin", "st_file_foreign_fork", "st_file_foreign_fork_has_lob",
            "st_mimetype", "st_total_size", "st_total_local", "st_total_file_count", "st_total_pin_file_count",
            "st_total_pin_size", "st_file_foreign_fork_corrupted"};

    private final MessagePack msgpack = new MessagePack();
    private final File root;
    private final String email;
    private final String password;
    private boolean loggedIn;
    private boolean paired;
    private boolean online = true;
    private String networkMode = "online";
    private String phoneAddr = "android";
    private byte[] phoneDesc;
    private long availabilityTag = 1;
    private final Map<Long, RandomAccessFile> files = new HashMap<>();
    private final Map<Long, String> writing = new HashMap<>();
    private long nextFd = 3;
    private final Set<String> pins = new HashSet<>();
    private long maxCacheSize;
    private long lastCollection;
    private long cleanUntil;
    private long cleanedSize;
    private long rx;
    private long tx;
    private final List<Map<String, Object>> imported = new ArrayList<>();
    private long importTotalSize, importCurrentSize, importTotalCount, importCurrentCount, importStart;
    private final ExecutorService importer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "core-import");
        t.setDaemon(true);
        return t;
    });
    private FileServer server;

    Device(File root, String email, String password) {
        this.root = root;
        this.email = email;
        this.password = password;
    }

    File file(String path) {
        return new File(root, path);
    }

    synchronized void serve() {
        if (server == null) {
            new File(root, ".lima").mkdirs();
            try {
                server = new FileServer(this);
            } catch (IOException e) {
                System.err.println("core stand-in: no file server on port " + FileServer.PORT + ": " + e);
            }
        }
    }

    synchronized boolean serving() {
        return server != null;
    }

    synchronized void start(String deviceName) {
        phoneAddr = deviceName == null || deviceName.isEmpty() ? "android" : deviceName.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        serve();
    }

    /** The engine stops: open files close and the session ends. */
    synchronized void stop() {
        for (RandomAccessFile f : files.values()) {
            try {
                f.close();
            } catch (IOException ignored) {
            }
        }
        files.clear();
        writing.clear();
        loggedIn = false;
    }

    synchronized void count(long received, long sent) {
        rx += received;
        tx += sent;
    }

    synchronized CoreResponse call(String cmd, byte[] args) {
        try {
            Value value = args == null || args.length == 0 ? ValueFactory.createNilValue() : msgpack.read(args);
            if ("diagnose".equals(cmd)) {
                return new CoreResponse(0, diagnose().getBytes(StandardCharsets.UTF_8));
            }
            Object result = answer(cmd, value);
            return new CoreResponse(0, result == null ? null : msgpack.write(toValue(result)));
        } catch (LimaErrorException e) {
            return new CoreResponse(e.getCode(), null);
        } catch (NoSuchFileException e) {
            return new CoreResponse(-2, null);
        } catch (FileAlreadyExistsException e) {
            return new CoreResponse(-17, null);
        } catch (DirectoryNotEmptyException e) {
            return new CoreResponse(-39, null);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new CoreResponse(-5, null);
        }
    }

    private Object answer(String cmd, Value args) throws IOException, LimaErrorException {
        switch (cmd) {
            case "login": return login(map(args));
            case "logout": return leave(false);
            case "unpair": return leave(true);
            case "status": return status();
            case "get_devices_realtime_status": return devices();
            case "UPDATE_CURRENT_DEVICE_DESC":
                phoneDesc = map(args).get("desc").asRawValue().getByteArray();
                availabilityTag++;
                return null;
            case "set_network_state":
                boolean network = map(args).get("network").asBooleanValue().getBoolean();
                networkMode = map(args).get("mode").asRawValue().getString();
                if (network != online) {
                    online = network;
                    availabilityTag++;
                }
                return null;
            case "stat": return stat(string(args, 0));
            case "listdirstat": return listDir(string(args, 0), args.asArrayValue().size() > 1);
            case "mkdir": return mkdir(string(args, 0));
            case "rmdir": return rmdir(string(args, 0));
            case "unlink": return unlink(string(args, 0));
            case "rename":
                Files.move(existing(string(args, 0)).toPath(), file(string(args, 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return null;
            case "open": return open(string(args, 0), (int) number(args, 1));
            case "read": return read(number(args, 0), number(args, 1), number(args, 2));
            case "write": return write(number(args, 0), number(args, 1), args.asArrayValue().get(2).asRawValue().getByteArray());
            case "close": return close(number(args, 0));
            case "pin": return pin(string(args, 0), args.asArrayValue().get(1).asBooleanValue().getBoolean());
            case "openurl": return url(existing(string(args, 0)), string(args, 0), "localhost");
            case "openurl_ext": return openUrlExt(map(args));
            case "share": return share(map(args));
            case "cc_attributes": return cacheAttributes(map(args));
            case "NONPERSISTED_FORKS": return nonPersistedForks();
            case "IMPORT_MEDIA": return importMedia(map(args));
            case "IMPORT_MEDIA_STATUS": return importStatus();
            case "IMPORT_FILE_LIST": return imported;
            default: throw new LimaErrorException(-38, cmd);
        }
    }

    // ---- session -------------------------------------------------------------------------------

    private Object login(Map<String, Value> args) throws LimaErrorException {
        if (NativeCore.getEcoreState() < NativeCore.READY) {
            throw new LimaErrorException(-10002, "core not ready");
        }
        String login = args.get("l").asRawValue().getString();
        String pass = args.get("p").asRawValue().getString();
        if (!login.contains("@") || pass.isEmpty()) {
            throw new LimaErrorException(-13, "invalid e-mail or password");
        }
        if (!login.equalsIgnoreCase(email)) {
            throw new LimaErrorException(-2, "no such account");
        }
        if (!pass.equals(password)) {
            throw new LimaErrorException(-13, "wrong password");
        }
        loggedIn = true;
        paired = true;
        if (NativeCore.getEcoreState() == NativeCore.READY) {
            NativeCore.setState(NativeCore.RUNNING);
            final int count = countFiles(root);
            NativeCore.onEngine(() -> {
                String service = "com.fennelin.lima.service.CoreService";
                NativeCore.upcall(service, null, "setSyncState", new Class[]{boolean.class, boolean.class}, true, false);
                NativeCore.upcall(service, null, "setSyncCount", new Class[]{int.class}, count);
                NativeCore.upcall(service, null, "setSyncProgress", new Class[]{int.class}, 100);
                NativeCore.upcall(service, null, "setSyncState", new Class[]{boolean.class, boolean.class}, false, true);
            });
        }
        return null;
    }

    private Object leave(boolean unpair) {
        loggedIn = false;
        paired &= !unpair;
        if (NativeCore.getEcoreState() == NativeCore.RUNNING) {
            NativeCore.setState(NativeCore.READY);
        }
        return null;
    }

    private Map<String, Object> status() {
        Map<String, Object> status = new HashMap<>();
        boolean up;
        synchronized (NativeCore.suspended) {
            up = online && !NativeCore.suspended.contains("all") && !NativeCore.suspended.contains("zvpn");
        }
        String itf = NativeCore.networkInterface == null ? "" : NativeCore.networkInterface;
        status.put("has_fcfs", loggedIn);
        status.put("is_paired", paired);
        status.put("is_logged_in", loggedIn);
        status.put("online", up);
        status.put("conn_type", !up ? "none" : itf.startsWith("rmnet") ? "mobile" : itf.startsWith("eth") ? "ethernet" : "wifi");
        status.put("uri", phoneAddr);
        status.put("rxrate", rx);
        status.put("txrate", tx);
        status.put("core_version", NativeCore.VERSION);
        if (loggedIn) {
            status.put("username", email);
        }
        return status;
    }

    private Map<String, Object> devices() throws IOException {
        Map<String, Object> desc = new HashMap<>();
        desc.put("human_name", "Lima");
        desc.put("core_version", NativeCore.VERSION);
        desc.put("client_version", NativeCore.VERSION);
        desc.put("type", 5);
        desc.put("serial_number", SERIAL);
        Map<String, Object> status = new HashMap<>();
        status.put("disk_detected", root.isDirectory());
        status.put("disk_error", root.isDirectory() ? "" : "not_detected");
        status.put("desc", msgpack.write(toValue(desc)));
        Map<String, Object> devices = new HashMap<>();
        devices.put(ADDR, device(ADDR, 1, status));
        if (phoneDesc != null) {
            Map<String, Object> phoneStatus = new HashMap<>();
            phoneStatus.put("desc", phoneDesc);
            devices.put(phoneAddr, device(phoneAddr, 6, phoneStatus));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("availability_tag", availabilityTag);
        result.put("devices", devices);
        return result;
    }

    private Map<String, Object> device(String addr, int type, Map<String, Object> status) throws IOException {
        // setting lima.device.down=true: the storage device is unplugged, the phone still online
        boolean up = online && !(type == 1 && Boolean.parseBoolean(NativeCore.setting("lima.device.down", "false")));
        Map<String, Object> device = new HashMap<>();
        device.put("addr", addr);
        device.put("devtype", type);
        device.put("online", up);
        device.put("syncable", true);
        device.put("known_connectivity", up);
        device.put("last_seen_ts", System.currentTimeMillis() / 1000);
        device.put("alert_lima_down", !up);
        device.put("status", msgpack.write(toValue(status)));
        return device;
    }

    private String diagnose() {
        return "{\"core_version\": \"" + NativeCore.VERSION + "\", \"state\": " + NativeCore.getEcoreState()
                + ", \"logged_in\": " + loggedIn + ", \"online\": " + online + ", \"network_mode\": \"" + networkMode + "\", \"open_files\": " + files.size()
                + ", \"free_space\": " + root.getUsableSpace() + "}";
    }

    // ---- namespace -----------------------------------------------------------------------------

    private File existing(String path) throws LimaErrorException {
        File f = file(path);
        if (!f.exists()) {
            throw new LimaErrorException(-2, path);
        }
        return f;
    }

    private boolean pinned(String path) {
        for (String p = path; !p.isEmpty(); p = p.substring(0, Math.max(p.lastIndexOf('/'), 0))) {
            if (pins.contains(p)) {
                return true;
            }
        }
        return pins.contains("/");
    }

    private Map<String, Object> stat(String path) throws LimaErrorException {
        File f = existing(path);
        Map<String, Object> st = new LinkedHashMap<>();
        boolean dir = f.isDirectory();
        boolean pin = pinned(path);
        // size, file count, pinned file count, pinned size, newest modification
        long[] totals = dir ? totals(f, path) : new long[]{f.length(), 1, pin ? 1 : 0, pin ? f.length() : 0, f.lastModified()};
        st.put("st_mode", (dir ? NativeCore.S_IFDIR | 0755 : 0100644));
        st.put("st_size", dir ? 0 : f.length());
        st.put("st_local", dir ? 0 : f.length());
        st.put("st_mtime", f.lastModified() / 1000);
        st.put("st_mrtime", totals[4] / 1000);
        st.put("st_default_forkid", forkId(path, f));
        st.put("st_pin", pin);
        st.put("st_available_source", true);
        st.put("st_source_nn_id", ADDR);
        st.put("st_sync_error", 0);
        st.put("st_persisted", !writing.containsValue(path));
        st.put("st_file_local_origin", false);
        st.put("st_file_foreign_fork", false);
        st.put("st_file_foreign_fork_has_lob", false);
        String mime = dir ? null : URLConnection.guessContentTypeFromName(f.getName());
        if (mime != null) {
            st.put("st_mimetype", mime);
        }
        st.put("st_total_size", totals[0]);
        st.put("st_total_local", totals[0]);
        st.put("st_total_file_count", totals[1]);
        st.put("st_total_pin_file_count", totals[2]);
        st.put("st_total_pin_size", totals[3]);
        st.put("st_total_pin_local", totals[3]);
        st.put("st_file_foreign_fork_corrupted", false);
        return st;
    }

    private long[] totals(File dir, String path) {
        long[] t = {0, 0, 0, 0, dir.lastModified()};
        File[] children = dir.listFiles();
        for (File c : children == null ? new File[0] : children) {
            String p = (path.endsWith("/") ? path : path + "/") + c.getName();
            long[] s = c.isDirectory() ? totals(c, p) : new long[]{c.length(), 1, 0, 0, c.lastModified()};
            if (!c.isDirectory() && pinned(p)) {
                s[2] = 1;
                s[3] = c.length();
            }
            for (int i = 0; i < 4; i++) {
                t[i] += s[i];
            }
            t[4] = Math.max(t[4], s[4]);
        }
        return t;
    }

    private int countFiles(File dir) {
        return (int) totals(dir, "/")[1];
    }

    /** A fork is one version of a file: its id changes with the file's content. */
    private static byte[] forkId(String path, File f) {
        try {
            return MessageDigest.getInstance("MD5").digest((path + "\0" + f.length() + "\0" + f.lastModified())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object listDir(String path, boolean csv) throws LimaErrorException {
        File dir = existing(path);
        if (!dir.isDirectory()) {
            throw new LimaErrorException(-20, path);
        }
        String prefix = path.endsWith("/") ? path : path + "/";
        List<Object> entries = new ArrayList<>();
        StringBuilder text = new StringBuilder(String.join("\u0001", CSV_COLUMNS));
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            Map<String, Object> st = stat(prefix + name);
            if (!csv) {
                List<Object> entry = new ArrayList<>();
                entry.add(name);
                entry.add(st);
                entries.add(entry);
                continue;
            }
            st.put("basename", name);
            text.append('\n');
            for (int i = 0; i < CSV_COLUMNS.length; i++) {
                Object v = st.get(CSV_COLUMNS[i]);
                text.append(i == 0 ? "" : "\u0001").append(v instanceof byte[] ? hex((byte[]) v)
                        : v instanceof Number && i != 10 ? Long.toHexString(((Number) v).longValue()) : v == null ? "" : v);
            }
        }
        return csv ? text.toString().getBytes(StandardCharsets.UTF_8) : entries;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    private Object mkdir(String path) throws LimaErrorException {
        File f = file(path);
        if (f.exists()) {
            throw new LimaErrorException(-17, path);
        }
        if (!f.getParentFile().isDirectory() || !f.mkdir()) {
            throw new LimaErrorException(-2, path);
        }
        return null;
    }

    private Object rmdir(String path) throws LimaErrorException, IOException {
        if (!existing(path).isDirectory()) {
            throw new LimaErrorException(-20, path);
        }
        Files.delete(file(path).toPath());
        pins.remove(path);
        return null;
    }

    private Object unlink(String path) throws LimaErrorException, IOException {
        if (existing(path).isDirectory()) {
            throw new LimaErrorException(-21, path);
        }
        Files.delete(file(path).toPath());
        pins.remove(path);
        return null;
    }

    private Object pin(String path, boolean pin) throws LimaErrorException {
        File f = existing(path);
        // the phone's free space for kept files: setting lima.device.free_space (bytes)
        long free = Long.parseLong(NativeCore.setting("lima.device.free_space", String.valueOf(Long.MAX_VALUE)));
        if (pin && (f.isDirectory() ? totals(f, path)[0] : f.length()) > free) {
            throw new LimaErrorException(NativeCore.getNoSpaceError(), path);
        }
        if (pin) {
            pins.add(path);
        } else {
            pins.remove(path);
        }
        return null;
    }

    // ---- files ---------------------------------------------------------------------------------

    private Object open(String path, int flags) throws LimaErrorException, IOException {
        File f = file(path);
        boolean create = (flags & NativeCore.O_CREAT) != 0;
        if (f.isDirectory()) {
            throw new LimaErrorException(-21, path);
        }
        if (!f.getParentFile().isDirectory() || !create && !f.exists()) {
            throw new LimaErrorException(-2, path);
        }
        long fd = nextFd++;
        files.put(fd, new RandomAccessFile(f, create ? "rw" : "r"));
        if (create) {
            writing.put(fd, path);
        }
        return fd;
    }

    private RandomAccessFile fd(long fd) throws LimaErrorException {
        RandomAccessFile f = files.get(fd);
        if (f == null) {
            throw new LimaErrorException(-9, "fd " + fd);
        }
        return f;
    }

    private Object read(long fd, long length, long offset) throws LimaErrorException, IOException {
        RandomAccessFile f = fd(fd);
        byte[] buf = new byte[(int) Math.max(0, Math.min(length, f.length() - offset))];
        f.seek(offset);
        f.readFully(buf);
        tx += buf.length;
        return buf;
    }

    private Object write(long fd, long offset, byte[] buf) throws LimaErrorException, IOException {
        RandomAccessFile f = fd(fd);
        f.seek(offset);
        f.write(buf);
        rx += buf.length;
        return buf.length;
    }

    private Object close(long fd) throws LimaErrorException, IOException {
        fd(fd).close();
        files.remove(fd);
        writing.remove(fd);
        return null;
    }

    private String url(File f, String path, String host) throws LimaErrorException {
        try {
            return new URI("http", null, host, FileServer.PORT, "/fs" + path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new LimaErrorException(-22, path);
        }
    }

    private Object openUrlExt(Map<String, Value> args) throws LimaErrorException {
        String path = args.get("path").asRawValue().getString();
        String host = args.containsKey("hostname") ? args.get("hostname").asRawValue().getString() : "";
        Map<String, Object> result = new HashMap<>();
        result.put("url", url(existing(path), path, host.isEmpty() ? "localhost" : host));
        return result;
    }

    private Object share(Map<String, Value> args) throws LimaErrorException {
        String path = args.get("path").asRawValue().getString();
        if (!online) {
            throw new LimaErrorException(-8303, "no device online");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("public_url", url(existing(path), path, "localhost"));
        return result;
    }

    private Object nonPersistedForks() {
        List<Object> rows = new ArrayList<>();
        for (String path : writing.values()) {
            List<Object> row = new ArrayList<>();
            row.add(forkId(path, file(path)));
            row.add(path);
            row.add(0.0);
            rows.add(row);
        }
        return rows;
    }

    /** The stand-in keeps nothing apart from the device's folder: its cache is what the folder gained since the last clean. */
    private Object cacheAttributes(Map<String, Value> args) {
        if (args.containsKey("max_cache_size")) {
            maxCacheSize = args.get("max_cache_size").asIntegerValue().getLong();
        }
        if (args.containsKey("clean")) {
            cleanedSize = countSize();
            cleanUntil = System.currentTimeMillis() + 1000;
        }
        if (args.containsKey("force")) {
            lastCollection = System.currentTimeMillis();
        }
        if (!args.isEmpty()) {
            return null;
        }
        long size = countSize();
        Map<String, Object> stat = new HashMap<>();
        stat.put("cache_size", Math.max(0, size - cleanedSize));
        stat.put("persisted_size", size);
        stat.put("non_persisted_size", 0);
        stat.put("non_persisted_local_size", 0);
        stat.put("max_cache_size", maxCacheSize);
        Map<String, Object> result = new HashMap<>();
        result.put("state_int", System.currentTimeMillis() < cleanUntil ? 2 : 1);
        result.put("force", false);
        result.put("last_complete_collection", lastCollection);
        result.put("stat", stat);
        return result;
    }

    private long countSize() {
        return totals(root, "/")[0];
    }

    // ---- media import --------------------------------------------------------------------------

    private Object importMedia(Map<String, Value> args) throws LimaErrorException {
        final Object helper = NativeCore.uploadHelper;
        if (helper == null) {
            throw new LimaErrorException(-22, "no upload helper");
        }
        String src = args.get("src").asRawValue().getString();
        final String tag = (src.startsWith("android://") ? src.substring("android://".length()) : src).replace("\\ ", " ");
        String dst = args.get("dst").asRawValue().getString();
        final String folder = dst.endsWith("/") ? dst : dst + "/";
        importer.execute(() -> importList(helper, tag, folder));
        return null;
    }

    private void importList(Object helper, String tag, String folder) {
        String[] list = (String[]) NativeCore.upcall(null, helper, "getListToImport", new Class[]{String.class}, tag);
        boolean transferred = false;
        if ((Boolean) NativeCore.upcall(null, helper, "mayDownload", new Class[0])) {
            synchronized (this) {
                if (importCurrentCount == importTotalCount) {
                    imported.clear();
                    importTotalSize = importCurrentSize = importTotalCount = importCurrentCount = 0;
                    importStart = System.currentTimeMillis();
                }
                for (String local : list) {
                    importTotalSize += new File(local).length();
                }
                importTotalCount += list.length;
            }
            for (String local : list) {
                String name = (String) NativeCore.upcall(null, helper, "getBasename", new Class[]{String.class}, local);
                String path = folder + name;
                boolean copied = false;
                synchronized (this) {
                    File target = file(path);
                    try {
                        if (!target.exists() && (target.getParentFile().isDirectory() || target.getParentFile().mkdirs())) {
                            Files.copy(new File(local).toPath(), target.toPath());
                            Map<String, Object> entry = new HashMap<>();
                            entry.put("path", path);
                            entry.put("id", forkId(path, target));
                            entry.put("progress", 1.0);
                            imported.add(entry);
                            copied = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    importCurrentCount++;
                    importCurrentSize += new File(local).length();
                }
                if (copied) {
                    transferred = true;
                    NativeCore.upcall(null, helper, "onImport", new Class[]{String.class, String.class}, local, path);
                }
            }
        }
        NativeCore.upcall(null, helper, "putListToImport", new Class[]{String.class, boolean.class}, tag, transferred);
    }

    private Object importStatus() {
        Map<String, Object> status = new HashMap<>();
        long elapsed = System.currentTimeMillis() - importStart;
        long left = importTotalSize - importCurrentSize;
        status.put("total_size", importTotalSize);
        status.put("current_size", importCurrentSize);
        status.put("total_count", importTotalCount);
        status.put("current_count", importCurrentCount);
        status.put("eta", left <= 0 || importCurrentSize == 0 ? 0 : left * elapsed / importCurrentSize / 1000);
        return status;
    }

    // ---- msgpack -------------------------------------------------------------------------------

    private static Map<String, Value> map(Value args) {
        Map<String, Value> map = new HashMap<>();
        if (args.isMapValue()) {
            for (Map.Entry<Value, Value> e : args.asMapValue().entrySet()) {
                map.put(e.getKey().asRawValue().getString(), e.getValue());
            }
        }
        return map;
    }

    private static String string(Value args, int index) {
        return args.asArrayValue().get(index).asRawValue().getString();
    }

    private static long number(Value args, int index) {
        return args.asArrayValue().get(index).asIntegerValue().getLong();
    }

    private static Value toValue(Object o) {
        if (o == null) {
            return ValueFactory.createNilValue();
        } else if (o instanceof Boolean) {
            return ValueFactory.createBooleanValue((Boolean) o);
        } else if (o instanceof Double) {
            return ValueFactory.createFloatValue((Double) o);
        } else if (o instanceof Number) {
            return ValueFactory.createIntegerValue(((Number) o).longValue());
        } else if (o instanceof String) {
            return ValueFactory.createRawValue((String) o);
        } else if (o instanceof byte[]) {
            return ValueFactory.createRawValue((byte[]) o);
        } else if (o instanceof Map) {
            List<Value> kv = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                kv.add(toValue(e.getKey()));
                kv.add(toValue(e.getValue()));
            }
            return ValueFactory.createMapValue(kv.toArray(new Value[0]));
        }
        List<Value> items = new ArrayList<>();
        for (Object item : (List<?>) o) {
            items.add(toValue(item));
        }
        return ValueFactory.createArrayValue(items.toArray(new Value[0]));
    }
}
