/*
 * Finds subtitle files that belong to a media file by checking sibling file names against a name
 * prefix and against the subtitle extensions known to the VLC library. The local variant scans a
 * node list the caller already has. The remote variant first asks the DataManager to fill the
 * media file's parent folder, then applies the same test. Both return paths in node order, and an
 * empty list when nothing matches. A third helper maps a path to a file of the same name in the
 * app cache directory.
 */
package com.fennelin.lima.player;

import android.content.Context;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.FileUtils;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.util.Extensions;

public class SubtitleFinder {
    /**
     * A node counts only if it is a file, its extension is a subtitle one, and its full name
     * starts with filename; e.g. "movie" matches "movie.srt" and "movie.en.srt", but also
     * "movie2.srt".
     */
    public static List<String> findLocalSubtitles(final List<LINode> nodes, final String filename) {
        final List<String> subtitles = new ArrayList<>();
        boolean isSubtitle;
        for (LINode node : nodes) {
            isSubtitle = isSubtitleFile(FileUtils.getFileExtension(node.getNameWithExtension()));
            if (node instanceof LIFile && isSubtitle && node.getNameWithExtension().startsWith(filename)) {
                subtitles.add(node.getPath());
            }
        }
        return subtitles;
    }

    private static boolean isSubtitleFile(String extension) {
        // The extension is looked up with a leading dot added, so "srt" is checked as ".srt".
        return Extensions.SUBTITLES.contains("." + extension);
    }

    public static List<String> findRemoteSubtitles(final DataManager dataManager,
            final String forMediaFilePath)
            throws LimaErrorException {

        List<String> subtitles = new ArrayList<>();
        String fileNameWithoutExtension;
        LIFolder parentfolder = new LIFolder(FileUtils.getParentPath(forMediaFilePath));
        // Fills parentfolder's nodes before the loop; errors from the data manager propagate as
        // LimaErrorException.
        dataManager.populateFolder(parentfolder);
        fileNameWithoutExtension = FileUtils.getFileNameWithoutExtension(forMediaFilePath);
        boolean isSubtitle;
        for (LINode node : parentfolder.getNodes()) {
            isSubtitle = isSubtitleFile(FileUtils.getFileExtension(node.getNameWithExtension()));
            if (node instanceof LIFile && isSubtitle && node.getNameWithExtension().startsWith(fileNameWithoutExtension)) {
                subtitles.add(node.getPath());
            }
        }
        return subtitles;
    }

    public static String subtitleCachePath(final Context context, final String inputPath) {
        final String fileName = FileUtils.getFileName(inputPath);
        // Only the last path segment is kept, so inputs with the same file name in different
        // folders map to the same cache path.
        return context.getCacheDir() + File.separator + fileName;
    }
}
