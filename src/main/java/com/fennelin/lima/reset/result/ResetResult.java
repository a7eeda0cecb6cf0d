/*
 * Carries the integer code a reset step emits; DataCleaner uses 0.
 */
package com.fennelin.lima.reset.result;

public class ResetResult {

    public int resultCode = 0;

    public ResetResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
