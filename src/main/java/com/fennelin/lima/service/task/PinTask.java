/*
 * Provides a polling progress watcher run on an executor: call runs execute, which samples
 * getProgress every getPollInterval milliseconds, notifies the listener on each change and stops
 * once progress reaches 1 or the task is cancelled. Subclasses supply progress, weight and
 * interval, and may set the cancel flag from inside getProgress.
 */
package com.fennelin.lima.service.task;

import android.content.Context;

import java.util.concurrent.Callable;

public abstract class PinTask implements Callable {

    /**
     * Volatile because setCancelled is called from threads other than the one polling in execute.
     */
    private volatile boolean cancelled = false;
    private Context context;
    private final int position;
    private String path;
    private PinListener listener;

    @Override
    public Object call() throws Exception {
        return execute();
    }

    PinTask(Context context, PinListener listener, int position){
        this.context = context;
        this.position = position;
        // Tasks built without a path report an empty string from getPath.
        this.path = "";
        this.listener = listener;

    }

    PinTask(Context context, PinListener listener, String path, int position){
        this.context = context;
        this.position = position;
        this.path = path;
        this.listener = listener;

    }

    public PinTaskResult execute () throws Exception {

        // A first sample of 1 or more returns at once with no listener call. When cancelled, the
        // loop sleeps one interval and then breaks; interrupts are printed and swallowed, so only
        // progress or the flag end it.
        float lastProgress = getProgress();

        // Polls until the progress reaches 1 or the task is cancelled.
        while(lastProgress < 1f){
            if(! isCancelled()){
                float currentProgress = getProgress();
                if(lastProgress != currentProgress){
                    listener.onProgressUpdate();
                }
                lastProgress = currentProgress;
            }else{
                try {
                    Thread.sleep(getPollInterval());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }
            try {
                Thread.sleep(getPollInterval());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        return new PinTaskResult();
    }

    public abstract long getWeight();

    protected abstract float getProgress();

    protected abstract int getPollInterval();

    public class PinTaskResult{

        public PinTaskResult(){

        }

    }
    private boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }

    Context getContext() {
        return context;
    }
}
