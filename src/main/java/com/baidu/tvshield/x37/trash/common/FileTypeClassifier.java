/*
 * Maps a file to a numeric category code by looking up its lowercased extension in fixed sets that
 * static blocks fill, and builds a LargeFileItem holding the path, size and that code. getCategory
 * checks for a directory first. It then checks the archive, image, video, audio and document sets,
 * and finally a map for the remaining codes.
 */
package com.baidu.tvshield.x37.trash.common;

import com.baidu.tvshield.x37.trash.item.LargeFileItem;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class FileTypeClassifier {

    /**
     * Lookups use the exact lowercased suffix, so entries here must be lowercase and have no dot.
     */
    private static final HashSet<String> VIDEO_EXTENSIONS = new HashSet();

    private static final HashSet<String> AUDIO_EXTENSIONS = new HashSet();

    private static final HashSet<String> DOCUMENT_EXTENSIONS = new HashSet();

    private static final HashSet<String> ARCHIVE_EXTENSIONS = new HashSet();

    /**
     * Values in this map are returned directly as the category.
     */
    private static final HashMap<String, Integer> SPECIAL_EXTENSIONS = new HashMap();

    static {
        VIDEO_EXTENSIONS.add("avi");
        VIDEO_EXTENSIONS.add("rm");
        VIDEO_EXTENSIONS.add("rmvb");
        VIDEO_EXTENSIONS.add("3gp");
        VIDEO_EXTENSIONS.add("mkv");
        VIDEO_EXTENSIONS.add("mp4");
        VIDEO_EXTENSIONS.add("m4v");
        VIDEO_EXTENSIONS.add("flv");
        VIDEO_EXTENSIONS.add("mpg");
        VIDEO_EXTENSIONS.add("wmv");
        VIDEO_EXTENSIONS.add("mov");
        VIDEO_EXTENSIONS.add("f4v");
        VIDEO_EXTENSIONS.add("bdv");
    }

    static {
        AUDIO_EXTENSIONS.add("mp3");
        AUDIO_EXTENSIONS.add("ogg");
        AUDIO_EXTENSIONS.add("wav");
        AUDIO_EXTENSIONS.add("ape");
        AUDIO_EXTENSIONS.add("aac");
        AUDIO_EXTENSIONS.add("midi");
        AUDIO_EXTENSIONS.add("flac");
    }

    static {
        DOCUMENT_EXTENSIONS.add("doc");
        DOCUMENT_EXTENSIONS.add("docx");
        DOCUMENT_EXTENSIONS.add("ppt");
        DOCUMENT_EXTENSIONS.add("pptx");
        DOCUMENT_EXTENSIONS.add("xls");
        DOCUMENT_EXTENSIONS.add("xlsx");
        DOCUMENT_EXTENSIONS.add("pdf");
        DOCUMENT_EXTENSIONS.add("txt");
        DOCUMENT_EXTENSIONS.add("epub");
        DOCUMENT_EXTENSIONS.add("umd");
        DOCUMENT_EXTENSIONS.add("ebk3");
        DOCUMENT_EXTENSIONS.add("mobi");
    }

    static {
        ARCHIVE_EXTENSIONS.add("zip");
        ARCHIVE_EXTENSIONS.add("rar");
        ARCHIVE_EXTENSIONS.add("7z");
        ARCHIVE_EXTENSIONS.add("bz");
        ARCHIVE_EXTENSIONS.add("gz");
        ARCHIVE_EXTENSIONS.add("gzip");
        ARCHIVE_EXTENSIONS.add("tar");
        ARCHIVE_EXTENSIONS.add("tgz");
    }

    static {
        // Example: "setup.apk" gives 7 and "crash.log" gives 10.
        SPECIAL_EXTENSIONS.put("apk", Integer.valueOf(7));
        SPECIAL_EXTENSIONS.put("ttf", Integer.valueOf(8));
        SPECIAL_EXTENSIONS.put("tmp", Integer.valueOf(9));
        SPECIAL_EXTENSIONS.put("log", Integer.valueOf(10));
    }
    /**
     * This field must stay above its static block, because a static block that names a static
     * field declared below it does not compile.
     */
    private static final HashSet<String> IMAGE_EXTENSIONS = new HashSet();

    static {
        IMAGE_EXTENSIONS.add("bmp");
        IMAGE_EXTENSIONS.add("psd");
        IMAGE_EXTENSIONS.add("raw");
        IMAGE_EXTENSIONS.add("gif");
        IMAGE_EXTENSIONS.add("png");
        IMAGE_EXTENSIONS.add("jpg");
        IMAGE_EXTENSIONS.add("jpeg");
    }

    /**
     * The size comes from File.length(), which gives 0 for a missing file.
     */
    public static LargeFileItem fromFile(File file) {
        LargeFileItem item = new LargeFileItem();
        item.filePath = file.getAbsolutePath();
        item.size = file.length();
        // Example: a missing file "clip.mp4" has size 0 and category 3, because isDirectory is
        // false for it and the name alone decides.
        item.type = getCategory(file);
        return item;
    }

    /**
     * Category codes are: 6 for a directory, 2 for an archive, 11 for an image, 3 for video, 4 for
     * audio, 5 for a document, and 7–10 from the special map. Anything else is 1.
     */
    public static int getCategory(File file) {
        int category = 1;
        // Checked before the name, so a directory called "photos.zip" is 6, not 2.
        if (file.isDirectory()) {
            category = 6;
        } else {
            String name = file.getName();
            // The last dot is used, so "a.tar.gz" gives "gz", an archive. A trailing dot gives an
            // empty suffix, which is category 1.
            int p = name.lastIndexOf(".");
            if (p < 0) {
                // Example: "Makefile" has no dot and stays 1.
                category = 1;
            } else {
                // A leading dot counts too. ".nomedia" gives "nomedia", which is in no set and no
                // map entry, so it is 1.
                String suffix = name.substring(p + 1);
                // Spaces are removed and the suffix is lowercased independent of the device
                // locale. For example, "Movie.MP 4" gives "mp4", which is video.
                suffix = suffix.replace(" ", "");
                suffix = suffix.toLowerCase(Locale.ENGLISH);
                // The sets do not overlap, so the order of checks only matters if an extension is
                // added to more than one set.
                if (ARCHIVE_EXTENSIONS.contains(suffix)) {
                    category = 2;
                } else if (IMAGE_EXTENSIONS.contains(suffix)) {
                    category = 11;
                } else if (VIDEO_EXTENSIONS.contains(suffix)) {
                    category = 3;
                } else if (AUDIO_EXTENSIONS.contains(suffix)) {
                    category = 4;
                } else if (DOCUMENT_EXTENSIONS.contains(suffix)) {
                    category = 5;
                } else {
                    // Only reached when no set matched. An unknown suffix leaves category at 1.
                    Integer value = SPECIAL_EXTENSIONS.get(suffix);
                    if (value != null) {
                        // Returns at once with the mapped code. For example, "cache.tmp" gives 9.
                        return value.intValue();
                    }
                }
            }
        }
        return category;
    }
}
