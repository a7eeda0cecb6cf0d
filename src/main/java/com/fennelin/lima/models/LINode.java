/*
 * Models one synced file-system entry and is the base for folders and files, including tracks. It
 * holds names derived from the path, pin and source flags, a sync error, persistence, times and
 * sizes. Values come from constructors, from a msgpack stat map (the map constructor and
 * applyMetadata read the same st_ keys), or from a Parcel, whose read order in the Parcel
 * constructor must match writeToParcel field for field. Static helpers choose a drawable by
 * subclass and type, and sort node lists in place. The download-state methods combine pinned and
 * availableSource with getDownloadProgress, which returns 0 at this level and is always called
 * with a null Context.
 */
package com.fennelin.lima.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.NaturalOrderComparator;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.msgpack.annotation.Message;
import org.msgpack.type.Value;

@Message
public class LINode implements Parcelable {
    /**
     * Android rebuilds nodes through this creator: createFromParcel goes through readNode to the
     * Parcel constructor. A subclass that appends its own fields must therefore be read with its
     * own creator.
     */
    public static final Parcelable.Creator<LINode> CREATOR
            = new Parcelable.Creator<LINode>() {
        public LINode readNode(Parcel in) {
            return new LINode(in);
        }

        public LINode[] newNodeArray(int size) {
            return new LINode[size];
        }

        @Override
        public LINode createFromParcel(Parcel source) {
            return readNode(source);
        }

        @Override
        public LINode[] newArray(int size) {
            return newNodeArray(size);
        }
    };

    /**
     * Written to and read from parcels but never filled from stat maps; only setFromThisDevice
     * changes it after construction.
     */
    private boolean fromThisDevice;
    String name;
    String nameWithExtension;
    String path;
    boolean pinned;
    boolean availableSource;
    long modificationRecursiveTime;
    long modificationTime;
    /**
     * Any non-zero value counts as an error for hasSyncError.
     */
    int syncError;
    /**
     * True after the no-arg and single-path constructors, but a stat map without st_persisted
     * makes it false.
     */
    boolean persisted;
    long localSize;
    long totalSize;
    /**
     * source and zvpnSource are not parcelled, so they are null after a node is unparcelled.
     */
    LIDevice source;
    String zvpnSource;
    /**
     * Stays false after the no-arg constructor; the path, map and Parcel constructors set it true,
     * and the full constructor takes it as a parameter.
     */
    boolean active;


