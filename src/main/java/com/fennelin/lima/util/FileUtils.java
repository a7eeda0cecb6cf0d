package com.fennelin.lima.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.fennelin.lima.models.LIFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Given the LIMA storage path extract the file name without extension
     *
     * @param limaPath /lima/file/path.ext => path
     *
     *                 It will handle the different os separators (/ or \)
     *
     * @return the filename without extension; null if the path is null or empty
     */
    public static String getFileNameWithoutExtension(String limaPath) {

        // Stays null for null or empty input.
        String fileName = null;

        if (limaPath != null && !limaPath.isEmpty()) {

            // One leading slash is removed unless the whole path is "/". That case falls through
            // to the else branch and yields "".
            if (!limaPath.equals("/")) {
                if (limaPath.substring(0, 1).equals("/")) {
                    limaPath = limaPath.substring(1, limaPath.length());
                }
            }

            int extensionPos = limaPath.lastIndexOf('.');
            // A backslash wins over slashes. If any backslash is present, forward slashes are
            // ignored: "a/b\c/d.txt" gives "c/d".
            int slashPos = limaPath.lastIndexOf('\\');
            if (slashPos == -1)
                slashPos = limaPath.lastIndexOf('/');

            // A dot before the last separator is not an extension. Example: "/lima/file/path.ext"
            // becomes "lima/file/path.ext", slashPos 9, extensionPos 14, giving "path".
            if (extensionPos > slashPos) {
                // A separator at index 0 is treated as no separator, so the name starts at 0.
                fileName = limaPath.substring(slashPos > 0 ? slashPos + 1 : 0, extensionPos);

            } else {
                fileName = limaPath.substring(slashPos > 0 ? slashPos + 1 : 0);

                // In the no-extension branch, a slash left at index 0 is removed here.
                if (fileName.startsWith("/"))
                    fileName = fileName.substring(1, fileName.length());
            }

        }


        return fileName;
    }

    /**
     * @param limaPath path of the file
     * @return true if the mime type start with video
     */
    public static boolean isVideo(String limaPath) {
        // A null mime type counts as not video.
        String mimeType = getMimeType(limaPath);
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * @param limaPath /Path/to/lima/file
     * @return the mime type found for the extension (null if unknown), or "*&#47;*" if no extension could be read
     */
    public static String getMimeType(String limaPath) {
        String mimeType = "*/*";

        getFileName(limaPath);

        //Find extension if the path uses it
        int extensionIndex = limaPath.lastIndexOf('.');
        // Only the text from the last dot is passed, so characters earlier in the path play no
        // part in the lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(extensionIndex != -1 ? limaPath.substring(extensionIndex): limaPath);

        if (extension != null) {
            // Lower-cased so that "MP4" finds the same entry as "mp4".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else {
            Log.e("getMimeType", "extension is null");
        }
        return mimeType;
    }

    /**
     * @param limaPath /Path/to/lima/file
     * @return the local filename
     */
    public static String getFileName(String limaPath) {
        if (limaPath == null)
            return null;
        // Only one leading slash is removed. "/lima/a.txt" gives "a.txt", while "//a" gives "/a"
        // because a separator at index 0 is ignored.
        if (limaPath.startsWith("/"))
            limaPath = limaPath.substring(1, limaPath.length());
        int slashPos = limaPath.lastIndexOf('\\');
        if (slashPos == -1)
            slashPos = limaPath.lastIndexOf('/');

        int fileNameBegin = slashPos > 0 ? slashPos + 1 : 0;
        return limaPath.substring(fileNameBegin);
    }

    /**
     * Returns true if the entry is an image, i.e if its mime type is image
     *
     * @param limaPath absolute - i.e starting from /lima
     * @return true if it's an image
     */
    public static boolean isImage(String limaPath) {
        boolean isImage = false;

        // A null path gives false without any lookup.
        if (limaPath != null) {
            String mimetype = getMimeType(limaPath);
            isImage = mimetype != null && mimetype.startsWith("image");
        }

        return isImage;
    }

    /**
     * Returns the file type for a mime type. Different mime types can represent the same file type.
     *
     * @param mimetype a mimetype
     * @return FileTypeDefault if not recognized
     */

    public static LIFile.FileType getFileType(String mimetype) {


        // Branches are tested top to bottom and the first match wins. Null or unmatched types stay
        // FileTypeDefault.
        LIFile.FileType type = LIFile.FileType.FileTypeDefault;


        if (mimetype != null) {

            if (mimetype.startsWith("image")) {
                if (mimetype.startsWith("image/photoshop") || mimetype.startsWith("image/x-photoshop")) {
                    type = LIFile.FileType.FileTypeDocumentsPhotoshop;
                } else if (mimetype.startsWith("image/illustrator") || mimetype.startsWith("image/x-illustrator")) {
                    type = LIFile.FileType.FileTypeDocumentsIllustrator;
                } else if (mimetype.startsWith("image/indesign") || mimetype.startsWith("image/x-indesign")) {
                    type = LIFile.FileType.FileTypeDocumentsIndesign;
                } else {
                    //It is an image, if there are other tests make sure to reorder this if else
                    type = LIFile.FileType.FileTypePictures;
                }
            } else if (mimetype.startsWith("audio") && !mimetype.equals("audio/x-mpegurl")) {
                // audio/x-mpegurl is a playlist such as .m3u and not an audio file type.
                type = LIFile.FileType.FileTypeMusic;
            } else if (mimetype.startsWith("text")) {

                type = LIFile.FileType.FileTypeText;

            } else if (mimetype.startsWith("video")) {

                type = LIFile.FileType.FileTypeMovies;


            } else if (mimetype.startsWith("application/zip")
                    || mimetype.startsWith("application/gzip")
                    || mimetype.startsWith("application/x-rar-compressed")
                    || mimetype.startsWith("application/x-7z-compressed")
                    || mimetype.startsWith("application/x-tar")) {

                //compressed archives
                type = LIFile.FileType.FileTypeArchive;


            } else if (mimetype.startsWith("application/pdf")) {

                type = LIFile.FileType.FileTypeDocumentPdf;

            } else if (mimetype.startsWith("application/vnd")) {

                // Within application/vnd, "word" is tested before "presentation" and
                // "spreadsheet". A vnd type matching none of them stays FileTypeDefault.
                if (mimetype.startsWith("application/vnd.oasis.opendocument.text")
                        || mimetype.contains("word")) {
                    type = LIFile.FileType.FileTypeDocumentText;

                } else if (mimetype.contains("presentation")) {
                    type = LIFile.FileType.FileTypeDocumentPresentation;

                } else if (mimetype.contains("spreadsheet")
                        || mimetype.contains("excel")) {
                    type = LIFile.FileType.FileTypeDocumentSpreadsheet;

                } else if (mimetype.contains("android.package-archive")) {

                    // APK packages are grouped with compressed archives.
                    type = LIFile.FileType.FileTypeArchive;
                }

            } else if (mimetype.startsWith("application/photoshop") || mimetype.startsWith("application/x-photoshop")) {
                type = LIFile.FileType.FileTypeDocumentsPhotoshop;
            } else if (mimetype.startsWith("application/illustrator") || mimetype.startsWith("application/x-illustrator")) {
                type = LIFile.FileType.FileTypeDocumentsIllustrator;
            } else if (mimetype.startsWith("application/x-indesign") || mimetype.startsWith("application/design")) {
                type = LIFile.FileType.FileTypeDocumentsIndesign;
            } else if (mimetype.contains("msword")) {
                type = LIFile.FileType.FileTypeDocuments;
            }
        }
        return type;
    }

    /**
     * @param limaPath /lima/file/path.extension
     * @return the found extension, null if no valid extension was found
     */
    public static String getFileExtension(String limaPath) {

        String extension = null;

        if (limaPath != null) {
            if (limaPath.startsWith("/")) {
                limaPath = limaPath.substring(1, limaPath.length());
            }

            int extensionPos = limaPath.lastIndexOf('.');
            // A trailing dot gives null: "file." has no extension.
            if (extensionPos != -1 && extensionPos != limaPath.length() - 1) {
                extension = limaPath.substring(extensionPos + 1, limaPath.length());
            }
        }

        return extension;
    }

    /**
     * Copy assets / resource from location
     * @param context the context
     * @param fromAssetPath the assets
     * @param toPath the path to copy to
     * @throws IOException if an IO error occurs
     */
    public static void copyAsset(Context context, String fromAssetPath, String toPath) throws IOException {
        InputStream in = context.getAssets().open(fromAssetPath);
        try {
            // FileOutputStream replaces any existing file at toPath.
            OutputStream out = new FileOutputStream(toPath);
            try {
                copyStream(in, out);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copy the streams
     * @param input inputstream to copy from
     * @param output outputstream to copy to
     * @throws IOException if an I/O error occurs
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 5];
        // read returns -1 at end of stream, which ends the loop.
        int read = input.read(buffer);
        while (read > 0) {
            output.write(buffer, 0, read);
            read = input.read(buffer);
        }
    }

    /**
     * Get the root dir path
     * @param context context to use
     * @return root dir path
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Get the parent dir path
     * @param filePath filePath
     * @return parent dir path
     */
    public static String getParentPath(String filePath) {
        // Examples: "/a/b" gives "/a", "/a" gives "/", and "a" gives "". A null path throws.
        int pos = filePath.lastIndexOf('/');
        if (pos != -1) {
            return pos == 0 ? "/" : filePath.substring(0, pos);
        } else {
            return "";
        }
    }

    /**
     * startWithPath
     * @param filePath filePath
     * @param parentPath parentPath
     * @return boolean
     */
    public static boolean startsWithPath(String filePath, String parentPath) {
        // This is a plain prefix test, so "/music2" starts with "/music". A null filePath gives
        // false.
        return filePath != null && filePath.startsWith(parentPath);
    }

    /**
     * @param filePath filePath
     * @return path without trailing slash
     */
    @NonNull
    public static String stripTrailingSlash(String filePath) {
        // Only one trailing slash is removed: "a//" gives "a/". "/" is kept as it is.
        if (filePath.length() > 1 && filePath.lastIndexOf("/") == filePath.length() - 1) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        return filePath;
    }
}
