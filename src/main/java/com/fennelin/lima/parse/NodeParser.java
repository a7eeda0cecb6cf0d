/*
 * Builds file and folder models from two sources: a msgpack attribute map (parseNode), and a
 * 0x01-separated text line whose columns are located through a name-to-index map (parseNodeLine).
 * Both paths first decide directory versus file from st_mode via CoreUtils.isDirectory, then pick
 * the class. Directories become album types when the path starts with /Pictures or /Movies and a
 * folder otherwise. For files, the class follows the file type derived from the MIME string.
 * Folder types come from mapFolderType, which matches whole paths only.
 */
package com.fennelin.lima.parse;

import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LIPhotosAlbum;
import com.fennelin.lima.models.LIPicture;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.models.LIVideo;
import com.fennelin.lima.models.LIVideosAlbum;
import com.fennelin.lima.util.FileUtils;
import com.valrotor.core.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.type.Value;

public class NodeParser {

    public static LINode parseNode (Map<String, Value> value, String path) {
        LINode node = null;
        // Returns null for a null map or path, so callers must check the result.
        if (value == null || path == null) return node;

        // A missing or non-integer st_mode gives 0, which then decides the branch through
        // CoreUtils.isDirectory.
        long mode = (value.containsKey( "st_mode" )
                && value.get( "st_mode" ) != null
                && value.get( "st_mode" ).isIntegerValue() )
                ? value.get( "st_mode" ).asIntegerValue().longValue() : 0;
        String zvpn = (value.containsKey( "st_source_nn_id" )
                && value.get( "st_source_nn_id" ) != null
                && value.get( "st_source_nn_id" ).isRawValue() )
                ? value.get( "st_source_nn_id" ).asRawValue().getString() : "";

        boolean isPinned = isPinned( value );
        boolean isAvailable = isAvailable( value );

        if (CoreUtils.isDirectory( mode )) {
            // This is a prefix test, so "/Pictures/2020" and also "/PicturesOld" become photo
            // albums. Pin and path are set on every folder node after construction.
            if (path.startsWith( "/Pictures" ))
                node = LIPhotosAlbum.create( value, path );
            else if (path.startsWith( "/Movies" ))
                node = LIVideosAlbum.fromMap( value, path );
            else
                node = parseFolder(value, path);

            node.setPinned(isPinned);
            node.setPath(path);
        }
        else {

            // The MIME supplied in the map is used when present. Only when it is missing or not a
            // string is it derived from the path by FileUtils.getMimeType.
            String rawMime = (value.containsKey( "st_mimetype" )
                    && value.get( "st_mimetype" ) != null
                    && value.get( "st_mimetype" ).isRawValue() )
                    ? value.get( "st_mimetype" ).asRawValue().getString() : FileUtils.getMimeType( path );

            // Defaults to false when the key is absent; the value is stored through setForeignFork.
            boolean isForeignFork = (value.containsKey( "st_file_foreign_fork" )
                    && value.get( "st_file_foreign_fork" ) != null
                    && value.get( "st_file_foreign_fork" ).isBooleanValue() )
                    ? value.get( "st_file_foreign_fork" ).asBooleanValue().getBoolean() : false;

            // Chain from MIME to file type to class: music becomes LITrack, pictures LIPicture,
            // movies LIVideo, and anything else a plain LIFile.
            LIFile.FileType fileType = FileUtils.getFileType( rawMime );
            if (fileType == LIFile.FileType.FileTypeMusic)
                node = new LITrack( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, value, fileType, rawMime );
            else if (fileType == LIFile.FileType.FileTypePictures)
                node = new LIPicture( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, value, fileType, rawMime );
            else if (fileType == LIFile.FileType.FileTypeMovies)
                node = new LIVideo( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, value, fileType, rawMime );
            else
                node = new LIFile( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, value, fileType, rawMime );

            ((LIFile) node).setForeignFork( isForeignFork );
        }

        // Set on both folders and files. An empty string means st_source_nn_id was absent or not a
        // string.
        node.setZvpnSource( zvpn );
        return node;
    }

    public static boolean isPinned( Map<String, Value> response ) {
        // True only when st_pin is present, boolean and true. An absent or non-boolean value gives
        // false.
        boolean isPinned = false;
        if (response != null && response.containsKey( "st_pin" ))
            isPinned = (response.get( "st_pin" ).isBooleanValue()) && response.get( "st_pin" ).asBooleanValue().getBoolean();
        return isPinned;
    }