    LINode() {
        fromThisDevice = false;
        name = "";
        nameWithExtension = "";
        path = "";
        pinned = false;
        availableSource = false;
        modificationRecursiveTime = 0;
        modificationTime = 0;
        syncError = 0;
        persisted = true;
        localSize = 0;
        totalSize = 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. name and nameWithExtension
     * are not read but rebuilt from path, and the first fromThisDevice assignment is overwritten
     * by the parcelled flag.
     */
    LINode(Parcel in) {
        fromThisDevice = false;
        path = in.readString();
        name = FileUtils.getFileNameWithoutExtension(path);
        nameWithExtension = FileUtils.getFileName(path);
        pinned = in.readByte() != 0;
        availableSource = in.readByte() != 0;
        syncError = in.readInt();
        persisted = in.readByte() != 0;
        fromThisDevice = in.readByte() != 0;
        active = true;
        modificationRecursiveTime = in.readLong();
        modificationTime = in.readLong();
        localSize = in.readLong();
        totalSize = in.readLong();
    }

    /**
     * Derives both names from the path n; availableSource stays false.
     */
    public LINode(String n) {
        fromThisDevice = false;
        name = FileUtils.getFileNameWithoutExtension(n);
        nameWithExtension = FileUtils.getFileName(n);
        path = n;
        pinned = false;
        active = true;
        modificationRecursiveTime = 0;
        modificationTime = 0;
        syncError = 0;
        persisted = true;
        localSize = 0;
        totalSize = 0;
    }

    /**
     * Stores every value as given and derives nothing from p, so the caller must keep name,
     * nameWithExtension and p consistent.
     */
    LINode(String n, String nwe, String p, boolean ip, boolean ias, boolean a, String zvpnS, LIDevice s, long mt, long mrt, int se, boolean pr, long l, long tl) {
        fromThisDevice = false;
        name = n;
        nameWithExtension = nwe;
        path = p;
        pinned = ip;
        availableSource = ias;
        active = a;
        zvpnSource = zvpnS;
        source = s;
        modificationTime = mt;
        modificationRecursiveTime = mrt;
        syncError = se;
        persisted = pr;
        localSize = l;
        totalSize = tl;
    }

    LINode(String n, String nwe, String p, boolean ip, boolean ias, Map<String, Value> map) {
        fromThisDevice = false;
        name = n;
        nameWithExtension = nwe;
        path = p;
        pinned = ip;
        availableSource = ias;
        active = true;
        // With a null map, the times, sizes and syncError stay 0 and persisted stays false.
        if (map!=null) {
            // Each present key must hold the msgpack type read here, an integer for times, sizes
            // and syncError; an absent key gives 0.
            modificationRecursiveTime = map.containsKey("st_mrtime") ? map.get("st_mrtime").asIntegerValue().getLong() : 0;
            modificationTime = map.containsKey("st_mtime") ? map.get("st_mtime").asIntegerValue().getLong() : 0;
            syncError = map.containsKey("st_sync_error") ? map.get("st_sync_error").asIntegerValue().getInt() : 0;
            persisted = map.containsKey("st_persisted") && map.get("st_persisted").asBooleanValue().getBoolean();
            // The size keys come from overridable methods called during construction. An override
            // must not rely on subclass fields, because those are not yet set at this point.
            localSize = map.containsKey(getLocalSizeKey()) ? map.get(getLocalSizeKey()).asIntegerValue().getLong() : 0;
            totalSize = map.containsKey(getTotalSizeKey()) ? map.get(getTotalSizeKey()).asIntegerValue().getLong() : 0;
        }
    }

    /**
     * Hook for the stat key that holds the local size; both the map constructor and applyMetadata
     * read through it.
     */
    String getLocalSizeKey() {
        return "st_local";
    }

    String getTotalSizeKey() {
        return "st_size";
    }

    /**
     * Checks the folder type first, then LITrack, then the file type. A folder or file whose type
     * is null falls through to later branches and at worst gets the generic file icon. Several
     * types share one drawable: documents, desktop and any unlisted folder type all use the
     * default folder icon.
     */
    public static int getIconResource(LINode node) {
        int icon;
        if (node instanceof LIFolder && ((LIFolder) node).getFolderType() != null) {
            LIFolder folder = (LIFolder) node;
            LIFolder.FolderType folderType = folder.getFolderType();
            if (folderType.equals(LIFolder.FolderType.FolderTypeMusic)) {
                icon = R.drawable.icon_folder_music;
            } else if (folderType.equals(LIFolder.FolderType.FolderTypeDocuments)) {
                icon = R.drawable.icon_folder_default;
            } else if (folderType.equals(LIFolder.FolderType.FolderTypePictures)) {
                icon = R.drawable.icon_folder_pictures;
            } else if (folderType.equals(LIFolder.FolderType.FolderTypeMovies)) {
                icon = R.drawable.icon_folder_movies;
            } else if (folderType.equals(LIFolder.FolderType.FolderTypeDesktop)) {
                icon = R.drawable.icon_folder_default;
            } else {
                icon = R.drawable.icon_folder_default;
            }
        } else if (node instanceof LITrack) {
            icon = R.drawable.icon_file_music;
        } else if (node instanceof LIFile && ((LIFile) node).getType() != null) {
            LIFile.FileType fileType = ((LIFile) node).getType();
            if (fileType.equals(LIFile.FileType.FileTypeMusic)) {
                icon = R.drawable.icon_file_music;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocuments)) {
                icon = R.drawable.icon_file_doc;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentPdf)) {
                icon = R.drawable.icon_file_pdf;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentsPhotoshop)) {
                icon = R.drawable.icon_file_psd;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentsIllustrator)) {
                icon = R.drawable.icon_file_illustrator;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentsIndesign)) {
                icon = R.drawable.icon_file_default;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentSpreadsheet)) {
                icon = R.drawable.icon_file_xls;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentText)) {
                icon = R.drawable.icon_file_doc;
            } else if (fileType.equals(LIFile.FileType.FileTypeDocumentPresentation)) {
                icon = R.drawable.icon_file_ppt;
            } else if (fileType.equals(LIFile.FileType.FileTypePictures)) {
                icon = R.drawable.icon_file_picture;
            } else if (fileType.equals(LIFile.FileType.FileTypeMovies)) {
                icon = R.drawable.icon_file_movie;
            } else {
                icon = R.drawable.icon_file_default;
            }
        } else {
            icon = R.drawable.icon_file_default;
        }
        return icon;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public static ArrayList<LINode> sortByName(ArrayList<LINode> nodes) {
        return sortNodes(nodes, 1);
    }

    /**
     * Collections.sort is stable, so nodes that compare equal keep their input order. Folders come
     * before files. order, 1 or -1, flips only the comparison between two files, so folders stay
     * ascending even in sortByNameDescending. Any pair where either node is neither an LIFolder
     * nor an LIFile compares as 0.
     */
    private static ArrayList<LINode> sortNodes(ArrayList<LINode> nodes, final int order) {
        Collections.sort(nodes, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNodes((LINode) lhs, (LINode) rhs);
            }

            public int compareNodes(LINode lhs, LINode rhs) {
                int result = 0;
                if (lhs instanceof LIFolder && rhs instanceof LIFolder) {
                    LIFolder.FolderType folderType1 = ((LIFolder) lhs).getFolderType();
                    LIFolder.FolderType folderType2 = ((LIFolder) rhs).getFolderType();
                    // Folders with a null type sort after typed ones: null against FolderTypeMusic
                    // gives 1, so the untyped folder goes later. Two typed folders follow the enum
                    // declaration order, and only a tie falls back to the lowercased name.
                    result = folderType1 == null ? (folderType2 == null ? 0 : 1) : (folderType2 == null ? -1 : folderType1.compareTo(folderType2));
                    if (result == 0) {
                        result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                    }
                } else if (lhs instanceof LIFolder && rhs instanceof LIFile) {
                    result = -1;
                } else if (lhs instanceof LIFile && rhs instanceof LIFolder) {
                    result = 1;
                } else if (lhs instanceof LIFile && rhs instanceof LIFile) {
                    NaturalOrderComparator comparator = new NaturalOrderComparator();
                    // Multiplying by order reverses the result for descending sorts; for example,
                    // a -1 for "a" against "b" becomes 1.
                    result = comparator.compare(lhs.getName().toLowerCase(), rhs.getName().toLowerCase()) * order;
                }
                return result;
            }
        });
        return nodes;
    }

    public static ArrayList<LINode> sortByNameDescending(ArrayList<LINode> nodes) {
        return sortNodes(nodes, -1);
    }

    /**
     * Sorts in place with the largest getSize first. The explicit branches avoid subtracting long
     * sizes into an int result, which could overflow.
     */
    public static ArrayList<LINode> sortBySizeDescending(ArrayList<LINode> nodes) {
        Collections.sort(nodes, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBySize((LINode) lhs, (LINode) rhs);
            }

            public int compareBySize(LINode lhs, LINode rhs) {
                int result;
                if (lhs.getSize() > rhs.getSize()) {
                    result = -1;
                } else if (lhs.getSize() < rhs.getSize()) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            }
        });
        return nodes;
    }

    public void setFromThisDevice(boolean fromThisDevice) {
        this.fromThisDevice = fromThisDevice;
    }

    /**
     * Replaces a null name with an empty string and stores it, so the sort comparators never call
     * toLowerCase on null.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Returns 0 at this level, so in sortBySizeDescending nodes that don't override it compare
     * equal and keep their order.
     */
    public long getSize() {
        return 0;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public long getBytes() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte(pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(availableSource ? (byte) 1 : (byte) 0);
        dest.writeInt(syncError);
        dest.writeByte(persisted ? (byte) 1 : (byte) 0);
        dest.writeByte(fromThisDevice ? (byte) 1 : (byte) 0);
        dest.writeLong(modificationRecursiveTime);
        dest.writeLong(modificationTime);
        dest.writeLong(localSize);
        dest.writeLong(totalSize);
    }

    public String getNameWithExtension() {
        return nameWithExtension;
    }

    public String getExtension() { return FileUtils.getFileExtension(nameWithExtension); }

    public String getPath() {
        return path;
    }

    /**
     * Recomputes both names from p. A folder takes the getFileName result as its name, while a
     * file takes getFileNameWithoutExtension.
     */
    public void setPath(String p) {
        path = p;
        name = isFolder() ? FileUtils.getFileName(p) : FileUtils.getFileNameWithoutExtension(p);
        nameWithExtension = FileUtils.getFileName(p);
    }

    public boolean isFile() {
            return this instanceof LIFile;
    }

    public boolean isPinned() { return pinned; }

    public void setPinned(boolean pin) { pinned = pin; }

    public String getZvpnSource() {
        return zvpnSource;
    }

    public void setZvpnSource(String s) {
        zvpnSource = s;
    }

    public LIDevice getSource() {
        return source;
    }

    public void setSource(LIDevice s) {
        source = s;
    }

    /**
     * Returns 0 here. The callers in this class pass false and a null Context, so an override must
     * accept c == null.
     */
    public float getDownloadProgress(boolean mobile, Context c) {
        return 0;
    }

    /**
     * True only when the node is pinned, totalSize is positive and progress is exactly 1; with
     * this class's getDownloadProgress it is always false.
     */
    public boolean isFullyDownloaded() {
        return pinned && totalSize > 0 && getDownloadProgress(false, null) == 1;
    }

    public boolean needsDownload(boolean mobile) {
        // Folders always need a download. Otherwise a sync error rules it out, offline
        // availability is enough, and off mobile an available source is enough. On mobile the node
        // must also not be partially downloaded, and its progress must lie outside the range from
        // 0 up to but not including 1. For example, an unpinned node at 0.5 gives false and one at
        // 1 gives true. A pinned node below 1 gives false through isPartiallyDownloaded.
        return isFolder() || (!hasSyncError() && (isOfflineAvailable() || (isAvailableSource() && (!mobile || !isPartiallyDownloaded()) && (!mobile || !(getDownloadProgress(false, null) >= 0) || !(getDownloadProgress(false, null) < 1)))));
    }

    public boolean isFolder() {
        return this instanceof LIFolder;
    }

    public boolean hasSyncError() {
        return syncError != 0;
    }

    /**
     * Always false at this level, so needsDownload depends on its other branches unless this is
     * overridden.
     */
    public boolean isOfflineAvailable() {
        return false;
    }

    public boolean isAvailableSource() {
        return availableSource;
    }
    /**
     * A pinned node at progress 0 counts as partial, since only a progress of 1 or more fails the
     * test.
     */
    public boolean isPartiallyDownloaded() {
        return pinned && getDownloadProgress(false, null) < 1;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getSyncError() {
        return syncError;
    }

    /**
     * Progress 1 also passes, so a fully downloaded pinned node reports true here.
     */
    public boolean isDownloading() {
        return pinned && getDownloadProgress(false, null) > 0;
    }

    public boolean isNotPersisted() {
        return !isPersisted();
    }

    public boolean isPersisted() {
        return persisted;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long t) {
        modificationTime = t;
    }

    public long getModificationRecursiveTime() {
        return modificationRecursiveTime;
    }

    public void setModificationRecursiveTime(long rt) {
        modificationRecursiveTime = rt;
    }

    /**
     * Sets a fixed non-zero totalSize, which satisfies the totalSize > 0 test in
     * isFullyDownloaded.
     */
    public void setUnknownTotalSize() {
        totalSize = 2000000;
    }

    /**
     * Creates a new DataManager on each call, stats this node's path and passes the resulting map
     * to applyMetadata.
     */
    public void loadMetadata(Context c) {
        DataManager dm = new DataManager(c);
        Map<String, Value> map = dm.statPath(path);
        applyMetadata(map);
    }

    /**
     * availableSource and pinned are set through NodeParser even for a null map. The other fields
     * change only when a map is given, and then any missing key resets its field to 0 or false, so
     * a partial map clears the values it lacks.
     */
    public void applyMetadata(Map<String, Value> map) {
        availableSource = NodeParser.isAvailable(map);
        pinned = NodeParser.isPinned(map);
        if (map!=null) {
            modificationTime = map.containsKey("st_mtime") ? map.get("st_mtime").asIntegerValue().getLong() : 0;
            modificationRecursiveTime = map.containsKey("st_mrtime") ? map.get("st_mrtime").asIntegerValue().getLong() : 0;
            syncError = map.containsKey("st_sync_error") ? map.get("st_sync_error").asIntegerValue().getInt() : 0;
            persisted = map.containsKey("st_persisted") && map.get("st_persisted").asBooleanValue().getBoolean();
            localSize = map.containsKey(getLocalSizeKey()) ? map.get(getLocalSizeKey()).asIntegerValue().getLong() : 0;
            totalSize = map.containsKey(getTotalSizeKey()) ? map.get(getTotalSizeKey()).asIntegerValue().getLong() : 0;
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Equality and hash use only path, so nodes of different subclasses with the same path are
        // equal here and share a hash.
        if (obj instanceof LINode) {
            LINode node = (LINode) obj;
            result = path.equals(node.path);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "LINode{" +
                "name='" + name + '\'' +
                ", nameWithExtension='" + nameWithExtension + '\'' +
                ", path='" + path + '\'' +
                ", isPinned=" + pinned +
                ", isAvailableSource=" + availableSource +
                ", isActive=" + active +
                ", isFromThisDevice=" + fromThisDevice +
                ", zvpnSource='" + zvpnSource + '\'' +
                ", source=" + source +
                ", modificationTime=" + modificationTime +
                ", modificationRecursiveTime=" + modificationRecursiveTime +
                ", syncError=" + syncError +
                ", isPersisted=" + persisted +
                ", localSize=" + localSize +
                ", totalSize=" + totalSize +
                '}';
    }

    boolean isFromThisDevice() {
        return fromThisDevice;
    }
}
