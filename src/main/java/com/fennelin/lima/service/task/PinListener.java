/*
 * Callback a pin task invokes whenever its polled progress changes.
 */
package com.fennelin.lima.service.task;

public interface PinListener{
    void onProgressUpdate();
}
