package com.fennelin.lima.upload.ui;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.models.LIFile;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.List;

/*
    List adapter for viewing files on the upload stats screen
 */
class FileListAdapter extends RecyclerView.Adapter<FileItemViewHolder> {

    /**
     * Items start as an empty list, never null, so getItemCount works before setItems.
     */
    private Context context;
    private List<LIFile> items = new ArrayList<>();
    private boolean progressEnabled;

    FileListAdapter(Context context) {
        this.context = context;
        this.progressEnabled = true;
    }

    /**
     * Create ViewHolders
     * @param parent the view group
     * @return the view holder
     */
    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public FileItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_list_upload, parent, false);
        return new FileItemViewHolder(view);
    }

    /**
     * Bind views
     * @param holder the viewHolder
     * @param i the object index
     */
    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int i) {
        bindItem(holder, i);
    }

    public void bindItem(FileItemViewHolder holder, int i) {
        holder.bind(items.get(i), progressEnabled);
    }

    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int i, List<Object> payload) {
        bindItemWithPayload(holder, i, payload);
    }

    /**
     * With a payload, only the last (newest) payload is used, as the new progress; any others are ignored.
     * A payload that is not a Float fails the cast. With no payload, super falls back to a full
     * bind.
     */
    public void bindItemWithPayload(FileItemViewHolder holder, int i, List<Object> payload) {
        if (payload.size() > 0) {
            holder.animateProgress((float) payload.get(payload.size() - 1));
        } else {
            super.onBindViewHolder(holder, i, payload);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the adapter's own list, which the activity then diffs against.
     */
    public List<LIFile> getItems() {
        return items;
    }

    /**
     * Sends no notify; the caller must refresh the view itself.
     */
    public void setItems(List<LIFile> items) {
        this.items = items;
    }

    void setProgressEnabled(boolean enabled) {
        this.progressEnabled = enabled;
    }

    /**
     * After diff result is calculated
     * @param result the diff result
     * @param files the new list
     */
    void applyDiffResult(DiffUtil.DiffResult result, final List<LIFile> files) {
        this.items = files;
        result.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                // Both branches pass the payload through, so changed rows take the animated
                // progress path rather than a full rebind.
                if (count == 1) {
                    notifyItemChanged(position, payload);
                } else {
                    notifyItemRangeChanged(position, count, payload);
                }
            }
        });
    }
}