    public static boolean isAvailable( Map<String, Value> response ) {
        // Defaults to true when st_available_source is absent, but a present non-boolean value
        // gives false. parseFolder reads the same key with a false default, so for a missing key,
        // folders built there and files built in parseNode get opposite values.
        boolean isAvailable = true;
        if (response != null && response.containsKey( "st_available_source" ))
            isAvailable = (response.get( "st_available_source" ).isBooleanValue()) && response.get( "st_available_source" ).asBooleanValue().getBoolean();

        return isAvailable;
    }

    // Parses one 0x01-separated listing line; colMap gives the column index of each attribute
    public static LINode parseNodeLine (String ccdir, String line, HashMap<String, Integer> colMap) {
        LINode node = null;
        if (line == null) return node;

        // The regex \x01 splits on the U+0001 control character. Later checks return null for the
        // "." and ".." entries, for lines with 16 or fewer fields, and for lines whose field 16 is
        // empty.
        String[] fattrs = line.split("\\x01");
        if (fattrs.length == 0) return node;
        if (fattrs[0].equals("..") || (fattrs[0].equals("."))) return node;
        if (fattrs.length <= 16 || fattrs[16].isEmpty()) return node;

        // colMap must contain every column name looked up without a containsKey guard. A missing
        // name makes colMap.get return null, and unboxing it throws NullPointerException. Path
        // example: ccdir "/Music" with basename "a.mp3" gives "/Music/a.mp3", while ccdir "/"
        // gives "/a.mp3" with no doubled slash.
        String path = "/" + fattrs[colMap.get( "basename" )];
        if (!ccdir.equals( "/" )) {
            path = ccdir + path;
        }

        // Mode, times, local and size are hexadecimal, so "1f" parses to 31, while st_sync_error
        // is decimal. A malformed number throws NumberFormatException. Boolean.valueOf yields true
        // only for "true" in any letter case, so empty or other text reads as false.
        long mode = Long.valueOf( fattrs[colMap.get( "st_mode" )], 16 );
        boolean isPinned = Boolean.valueOf( fattrs[colMap.get( "st_pin" )] );
        boolean isLocalOrigin = Boolean.valueOf( fattrs[colMap.get( "st_file_local_origin" )] );
        boolean isAvailable = Boolean.valueOf( fattrs[colMap.get( "st_available_source" )] );
        String zvpn = fattrs[colMap.get( "st_source_nn_id" )];
        Long mtime = Long.valueOf( fattrs[colMap.get( "st_mtime" )], 16 );
        Long mrtime = Long.valueOf( fattrs[colMap.get( "st_mrtime" )], 16 );
        int syncError = Integer.valueOf( fattrs[colMap.get( "st_sync_error" )] );
        boolean persisted = Boolean.valueOf( fattrs[colMap.get( "st_persisted" )] );
        Long local = Long.valueOf( fattrs[colMap.get( "st_local" )], 16 );
        Long size = Long.valueOf( fattrs[colMap.get( "st_size" )], 16 );

        if (!CoreUtils.isDirectory( mode )) {
            // The file key and the MIME come from the fixed columns 6 and 15 rather than through
            // colMap.
            String fileKey = fattrs[6];
            boolean isForkFile = Boolean.valueOf( fattrs[colMap.get( "st_file_foreign_fork" )] );
            // These two columns are optional: when colMap lacks them the flags default to false.
            boolean isCorrupted = (colMap.containsKey( "st_file_foreign_fork_corrupted" ))
                    ? Boolean.valueOf( fattrs[colMap.get( "st_file_foreign_fork_corrupted" )] )
                    : false;
            boolean hasLob = (colMap.containsKey( "st_file_foreign_fork_has_lob" ))
                    ? Boolean.valueOf( fattrs[colMap.get( "st_file_foreign_fork_has_lob" )] )
                    : false;
            // Double quotes are stripped, so "\"image/png\"" becomes image/png. An empty result
            // falls back to a MIME derived from the path.
            String rawMime = fattrs[15].replaceAll( "\"", "" );
            if (rawMime.isEmpty()) rawMime = FileUtils.getMimeType( path );
            LIFile.FileType fileType = FileUtils.getFileType( rawMime );
            if (fileType == LIFile.FileType.FileTypeMusic)
                node = new LITrack( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, zvpn, mtime, mrtime, syncError, persisted, local, size, fileType, rawMime, fileKey );
            else if (fileType == LIFile.FileType.FileTypePictures)
                node = new LIPicture( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, zvpn, mtime, mrtime, syncError, persisted, local, size, fileType, rawMime, fileKey );
            else if (fileType == LIFile.FileType.FileTypeMovies)
                node = new LIVideo( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, zvpn, mtime, mrtime, syncError, persisted, local, size, fileType, rawMime, fileKey );
            else
                node = new LIFile( FileUtils.getFileNameWithoutExtension( path ), FileUtils.getFileName( path ), path, isPinned, isAvailable, true, zvpn, null, mtime, mrtime, syncError, persisted, local, size, fileType, rawMime, "", fileKey );

            ((LIFile) node).setForeignFork( isForkFile );
            ((LIFile) node).setForkCorrupted( isCorrupted );
            ((LIFile) node).setHasLob( hasLob );
            // Only files record local origin; the directory branch does not apply
            // st_file_local_origin.
            node.setFromThisDevice( isLocalOrigin );
        }
        else {
            // Folder aggregates are all hexadecimal, including the two counts.
            Long totalLocal = Long.valueOf( fattrs[colMap.get( "st_total_local" )], 16 );
            Long totalSize = Long.valueOf( fattrs[colMap.get( "st_total_size" )], 16 );
            int totalFileCount = Integer.valueOf( fattrs[colMap.get( "st_total_file_count" )], 16 );
            int totalPinFileCount = Integer.valueOf( fattrs[colMap.get( "st_total_pin_file_count" )], 16 );
            long totalPinSize = Long.valueOf( fattrs[colMap.get( "st_total_pin_size" )], 16 );
            // The folder type is matched on the exact path, so only paths such as "/Music" itself
            // get a specific type.
            LIFolder.FolderType folderType = getFolderType( path );
            if (path.startsWith( "/Pictures" ))
                node = new LIPhotosAlbum( FileUtils.getFileName( path ), FileUtils.getFileName( path ), path, isPinned, zvpn, new LIDevice( "zzzz" ), mtime, mrtime, syncError, persisted, totalLocal, totalSize, new ArrayList<>(), folderType, totalFileCount, totalPinFileCount, totalPinSize );
            else if (path.startsWith( "/Movies" ))
                node = new LIVideosAlbum( FileUtils.getFileName( path ), FileUtils.getFileName( path ), path, isPinned, zvpn, new LIDevice( "zzzz" ), mtime, mrtime, syncError, persisted, totalLocal, totalSize, new ArrayList<>(), folderType, totalFileCount, totalPinFileCount, totalPinSize );
            else
                node = new LIFolder( FileUtils.getFileName( path ), FileUtils.getFileName( path ), path, isPinned, true, true, zvpn, new LIDevice( "zzzz" ), mtime, mrtime, syncError, persisted, totalLocal, totalSize, new ArrayList<>(), folderType, totalFileCount, totalPinFileCount, totalPinSize );
        }

        return node;
    }

