/*
 * Models a folder node that holds child nodes, a folder type, and file-count and pinned-size
 * figures taken from a metadata map with st_ keys. The metadata constructor and applyMetadata read
 * the same count keys, so both give the same counts. applyMetadata also fills the inherited local
 * and total sizes, which getDownloadProgress divides. The path checks compare the inherited path
 * either with prefixes passed in by the caller or with default paths read from string resources.
 * Parceling writes the superclass fields first and then this class's fields, and the parcel
 * constructor reads them back in that same order.
 */
package com.fennelin.lima.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

@SuppressWarnings("unchecked") public class LIFolder extends LINode implements Parcelable {
    /**
     * Stays null when the path constructor builds the folder, since that constructor does not set
     * it; the type checks below test for null first.
     */
    FolderType folderType;
    List<LINode> nodes;
    /**
     * Counts parsed from metadata: totalPinFileCount drives hasPinnedFiles, and totalPinLocal is
     * what getBytes reports.
     */
    int totalFileCount = 0;
    int totalPinFileCount = 0;
    long totalPinLocal = 0;

    public LIFolder() {
        super();
        nodes = new ArrayList<>();
        folderType = FolderType.FolderTypeDefault;
    }

    /**
     * nodePath must be non-null because isEmpty is called on it; an empty path leaves name unset.
     */
    public LIFolder(String nodePath) {
        super();
        this.path = nodePath;
        this.nodes = new ArrayList<>();
        if (!nodePath.isEmpty()) {
            name = FileUtils.getFileName(nodePath);
        }
    }

    public LIFolder(String name, String systemIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, Map<String, Value> metadata, List<LINode> nodes, FolderType fType){
        super(name, systemIdentifier, path, isThisDevice, isSyncingActive, metadata);
        this.nodes = nodes;
        this.folderType = fType;
        // metadata must be non-null, and each key that is present must hold an integer value for
        // asIntegerValue to succeed; an absent key gives 0.
        totalFileCount = metadata.containsKey("st_total_file_count") ?  metadata.get("st_total_file_count").asIntegerValue().getInt() : 0;
        totalPinFileCount = metadata.containsKey("st_total_pin_file_count") ?  metadata.get("st_total_pin_file_count").asIntegerValue().getInt() : 0;
        totalPinLocal = metadata.containsKey("st_total_pin_local") ?  metadata.get("st_total_pin_local").asIntegerValue().getLong() : 0;
    }

public LIFolder(String name, String systemIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, boolean isPinned, String sharedNamespaceRoot, LIDevice sourceDevice,
                long totalLocalSize, long totalSize, int pinnedStatus, boolean isPinningSupported, long creationDate, long modificationDate, List<LINode> nodes, FolderType folderType,
                int totalFileCount, int totalPinFileCount, long totalPinLocal) {
    super(name, systemIdentifier, path, isThisDevice, isSyncingActive, isPinned, sharedNamespaceRoot, sourceDevice, totalLocalSize, totalSize, pinnedStatus, isPinningSupported, creationDate, modificationDate); 
    this.nodes = nodes;
    this.folderType = folderType;
    this.totalFileCount = totalFileCount;
    this.totalPinFileCount = totalPinFileCount;
    this.totalPinLocal = totalPinLocal;
}
		
    /**
     * Appends to the list given at construction or through setNodes, so a list the caller passed
     * in is changed as well.
     */
    public void addNode(LINode node) {
        nodes.add(node);
    }

    public List<LINode> getNodes() {
        return nodes;
    }

    public void setNodes (List<LINode> nodes) {
        this.nodes = nodes;
    }

    public FolderType getFolderType() {
        return folderType;
    }

    public boolean isRoot() {
        // Requires a non-null path, since equals is called on it.
        return path.equals("/");
    }

    public boolean isPicturesFolder() {
        return folderType != null && folderType.equals(FolderType.FolderTypePictures);
    }

    public boolean isMoviesFolder() {
        return folderType != null && folderType.equals(FolderType.FolderTypeMovies);
    }

    /**
     * A null folderType is only logged, and the result rests on path prefixes alone: it is true
     * when the path starts with any of the four given paths. The match is a plain string prefix,
     * so with a music path of /Music both /Music/Live and /MusicOld match. The arguments must be
     * non-null whenever path is set, because startsWith rejects null.
     */
    public boolean isInMediaPaths(String musicPath, String picturesPath, String moviesPath, String documentsPath) {
        if (folderType == null) { Logger.log(Log.WARN, "NODE_TAG", "Media folder type is null");}
        return  ((path != null && startsWithPath(musicPath)) ||
                startsWithRootPath(moviesPath) ||
                startsWithDirectoryPath(picturesPath) ||
                startsWithFolderPath(documentsPath));
    }

    public boolean startsWithPath(String musicPath) { return path != null && path.startsWith(musicPath);
    }

    public boolean startsWithRootPath(String moviesPath) {
        return path != null && path.startsWith(moviesPath);
    }

    public boolean startsWithDirectoryPath(String pictureFolder){
        return path != null && path.startsWith(pictureFolder);
    }

    private boolean startsWithFolderPath(String documentsFolder) {
        return path != null && path.startsWith(documentsFolder);
    }

