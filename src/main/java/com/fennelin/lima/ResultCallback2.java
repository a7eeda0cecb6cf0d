/*
 * Hands a result that is itself an ActionCallback to the listener.
 */
package com.fennelin.lima;

public interface ResultCallback2<T extends ActionCallback> {
	void onResult(T callback);
}
