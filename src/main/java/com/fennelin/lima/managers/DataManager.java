/*
 * Wraps a native core, loaded as the "core" library, in a process-wide singleton that lists
 * folders, reads, writes, copies, renames and deletes paths, keeps per-fork metadata and preview
 * data, and handles URLs, devices, status and cache settings. Nearly every method builds a request
 * object or map, posts it through the one shared request manager with the current
 * CoreService.isCoreIdle() flag, and decodes the returned MessagePack Value with a Converter.
 * Writes follow a fixed sequence: open with the create flag to get a descriptor, write at explicit
 * offsets, then close. Reads stat the path for its size, then open read-only, read once and close.
 * Apart from the singleton, the only mutable state is availabilityTag, which fetchDevicesStatus
 * refreshes.
 */
package com.fennelin.lima.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.parse.DeviceParser;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.parse.StatusParser;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.JsonFetcher;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.BaseCoreRequestManager;
import com.valrotor.core.CoreRequestManager;
import com.valrotor.core.CoreResponse;
import com.valrotor.core.CoreUtils;
import com.valrotor.core.exception.LimaErrorException;
import com.valrotor.core.messagePackRequest.RequestClose;
import com.valrotor.core.messagePackRequest.RequestEmpty;
import com.valrotor.core.messagePackRequest.RequestMakeDirectory;
import com.valrotor.core.messagePackRequest.RequestOpen;
import com.valrotor.core.messagePackRequest.RequestOpenUrl;
import com.valrotor.core.messagePackRequest.RequestOpenUrlWithOption;
import com.valrotor.core.messagePackRequest.RequestPin;
import com.valrotor.core.messagePackRequest.RequestRead;
import com.valrotor.core.messagePackRequest.RequestStat;
import com.valrotor.core.messagePackRequest.RequestWrite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class DataManager {

    static {
        // Runs once at class initialization, so the native library is present before any request
        // is posted. If loading fails, the class cannot be initialized at all.
        System.loadLibrary("core");
    }

    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * Last "availability_tag" value seen in a get_devices_realtime_status response. It stays 0
     * until a response carries the key, and getAvailabilityTag returns it.
     */
    private long availabilityTag = 0;
    /**
     * Single channel for every command this class sends to the core. It is created per
     * DataManager, so the singleton accessors decide how many channels exist.
     */
    private final BaseCoreRequestManager requestManager = new CoreRequestManager();

    public DataManager() {
    }

    /**
     * The Context is ignored, so this builds the same object as the no-argument constructor.
     */
    public DataManager(Context context) {
    }

    /**
     * Shared by getInstance, obtainInstance and requireInstance. It is created lazily on first
     * access and never reset to null in this class.
     */
    private static DataManager instance;

    /**
     * Use obtainInstance if you are not sure you have used getInstance beforehand,
     * otherwise only call requireInstance.
     */
    public static synchronized DataManager getInstance(Context context) {
        // The Context argument plays no part here; this produces the same singleton that
        // obtainInstance would.
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Obtain the <code>DataManager</code> singleton instance if it was defined before by calling
     * {@link #getInstance(android.content.Context)}
     *
     * @return the <code>DataManager</code> instance, built if there was none before
     */
    public static DataManager requireInstance() {
        // This check is not synchronized, but a missing instance is created through the
        // synchronized obtainInstance, so a non-null instance is returned even when the error is
        // logged.
        if (instance == null) {
            Logger.log(android.util.Log.ERROR, TAG, "No DataManager instance was built, you need to build one first");
            obtainInstance();
        }
        return instance;
    }

    /**
     * Obtain the <code>DataManager</code> singleton instance. Will only create one if none existed
     * before
     *
     * @return the <code>DataManager</code> instance
     */
    public static synchronized DataManager obtainInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Public listing that leaves out every node whose name starts with a dot.
     */
    public void populateFolder(LIFolder folder) throws LimaErrorException {
        populateFolder(folder, false);
    }

    /**
     * With withHidden, names starting with a dot are kept too, apart from "." and "..".
     */
    private void populateFolder(LIFolder folder, boolean withHidden) throws LimaErrorException {
        // A null folder, a null path or an empty path posts nothing and leaves the folder
        // unchanged.
        if (folder != null && folder.getPath() != null && !folder.getPath().equals("")) {
            String path = folder.getPath();
            String[] arguments = {path};
            List<List<Value>> nodes = new ArrayList<>();
            try {
                // Asks the core for a listing with stats. The raw result bytes decode to a list of
                // [name, stat map] pairs, which readDirStatResponse appends to nodes.
                CoreResponse response = (CoreResponse) requestManager.postCommand("listdirstat", arguments, true, CoreService.isCoreIdle(), true);
                readDirStatResponse(nodes, response);
                int nodesCount = nodes.size();
                String prefixPath = folder.getPath();
                // Builds the prefix that turns each bare child name into a full path. For "/" the
                // prefix stays "/", so child "a" becomes "/a". For "/docs" the prefix becomes
                // "/docs/", giving "/docs/a" instead of "/docsa".
                if (!folder.getPath().equals("/")) {
                    prefixPath += "/";
                }
                addListedNodes(folder, nodes, nodesCount, prefixPath, withHidden);
            } catch (IOException e) {
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }

        }
    }

    /**
     * Same listdirstat command, with "csv" as a second argument. The result is then read as one
     * MessagePack byte array of text instead of a list of pairs. A null folder is only logged.
     */
    public void populateFolderCsv(LIFolder folder) throws LimaErrorException {
        if (folder != null) {
            String folderPath = folder.getPath();
            String[] arguments = {folderPath, "csv"};
            try {
                CoreResponse response = (CoreResponse) requestManager.postCommand("listdirstat", arguments, true, CoreService.isCoreIdle(), true);
                //convert the binary object to a string
                String contentString = null;
                MessagePack msgPack = new MessagePack();
                byte[] content = msgPack.read(response.getResult(), Templates.TByteArray);
                // Decoded with the platform default charset before parsing.
                contentString = new String(content);
                parseCsvListing(folder, contentString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.log(android.util.Log.ERROR, TAG, "Folder is null");
        }
    }

    private void parseCsvListing(LIFolder folder, String csvListing) {
        // Rows are split on the system line separator. An empty listing yields one empty header
        // row and no nodes.
        String[] lines = csvListing.split(System.getProperty("line.separator"));
        HashMap<String, Integer> nameToIndexMap = new HashMap<>();
        //the first line is the names list
        String[] names = lines[0].split("\\x01");
        for (int i = 0; i < names.length; ++i) {
            nameToIndexMap.put(names[i], i);
        }
        //the following lines are the nodes
        for (int i = 1; i < lines.length; ++i) {
            // Every data row gets the folder path as its parent. Rows that NodeParser rejects
            // (null) are skipped, and dot-named nodes are always dropped here, with no hidden
            // option.
            LINode node = NodeParser.parseNodeLine(folder.getPath(), lines[i], nameToIndexMap);
            if (node != null) {
                if (!node.getNameWithExtension().startsWith(".")) {
                    folder.addNode(node);
                }
            }
        }
    }

    /**
     * Each element of nodes holds the raw name at index 0 and a MessagePack stat map at index 1.
     * Only the first count elements are visited.
     */
    private void addListedNodes(LIFolder folder, List<List<Value>> nodes, int count, String prefixPath, boolean withHidden) throws IOException {
        for (int i = 0; i < count; i++) {
            List<Value> meta = nodes.get(i);

            String nodePath = meta.get(0).asRawValue().getString();
            Converter converter = new Converter(meta.get(1));
            Map<String, Value> metaMap = readMetaMap(converter);
            // Puts the raw name Value into the stat map under "path" so NodeParser sees it beside
            // the other stat fields. The full path is passed separately as prefixPath + name.
            metaMap.put("path", meta.get(0));          // keep the path as a raw value
            LINode node = NodeParser.parseNode(metaMap, prefixPath + nodePath);

            // With withHidden, only "." and ".." are dropped, so ".config" is kept. Without it,
            // any node whose name with extension starts with a dot is dropped, which covers "."
            // and ".." too. Null parse results are always skipped.
            if (node != null && (withHidden ? !nodePath.equals(".") && !nodePath.equals("..") : !node.getNameWithExtension().startsWith("."))) {
                //nodes whose name starts with a dot are skipped, unless hidden ones are asked for
                folder.addNode(node);
            }

            converter.close();
        }
    }

    /**
     * Decodes the whole result as a list of lists of raw Values and appends them to the caller's
     * list rather than replacing it.
     */
    private void readDirStatResponse(List<List<Value>> nodes, CoreResponse response) throws IOException {
        MessagePack msgPack = new MessagePack();
        nodes.addAll(msgPack.read(response.getResult(),
                Templates.tList(Templates.tList(Templates.TValue))));
    }

    private Map<String, Value> readMetaMap(Converter converter) throws IOException {
        return converter.read(Templates.tMap(Templates.TString, Templates.TValue));
    }

    /**
     * Posts unlink for the path. An IOException is only reported to Crashlytics, so the caller
     * cannot see it. LimaErrorException propagates.
     */
    public void deleteFile(String path) throws LimaErrorException {
        String[] argv = {path};
        try {
            requestManager.postCommand("unlink", argv, CoreService.isCoreIdle());
        } catch (IOException e) {
            if (Fabric.isInitialized()) Crashlytics.logException(e);
        }
    }

    /**
     * Deletes depth-first: every child is removed through recursion before rmdir is posted for the
     * folder itself. Results for individual children are not checked. Children are listed through
     * populateFolder with hidden names, so names starting with a dot are visited too.
     * Returns false for null, for a node that is neither LIFolder nor LIFile, for a null child
     * list, or when the unlink or rmdir post throws IOException.
     */
    public boolean deleteNode(LINode node) throws LimaErrorException {
        if (node == null)
            return false;
        else {
            String nodePath = node.getPath();
            String[] argv = {nodePath};
            if (node instanceof LIFolder) {
                LIFolder folder = (LIFolder) node;
                // Lists children with hidden names included, so dot-named entries are removed as
                // well before rmdir is posted for this folder.
                this.populateFolder(folder, true);
                if (folder.getNodes() == null)
                    return false;
                else {
                    for (LINode n : folder.getNodes()) {
                        Boolean isDeleted = deleteNode(n);
                    }
                }
            } else if (node instanceof LIFile) {
                try {
                    requestManager.postCommand("unlink", argv, CoreService.isCoreIdle());
                } catch (IOException e) {
                    if (Fabric.isInitialized()) Crashlytics.logException(e);
                    return false;
                }
            } else {
                return false;
            }
            // Only folders reach rmdir, after all their children were visited. Files were already
            // unlinked in the branch above.
            if (node instanceof LIFolder) {
                try {
                    requestManager.postCommand("rmdir", argv, CoreService.isCoreIdle());
                } catch (IOException e) {
                    if (Fabric.isInitialized()) Crashlytics.logException(e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Posts rename with old and new path. Both IOException and LimaErrorException are caught,
     * printed and turned into false, so this method never throws.
     */
    public boolean renameFile(String oldPath, String newPath) {
        String[] argv = {oldPath, newPath};
        try {
            requestManager.postCommand("rename", argv, CoreService.isCoreIdle());
        } catch (IOException | LimaErrorException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens the destination with the create flag, streams the URI in 100 KiB chunks, then closes
     * it. A failed open returns false before the source stream is opened. A failed write is
     * printed and stops the copy. The result is false when a write or the close failed.
     */
    public boolean copyUriToPath(Context context, Uri srcUri, String destPath) throws LimaErrorException, IOException {
        long lima_fd = 0;
        // The open option is the core's create flag alone, taken from CoreUtils.
        int o_creat = CoreUtils.getOCREAT();
        //open the destination file
        try {
            RequestOpen openRequest = new RequestOpen();
            openRequest.path = destPath;
            openRequest.option = o_creat;
            // The open command returns the descriptor as an integer Value. That number identifies
            // the file in every later write and close request.
            Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            lima_fd = val.asIntegerValue().longValue();
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //copy the data from the uri stream
        ContentResolver resolver = context.getContentResolver();
        InputStream is = null;
        boolean ret = true;
        try {
            is = resolver.openInputStream(srcUri);
            int bufferSize = 100 * 1024;
            long offset = 0;
            byte[] buf = new byte[bufferSize];
            int readBytes = 0;
            // Each chunk is written at the running offset. Example: a 256000-byte source gives
            // writes at offsets 0, 102400 and 204800, with sizes 102400, 102400 and 51200. Because
            // offset grows by readBytes, short reads in the middle of a stream still land in the
            // right place. The loop ends when read returns -1 or 0.
            while ((readBytes = is.read(buf)) > 0) {
                RequestWrite writeRequest = new RequestWrite();
                writeRequest.fd = lima_fd;
                writeRequest.off = offset;
                // A short read sends a copy holding only the bytes read, so stale bytes from an
                // earlier chunk are never written. A full read sends buf itself, which the next
                // read then refills.
                if (readBytes < bufferSize) {
                    //if the buffer is not full, reduce it to the size of data read
                    writeRequest.buf = Arrays.copyOfRange(buf, 0, readBytes);
                } else {
                    writeRequest.buf = buf;
                }
                try {
                    requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                    break;
                }
                offset += readBytes;
            }
        } finally {
            // The nested finally ensures the core close is posted even when closing the source
            // stream throws. An IOException from is.close still propagates after the descriptor is
            // closed.
            try {
                if (is != null) {
                    is.close();
                }
            } finally {
                //close the destination file
                try {
                    RequestClose closeRequest = new RequestClose();
                    closeRequest.fileDescriptor = lima_fd;
                    requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * The Context is not used. The whole string is encoded with the platform default charset and
     * written in one request at offset 0. Close is posted whenever open succeeded, and any failed
     * write or close makes the result false.
     */
    public boolean writeStringToPath(Context context, String content, String destPath) throws LimaErrorException, IOException {
        long lima_fd = 0;
        int o_creat = CoreUtils.getOCREAT();
        //open the destination file
        try {
            RequestOpen openRequest = new RequestOpen();
            openRequest.path = destPath;
            openRequest.option = o_creat;
            Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            lima_fd = val.asIntegerValue().longValue();
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //write the string
        byte[] buf = content.getBytes();
        RequestWrite writeRequest = new RequestWrite();
        writeRequest.fd = lima_fd;
        writeRequest.off = 0;
        writeRequest.buf = buf;
        boolean ret = true;
        try {
            requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            //close the destination file
            try {
                RequestClose closeRequest = new RequestClose();
                closeRequest.fileDescriptor = lima_fd;
                requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Same open, chunked write and close sequence as copyUriToPath, but the source is a local file
     * read through FileInputStream.
     */
    public boolean uploadLocalFile(String srcFilePath, String destPath) throws LimaErrorException, IOException {
        long lima_fd = 0;
        int o_creat = CoreUtils.getOCREAT();
        //open the destination file
        try {
            RequestOpen openRequest = new RequestOpen();
            openRequest.path = destPath;
            openRequest.option = o_creat;
            Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            lima_fd = val.asIntegerValue().longValue();
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //copy the data from the local file
        File srcFile = new File(srcFilePath);
        InputStream is = null;
        boolean ret = true;
        try {
            is = new FileInputStream(srcFilePath);
            int bufferSize = 100 * 1024;
            long offset = 0;
            Logger.log(Log.DEBUG, TAG, "upload file buf file length = " + srcFile.length());
            // Shrinks the buffer for files under 100 KiB. A 3000-byte file gets a 3000-byte
            // buffer, which one read fills, so it is sent without a copy. For an empty file the
            // buffer has length 0, read returns 0, and the loop never runs, leaving only the file
            // created by open.
            if (srcFile.length() < bufferSize) {
                //buffer should not be bigger than the file
                bufferSize = (int) srcFile.length();
            }
            byte[] buf = new byte[bufferSize];
            int readBytes = 0;
            while ((readBytes = is.read(buf)) > 0) {
                RequestWrite writeRequest = new RequestWrite();
                writeRequest.fd = lima_fd;
                writeRequest.off = offset;
                if (readBytes < bufferSize) {
                    //if the buffer is not full, reduce it to the size of data read
                    writeRequest.buf = Arrays.copyOfRange(buf, 0, readBytes);
                } else {
                    writeRequest.buf = buf;
                }
                // A failed write stops the copy and makes the result false. The outer finally
                // blocks still close the local stream and post close for the descriptor.
                try {
                    requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                    break;
                }
                offset += readBytes;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } finally {
                //close the destination file
                try {
                    RequestClose closeRequest = new RequestClose();
                    closeRequest.fileDescriptor = lima_fd;
                    requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Writes buf at offset 0 into the preview path of the file's default fork. If stat fails or
     * gives no st_default_forkid, nothing is written. A failed open returns silently, and a failed
     * write is printed while close is still posted.
     */
    public void writeForkData(String path, byte[] buf, String fork_id) throws LimaErrorException {
        int o_creat = CoreUtils.getOCREAT();
        //retrieve the fork id
        Map<String, Value> attributes = statPath(path);
        if (attributes != null && attributes.containsKey("st_default_forkid")) {
            // The fork id bytes become upper-case hex. For example, bytes 0xAB 0x01 give "AB01".
            // LIFile uses this id to build the preview path.
            String fork = FormatUtils.bytesToHex(attributes.get("st_default_forkid").asRawValue().getByteArray()).toUpperCase();
            LIFile file = new LIFile(path);
            file.setForkId(fork);
            String meta_path = file.getPreviewFilePath();
            // The metadata directory tree must exist before the preview file can be opened with
            // the create flag.
            createMetaDirectories(fork);
            //Then open the fork data file
            long lima_fd = 0;
            try {
                RequestOpen openRequest = new RequestOpen();
                openRequest.path = meta_path;
                openRequest.option = o_creat;
                Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
                Converter converter = new Converter(val);
                lima_fd = val.asIntegerValue().longValue();
                converter.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            //write the data
            RequestWrite writeRequest = new RequestWrite();
            writeRequest.fd = lima_fd;
            writeRequest.off = 0;
            writeRequest.buf = buf;
            try {
                requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    RequestClose closeRequest = new RequestClose();
                    closeRequest.fileDescriptor = lima_fd;
                    requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the core's stat fields as a name-to-Value map. A null or empty path gives null, and
     * so does any failure. IOException is reported to Crashlytics, while LimaErrorException is
     * dropped silently, so callers treat null as "not available".
     */
    public Map<String, Value> statPath(String path) {
        Map<String, Value> hashMap = null;
        if (path != null && !path.equals("")) {
            try {
                RequestStat statRequest = new RequestStat();
                statRequest.path = path;
                Value val = (Value) requestManager.postCommand("stat", statRequest, CoreService.isCoreIdle());
                Converter converter = new Converter(val);
                // The stat Value is read as a string-keyed map. Callers look up keys such as
                // st_size, st_mtime and st_default_forkid in it.
                hashMap = converter.read(Templates.tMap(Templates.TString, Templates.TValue));
                converter.close();
            } catch (IOException e) {
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            } catch (LimaErrorException e) {
                //do nothing
            }
        }
        return hashMap;
    }

    /**
     * Creates every level of the tree in order, parent before child. Directories that already
     * exist make makeDirectory return false, which is ignored here. For fork "ab12cd" the last two
     * levels are .../fid/AB and .../fid/AB/AB12CD. A fork shorter than two characters makes
     * substring throw.
     */
    private void createMetaDirectories(String fork) {
        // "0775" parsed in base 8 is 509, the mode passed with every mkdir below.
        short octalMode = Short.parseShort("0775", 8);
        makeDirectory("/.lima", octalMode);
        makeDirectory("/.lima/meta1", octalMode);
        makeDirectory("/.lima/meta1/data", octalMode);
        makeDirectory("/.lima/meta1/data/files", octalMode);
        makeDirectory("/.lima/meta1/data/files/fid", octalMode);
        makeDirectory(
                "/.lima/meta1/data/files/fid"
                        + File.separator + fork.substring(0, 2).toUpperCase(), octalMode);
        makeDirectory(
                "/.lima/meta1/data/files/fid"
                        + File.separator + fork.substring(0, 2).toUpperCase()
                        + File.separator + fork.toUpperCase()
                , octalMode);
    }

    /**
     * Returns null for a null path. It returns false on LimaErrorException or
     * IncompatibleClassChangeError, and true otherwise, including after an IOException that was
     * only reported. The IncompatibleClassChangeError branch reports to Crashlytics without
     * checking Fabric.
     */
    public Boolean makeDirectory(String path, short mode) {
        if (path != null) {
            try {
                RequestMakeDirectory request = new RequestMakeDirectory();
                request.path = path;
                request.option = mode;
                requestManager.postCommand("mkdir", request, CoreService.isCoreIdle());
            } catch (IOException e) {
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            } catch (LimaErrorException e) {
                return false;
            } catch (IncompatibleClassChangeError e) {
                Logger.log(android.util.Log.ERROR, TAG, "can't create directory : " + path);
                Crashlytics.logException(e);
                return false;
            }
            return true;
        } else {
            return null;
        }
    }

    /**
     * Collects st_mtime and st_mrtime as longs, each only when stat returned it. A null node or a
     * failed stat yields an empty map rather than null.
     */
    public Map<String, Long> getModificationTimes(LINode node) {
        Map<String, Long> tags = new HashMap<>();
        if (node != null) {
            Map<String, Value> attributes = statPath(node.getPath());
            if (attributes != null && !attributes.isEmpty()) {
                if (attributes.containsKey("st_mtime")) {
                    tags.put("st_mtime",
                            attributes.get("st_mtime").asIntegerValue().longValue());
                }
                if (attributes.containsKey("st_mrtime")) {
                    tags.put("st_mrtime",
                            attributes.get("st_mrtime").asIntegerValue().longValue());
                }
            }
        }
        return tags;
    }

    /**
     * Posts openurl_ext with path, mimetype and hostname. It reads back a string-to-string map and
     * returns its "url" entry. The result is null for a null or empty path, a missing key or an
     * IOException.
     */
    public String getOpenUrlWithMime(String nodePath, String mime, String hostname) throws LimaErrorException {
        if (nodePath != null && !nodePath.equals("")) {
            String openUrl = null;
            try {
                Map<String, String> request = new HashMap<>();
                request.put("path", nodePath);
                request.put("mimetype", mime);
                request.put("hostname", hostname);
                Value val = (Value) requestManager.postCommand("openurl_ext", request, CoreService.isCoreIdle());
                Converter converter = new Converter(val);
                Map<String, String> result = converter.read(Templates.tMap(Templates.TString, Templates.TString));
                openUrl = result.get("url");
                converter.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }
            return openUrl;
        } else {
            return null;
        }

    }

    /**
     * Packs the metadata map with MessagePack and writes it at offset 0 into the fork's metadata
     * file, then pins the fid folder. A failed pack or write still lets close and pin run. A
     * failed open or close returns before pinning.
     */
    public void writeMetadata(String path, Map<String, Object> metadatas) throws LimaErrorException {
        int o_creat = CoreUtils.getOCREAT();
        //retrieve the fork id
        Map<String, Value> attributes = statPath(path);
        if (attributes != null && attributes.containsKey("st_default_forkid")) {
            // Unlike writeForkData, this hex string is not upper-cased here. createMetaDirectories
            // upper-cases its own copy when building directory names.
            String fork = FormatUtils.bytesToHex(attributes.get("st_default_forkid").asRawValue().getByteArray());
            LIFile file = new LIFile(path);
            file.setForkId(fork);
            String meta_path = file.getMetadataPath();
            createMetaDirectories(fork);
            //Then open the meta-data file
            long lima_fd = 0;
            try {
                RequestOpen openRequest = new RequestOpen();
                openRequest.path = meta_path;
                openRequest.option = o_creat;
                Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
                Converter converter = new Converter(val);
                lima_fd = val.asIntegerValue().longValue();
                converter.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            MessagePack msgPack = new MessagePack();

            RequestWrite writeRequest = new RequestWrite();
            writeRequest.fd = lima_fd;
            writeRequest.off = 0;
            try {
                writeRequest.buf = msgPack.write(metadatas);
                requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                RequestClose closeRequest = new RequestClose();
                closeRequest.fileDescriptor = lima_fd;
                requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            //pin the meta-data folder
            LIFolder folderToPin = new LIFolder("/.lima/meta1/data/files/fid");
            // Pinning is posted for the whole fid tree, not only this file's directory.
            setPinned(folderToPin, true);
        }
    }

    /**
     * Posts pin or unpin for the node's path. A null node or null path posts nothing. IOException
     * is only reported, LimaErrorException propagates, and the result is always null.
     */
    public Object setPinned(LINode node, boolean isPinned) throws LimaErrorException {
        if (node != null && node.getPath() != null) {
            try {
                RequestPin pinRequest = new RequestPin();
                pinRequest.path = node.getPath();
                pinRequest.shouldPin = isPinned;
                requestManager.postCommand("pin", pinRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Reads the whole metadata file through readFile and unpacks it as a string-to-Value map. A
     * decoding IOException is printed and gives null.
     */
    public Map<String, Value> readMetadata(LIFile node) throws LimaErrorException {
        MessagePack msgPack = new MessagePack();
        byte[] meta = readFile(node.getMetadataPath());
        Map<String, Value> metadatas = null;
        try {
            metadatas = msgPack.read(meta, Templates.tMap(Templates.TString, Templates.TValue));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return metadatas;
    }

    /**
     * The file size comes from stat's st_size and is read in a single request at offset 0. The
     * close in the inner finally runs whenever open succeeded. A path that stat cannot resolve
     * throws LimaErrorException with code 2. A null path, or an IOException (reported to
     * Crashlytics), returns null.
     */
    public byte[] readFile(String path) throws LimaErrorException {
        byte[] content = null;
        if (path != null) {
            try {
                Map<String, Value> attributes = statPath(path);
                if (attributes != null) {
                    RequestOpen openReq = new RequestOpen();
                    openReq.path = path;
                    openReq.option = CoreUtils.getORDONLY();
                    Value val = (Value) requestManager.postCommand("open", openReq, CoreService.isCoreIdle());
                    long fd = val.asIntegerValue().longValue();
                    try {
                        // The read length equals st_size at the moment of the stat.
                        long fileSize = attributes.get("st_size").asIntegerValue().longValue();
                        RequestRead request = new RequestRead();
                        request.fileDescriptor = fd;
                        request.length = fileSize;
                        request.offset = 0;
                        Value readResult = (Value) requestManager.postCommand("read", request, CoreService.isCoreIdle());
                        Converter converter = new Converter(readResult);
                        content = converter.readByteArray();
                        converter.close();
                    } finally {
                        RequestClose close = new RequestClose();
                        close.fileDescriptor = fd;
                        requestManager.postCommand("close", close, CoreService.isCoreIdle());
                    }
                } else {
                    throw new LimaErrorException(2, "File does not exit");
                }
            } catch (IOException e) {
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }
        }
        return content;
    }

    /**
     * Credentials go as a map with keys "l" and "p", wrapped in a one-element argument array,
     * through the five-argument postCommand form. The reply is not examined, so only a thrown
     * LimaErrorException signals failure.
     */
    public void login(String user, String passwd) throws LimaErrorException {
        HashMap<String, String> args = new HashMap<>();
        args.put("l", user);
        args.put("p", passwd);
        Object[] argv = {args};
        Value val;
        try {
            val = (Value) requestManager.postCommand("login", argv, false, CoreService.isCoreIdle(), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logout() throws LimaErrorException {
        Value val;
        try {
            // Posts an empty logout request. IOException is printed, and the reply is discarded.
            val = (Value) requestManager.postCommand("logout", new RequestEmpty(), CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void unpair() throws LimaErrorException {
        Value val;
        try {
            // Same pattern as logout, using the unpair command.
            val = (Value) requestManager.postCommand("unpair", new RequestEmpty(), CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private. It maps the state to a network flag and a mode string: online gives
     * true/"online", offline gives false/"offline", mobile gives true/"mobile". Any other state
     * posts an empty map.
     */
    void setNetworkState(NetworkStateNotifier.NetworkState state) throws LimaErrorException {
        Value val;
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            switch (state) {
                case NETWORK_STATE_ONLINE:
                    map.put("network", Boolean.TRUE);
                    map.put("mode", "online");
                    break;
                case NETWORK_STATE_OFFLINE:
                    map.put("network", Boolean.FALSE);
                    map.put("mode", "offline");
                    break;
                case NETWORK_STATE_MOBILE:
                    map.put("network", Boolean.TRUE);
                    map.put("mode", "mobile");
                    break;
                default:
                    break;
            }
            val = (Value) requestManager.postCommand("set_network_state", map, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a URL for /.lima/multi_install through openUrl and fetches JSON from it. No JSON
     * gives an empty string, and a JSONException gives null.
     */
    public String getMultiInstallInfo() throws LimaErrorException {
        String fileUrl = openUrl("/.lima" + File.separator + "multi_install");
        String multiInstallInfo = null;
        try {
            JSONObject multInstall = JsonFetcher.fetchJson(fileUrl);
            if (multInstall == null) {
                multiInstallInfo = "";
            } else {
                multiInstallInfo = multInstall.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return multiInstallInfo;
    }

    /**
     * The same file that getMultiInstallInfo reads. /.lima is created first, and a failure there
     * is printed and ignored, because the directory may already exist. The text is then written at
     * offset 0, with close posted in finally.
     */
    public void saveMultiInstall(String multiInstallInfo) throws LimaErrorException {
        short octalMode = Short.parseShort("0775", 8);
        try {
            Boolean isCreated = makeDirectory("/.lima", octalMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int o_creat = CoreUtils.getOCREAT();
        //Then open the multi-install file
        long lima_fd = 0;
        try {
            RequestOpen openRequest = new RequestOpen();
            openRequest.path = "/.lima" + File.separator + "multi_install";
            openRequest.option = o_creat;
            Value val = (Value) requestManager.postCommand("open", openRequest, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            lima_fd = val.asIntegerValue().longValue();
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        //write the data
        RequestWrite writeRequest = new RequestWrite();
        writeRequest.fd = lima_fd;
        writeRequest.off = 0;
        // Encoded with the platform default charset. A null multiInstallInfo throws here, after
        // the file was opened.
        writeRequest.buf = multiInstallInfo.getBytes();
        try {
            requestManager.postCommand("write", writeRequest, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                RequestClose closeRequest = new RequestClose();
                closeRequest.fileDescriptor = lima_fd;
                requestManager.postCommand("close", closeRequest, CoreService.isCoreIdle());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the URL string the core gives for the path. The result is null for a null or empty
     * path or after an IOException, which is printed and reported when Fabric is initialized.
     */
    public String openUrl(String nodePath) throws LimaErrorException {
        if (nodePath != null && !nodePath.equals("")) {
            String openUrl = null;
            try {
                Value val;
                String option = "";
                if (!option.equals("")) {
                    RequestOpenUrlWithOption request = new RequestOpenUrlWithOption();
                    request.path = nodePath;
                    request.option = option;
                    val = (Value) requestManager.postCommand("openurl", request, CoreService.isCoreIdle());
                } else {
                    RequestOpenUrl request = new RequestOpenUrl();
                    request.path = nodePath;
                    val = (Value) requestManager.postCommand("openurl", request, CoreService.isCoreIdle());
                }
                Converter converter = new Converter(val);
                openUrl = converter.readString();
                converter.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }
            return openUrl;
        } else {
            return null;
        }
    }

    /**
     * Posts share with the path and returns the "public_url" entry of the reply map. It returns
     * null when that key is absent, the path is null or empty, or an IOException occurs.
     */
    public String createShareUrl(String path) throws LimaErrorException {
        if (path != null && !path.equals("")) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("path", path);
                Value val = (Value) requestManager.postCommand("share", params, CoreService.isCoreIdle());
                Converter converter = new Converter(val);
                Map<String, Value> result = converter.read(Templates.tMap(Templates.TString, Templates.TValue));
                converter.close();
                String url = null;
                if (result.containsKey("public_url")) {
                    url = result.get("public_url").asRawValue().getString();
                }
                return url;
            } catch (IOException e) {
                e.printStackTrace();
                if (Fabric.isInitialized()) Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Only a successful stat counts as existing. Every IOException or LimaErrorException,
     * including a missing path, turns into false, so the declared IOException is never thrown from
     * here.
     */
    public boolean pathExists(String path) throws IOException {
        try {
            RequestStat statRequest = new RequestStat();
            statRequest.path = path;
            Value val = (Value) requestManager.postCommand("stat", statRequest, CoreService.isCoreIdle());
            return true;
        } catch (IOException e) {
            return false;
        } catch (LimaErrorException e) {
            return false;
        }
    }

    /**
     * Keys each parsed device by the hostname CoreUtils extracts from its address. Devices sharing
     * a hostname overwrite each other, so the last one iterated wins. Null parser results are
     * skipped.
     */
    public Map<String, LIDevice> getDevices() throws LimaErrorException {
        Map<String, LIDevice> devices = new HashMap<>();
        Map<String, Map<String, Value>> devicesMap = fetchDevicesStatus();
        // A null map means fetchDevicesStatus hit an IOException. It is turned into
        // LimaErrorException code 2 instead of an empty result.
        if (devicesMap == null) {
            throw new LimaErrorException(2, "devices list is null");
        } else {
            for (Map.Entry<String, Map<String, Value>> entry : devicesMap.entrySet()) {
                LIDevice device = DeviceParser.parseDevice(entry.getValue());
                if (device != null) {
                    devices.put(CoreUtils.extractHostnameFromZvpn(device.getAddress()), device);
                }
            }
            return devices;
        }
    }

    /**
     * The reply map carries "availability_tag" and "devices". The tag is stored first, so it
     * updates even if decoding devices fails later. Devices decode as id to attribute map. An
     * IOException gives null.
     */
    private Map<String, Map<String, Value>> fetchDevicesStatus() throws LimaErrorException {
        Map<String, Value> value = null;
        Map<String, Map<String, Value>> devices = null;
        try {
            RequestEmpty request = new RequestEmpty();
            Value val = (Value) requestManager.postCommand("get_devices_realtime_status", request, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            value = converter.read(Templates.tMap(Templates.TString, Templates.TValue));
            converter.close();
            if (value.containsKey("availability_tag")) {
                availabilityTag = ((Value) value.get("availability_tag")).asIntegerValue().getLong();
            }
            converter = new Converter((Value) value.get("devices"));
            devices = converter.read(Templates.tMap(Templates.TString, Templates.tMap(Templates.TString, Templates.TValue)));
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * Uses the five-argument postCommand form. After an IOException, StatusParser receives null
     * and decides the result.
     */
    public CoreStatus getStatus() throws LimaErrorException {
        Map<String, Value> parsedReturn = null;
        try {
            RequestEmpty request = new RequestEmpty();
            Value val = (Value) requestManager.postCommand("status", request, false, CoreService.isCoreIdle(), false);
            Converter converter = new Converter(val);
            parsedReturn = converter.read(Templates.tMap(Templates.TString, Templates.TValue));
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StatusParser.parse(parsedReturn);
    }

    /**
     * Null node gives null. Otherwise the URL comes from openUrl with the node's path.
     */
    public String getOpenUrl(LINode node) throws LimaErrorException {
        if (node == null)
            return null;
        else {
            String nodePath = node.getPath();
            return openUrl(nodePath);
        }
    }

    /**
     * The description map is packed to MessagePack bytes and sent wrapped in a ByteBuffer under
     * "desc". The description therefore travels as a nested packed blob inside the request.
     */
    public void updateCurrentDeviceDesc(boolean accept_inbound, String description, String zone, String image, String port) throws LimaErrorException {
        try {
            Map<String, Object> msgDesc = DeviceParser.buildDeviceMap(accept_inbound, description, zone, image, port);
            MessagePack msgPack = new MessagePack();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Packer packer = msgPack.createPacker(buf);
            packer.write(msgDesc);
            byte[] array = buf.toByteArray();
            Map<String, ByteBuffer> hashMap = new HashMap<>();
            ByteBuffer byteBuffer = ByteBuffer.wrap(array);
            hashMap.put("desc", byteBuffer);
            requestManager.postCommand("UPDATE_CURRENT_DEVICE_DESC", hashMap, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only max_cache_size through cc_attributes, the command shared by every cache method
     * below. IOException is printed.
     */
    public void setMaxCacheSize(Long maxCacheSizeBytes) throws LimaErrorException {
        Map<String, Long> requests = new HashMap<>();
        requests.put("max_cache_size", maxCacheSizeBytes);
        try {
            requestManager.postCommand("cc_attributes", requests, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A cc_attributes request carrying only force=true.
     */
    public void clearCache() throws LimaErrorException {
        Map<String, Boolean> requests = new HashMap<>();
        requests.put("force", true);
        try {
            requestManager.postCommand("cc_attributes", requests, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets force, clean and enabled to true in one cc_attributes request.
     */
    public void enableCacheCleaning() throws LimaErrorException {
        Map<String, Boolean> requests = new HashMap<>();
        requests.put("force", true);
        requests.put("clean", true);
        requests.put("enabled", true);
        try {
            requestManager.postCommand("cc_attributes", requests, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty cc_attributes request serves as a query, and the reply is read as a string-to-Value
     * map. An IOException leaves the empty map, so the result is never null.
     */
    public Map<String, Value> getCacheAttributes() throws LimaErrorException {
        Map<String, Value> ret = new HashMap<>();
        Map<String, Boolean> requests = new HashMap<>();
        try {
            Value val = (Value) requestManager.postCommand("cc_attributes", requests, CoreService.isCoreIdle());
            Converter converter = new Converter(val);
            ret = converter.read(Templates.tMap(Templates.TString, Templates.TValue));
            converter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Posts IMPORT_MEDIA with command "IMPORT" and the given source and destination. IOException
     * is printed and otherwise ignored.
     */
    public void importMedia(String src, String dest) throws LimaErrorException {
        try {
            Map<String, String> req = new HashMap<>();
            req.put("command", "IMPORT");
            req.put("src", src);
            req.put("dst", dest);
            requestManager.postCommand("IMPORT_MEDIA", req, CoreService.isCoreIdle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests diagnose output in JSON and returns the raw result bytes as a platform-charset
     * string. An empty string means an IOException occurred.
     */
    public String diagnose() throws LimaErrorException {
        String result = "";
        try {
            Map<String, String> req = new HashMap<>();
            req.put("output_format", "json");
            CoreResponse response = (CoreResponse) requestManager.postCommand("diagnose", req, true, CoreService.isCoreIdle(), true);
            result = new String(response.getResult());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 until a device status fetch has delivered a tag, and the latest tag afterwards.
     */
    public long getAvailabilityTag() {
        return availabilityTag;
    }

}
