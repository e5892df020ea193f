/*
 * Recursively collects the full paths of files whose lowercased extension equals the given one,
 * starting from an absolute directory or one under the app's base path.
 */
package com.galvedor.aircraft;

import java.io.File;
import java.util.ArrayList;

final class FileLister {

    public static ArrayList findFiles(String directory, String extension) {
        File root;
        // A leading slash means an absolute path; otherwise the name is appended straight to the
        // base path with no separator inserted.
        if (directory.charAt(0) == '/') {
            root = new File(directory);
        } else {
            root = new File(AppStorage.getBasePath() + directory);

        }
        ArrayList result = new ArrayList();
        collectFiles(root, extension, result);
        return result;
    }

    private static void collectFiles(File dir, String extension, ArrayList result) {
        try {
            // A null listing from an unreadable entry or a non-directory throws in the loop, and
            // the empty catch then ends this branch and drops its remaining entries.
            String[] files = dir.list();
            for (String file : files) {
                String ext = file.toLowerCase();
                // Only the file side is lowercased, so "Plane.AIR" yields "air" and matches only a
                // lowercase extension argument; a name with no dot yields the whole name.
                ext = ext.substring(1 + ext.lastIndexOf('.'));
                if (extension.equals(ext)) {
                    result.add(dir + "/" + file);
                }
                File child = new File(dir + "/" + file);
                if (child.isDirectory()) {
                    collectFiles(child, extension, result);
                }
            }
        } catch (Exception e) {
        }
    }
}
