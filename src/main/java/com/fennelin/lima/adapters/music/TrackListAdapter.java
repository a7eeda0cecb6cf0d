/*
 * Shows a list of tracks in a RecyclerView, one item_music_track_list row each, and gives every
 * holder the same MultiSelector and action listener so selection state and row actions are shared
 * across rows. Whether rows show numbers is fixed when the adapter is built. The list is kept by
 * reference and is not watched for changes.
 */
package com.fennelin.lima.adapters.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.adapter.viewholder.TrackViewHolder;
import com.fennelin.lima.models.LITrack;
import com.limatechnology.lima.android.R;

import java.util.List;

public class TrackListAdapter extends RecyclerView.Adapter
{

	private Context context;
	private List<LITrack> tracks;
	private MultiSelector callback;
	private NodeActionListener listener;
	/**
	 * Set once in the constructor and passed to every binding; no method changes it later.
	 */
	private boolean showNumbers;
	
	public TrackListAdapter(Context context, List<LITrack> tracks, MultiSelector callback, NodeActionListener listener, boolean showNumbers) 
	{
		super();

		this.context = context;
        this.tracks = tracks;
        this.callback = callback;
		this.listener = listener;
		this.showNumbers = showNumbers;
	}
	
	public TrackViewHolder createTrackHolder(ViewGroup parent, int viewType)
	{
		// Inflates without attaching, because RecyclerView attaches the row itself.
		LayoutInflater trackViewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View trackView = trackViewInflater.inflate(R.layout.item_music_track_list, parent, false);

		TrackViewHolder holder = new TrackViewHolder(trackView, callback, context, listener);
		
		return holder;
	}

	public void bindTrackHolder(TrackViewHolder holder, int position)
	{
		LITrack track = getTrack(position);
		// The row index goes along with the flag, so the holder has what it needs to number the
		// row.
		holder.bind(track, position, showNumbers);
	}

	@Override
	public int getItemCount()
	{
		return tracks.size();
	}

	private LITrack getTrack(int position)
	{
		return tracks.get(position);
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createTrackHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates TrackViewHolder.
        bindTrackHolder((TrackViewHolder) holder, position);
    }
}
