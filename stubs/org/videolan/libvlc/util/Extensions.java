package org.videolan.libvlc.util;

import java.util.Arrays;
import java.util.HashSet;

// Stand-in for LibVLC 2.1's util.Extensions: the subtitle file extensions VLC reads.
public class Extensions {

    public static final HashSet<String> SUBTITLES = new HashSet<>(Arrays.asList(
            ".idx", ".sub", ".srt", ".ssa", ".ass", ".smi", ".utf", ".utf8", ".utf-8", ".rt", ".aqt", ".txt",
            ".usf", ".jss", ".cdg", ".psb", ".mpsub", ".mpl2", ".pjs", ".dks", ".stl", ".vtt"));
}
