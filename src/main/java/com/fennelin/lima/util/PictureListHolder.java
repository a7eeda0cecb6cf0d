/*
 * Process-wide singleton holding one shared picture list; the list is stored and returned by
 * reference without copying, and stays null until setPictures is called.
 */
package com.fennelin.lima.util;

import com.fennelin.lima.models.LIPicture;

import java.util.ArrayList;

public class PictureListHolder {

    private static final PictureListHolder INSTANCE = new PictureListHolder();

    public ArrayList<LIPicture> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<LIPicture> pictures) {
        this.pictures = pictures;
    }

    private ArrayList<LIPicture> pictures;

    public static PictureListHolder getInstance() {
        return INSTANCE;
    }

}
