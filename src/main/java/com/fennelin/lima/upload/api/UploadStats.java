/*
 * Holds one snapshot of upload progress: counts, sizes, eta and a status code. Most setters are
 * package-private, so only classes in this package such as CoreUploadRepository can fill them;
 * setTotalSize and setStatus are public.
 */
package com.fennelin.lima.upload.api;

public class UploadStats {
    private int status;
    private int totalCount;
    private long totalSize;
    private int currentCount;
    private long currentSize;
    /**
     * Milliseconds as filled by CoreUploadRepository, which multiplies the core's value by 1000.
     */
    private long eta;

    UploadStats(){

    }

    void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getEta() {
        return eta;
    }

    void setEta(long eta) {
        this.eta = eta;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isKnown() {
        // Reports unknown only when a count equals -1; a fresh instance has both counts at 0 and
        // so counts as known.
        return currentCount != -1 && totalCount != -1;
    }

    @Override
    public String toString() {
        return "UploadStats{" +
                "status=" + status +
                ", totalCount=" + totalCount +
                ", totalSize=" + totalSize +
                ", currentCount=" + currentCount +
                ", currentSize=" + currentSize +
                ", eta=" + eta +
                '}';
    }
}
