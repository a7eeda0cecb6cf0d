/*
 * Drives the multi-select action mode for music lists: opening it tells the controller selection
 * mode is on and shows the music menu, the pin item hands the selected positions and the "pin" key
 * to the listener, and closing it turns selection off and redraws the list.
 */
package com.fennelin.lima.musicplayer;

import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.fragment.BaseListFragment;
import com.limatechnology.lima.android.R;

import java.util.List;

public class MusicActionModeCallback implements ActionMode.Callback {
    private String pinKey;
    private MultiSelector selection;
    private SelectionListener listener;
    private RecyclerView.Adapter adapter;
    private BaseListFragment.NodeSelectionListener modeController;

    public MusicActionModeCallback(SelectionListener listener, RecyclerView.Adapter adapter, MultiSelector selection, BaseListFragment.NodeSelectionListener modeController){
        this.listener = listener;
        this.pinKey = "pin";
        this.selection = selection;
        this.adapter = adapter;
        this.modeController = modeController;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        modeController.onSelectionModeChanged(true);
        mode.getMenuInflater().inflate(R.menu.menu_choice_music, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu inflated in onCreateActionMode is never refreshed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_pin: {
                // Positions come from the MultiSelector; the action mode is not finished here, so
                // selection stays active after a pin.
                listener.onPinSelected(selection.getSelectedPositions(), this.pinKey);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        modeController.onSelectionModeChanged(false);
        // Turning off selection and notifying the adapter redraws every row without its selected
        // state.
        selection.setSelectable(false);
        adapter.notifyDataSetChanged();
    }

    public interface SelectionListener{
        void onPinSelected(List<Integer> selections, String pinKey);
    }
}
