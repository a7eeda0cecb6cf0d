package com.instabug.library;

// Stand-in for Instabug 4.x Feature: the on/off state given to each feature in the builder.
public class Feature {

    public enum State {
        ENABLED, DISABLED
    }
}
