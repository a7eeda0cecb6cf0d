/*
 * Represents a file in the node tree. On top of LINode it carries the file's category, MIME type,
 * URL and fork id, and works out how much of the file is stored locally. The fork id comes from
 * the st_default_forkid metadata entry as hex and is read again whenever metadata is applied; the
 * preview path, metadata path, app URI and preview cache key are all built from it. Download state
 * comes from the local and total byte counts, and isFullyDownloaded, isPartiallyDownloaded and
 * isOfflineAvailable adjust it for foreign forks. The object is parcelled after LINode's fields
 * and rebuilt through CREATOR.
 */
package com.fennelin.lima.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.glide.CacheKeyProvider;

import java.io.File;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * File node with two flags: pinned from LINode and the local foreignFork. forkHasLob decides how a
 * pinned foreign fork counts toward download state.
 */
public class LIFile extends LINode implements Parcelable, CacheKeyProvider {

    protected String mimeType = "*/*";
    private FileType type = FileType.FileTypeDefault;

    private String previewUrl = "";

        /**
         * Null unless set through setThumbnailPath; hasThumbnailPath treats null and empty the
         * same.
         */
        private String thumbnailPath;

    private String fileUrl = "";
    private String forkId = "";

    private boolean foreignFork = false;
    private boolean forkCorrupted = false;
    private boolean forkHasLob = true;

    /**
     * Kept apart from the ratio returned by getDownloadProgress(boolean, Context); it stays -1
     * until setDownloadProgress or unparcelling gives it a value.
     */
    private float downloadProgress = -1f;

    /**
     * Package-private no-argument form that repeats the field defaults.
     */
    LIFile() {
        super();
        mimeType = "*/*";
        type = FileType.FileTypeDefault;
        previewUrl = "";
        fileUrl = "";
        forkId = "";
        downloadProgress = -1f;
        foreignFork = false;
        forkCorrupted = false;
        forkHasLob = true;
    }

    /**
     * The MIME type comes from the path and the category from that MIME type, so the two agree for
     * objects built this way.
     */
    public LIFile(String path) {
        super(path);
        mimeType = FileUtils.getMimeType(path);
        type = FileUtils.getFileType(mimeType);
        forkId = "";
        previewUrl = "";
        fileUrl = "";
        downloadProgress = -1f;
        foreignFork = false;
        forkCorrupted = false;
        forkHasLob = true;
    }

    /**
     * Takes type, MIME type, URL and fork id as given, without deriving them from the path;
     * downloadProgress and previewUrl keep their field defaults.
     */
    public LIFile(String path, String absolutePath, String name, boolean persisted, boolean fromThisDevice,
                  boolean pinned, String virtualPath, LIDevice device,
                  long localSize, long totalSize, int pinCounter, boolean hidden,
                  long modifiedAt, long modifiedRecursiveAt,
                  FileType type, String mimeType,
                  String fileUrl, String forkId) {
        super(path, absolutePath, name, persisted, fromThisDevice, pinned, virtualPath, device, localSize, totalSize, pinCounter, hidden, modifiedAt, modifiedRecursiveAt);
        this.type = type;
        this.mimeType = mimeType;
        this.fileUrl = fileUrl;
        this.forkId = forkId;
        foreignFork = false;
        forkCorrupted = false;
        forkHasLob = true;
        this.thumbnailPath = null;
    }


    /**
     * Reads the fork id from the same metadata map handed to LINode; fileUrl starts empty.
     */
    public LIFile(String absolutePath, String relativePath, String path, boolean isNew, boolean isFromThisDevice, Map<String, Value> metadata, FileType type, String mimeType) {
        super(absolutePath, relativePath, path, isNew, isFromThisDevice, metadata);
        this.type = type;
        this.mimeType = mimeType;
        fileUrl = "";
        forkId = readForkId(metadata);
        downloadProgress = -1f;
        foreignFork = false;
        forkCorrupted = false;
        forkHasLob = true;
    }

    /**
     * After the superclass applies the map, the fork id is read again, so a map without the entry
     * resets it to the empty string.
     */
    @Override
    public void applyMetadata(Map<String, Value> data) {
        super.applyMetadata(data);
        forkId = readForkId(data);
    }

    /**
     * Returns the hex form of the raw bytes stored under st_default_forkid, or "" when the map is
     * null, lacks the key or holds a non-raw value.
     */
    private String readForkId(Map<String, Value> metadata) {
        String forkId = "";

        if (metadata != null && metadata.containsKey("st_default_forkid")) {
            Value value = metadata.get("st_default_forkid");

            if (value.isRawValue()) {
                forkId = FormatUtils.bytesToHex(value.asRawValue().getByteArray());
            }
        }

        return forkId;
    }


    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public FileType getType() {
        return type;
    }

    /**
     * Only pictures, movies and music count; the document, archive and text types do not.
     */
    public boolean isMedia() {
        return type == FileType.FileTypePictures || type == FileType.FileTypeMovies || type == FileType.FileTypeMusic;
    }

    @Override
    public String getLocalSizeKey() {
        return "st_local";
    }

    @Override
    public String getTotalSizeKey() {
        return "st_size";
    }

    /**
     * getSize and getBytes both report the locally stored byte count, not the total size.
     */
    @Override
    public long getSize() {
        return this.localSize;
    }

    @Override
    public void setLocalSize(long bytes) {
        localSize = bytes;
    }

    @Override
    public long getBytes() {
        return this.localSize;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after LINode's fields, in the order read back by LIFile(Parcel). previewUrl,
        // thumbnailPath, forkCorrupted and forkHasLob are not parcelled, so a copy returns "", null, false
        // and true.
        dest.writeSerializable(type);
        dest.writeString(mimeType);
        dest.writeString(fileUrl);
        dest.writeString(forkId);
        dest.writeFloat(downloadProgress);
        dest.writeByte((byte) (foreignFork ? 1 : 0));
    }

