/*
 * Fills a grid of movie posters from a list, sizing each cell to an equal share of the screen
 * width and loading the poster through Glide with a thumbnail key loader. Cells are reused through
 * a holder stored in the view's tag, so each binding resets sizes, visibility and pin state
 * instead of relying on a fresh view. A selection-mode flag switches between a selected badge on
 * watched movies and a background overlay on the others. The pin button shows whether the movie is
 * unpinned, partly downloaded, fully downloaded or in sync error.
 */
package com.fennelin.lima.adapters.movies;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.ProgressButton;
import com.limatechnology.lima.android.R;

import java.util.List;

public class MovieGridAdapter extends ArrayAdapter<LIMovie>
{

    /**
     * Read on each getView, so a change takes effect only on cells bound after it.
     */
    private boolean selectionMode = false;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext already returns the
     * context passed in.
     */
    private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private int itemWidth;
    private int itemHeight;

    public MovieGridAdapter(Context context, List<LIMovie> movies, int numColumn)
    {
        super(context, R.layout.item_movie_grid, movies);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Integer division by the column count; for example 1080 pixels over 3 columns gives 360,
        // and 360 / 0.667 is about 539.7, which the cast truncates to 539.
        itemWidth = displayMetrics.widthPixels / numColumn;
        // Item height follows a 0.667 width-to-height ratio
        itemHeight = (int) ((double) itemWidth / 0.667f);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        LIMovie movie = getItem(position);
        MovieViewHolder viewHolder;

        // Only a new view is inflated and looked up; a recycled view brings its holder in the tag.
        if (convertView == null)
        {
            viewHolder = new MovieViewHolder();
            convertView = inflater.inflate(R.layout.item_movie_grid, parent, false);
            viewHolder.poster = (ImageView) convertView.findViewById(R.id.picture);
            viewHolder.overlay = (ViewGroup) convertView.findViewById(R.id.overlay);
            viewHolder.overlayImage = (ImageView) convertView.findViewById(R.id.image_overlay);
            viewHolder.backgroundOverlay = convertView.findViewById(R.id.background_overlay);
            viewHolder.selectedBadge = convertView.findViewById(R.id.selected);
            // This id comes from the support design library's R; if no view matches, pinButton is
            // null and bindPinState leaves the pin untouched.
            viewHolder.pinButton = (ProgressButton) convertView.findViewById(android.support.design.R.id.pin);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (MovieViewHolder) convertView.getTag();
        }

        // The computed size overrides the layout's own size on every binding, new or recycled.
        convertView.getLayoutParams().width = itemWidth;
        convertView.getLayoutParams().height = itemHeight;

        // A thumbnail at a tenth of the size shows first, grey fills the cell while loading and on
        // failure, and fitCenter keeps the whole poster inside the cell.
        Glide.with(getContext())
                                    .using(new ThumbnailKeyLoader(getContext()))
                                    .load(movie)
                                    .crossFade()
                                    .placeholder(R.color.place_holder_grey)
                                    .error(R.color.place_holder_grey)
                                    .thumbnail(0.1f)
                                    .fitCenter()
                                    .into(viewHolder.poster);

        // Resize the background overlay to the item's bounds.
        viewHolder.backgroundOverlay.getLayoutParams().width = itemWidth;
        // The overlay gets the same computed size as its cell.
        viewHolder.backgroundOverlay.getLayoutParams().height = itemHeight;

        // In selection mode exactly one of badge and overlay is visible; outside it both are
        // hidden, so a recycled cell never keeps stale selection views.
        if (isSelectionMode())
        {
            // a watched movie shows the selected badge instead of the background overlay
            if (movie != null && movie.isWatched())
            {
                viewHolder.selectedBadge.setVisibility(View.VISIBLE);
                viewHolder.backgroundOverlay.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.selectedBadge.setVisibility(View.GONE);
                viewHolder.backgroundOverlay.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // If not in selection mode, then we make sure to set as gone all the selection views.
            viewHolder.selectedBadge.setVisibility(View.GONE);
            viewHolder.backgroundOverlay.setVisibility(View.GONE);
        }

        bindPinState(viewHolder, movie);

        return convertView;
    }

    private boolean isSelectionMode()
    {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode)
    {
        // Does not notify the adapter, so the grid only shows the new mode once cells are bound
        // again.
        this.selectionMode = selectionMode;
    }

    /**
     * Binds the pin button's visibility, drawables and colors to the movie's download state.
     */
    private void bindPinState(MovieViewHolder holder, LIMovie movie)
    {
        if (holder.pinButton != null)
        {

            // First pass at visibility: unpinned or partly downloaded shows the button and fully
            // downloaded hides it; the branches below set it again.
            if (!movie.isPinned())
            {
                holder.pinButton.setVisibility(View.VISIBLE);
            }
            else if (movie.isPartiallyDownloaded())
                {
                    holder.pinButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.pinButton.setVisibility(View.GONE);
                }

            // The tag holds the movie of the current binding, replacing any movie left from a
            // reused cell.
            holder.pinButton.setTag(movie);
            holder.pinButton.setUnpinnedDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                    R.drawable.badge_load,
                    null));
            // A sync error wins over every other state: the button is shown pinned with zero
            // progress and the error icon.
            if (movie.hasSyncError())
            {
                holder.pinButton.setVisibility(View.VISIBLE);
                holder.pinButton.setProgress(0);
                holder.pinButton.setPinned(true);
                holder.pinButton.setProgressColor(ResourcesCompat.getColor(getContext().getResources(),
						R.color.black_overlay,
						null));
                holder.pinButton.setPinnedDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                        R.drawable.ic_sync_error,
                        null));
            }
            else
            {
                // An unpinned movie shows the online badge at full progress, with transparent
                // circle and progress colours so only the icon is seen.
                if (!movie.isPinned())
                {
                    if (holder.pinButton != null)
                    {
                        holder.pinButton.setVisibility(View.VISIBLE);
                        holder.pinButton.setPinned(true);
                        holder.pinButton.setPinnedDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                                R.drawable.ic_badge_online,
                                null));

                        holder.pinButton.setCircleColor(ResourcesCompat.getColor(getContext().getResources(),
                                android.R.color.transparent,
                                null));

                        holder.pinButton.setProgressColor(ResourcesCompat.getColor(getContext().getResources(),
                                android.R.color.transparent,
                                null));

                        holder.pinButton.setProgress(100);
                    }
                }
                else
                    {
                        if (movie.isPartiallyDownloaded())
                        {
                            // A value of 100 can be left over when this button last showed an
                            // unpinned movie, so it is reset to 0 before partial progress is
                            // drawn.
                            if (holder.pinButton.getProgress() == 100)
                            {
                                holder.pinButton.setProgress(0);
                            }

                            holder.pinButton.setCircleColor(ResourcesCompat.getColor(getContext().getResources(),
                                    R.color.light_gray,
                                    null));
                            holder.pinButton.setProgressColor(ResourcesCompat.getColor(getContext().getResources(),
                                    R.color.orange_load,
                                    null));
                            holder.pinButton.setVisibility(View.VISIBLE);
                            holder.pinButton.setPinned(false);
                        }
                        else
                        {
                            // Pinned and not partly downloaded: the button is hidden.
                            holder.pinButton.setVisibility(View.GONE);
                            holder.pinButton.setPinned(false);
                        }
                    }
            }
        }
    }

    private static class MovieViewHolder
    {
        ImageView poster;
        ViewGroup overlay;
        View selectedBadge;
        ImageView overlayImage;
        View backgroundOverlay;
        ProgressButton pinButton;
    }

}
