/*
 * Represents an album whose media list holds only the LIPicture entries of its node list. create
 * builds an album from a msgpack stat map and a path, starting with no nodes. setNodes later
 * stores nodes through the parent and rebuilds mediaItems, and countMediaItems counts the pictures
 * in that list. Parcel writing is inherited, and this class adds only a creator.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

public class LIPhotosAlbum extends LIMediaAlbum {

    /**
     * Used by create; it rebuilds mediaItems from the given nodes right after the parent
     * constructor returns.
     */
    private LIPhotosAlbum(String nameN, String nameWithExtensionN, String pathN, boolean pinnedN,
                         boolean availableSourceN, Map<String, Value> map, List<LINode> nodesN,
                         LIFolder.FolderType folderTypeN) {
        super(nameN, nameWithExtensionN, pathN, pinnedN, availableSourceN, map, nodesN, folderTypeN);
        refreshMediaItems();
    }

    public LIPhotosAlbum(String name, String nameWithExtension, String path,
                        boolean pinned, String zvpnSource, LIDevice source,
                        long modificationTime, long modificationRecursiveTime, int syncError, boolean persisted, long localSize, long totalSize,
                        List<LINode> nodes, LIFolder.FolderType folderType, int pic, int vid, long bytes) {
        // Passes true for both availableSource and active, and passes pic, vid and bytes to the
        // parent unchanged; this constructor does not call refreshMediaItems itself.
        super(name, nameWithExtension, path, pinned, true, true, zvpnSource, source, modificationTime,
        modificationRecursiveTime, syncError, persisted, localSize, totalSize, nodes, folderType, pic, vid, bytes);
    }

    private LIPhotosAlbum(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LIPhotosAlbum> CREATOR
            = new Parcelable.Creator<LIPhotosAlbum>() {
        public LIPhotosAlbum readPhotosAlbum(Parcel in) {
            return new LIPhotosAlbum(in);
        }

        public LIPhotosAlbum[] newPhotosAlbumArray(int size) {
            return new LIPhotosAlbum[size];
        }

        @Override
        public LIPhotosAlbum createFromParcel(Parcel source) {
            return readPhotosAlbum(source);
        }

        @Override
        public LIPhotosAlbum[] newArray(int size) {
            return newPhotosAlbumArray(size);
        }
    };

    @Override
    public int countMediaItems() {
        int result = 0;
        // Counts only LIPicture entries, so the result can be below mediaItems.size() if other
        // items were added to the list.
        for (LINode node: mediaItems) {
            if (node instanceof LIPicture) {
                result++;
            }
        }
        return result;
    }

    @Override
    public void refreshMediaItems() {
        // Replaces the list instead of clearing it, so any reference to the previous mediaItems
        // list keeps its old contents.
        mediaItems = new ArrayList<LIMedia>();
        for (LINode node: nodes) {
            if (node instanceof LIPicture) {
                mediaItems.add((LIMedia) node);
            }
        }
    }

    @Override
    public void setNodes(List<LINode> ns) {
        // Calls the parent first, so that nodes holds ns before mediaItems is rebuilt from it.
        super.setNodes(ns);
        refreshMediaItems();
    }

    public static LIPhotosAlbum create(Map<String, Value> map, String path) {
        // map must not be null. st_pin is read as a boolean whenever it is present, while
        // st_available_source falls back to false unless it holds a boolean.
        boolean pinned = map.containsKey("st_pin") ? map.get("st_pin").asBooleanValue().getBoolean() : false;
        boolean available = map.containsKey("st_available_source") && map.get("st_available_source").isBooleanValue() ? map.get("st_available_source").asBooleanValue().getBoolean() : false;
        String nameWithExt = FileUtils.getFileName(path);
        String name = FileUtils.getFileNameWithoutExtension(path);
        LIFolder.FolderType folderType = NodeParser.mapFolderType(path);
        LIPhotosAlbum photosAlbum = new LIPhotosAlbum(name, nameWithExt, path, pinned,
                available, map, new ArrayList<LINode>(), folderType);
        return photosAlbum;
    }
}
