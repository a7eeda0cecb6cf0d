/*
 * Callbacks a music list row fires: a tap, and an action flagged as a long press or not.
 */
package com.fennelin.lima.adapter.viewholder;

import android.view.View;

import com.fennelin.lima.models.LIMusicContainer;

public interface MusicItemListener {
    void onItemClick(View v, LIMusicContainer node, int position);
    void onItemAction(View v, LIMusicContainer node, int position, boolean longClick);
}
