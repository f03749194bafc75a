/*
 * Static helpers for reading and writing text files, deleting folders recursively and extracting
 * zip archives, all taking paths as strings. Failures are logged and reported as false or "",
 * except deletion, which reports nothing.
 */
package com.telnono.util.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Writes the text as UTF-8, creating the parent folders; false when writing fails.
     */
    public static boolean writeFile(String fileName, String content) {
        File file = new File(fileName);
        File parent = file.getParentFile();
        // Missing parent folders are made first because FileOutputStream does not create them. If
        // mkdirs fails, the open below throws into the catch.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is truncated and replaced, not appended to.
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String readFile(String fileName) {
        try {
            // Loads the whole file into memory in one read.
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static void deleteFolder(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a folder must be empty before delete can remove it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result of delete is ignored, so an entry that cannot be removed does not stop the
        // rest of the pass.
        file.delete();
    }

    /**
     * Extracts every entry of the zip under dir; false when the zip cannot be read or written out.
     */
    public static boolean unzipFile(String zipPath, String dir) {
        File target = new File(dir);
        try (ZipFile zip = new ZipFile(zipPath)) {
            java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve against the target folder, so an entry a/b.txt becomes
                // dir/a/b.txt.
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created for each file because an archive need not list separate
                // folder entries.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    // Copies in 8 KB chunks, overwriting any existing file at the same path.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
            // Reached only after every entry is written. The first IOException stops extraction
            // and leaves already written entries in place.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
