/*
 * Callback that receives artist or album lists for display and is told when the number of items
 * changes.
 */
package com.fennelin.lima.activity;

import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIMusicAlbum;

import java.util.ArrayList;

public interface LibraryCallback {

    void showArtists(ArrayList<LIArtist> artists);

    void showAlbums(ArrayList<LIMusicAlbum> albums);

    void onItemCountChanged(int size);
}
