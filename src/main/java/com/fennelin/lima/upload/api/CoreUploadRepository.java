/*
 * Fetches upload state from the core through the request manager and exposes it as RxJava
 * Observables. Each observable starts from Observable.just(null) and maps that single item by
 * posting a command, decoding the msgpack reply with a Converter and building the result. The
 * command is therefore sent anew on each subscription, on whatever thread the subscriber chooses.
 */
package com.fennelin.lima.upload.api;

import android.util.Log;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.BaseCoreRequestManager;
import com.valrotor.core.exception.LimaErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class CoreUploadRepository implements UploadRepository {
    private  BaseCoreRequestManager requestManager;

    public CoreUploadRepository(BaseCoreRequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public Observable<UploadStats> observeStats() {
        return Observable.just(null)

                .map(new Func1<Object, UploadStats>() {

                    @Override
                    public UploadStats call(Object o) {
                        UploadStats uploadStats = new UploadStats();
                        try {
                            Map<String, Object> command_data = new HashMap<>();
                            command_data.put("with_stealth", false);
                            Value rawUploadResponse  = (Value) requestManager.postCommand("IMPORT_MEDIA_STATUS", command_data, false, CoreService.isCoreIdle(), false);
                            Converter uploadConverter = new Converter(rawUploadResponse);

                            // The reply must decode as a map from string to value; a missing key
                            // makes get return null and the next call throw NullPointerException,
                            // which the catch below turns into an error.
                            Map<String, Value> importMediaStatusResponse = uploadConverter.read(Templates.tMap(Templates.TString, Templates.TValue));
                            // Closing is safe at this point because the whole map has already been
                            // read into memory.
                            uploadConverter.close();

                            uploadStats.setTotalSize(importMediaStatusResponse.get("total_size").asIntegerValue().getLong());
                            uploadStats.setCurrentSize(importMediaStatusResponse.get("current_size").asIntegerValue().getLong());
                            uploadStats.setCurrentCount(importMediaStatusResponse.get("current_count").asIntegerValue().getInt());
                            uploadStats.setTotalCount(importMediaStatusResponse.get("total_count").asIntegerValue().getInt());

                            uploadStats.setEta(importMediaStatusResponse.get("eta").asIntegerValue().getLong() * 1000);

                            Logger.log(Log.INFO, "Upload Stats", uploadStats.toString());
                        } catch (IOException | LimaErrorException | NullPointerException e) {

                            // Subscribers get the error, not stats filled with zeros.
                            throw Exceptions.propagate(e);

                        }
                        return uploadStats;
                    }
                });


    }

    @Override
    public Observable<List<LIFile>> observeFiles() {

        return Observable.just(null)
                .map(new Func1<Object, List<LIFile>>() {
                    @Override
                    public List<LIFile> call(Object o) {

                        List<LIFile> files = new ArrayList<>();
                        if (CoreService.isCoreIdle()) {
                            try {
                                Map<String, Object> command_data = new HashMap<>();
                                command_data.put("with_stealth", false);

                                // Uses the three-argument postCommand, unlike the status request
                                // above.
                                Value rawUploadFileResponse  = (Value) requestManager.postCommand("IMPORT_FILE_LIST", command_data, CoreService.isCoreIdle() );
                                Converter uploadConverter = new Converter(rawUploadFileResponse);

                                List<Map<String, Value>> files_list = uploadConverter.read(
                                        Templates.tList(Templates.tMap(Templates.TString, Templates.TValue)));

                                for (Iterator<Map<String, Value>> iterator = files_list.iterator(); iterator.hasNext(); ) {
                                    Map<String, Value> next = iterator.next();
                                    // Entries without a path are skipped. id and progress are not
                                    // checked, so a missing one throws NullPointerException, which
                                    // map delivers to the subscriber as an error.
                                    if(next.containsKey("path") && next.get("path") != null){
                                        String path = next.get("path").asRawValue().getString();
                                        // The raw id bytes are turned into a hex string with
                                        // FormatUtils.bytesToHex and stored as the new file's fork
                                        // id.
                                        String id = FormatUtils.bytesToHex(next.get("id").asRawValue().getByteArray());
                                        float progress = next.get("progress").asFloatValue().getFloat();
                                        LIFile file = new LIFile(path);
                                        file.setForkId(id);
                                        file.setDownloadProgress(progress);
                                        files.add(file);
                                    }
                                }

                            } catch (IOException | LimaErrorException e) {
                                // As in observeStats, the error is emitted instead of a partial
                                // list.
                                throw Exceptions.propagate(e);
                            }
                        }

                        return files;
                    }
                });
    }



}
