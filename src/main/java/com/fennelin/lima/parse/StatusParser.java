/*
 * Copies the recognised keys of a core status map into a new CoreStatus. Each field is set only
 * when its key is present with the expected msgpack type, so absent or mistyped entries keep
 * CoreStatus's defaults. The core_version string is split into a version and a commit.
 */
package com.fennelin.lima.parse;

import com.fennelin.lima.models.CoreStatus;

import java.util.Map;

import org.msgpack.type.Value;

public class StatusParser {

    public static CoreStatus parse(Map<String, Value> result){
        // result must be non-null, because containsKey is called on it directly.
        CoreStatus status = new CoreStatus();
        if(result.containsKey("has_fcfs") && result.get("has_fcfs").isBooleanValue()) status.setFcfs(result.get("has_fcfs").asBooleanValue().getBoolean());
        if(result.containsKey("is_paired") && result.get("is_paired").isBooleanValue()) status.setPaired(result.get("is_paired").asBooleanValue().getBoolean());
        // is_logged_in is stored through setAvailable.
        if(result.containsKey("is_logged_in") && result.get("is_logged_in").isBooleanValue()) status.setAvailable(result.get("is_logged_in").asBooleanValue().getBoolean());
        if(result.containsKey("online") && result.get("online").isBooleanValue()) status.setOnline(result.get("online").asBooleanValue().getBoolean());
        if(result.containsKey("conn_type") && result.get("conn_type").isRawValue()) status.setConnectionType(result.get("conn_type").asRawValue().getString());
        if(result.containsKey("uri") && result.get("uri").isRawValue()) status.setUri(result.get("uri").asRawValue().getString());
        if(result.containsKey("rxrate") && result.get("rxrate").isIntegerValue()) status.setRxRate(result.get("rxrate").asIntegerValue().getLong());
        if(result.containsKey("txrate") && result.get("txrate").isIntegerValue()) status.setTxRate(result.get("txrate").asIntegerValue().getLong());
        if(result.containsKey("core_version") && result.get("core_version").isRawValue()) {
            // Format is "<version>-<commit>"
            String versionParsed = result.get("core_version").asRawValue().getString();
            // Only the first two hyphen-separated parts are used. "2.1.0-abc123" gives version
            // "2.1.0" and commit "abc123", "2.1.0" sets no commit, and "1.0-rc1-abc" gives commit
            // "rc1" and drops "abc".
            String[] tok = versionParsed.split("-");
            String version = tok[0];
            String commit = tok.length > 1 ? tok[1] : null;
            status.setCoreVersion(version);
            if(commit != null) status.setCoreCommit(commit);
        }
        if(result.containsKey("username") && result.get("username").isRawValue()) status.setUsername(result.get("username").asRawValue().getString());

        return status;
    }

}
