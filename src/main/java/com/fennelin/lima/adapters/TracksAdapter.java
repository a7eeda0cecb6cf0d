/*
 * Shows the music service's playlist as swipeable rows in a RecyclerView, reading each track and
 * the row count from the service instead of keeping its own list. Each row is bound with its
 * track, its index, the index marked as current, and whether the hosting activity reports
 * playback. Drag and swipe callbacks change the service's playlist first and then tell the adapter
 * which row moved or went away.
 */
package com.fennelin.lima.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.adapter.viewholder.NodeHolderListener;
import com.fennelin.lima.adapter.viewholder.TrackViewHolder2;
import com.fennelin.lima.adapters.listeners.SwipeListener;
import com.fennelin.lima.fragments.MusicPlayerFragment;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

public class TracksAdapter extends RecyclerView.Adapter  implements SwipeListener
{

	private MusicService musicService;
    private MusicPlayerFragment fragment;
	private NodeHolderListener trackListener;
    /**
     * Index of the row marked as current; it starts at 0 and changes only through
     * setCurrentPosition.
     */
    private int currentPosition;
	
	public TracksAdapter(MusicPlayerFragment fragment, MusicService musicService, NodeHolderListener listener) 
	{
		super();

		this.musicService = musicService;
        this.fragment = fragment;
        this.currentPosition = 0;
		this.trackListener = listener;
	}
	
	/**
	 * Inflates without attaching, because RecyclerView attaches the row itself; the fragment's
	 * activity is the context, so the fragment must be attached when rows are created.
	 */
	public TrackViewHolder2 createTrackHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater trackViewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View trackView = trackViewInflater.inflate(R.layout.item_track_swipe, parent, false);

		TrackViewHolder2 holder = new TrackViewHolder2(trackView, fragment.getActivity(), trackListener);
		
		return holder;
	}
	
	public void bindTrackHolder(TrackViewHolder2 holder, int position)
	{
		boolean isPlaying = false;
		// Playback state is read only when the host is a MusicActivity; under any other host every
		// row is bound as not playing.
		if (fragment.getActivity() instanceof MusicActivity)
		{
			isPlaying = ((MusicActivity) fragment.getActivity()).isPlaying();
		}
		LITrack track = getTrack(position);
		holder.bind(track, position, currentPosition, isPlaying);
	}

    private LITrack getTrack(int position)
    {
        // Null when there is no service; getItemCount then returns 0, so no row is normally bound
        // in that case.
        return musicService == null ? null : musicService.getTrackAt(position);
    }

	@Override
	public long getItemId(int position)
	{
		// The id is the row index, so a track's id changes after a move or a removal.
		return (long) position;
	}

	@Override
	public int getItemCount()
	{
		return musicService == null ? 0 : musicService.getPlaylistSize();
	}

	private Context getContext()
	{
		return fragment.getActivity();
	}

    public void setCurrentPosition(int newPosition)
    {
        Logger.log(3, "TracksAdapter", "setCurrentPosition = " + newPosition);
        currentPosition = newPosition;
        // Every row is rebound, because both the old and the new current rows have to redraw.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createTrackHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        bindTrackHolder((TrackViewHolder2) holder, position);
    }


    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // The playlist is changed before the notification, so rows rebound during the animation
        // read the new order.
        musicService.swapTracks(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position)
    {
        musicService.removeTrackAt(position);
        notifyItemRemoved(position);
    }
}
