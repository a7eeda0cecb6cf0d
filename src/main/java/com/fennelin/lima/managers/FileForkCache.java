/*
 * Answers how a file maps to a float value in the core's list of non-persisted forks. getInstance
 * lazily creates one shared instance. getForkValue calls loadForks, which posts the
 * NONPERSISTED_FORKS command through the inherited request manager and turns the reply into a map
 * keyed by hex id. Nothing is kept between calls, so each lookup sends a fresh request.
 */
package com.fennelin.lima.managers;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.FormatUtils;
import com.valrotor.core.exception.LimaErrorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class FileForkCache extends CoreRequestHolder {
    private static volatile FileForkCache instance;

    /**
     * Double-checked creation: the volatile field makes the unsynchronized fast path see a fully
     * built instance, and only the first callers enter the synchronized method.
     */
    public static FileForkCache getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new FileForkCache();
        }
    }

    /**
     * Returns -1 when the file's total size is not positive, when the core was not idle, when the
     * request failed, or when the fork id is absent. The loop only confirms the key exists before
     * returning the value already fetched.
     */
    public float getForkValue(LIFile file) {
        if (file.getTotalSize() > 0) {
            HashMap<String, Float> forks = loadForks();
            Float fork = forks.get(file.getForkId());

            for (Map.Entry<String, Float> entry : forks.entrySet()) {
                if (entry.getKey().equals(file.getForkId())) {
                    return fork;
                }
            }
        }
        return -1;
    }

    private HashMap<String, Float> loadForks() {
        HashMap<String, Float> forks = new HashMap<>();

        Map<String, Object> options = new HashMap<>();
        options.put("shard", 0);
        options.put("max", 1000);

        Value forkValue = null;
        if (CoreService.isCoreIdle()) {
            try {
                // The request is sent only when the core reports idle. An IOException or
                // LimaErrorException is printed and the map built so far is returned, often empty.
                forkValue = (Value) requestManager.postCommand("NONPERSISTED_FORKS", options, CoreService.isCoreIdle());
                List<List<Value>> values = new Converter(forkValue).read(Templates.tList(Templates.tList(Templates.TValue)));
                for (List<Value> client : values) {
                    // Each reply row is a list: element 0 holds raw bytes, written as hex to form
                    // the key, and element 2 holds the float value. Element 1 is ignored.
                    forks.put(FormatUtils.bytesToHex(client.get(0).asRawValue().getByteArray()), client.get(2).asFloatValue().getFloat());
                }
            } catch (IOException | LimaErrorException e) {
                e.printStackTrace();
            }
        }
        return forks;
    }
}
