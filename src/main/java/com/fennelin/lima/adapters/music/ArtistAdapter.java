/*
 * Shows a list of artists in a RecyclerView, one item_music_artist_list row each, and hands the
 * same listener to every holder so row events reach the caller. The list is kept by reference, so
 * rows show its contents at bind time, but the adapter is not notified of changes on its own.
 */
package com.fennelin.lima.adapters.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.adapter.viewholder.ArtistViewHolder;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.models.LIArtist;
import com.limatechnology.lima.android.R;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter
{

	private Context context;
	private List<LIArtist> artists;
	private MusicItemListener listener;
	
	public ArtistAdapter(Context context, List<LIArtist> artists, MusicItemListener listener) 
	{
		super();

		this.context = context;
        this.artists = artists;
		this.listener = listener;
	}
	
	public ArtistViewHolder createArtistHolder(ViewGroup parent, int viewType)
	{
		// Inflates without attaching, because RecyclerView attaches the row itself.
		LayoutInflater trackViewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View trackView = trackViewInflater.inflate(R.layout.item_music_artist_list, parent, false);

		// Unlike the album rows, this holder gets no context, only the view and listener.
		ArtistViewHolder holder = new ArtistViewHolder(trackView, listener);
		return holder;
	}

	public void bindArtistHolder(ArtistViewHolder holder, int position)
	{
		LIArtist artist = getArtist(position);
		holder.bind(artist);
	}

	@Override
	public int getItemCount()
	{
		return artists.size();
	}

	private LIArtist getArtist(int position)
	{
		return artists.get(position);
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createArtistHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates ArtistViewHolder.
        bindArtistHolder((ArtistViewHolder) holder, position);
    }
}
