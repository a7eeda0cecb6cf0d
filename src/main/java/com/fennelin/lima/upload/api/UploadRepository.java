/*
 * Source of upload statistics and of the upload file list, each as an Observable.
 */
package com.fennelin.lima.upload.api;

import com.fennelin.lima.models.LIFile;

import java.util.List;

import rx.Observable;

public interface UploadRepository {

    Observable<UploadStats> observeStats();
    Observable<List<LIFile>> observeFiles();


}
