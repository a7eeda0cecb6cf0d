package com.fennelin.lima.adapters.listeners;

/**
 * Lets a view ask its owner to retry or refresh.
 */
public interface ViewCallback
{
    void onRetry();
    void onRefresh();
}
