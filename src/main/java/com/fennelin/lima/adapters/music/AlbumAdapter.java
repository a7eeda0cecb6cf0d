/*
 * Shows a list of albums in a RecyclerView, one item_music_album_list row each, and hands the same
 * listener to every holder so row events reach the caller. The list is kept by reference, so rows
 * show its contents at bind time, but the adapter is not notified of changes on its own.
 */
package com.fennelin.lima.adapters.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.adapter.viewholder.AlbumViewHolder;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.models.LIMusicAlbum;
import com.limatechnology.lima.android.R;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter
{

	private Context context;
	private List<LIMusicAlbum> albums;
	private MusicItemListener listener;
	
	public AlbumAdapter(Context context, List<LIMusicAlbum> albums, MusicItemListener listener) 
	{
		super();

		this.context = context;
        this.albums = albums;
		this.listener = listener;
	}
	
	public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType)
	{
		// Inflates without attaching, because RecyclerView attaches the row itself.
		LayoutInflater trackViewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View trackView = trackViewInflater.inflate(R.layout.item_music_album_list, parent, false);

		AlbumViewHolder holder = new AlbumViewHolder(trackView, context, listener);
		return holder;
	}

	public void bindAlbumHolder(AlbumViewHolder holder, int position)
	{
		LIMusicAlbum album = getAlbum(position);
		holder.bind(album);
	}
	@Override
	public int getItemCount()
	{
		// The count is read from the list on every call, so it follows adds and removals once the
		// caller notifies the adapter.
		return albums.size();
	}

	private LIMusicAlbum getAlbum(int position)
	{
		return albums.get(position);
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createAlbumHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates AlbumViewHolder.
        bindAlbumHolder((AlbumViewHolder) holder, position);
    }
}
