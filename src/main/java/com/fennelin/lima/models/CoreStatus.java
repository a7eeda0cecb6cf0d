/*
 * Holds a snapshot of the Core's state as plain fields: identity strings, link rates and flags,
 * each set and read through accessors with no validation or derived state except the URI emptiness
 * check. toString builds a one-line debug summary of most fields.
 */
package com.fennelin.lima.models;

/**
 * Value-object containing information that represents the Core's status.
 */
public class CoreStatus {

    /**
     * All five strings stay null until their setters run; none of the setters check for null or
     * empty values.
     */
    private String username, uri, connectionType, coreVersion, coreCommit;
    /**
     * Rates default to 0 and have setters but no getters; toString is the only reader here.
     */
    private long rxRate, txRate;
    /**
     * isOnline has no getter. toString omits isAvailable.
     */
    private boolean hasFcfs, isPaired, isOnline, isAvailable;

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public boolean isPaired() {
        return isPaired;
    }

    public void setPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getCoreCommit() {
        return coreCommit;
    }

    public void setCoreCommit(String coreCommit) {
        this.coreCommit = coreCommit;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean hasFcfs() {
        return hasFcfs;
    }

    public void setFcfs(boolean hasFcfs) {
        this.hasFcfs = hasFcfs;
    }

    /**
     * Returns true only for a non-null empty string, so an unset URI does not count as empty: null
     * gives false and "" gives true.
     */
    public boolean isUriEmpty() {
        return uri != null && uri.isEmpty();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTxRate(long txRate) {
        this.txRate = txRate;
    }

    public void setRxRate(long rxRate) {
        this.rxRate = rxRate;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null shows as 'null' and an empty value
        // as ''.
        return "CoreStatus{" +
                "coreVersion='" + coreVersion + '\'' +
                ", coreCommit='" + coreCommit + '\'' +
                ", username='" + username + '\'' +
                ", hasFcfs=" + hasFcfs +
                ", isPaired=" + isPaired +
                ", isOnline=" + isOnline +
                ", txRate=" + txRate +
                ", rxRate=" + rxRate +
                ", connectionType='" + connectionType + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
