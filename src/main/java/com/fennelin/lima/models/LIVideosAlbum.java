/*
 * Folder model for video albums that keeps mediaItems as the LIVideo subset of its child nodes.
 * Whenever nodes change through setNodes, or an album is built from a Core map, refreshMediaItems
 * rebuilds that subset, and countMediaItems counts the LIVideo entries in it. fromMap turns a Core
 * node map plus its path into an album with pin and source flags and an empty child list.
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

public class LIVideosAlbum extends LIMediaAlbum {

    /**
     * Parcel round trips go through the parent's parcel constructor; this class declares no
     * instance fields of its own.
     */
    public static final Parcelable.Creator<LIVideosAlbum> CREATOR = new Parcelable.Creator<LIVideosAlbum>() {
        @Override
        public LIVideosAlbum createFromParcel(Parcel in) {
            return new LIVideosAlbum(in);
        }

        @Override
        public LIVideosAlbum[] newArray(int size) {
            return new LIVideosAlbum[size];
        }
    };

    private LIVideosAlbum(String name, String label, String fullPathOnStorageDevice, boolean isPinned,
                          boolean isAvailableSource, Map<String, Value> metadata, List<LINode> nodes,
                          LIFolder.FolderType folderType) {
        super(name, label, fullPathOnStorageDevice, isPinned, isAvailableSource, metadata, nodes, folderType);
        // Runs after super so mediaItems is built from the nodes list once the parent constructor
        // has finished.
        refreshMediaItems();
    }

    public LIVideosAlbum(String name, String label, String fullPathOnStorageDevice, boolean isPinned,
                         String parentFullPathOnStorageDevice, LIDevice device, long localSize, long totalSize,
                         int percentage, boolean isDirectlyAccessibleFromThisDevice, long modificationTime,
                         long modificationRecursiveTime, List<LINode> nodes, LIFolder.FolderType folderType,
                         int totalFileCount, int readyFilesCount, long transferSize) {
        super(name, label, fullPathOnStorageDevice, isPinned, true, true,
                parentFullPathOnStorageDevice, device, localSize, totalSize, percentage,
                isDirectlyAccessibleFromThisDevice, modificationTime, modificationRecursiveTime,
                nodes, folderType, totalFileCount, readyFilesCount, transferSize);
    }

    private LIVideosAlbum(Parcel in) {
        super(in);
    }

    /**
     * Used to create an instance of this class from a given map that represents a node found in
     * Core.
     *
     * @param map                map that represents a node found in Core
     * @param nodeFullPathString the full path to a given LINode that can be read from
     *                           within a Core
     * @return the created album
     */
    public static LIVideosAlbum fromMap(Map<String, Value> map, String nodeFullPathString) {
        // Each flag is true only when its key is present and holds a msgpack boolean; a missing
        // key or any other value type yields false.
        boolean isPinned = (map.containsKey("st_pin") && map.get("st_pin").isBooleanValue()
                ? map.get("st_pin").asBooleanValue().getBoolean()
                : false);
        boolean isAvailableSource = map.containsKey("st_available_source") && map.get("st_available_source")
                .isBooleanValue() ? map.get("st_available_source").asBooleanValue().getBoolean() : false;
        String label = FileUtils.getFileName(nodeFullPathString);
        String name = FileUtils.getFileNameWithoutExtension(nodeFullPathString);
        LIFolder.FolderType folderType = NodeParser.mapFolderType(nodeFullPathString);
        // The node list starts empty, so mediaItems also starts empty until setNodes supplies
        // children.
        return new LIVideosAlbum(name, label, nodeFullPathString, isPinned, isAvailableSource,
                map, new ArrayList<LINode>(), folderType);
    }

    @Override
    public int countMediaItems() {
        int count = 0;
        // Example: mediaItems holding two LIVideo entries returns 2; entries of any other LINode
        // type are skipped.
        for (LINode nodesInFolder : mediaItems) {
            if (nodesInFolder instanceof LIVideo) count++;
        }
        return count;
    }

    @Override
    public void refreshMediaItems() {
        // A new list replaces the old one instead of clearing it, so a list obtained earlier is
        // left unchanged. For example nodes [video, folder, video] give a two-entry mediaItems.
        mediaItems = new ArrayList<>();
        for (LINode nodesInFolder : nodes) {
            if (nodesInFolder instanceof LIVideo) {
                mediaItems.add((LIMedia) nodesInFolder);
            }
        }
    }

    @Override
    public void setNodes(List<LINode> nodes) {
        super.setNodes(nodes);
        // Must follow super.setNodes so the filter runs over the updated node list.
        refreshMediaItems();
    }
}