    /**
     * Unlike isInMediaPaths, this needs an exact match: with a default music path of /Music, a
     * folder at /Music/Live is not a default folder. Desktop is checked here but not in
     * isInMediaPaths.
     */
    public boolean isDefaultFolder(Context context) {
        String musicPath = context.getString(R.string.music_folder_path_default);
        String picturesPath = context.getString(R.string.pictures_folder_path_default);
        String moviesPath = context.getString(R.string.movies_folder_path_default);
        String documentsPath = context.getString(R.string.documents_folder_path_default);
        String desktopPath = context.getString(R.string.desktop_folder_path_default);
        return matchesDefaultPaths(musicPath, picturesPath, moviesPath, documentsPath, desktopPath);
    }

    private boolean matchesDefaultPaths(String musicPath, String picturesPath, String moviesPath, String documentsPath,
                                         String desktopPath) {
        return path != null && (path.equals(musicPath) || path.equals(picturesPath) || path.equals(moviesPath) || path.equals(documentsPath) || path.equals(desktopPath));
    }

    /**
     * The stored int count is widened to long.
     */
    public long getTotalFileCount() {
        return totalFileCount;
    }

    public boolean hasPinnedFiles() {
        return totalPinFileCount > 0;
    }

    /**
     * Same key that applyMetadata reads into localSize.
     */
    @Override
    public String getLocalSizeKey() {
        return "st_total_local";
    }

    /**
     * Same key that applyMetadata reads into totalSize.
     */
    @Override
    public String getTotalSizeKey() {
        return "st_total_size";
    }

    /**
     * Reports the pinned local byte count, not the total size.
     */
    @Override
    public long getBytes(){
        return this.totalPinLocal;
    }

    public enum FolderType {
        FolderTypeRoot ,
        FolderTypeMusic,
        FolderTypePictures,
        FolderTypeMovies,
        FolderTypeDesktop,
        FolderTypeDocuments,
        FolderTypeDownloads,
        FolderTypeDefault
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other would shift every later field. Child nodes are rebuilt with this class's loader.
     */
    LIFolder(Parcel source) {
        super(source);
        this.folderType = (FolderType) source.readSerializable();
        this.nodes = new ArrayList<>();
        source.readList(this.nodes,getClass().getClassLoader());
        this.totalFileCount = source.readInt();
        this.totalPinFileCount = source.readInt();
        this.totalPinLocal = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(folderType);
        dest.writeList(nodes);
        dest.writeInt(totalFileCount);
        dest.writeInt(totalPinFileCount);
        dest.writeLong(totalPinLocal);
    }

    public static final Parcelable.Creator<LIFolder> CREATOR = new Parcelable.Creator<LIFolder>() {
        @Override
        public LIFolder createFromParcel(Parcel source) {
            return new LIFolder(source);
        }

        @Override
        public LIFolder[] newArray(int size) {
            return new LIFolder[size];
        }
    };

    /**
     * With forceUpdate, metadata is reloaded first through context, which must then be non-null.
     * The result is localSize divided by totalSize: 250 of 1000 bytes gives 0.25. A totalSize of 0
     * gives 1.0, so an empty folder counts as fully downloaded.
     */
    @Override
    public float getDownloadProgress(boolean forceUpdate, Context context) {
        if (forceUpdate) {
            loadMetadata(context);
        }
        float amountPinned = 1.0F;
        if (totalSize > 0) {
            amountPinned = (float) localSize / totalSize;
        }
        return amountPinned;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * A null map leaves every field as it is. With a map, any missing key resets its field to 0
     * rather than keeping the old value.
     */
    @Override
    public void applyMetadata(Map<String, Value> metadata) {
        super.applyMetadata(metadata);
        if (metadata != null) {
            totalFileCount = metadata.containsKey("st_total_file_count") ?  metadata.get("st_total_file_count").asIntegerValue().getInt() : 0;
            totalPinFileCount = metadata.containsKey("st_total_pin_file_count") ?  metadata.get("st_total_pin_file_count").asIntegerValue().getInt() : 0;
            totalPinLocal = metadata.containsKey("st_total_pin_local") ?  metadata.get("st_total_pin_local").asIntegerValue().getLong() : 0;
            localSize = metadata.containsKey("st_total_local") ?  metadata.get("st_total_local").asIntegerValue().getLong() : 0;
            totalSize = metadata.containsKey("st_total_size") ?  metadata.get("st_total_size").asIntegerValue().getLong() : 0;
        }

    }

    /**
     * Returns a new list on each call holding the LIPicture children in node order; other node
     * kinds are skipped.
     */
    public ArrayList<LIPicture> getPictures() {
        ArrayList<LIPicture> pictures = new ArrayList<>();
        for(LINode node : this.nodes){
            if (node instanceof LIPicture){
                pictures.add((LIPicture) node);
            }
        }
        return pictures;
    }

    /**
     * True only when progress is exactly 1, which includes the zero-total case; forceUpdate is
     * false, so the null context is never used.
     */
    @Override
    public boolean isOfflineAvailable() {
        return getDownloadProgress(false, null) == 1;
    }
}
