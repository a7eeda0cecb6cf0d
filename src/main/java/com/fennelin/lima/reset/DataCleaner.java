/*
 * Wraps each reset step in an RxJava Observable that emits one value. The steps are unpairing
 * after a three-second pause, logging out, deleting the files directory recursively, and removing
 * preference keys. The work sits inside map, so nothing runs until someone subscribes. It then
 * runs on the subscribing thread unless a scheduler is applied.
 */
package com.fennelin.lima.reset;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.reset.result.ResetResult;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.FileUtils;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.util.HashMap;

import rx.Observable;
import rx.functions.Func1;

public class DataCleaner {


    public static Observable<ResetResult> clearLocalData() {

        // The empty HashMap is only the single item that triggers map; its content is never read.
        return Observable.just((HashMap)new HashMap()).map(new Func1<HashMap, ResetResult>() {

            @Override
            public ResetResult call(HashMap hashMap) {

                return resetLocalData(hashMap);

            }

            public ResetResult resetLocalData(HashMap tag) {

                try{


                    try {
                        // Blocks whichever thread subscribes for three seconds. An interruption is
                        // printed, and unpairing still goes ahead.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DataManager.requireInstance().unpair();

                }catch (LimaErrorException e){
                    Observable.error(e);
                }


                return new ResetResult(0);
            }
        } );
    }

    public static Observable<Boolean> resetSyncState(){

        return Observable.just((HashMap)new HashMap()).map(new Func1<HashMap, Boolean>() {

            @Override
            public Boolean call(HashMap hashMap) {

                return logoutSession(hashMap);

            }

            public Boolean logoutSession(HashMap tag) {

                try {
                    DataManager.requireInstance().logout();
                } catch (LimaErrorException e) {
                    Observable.error(e);
                }

                return true;
            }
        } );

    }

    public static Observable<Boolean> deleteDatabaseFile(Context context){

        // The files directory path is looked up when this method is called, while the deletion
        // waits for subscription.
        return Observable.just(FileUtils.getFilesDirPath(context)).map(new Func1<String, Boolean>() {

            @Override
            public Boolean call(String path) {

                return deleteFile(path);

            }

            public Boolean deleteFile(String path) {

                // Emits whatever deleteRecursive returns for that directory.
                return CoreService.deleteRecursive(new File(path));
            }
        } );
    }

    public static Observable<Boolean> clearPreferences(Context context){

        // The SharedPreferences instance is obtained at call time; the keys are removed only on
        // subscription.
        return Observable.just(PreferenceManager.getDefaultSharedPreferences(context)).map(new Func1<SharedPreferences, Boolean>() {

            @Override
            public Boolean call(SharedPreferences prefs) {

                return clearPrefs(prefs);

            }

            // Removes only these nine keys, so any other key, such as "autoupload", survives. true
            // is emitted on every path.
            public Boolean clearPrefs(SharedPreferences prefs) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("isLogged");
                editor.remove("login");
                editor.remove("password");
                editor.remove("initialized");
                editor.remove("meta_waiting_list_original_path");
                editor.remove("first_sync");
                editor.remove("upload_first_upload_sync_done");
                editor.remove("upload_initial_media_number");
                editor.remove("isFirstLaunch");

                editor.apply();

                return true;
            }
        } );
    }

    public static Observable<Boolean> clearLoginPreferences(Context context){

        return Observable.just(PreferenceManager.getDefaultSharedPreferences(context)).map(new Func1<SharedPreferences, Boolean>() {

            @Override
            public Boolean call(SharedPreferences prefs) {

                return clearLoginPrefs(prefs);

            }

            // Narrower than clearPrefs: only "isLogged" and "password" are removed, so the stored
            // "login" value remains.
            public Boolean clearLoginPrefs(SharedPreferences prefs) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("isLogged");
                editor.remove("password");
                editor.apply();
                return true;
            }
        } );
    }

}
