/*
 * Runs a background service that watches the download progress of pinned nodes and broadcasts it
 * locally. onHandleIntent reads nodes and positions from the intent, wraps each node in a
 * FilePinTask or NodePinTask, submits them to a seven-thread pool through a completion service,
 * then waits for one result per task. Each task polls its own progress and calls onProgressUpdate,
 * which broadcasts positions, weights and paths at most once every 800 ms; a final broadcast is
 * forced when all tasks finish. A "stop" broadcast sets stopRequested and cancels every task, and
 * onDestroy shuts the pool down and clears the shared lists.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.task.FilePinTask;
import com.fennelin.lima.service.task.NodePinTask;
import com.fennelin.lima.service.task.PinListener;
import com.fennelin.lima.service.task.PinTask;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.Logger;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class PinAnimationService extends IntentService implements PinListener{

    /**
     * Broadcasts go out on this action with contextId appended, e.g. a context_id of 3 gives
     * "...progress_update3", so a listener must register for the suffixed action.
     */
    public static final String progressAction = PinAnimationService.class.getName() + ".progress_update";
    /**
     * Copy-on-write, so the stop receiver, onDestroy and publishProgress can iterate it while
     * onHandleIntent adds tasks, without a ConcurrentModificationException.
     */
    private List<PinTask> tasks;
    private LocalBroadcastManager broadcastManager;
    private int contextId;
    private List<LINode> nodes;
    /**
     * Parallel to nodes: entry i is the adapter position handed to the task built for node i.
     */
    private ArrayList<Integer> positions;
    private boolean running;
    private ExecutorService executor;
    private CompletionService<PinTask.PinTaskResult> completionService;
    /**
     * Time of the last progress broadcast, used to drop non-final updates that arrive less than
     * 800 ms later.
     */
    private long lastPublishTime = 0L;
    /**
     * Set by StopReceiver and checked by both the submit loop and the wait loop; reset to false at
     * the start of each onHandleIntent.
     */
    private boolean stopRequested = false;
    /**
     * Handles the "stop" broadcast by setting stopRequested and cancelling each task, so a task's
     * polling loop sleeps one more interval and then breaks.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            stopRequested = true;
            if(tasks != null){
                for (Iterator<PinTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
                    PinTask task = iterator.next();
                    task.setCancelled(true);
                }
            }
        }
    }

    private StopReceiver stopReceiver;

    public PinAnimationService(String name) {
        super(name);
    }

    public PinAnimationService() {
        super("PinAnimationService");
        Logger.log(Log.INFO, "PinAnimationService", "constructor");
        // With seven workers at most seven tasks poll at once; further submitted tasks wait in the
        // pool's queue until a running one returns.
        executor = Executors.newFixedThreadPool(7);
        completionService = new ExecutorCompletionService<>(executor);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        tasks = new CopyOnWriteArrayList<>();
    }

    /**
     * Called by a task when its progress changes.
     */
    @Override
    public void onProgressUpdate(){
         publishProgress(false);
    }

    /**
     * Builds three parallel arrays from the current tasks: position, weight reported as progress,
     * and path. Unless final_update is true, an update is dropped if the last broadcast was 800 ms
     * ago or less; with the last broadcast at t=0, an update at t=500 is dropped and one at t=900
     * is sent.
     */
    private void publishProgress(boolean final_update) {
        if(final_update || (System.currentTimeMillis() - lastPublishTime) > 800 ){
            lastPublishTime = System.currentTimeMillis();
            List<PinTask> tasks = this.tasks;
            int [] positions = new int[tasks.size()];
            int [] progress = new int[tasks.size()];
            String [] paths = new String[tasks.size()];

            for(int i = 0; i < tasks.size(); i++) {

                positions[i] = tasks.get(i).getPosition();
                // For file tasks the weight is a percent from 0 to 100; for node tasks it is the
                // node size, narrowed here to int.
                progress[i] = (int) tasks.get(i).getWeight();
                paths[i] = tasks.get(i).getPath();
            }
            broadcastProgress(positions, progress, paths);
        }
    }

    /**
     * Synchronized, so broadcasts triggered from several worker threads at once do not interleave.
     * Nothing is sent when there are no tasks.
     */
    synchronized private void broadcastProgress(int [] positions, int [] progress, String [] paths) {

        if(positions.length > 0){
            Intent intent = new Intent();
            intent.setAction(progressAction + contextId);
            // The length check above guarantees progress[0] exists here.
            Logger.log(Log.INFO, "PinAnimationService - publishProgress", "contextId=" + contextId + " progress =" + progress[0]);
            intent.putExtra("position", positions);
            intent.putExtra("progress", progress);
            intent.putExtra("paths", paths);
            intent.putExtra("oneshot", true);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(Log.INFO, "PinAnimationService", "onDestroy");
        // shutdownNow interrupts running workers, but PinTask catches the interrupt from its sleep
        // and keeps looping, so setting each task cancelled is what lets their loops reach the
        // break.
        executor.shutdownNow();
        for (Iterator<PinTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
            PinTask task = iterator.next();
            task.setCancelled(true);
        }

        if(tasks != null){
            tasks.clear();
        }
        if(nodes!= null){
            nodes.clear();
        }
        if(positions != null){
            positions.clear();
        }
        // The receiver may already have been unregistered and nulled at the end of onHandleIntent;
        // the null check and the caught IllegalArgumentException cover both orders.
        if(stopReceiver != null){
            try{
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException e) {
                CrashReporter.logException(getApplicationContext(), e );
            }
            stopReceiver = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(Log.INFO, "PinAnimationService", "onHandleIntent");
        Logger.log(Log.INFO, "isAlreadyRunning", String.valueOf(running));

        stopRequested = false;
        // running is set true below and never reset in this class, so once one batch has started,
        // every later intent returns here.
        if(running){
            Logger.log(Log.INFO, "PinAnimationService", "isAlreadyRunning");
            return;
        }
        // Registered on each run and unregistered either at the end of this method or in
        // onDestroy.
        IntentFilter filter = new IntentFilter("stop");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        stopReceiver = new StopReceiver();
        registerReceiver(stopReceiver, filter);

        List<PinTask> tasks   = this.tasks ;
        running = true;
        // contextId falls back to 0 when the extra is missing.
        contextId = intent.getIntExtra("context_id", 0);
        positions = intent.getIntegerArrayListExtra("positions");
        nodes     = intent.getParcelableArrayListExtra("nodes");

        ArrayList<Parcelable> artists = intent.getParcelableArrayListExtra("artists");
        ArrayList<Parcelable> albums = intent.getParcelableArrayListExtra("albums");


        if(nodes != null){
            // positions must hold at least as many entries as nodes, since entry i is read for
            // node i.
            for(int i = 0; i < nodes.size(); i++){
                // Files that are not foreign forks get a FilePinTask, which follows the fork cache
                // value; every other node, including foreign-fork files, gets a NodePinTask.
                if(nodes.get(i) instanceof LIFile  && !((LIFile) nodes.get(i)).isForeignFork()){

                    tasks.add(new FilePinTask(getApplicationContext(), this, positions.get(i),(LIFile) nodes.get(i)));

                }else{

                    tasks.add(new NodePinTask(getApplicationContext(), this, positions.get(i), nodes.get(i)));
                }
            }
        }

        // artists and albums only count for this early return; no tasks are built from them.
        if(nodes == null && artists == null && albums == null){
            return;
        }

        Logger.log(Log.DEBUG, "PinAnimationService", "" + tasks.size());

        try{
            for (Iterator<PinTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
                PinTask task = iterator.next();

                try {
                    // A rejected submission ends the run at once, leaving the receiver for
                    // onDestroy to unregister.
                    completionService.submit(task);
                } catch (RejectedExecutionException e) {

                    Logger.log(Log.ERROR, "PinAnimationService", e.getMessage());
                    CrashReporter.logException(getApplicationContext(), e );
                    e.printStackTrace();
                    return;
                }
                // A stop ends further submissions; tasks already submitted keep running until
                // their cancel flag stops them.
                if(stopRequested){
                    break;
                }
            }
        } catch (ConcurrentModificationException e) {
            Logger.log(Log.ERROR, "PinAnimationService", e.getMessage());
            CrashReporter.logException(getApplicationContext(), e );
            e.printStackTrace();
            return;
        }

        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            try {
                // take blocks until some task finishes, in completion order; get rethrows any
                // exception from execute as ExecutionException, which is logged before the wait
                // goes on.
                Future<PinTask.PinTaskResult> future = completionService.take();
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                CrashReporter.logException(getApplicationContext(), e );
            }
            // A stop ends the wait early and the forced final broadcast below is skipped.
            if(stopRequested){
                break;
            }

        }
        if(!stopRequested){
            publishProgress(true);//when eveything is over, the last update is top priority
        }

        // shutdown lets queued tasks run to completion but makes the pool reject any new
        // submission.
        executor.shutdown();

        if(stopReceiver != null){
            try{
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException e) {
                CrashReporter.logException(getApplicationContext(), e );
            }
            stopReceiver = null;
        }

    }
}