    public static LIFolder parseFolder (Map<String, Value> value, String path) {
        // Unlike isPinned and isAvailable, an absent key gives false for both flags here.
        boolean isPinned = (value.containsKey( "st_pin" )
                && value.get( "st_pin" ).isBooleanValue() )
                ? value.get( "st_pin" ).asBooleanValue().getBoolean() : false;
        boolean isAvailable = (value.containsKey( "st_available_source" )
                && value.get( "st_available_source" ).isBooleanValue() )
                ? value.get( "st_available_source" ).asBooleanValue().getBoolean() : false;
        // name and displayName receive the same value.
        String name = FileUtils.getFileName(path);
        String displayName = FileUtils.getFileName(path);
        LIFolder.FolderType folderType = getFolderType(path);

        return new LIFolder(displayName, name, path, isPinned, isAvailable, value, new ArrayList<>(), folderType);
    }
    static LIFolder.FolderType getFolderType (String path) {
        return mapFolderType(path);
    }

    public static LIFolder.FolderType mapFolderType (String path) {
        // Uses an exact string match: "/Music" gives FolderTypeMusic, while "/Music/Rock" and
        // "/music" give FolderTypeDefault.
        LIFolder.FolderType type;

        switch (path) {
            case "/":
                type = LIFolder.FolderType.FolderTypeRoot;
                break;
            case "/Music":
                type = LIFolder.FolderType.FolderTypeMusic;
                break;
            case "/Downloads":
                type = LIFolder.FolderType.FolderTypeDownloads;
                break;
            case "/Desktop":
                type = LIFolder.FolderType.FolderTypeDesktop;
                break;
            case "/Movies":
                type = LIFolder.FolderType.FolderTypeMovies;
                break;
            case "/Pictures":
                type = LIFolder.FolderType.FolderTypePictures;
                break;
            case "/Documents":
                type = LIFolder.FolderType.FolderTypeDocuments;
                break;
            default:
                type = LIFolder.FolderType.FolderTypeDefault;
                break;
        }
        return type;
    }
}