    LIFile(Parcel in) {
        super(in);

        type = (FileType) in.readSerializable();
        mimeType = in.readString();
        fileUrl = in.readString();
        forkId = in.readString();
        downloadProgress = in.readFloat();
        foreignFork = in.readByte() != 0;
    }

    public void applyMediaMetadata(Map<String, Value> metadata) {

    }

    /**
     * The refresh runs only when the flag is set and a context is given. The result is local bytes
     * over total bytes, so 512 of 2048 gives 0.25; a total of 0 gives 1, and such a file counts as
     * complete.
     */
    @Override
    public float getDownloadProgress(boolean refreshFromCore, Context refreshCtx) {

        if (refreshFromCore && refreshCtx!=null) {
            loadMetadata(refreshCtx);
        }

        return this.totalSize != 0 ? (float)this.localSize / (float)this.totalSize : 1f;
    }

    @Override
    public String toString() {
        return super.toString() + "LIFile{" +
                "type=" + type +
                ", mimeType='" + mimeType + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", forkId='" + forkId + '\'' +
                '}';
    }

    /**
     * The comparison with 1f is exact, so a file short by even one byte is offline only through
     * the fork rule.
     */
    @Override
    public boolean isOfflineAvailable() {
        // Offline when fully local, or when foreignFork and forkHasLob are set.
        return getDownloadProgress(false, null) == 1f || (isForeignFork() && forkHasLob);
    }

    /**
     * A file that came from this device and is not yet persisted is waiting to be uploaded.
     */
    public boolean isPendingUpload() {
        return !isPersisted() && isFromThisDevice();
    }

    /**
     * Without a total size getDownloadProgress reports 1, so the percentage means nothing.
     */
    public boolean isProgressKnown() {
        return totalSize > 0;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getForkId() {
        return forkId;
    }

    public void setForkId(String forkId) {
        this.forkId = forkId;
    }

    /**
     * With no fork id the preview path is empty, so the URI is only the scheme prefix.
     */
    public String getLimaUri() {
        return "lima://" + getPreviewFilePath();
    }

    /**
     * Groups previews by the first two characters of the upper-cased fork id; fork id "ab12cd"
     * gives /.lima/meta1/data/files/fid/AB/AB12CD/limameta.pvw. A non-empty fork id needs at least
     * two characters for the substring call.
     */
    public String getPreviewFilePath() {
        if (forkId==null || forkId.isEmpty()) return "";

        return "/.lima/meta1/data/files/fid" + File.separator + forkId.substring(0, 2).toUpperCase() +  File.separator + forkId.toUpperCase() + File.separator + "limameta.pvw";
    }

    /**
     * Uses the same directory as getPreviewFilePath, ending in limameta.meta instead of the
     * preview file.
     */
    public String getMetadataPath() {
        if (forkId==null || forkId.isEmpty()) return "";

        return "/.lima/meta1/data/files/fid" + File.separator + forkId.substring(0, 2).toUpperCase() +  File.separator + forkId.toUpperCase() + File.separator + "limameta.meta";
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean hasThumbnailPath() {
        return thumbnailPath != null && !thumbnailPath.isEmpty();
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    public boolean isForeignFork() {
        return foreignFork;
    }

    public void setForeignFork(boolean foreignFork) {
        this.foreignFork = foreignFork;
    }

    public boolean isForkCorrupted() {
        return forkCorrupted;
    }

    public void setForkCorrupted(boolean forkCorrupted) {
        this.forkCorrupted = forkCorrupted;
    }

    public boolean hasLob() {
        return forkHasLob;
    }

    public void setHasLob(boolean hasLob) {
        forkHasLob = hasLob;
    }

    @Override
    public boolean isFullyDownloaded() {
        // When foreignFork and pinned are both set, forkHasLob alone decides. Otherwise LINode's
        // rule applies.
        return foreignFork && pinned ? (forkHasLob ? true : false) : super.isFullyDownloaded();
    }

    @Override
    public boolean isPartiallyDownloaded() {
        // A pinned foreign fork without forkHasLob also counts as partial.
        return super.isPartiallyDownloaded() || pinned && foreignFork && !forkHasLob;
    }

    /**
     * Preview keys use the fork-based preview path and other keys use the node path; both share
     * the fixed local prefix.
     */
    @WorkerThread
    @Override
    public String getCacheKey(boolean preview) {
        return "http://localhost:60103/fs" + (preview ? getPreviewFilePath() : getPath());
    }

    /**
     * Reads through the package-private Parcel constructor, which reads LINode's fields first.
     */
    public static final Creator<LIFile> CREATOR = new Creator<LIFile>() {
        @Override
        public LIFile createFromParcel(Parcel in) {
            return new LIFile(in);
        }

        @Override
        public LIFile[] newArray(int size) {
            return new LIFile[size];
        }
    };

    /**
     * Parcelled with writeSerializable, which stores enum constants by name, so reordering
     * constants keeps parcels readable but a parcel written before a rename cannot be read after
     * it.
     */
    public enum FileType {
        FileTypeRoot,
        FileTypeMusic,
        FileTypePictures,
        FileTypeMovies,
        FileTypeDocuments,
        FileTypeArchive,
        FileTypeText,
        FileTypeDefault,
        FileTypeDocumentPdf,
        FileTypeDocumentText,
        FileTypeDocumentPresentation,
        FileTypeDocumentSpreadsheet,
        FileTypeDocumentsPhotoshop,
        FileTypeDocumentsIllustrator,
        FileTypeDocumentsIndesign
    }
}
