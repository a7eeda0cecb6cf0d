/*
 * Folder of media that keeps, beside the inherited node list, a second list holding only its
 * LIMedia children. refreshMediaItems rebuilds that list from nodes, and setNodes calls it so the
 * two lists stay in step. addNode from LIFolder does not call it, so an item added that way shows
 * in mediaItems only after a refresh. The expanded flag and mediaItems are parceled after the
 * folder's own fields.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

public class LIMediaAlbum extends LIFolder {

    private boolean expanded;
    /**
     * Derived from nodes; the full constructor starts it empty even when nodes holds media, and it
     * stays empty until setNodes or a refresh runs.
     */
    ArrayList<LIMedia> mediaItems;

    LIMediaAlbum(String name, String systemIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, Map<String, Value> metadata, List<LINode> nodes, FolderType fType) {
        super(name, systemIdentifier, path, isThisDevice, isSyncingActive, metadata, nodes, fType);
        expanded = false;
        refreshMediaItems();
    }

    LIMediaAlbum(String name, String systemIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, boolean isPinned, String sharedNamespaceRoot, LIDevice sourceDevice,
                 long totalLocalSize, long totalSize, int pinnedStatus, boolean isPinningSupported, long creationDate, long modificationDate, List<LINode> nodes, FolderType folderType,
                 int totalFileCount, int totalPinFileCount, long totalPinLocal) {
        super(name, systemIdentifier, path, isThisDevice, isSyncingActive, isPinned, sharedNamespaceRoot,
                sourceDevice, totalLocalSize, totalSize, pinnedStatus, isPinningSupported, creationDate, modificationDate, nodes, folderType, totalFileCount, totalPinFileCount, totalPinLocal);
        expanded = false;
        mediaItems = new ArrayList<>();
    }


    /**
     * Counts the media children without building a list; the parcel constructor uses the count to
     * decide whether to rebuild.
     */
    int countMediaItems() {
        int count = 0;
        for(LINode node : nodes) { count = node instanceof LIMedia ? count + 1 : count; }
        return count;
    }

    void refreshMediaItems() {
        mediaItems = new ArrayList<>();
        for(LINode node : nodes ) { if (node instanceof LIMedia) mediaItems.add((LIMedia) node); }
    }

    public ArrayList<LIMedia> getMediaItems() { return mediaItems; }

    @Override
    public void setNodes (List<LINode> nodes) { super.setNodes(nodes); refreshMediaItems();}

    public static final Parcelable.Creator<LIMediaAlbum> CREATOR = new Parcelable.Creator<LIMediaAlbum>() {
        @Override
        public LIMediaAlbum createFromParcel(Parcel source) {
            return new LIMediaAlbum(source);
        }

        @Override
        public LIMediaAlbum[] newArray(int size) {
            return new LIMediaAlbum[size];
        }
    };

    /**
     * Reads mediaItems and then expanded after the folder fields, matching writeToParcel. When
     * nodes holds any LIMedia, the parceled list is replaced by one rebuilt from nodes; when it
     * holds none, the parceled list is kept.
     */
    LIMediaAlbum(Parcel source) {
        super(source);
        mediaItems = new ArrayList<>();
        source.readList(mediaItems,getClass().getClassLoader());
        expanded = source.readByte() == 1;
        if (countMediaItems() > 0) {
            refreshMediaItems();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mediaItems);
        dest.writeByte((byte) (expanded ? 1 : 0));
    }
}
