/*
 * Shows one artist either as a list of albums or, when the artist has no albums, as a flat list of
 * its tracks. onCreate takes the artist from the launching intent, fills the header and lists its
 * albums right away. showAddMenu then runs LoadArtistTask, and onArtistLoaded replaces the artist
 * and picks the adapter from the loaded album count. Album taps open AlbumActivity, with a shared
 * cover transition when possible; track taps start playback; pin actions go to CoreActionService
 * or to the base class helpers. The pinned flag is false while a load is pending and true
 * afterwards, and it gates playing all tracks.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.adapters.music.AlbumAdapter;
import com.fennelin.lima.adapters.music.TrackListAdapter;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LIMusicContainer;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.task2.LoadArtistTask;
import com.fennelin.lima.util.DimensionUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class ArtistActivity extends MusicContainerActivity implements LibraryCallback, LoadArtistTask.ArtistLoadedListener {

    /**
     * Read only from the intent extra "artist", never from saved state, and replaced wholesale by
     * the loaded artist in onArtistLoaded.
     */
    private LIArtist artist;

    private LIFolder currentFolder;

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        super.addNodes(nodes);
    }


    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, R.layout.activity_album_music);

        restoreArtist(getIntent().getExtras());

        collapsingToolbar.setTitle("");
        toolbar.setTitle("");

        titleView.setText(artist.getName());

        // The album part and its separator are omitted when the count is zero, leaving only the
        // track count.
        String albums = artist.getAlbumCount() > 0 ? getResources().getQuantityString(R.plurals.albums, artist.getAlbumCount(), artist.getAlbumCount()) + " | " : "";
        String tracks = getResources().getQuantityString(R.plurals.tracks, artist.getTrackCount(), artist.getTrackCount());
        subtitleView.setText(albums + tracks);

        if (getIntent().getExtras().containsKey("currentFolder")) {
            currentFolder = getIntent().getExtras().getParcelable("currentFolder");
        }

        // Kept in a field so the album adapter built after loading reuses it. A pin action on any
        // album row goes to onPinStateChanged, which calls setArtistPinned for the whole artist.
        dataSource = new MusicItemListener() {
            @Override
            public void onItemClick(View v, LIMusicContainer album, int position) {
                onAlbumClicked(position);
            }

            @Override
            public void onItemAction(View v, LIMusicContainer model, int position, boolean added) {
                onPinStateChanged(added);
            }
        };

        // Shows the albums carried by the intent until LoadArtistTask delivers the full artist.
        adapter = new AlbumAdapter(this, artist.getAlbums(), dataSource);

        nodeList.setAdapter(adapter);

        showAddMenu();

        loadCoverImage();
    }

    @Override
    public LIFolder getFolder() {
        return currentFolder;
    }

    @Override
    public void onContentUpdated() {
        showAddMenu();
    }

    private void restoreArtist(Bundle state) {
        if (state.containsKey("artist")) {
            artist = state.getParcelable("artist");
        }
    }

    /**
     * Both adapters route taps here. With albums, the position indexes getAlbums and opens that
     * album; with none, it indexes getTracks and starts playback.
     */
    private void onAlbumClicked(int position) {
        if (artist.getAlbumCount() > 0) {
            openAlbum((LIMusicAlbum) artist.getAlbums().get(position), position);
        } else {
            onTrackSelected(artist.getTracks(), position);
        }
    }

    private void openAlbum(LIMusicAlbum album, int position) {
        Intent musicIntent = new Intent(this, AlbumActivity.class);

        musicIntent.putExtra("album", album);

        // For the cover image
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {

            // The shared transition is used only when the row is on screen and its image already
            // holds a bitmap. Otherwise the code falls through to a plain startActivity.
            ViewGroup row = (ViewGroup)nodeList.getLayoutManager().findViewByPosition(position);
            if (row != null) {
                ImageView image = (ImageView)row.findViewById(android.support.design.R.id.image);
                if (image != null && image.getDrawable() instanceof BitmapDrawable) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(this, image, "cover");

                    ActivityCompat.startActivity(this, musicIntent, options.toBundle());
                    return;
                }
            }
        }

        startActivity(musicIntent);
    }

    @Override
    public void onFileStateChanged() {
        super.onFileStateChanged();

        // Redraws every row whenever file state changes, including from refreshViews.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onArtistLoaded(LIArtist artist) {
        this.artist = artist;

        // With a zero album count but a non-empty albums list, neither branch runs and the adapter
        // from onCreate stays in place.
        if (artist.getAlbumCount() > 0) {
            adapter = new AlbumAdapter(this, artist.getAlbums(), dataSource);
        } else if (artist.getAlbums().size() <= 0) {
            // The track list's click and long click both go to onAlbumClicked, which plays the
            // track because the artist has no albums in this case.
            adapter = new TrackListAdapter(this, artist.getTracks(), new MultiSelector(), new NodeActionListener() {
                @Override
                public void onNodeClick(View v, LINode model, int position) {
                    onAlbumClicked(position);
                }

                @Override
                public void onNodeLongClick(View v, LINode model, int position) {
                    onAlbumClicked(position);
                }

                @Override
                public void onNodeAction(View v, LINode model, int position, boolean added) {
                    setNodePinned(model, added);
                }

                @Override
                public void onNodeSelectionChanged(LINode node, boolean state) {

                }

                @Override
                public void onNodeSelected(LINode node) {

                }
            }, true);
        }

        nodeList.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        refreshViews();

        // Set after refreshViews and marks the load as finished for unbindMusicService.
        pinned = true;

        supportInvalidateOptionsMenu();
    }

    private void refreshViews() {
        onFileStateChanged();
        // The empty view appears only when the artist has neither albums nor tracks.
        setEmptyViewVisible(openMusicPlayer());
        progressBar.setVisibility(View.GONE);

        // The header animation plays only while the play button is not yet visible, so later
        // reloads skip it.
        if (playFab.getVisibility() != View.VISIBLE) {
            animateHeaders();
        }

        supportInvalidateOptionsMenu();
    }

    private void setEmptyViewVisible(boolean visible) {
        if (emptyStub != null) {
            if (emptyStub instanceof ViewStub && visible) {
                emptyStub = ((ViewStub) emptyStub).inflate();
                // Top padding keeps the empty message below the album header, which
                // AlbumActivity's version does not add.
                emptyStub.setPadding(0, getResources().getDimensionPixelSize(R.dimen.music_album_header_list_padding_top), 0, 0);
                Resources res = getResources();
                ImageView image = (ImageView) emptyStub.findViewById(R.id.icon_empty);
                if (image != null) {
                    image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.music_notracks));
                }
                TextView title = (TextView) emptyStub.findViewById(R.id.alert_title);
                if (title != null) {
                    title.setText(res.getString(R.string.music_album_list_empty_title));
                }
                TextView desc = (TextView) emptyStub.findViewById(R.id.alert_description);
                if (desc != null) {
                    desc.setText(res.getString(R.string.music_album_list_empty_description));
                }
            }
            if (visible) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    private void animateHeaders() {
        if (playFab != null) {
            // When the button's top is 0, it is placed at the right edge of the album info
            // container, aligned with its top.
            if (playFab.getTop() == 0) {
                View animBase = findViewById(R.id.album_info_container);
                playFab.setX(animBase.getX() + animBase.getWidth());
                playFab.setY(animBase.getY());
            }

            playFab.invalidate();

            playFab.setVisibility(View.VISIBLE);
            playFab.setAlpha(0f);
            playFab.setScaleX(.1f);
            playFab.setScaleY(.1f);
            playFab.animate().alpha(1).scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator()).setDuration(600).setStartDelay(500).start();
        }

        if (shouldShowPlaceholder() && placeholderImage != null) {
            placeholderImage.setVisibility(View.VISIBLE);
            placeholderImage.setAlpha(0f);
            placeholderImage.setTranslationX(DimensionUtils.getFortyDpPx(this));
            placeholderImage.setScaleX(.5f);
            placeholderImage.setScaleY(.5f);
            // The placeholder's delay of 600 + 500 = 1100 ms matches the end of the play button's
            // animation.
            placeholderImage.animate().alpha(1).translationX(0).scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(600 + 500).start();
        }
    }

    @Override
    protected boolean unbindCoreService() {
        return artist.isPlayable();
    }

    @Override
    protected void unbindMusicService() {
        if (pinned) {
            // Plays every track across all albums, starting at the first, but only once the artist
            // has loaded.
            onTrackSelected(artist.getAllTracks(), 0);
        }
    }

    @Override
    protected void initCastConsumer() {
        Intent intent = new Intent(this, CoreActionService.class);
        intent.putExtra("cmd", "pin");
        intent.putExtra("nodes", artist.getAllTracks());
        intent.putExtra("pin_state", !artist.isChecked());
        startService(intent);

        artist.setChecked(!artist.isChecked());
        supportInvalidateOptionsMenu();

        startPinAnimation();
    }

    @Override
    protected void collectNodes(ArrayList<LINode> files, ArrayList<Integer> positions, int startPosition) {
        for(LINode file : artist.getAllTracks()) {
            if (file.isPinned()) {

                if (file instanceof LIFile) {
                    if (!file.isFullyDownloaded()) {
                        files.add(file);
                        positions.add(startPosition);
                    }
                } else {
                    files.add(file);
                    positions.add(startPosition);
                }
            }

            startPosition++;
        }
    }

    @Override
    protected boolean initMiniPlayer() {
        // Requires both a non-null image and hasImage to be true.
        return artist.getImage() != null && artist.hasImage();
    }

    @Override
    protected void onPinStateChanged(boolean isChecked) {
        setArtistPinned(artist, isChecked);
    }

    @Override
    protected LIMusicContainer updateMiniPlayerFromService() {
        return artist;
    }

    @Override
    protected boolean openMusicPlayer() {
        return artist.getAlbums().isEmpty() && artist.getTracks().isEmpty();
    }

    public void showAddMenu() {
        // Receives the current artist and its name, and runs on the default serial executor. The
        // result arrives in onArtistLoaded.
        LoadArtistTask loadArtistTask = new LoadArtistTask(this, this, artist);

        loadArtistTask.execute(artist.getName());

        // Cleared until onArtistLoaded; the pin icon is synced with the artist's checked state
        // right away.
        pinned = false;

        updatePinIcon(artist.isChecked());
    }

    @Override
    public void onResult(int requestId, int size) {
        // requestId indexes the combined track list across all albums. Only the stored size
        // changes here; rows redraw on the next onFileStateChanged.
        if (artist.getAllTracks().size() > requestId) {
            ((LITrack) artist.getAllTracks().get(requestId)).setLocalSize(size);
        }
    }

    @Override
    public void updatePinStatus(int requestId, int size, String localLocation) {
        onResult(requestId, size);
    }

    @Override
    public void showAlbums(ArrayList<LIMusicAlbum> nodes) {
        // The callback may arrive when there is no list to update; in that case nothing changes.
        if (nodeList == null) {
            return;
        }

        int pinCount = 0;

        ArrayList<LIMusicAlbum> albumMusicModels = artist.getAlbums();

        // Flips each album found in nodes and counts every checked album afterwards. For example,
        // with 3 albums, 2 checked, and nodes holding the third, the count becomes 3 and the icon
        // turns checked. With no albums, 0 equals 0, so the icon counts as checked.
        for (int i = 0; i < albumMusicModels.size(); i++) {
            if (nodes.contains(albumMusicModels.get(i))) {
                albumMusicModels.get(i).setChecked(!albumMusicModels.get(i).isChecked());
            }

            if (albumMusicModels.get(i).isChecked()) {
                pinCount++;
            }
        }

        // The pin icon shows whether all albums are pinned
        if (getPinIconState() != (pinCount == albumMusicModels.size())) {
            updatePinIcon(pinCount == albumMusicModels.size());
        }

        adapter.notifyDataSetChanged();
        startPinAnimation();
    }

    private boolean getPinIconState() {
        return isPinIconChecked();
    }

    @Override
    public void showArtists(ArrayList<LIArtist> nodes) {
        if (nodeList == null) {
            return;
        }

        // When this artist is in the list, its checked state flips and every album is set to match
        // it.
        if (nodes.contains(artist)) {
            artist.setChecked(!artist.isChecked());
            updatePinIcon(artist.isChecked());

            for (LIMusicAlbum node : artist.getAlbums()) {
                node.setChecked(artist.isChecked());
                updatePinIcon(artist.isChecked());
            }
        }

        invalidateOptionsMenu();

        adapter.notifyDataSetChanged();
        startPinAnimation();
    }

    @Override
    public void onItemCountChanged(int newCount) {
        if (newCount == 102) {
            showNoSpaceDialog();
        }

        adapter.notifyDataSetChanged();
    }
}
