package com.weldelin.global.helper.files;

import com.weldelin.global.helper.network.MD5;

import java.io.File;

/**
 * File moves and checks for the extracted assets.
 */
public class FileOperator {

    /**
     * Moves everything under src into dst, keeping the folder layout and replacing files of the
     * same name, then removes src. False as soon as one file cannot be moved.
     */
    public static boolean moveAllFiles(String src, String dst) {
        File source = new File(src);
        File target = new File(dst);
        if (!target.exists() && !target.mkdirs()) {
            return false;
        }
        File[] contents = source.listFiles();
        if (contents != null) {
            for (File file : contents) {
                File moved = new File(target, file.getName());
                if (file.isDirectory()) {
                    if (!moveAllFiles(file.getAbsolutePath(), moved.getAbsolutePath())) {
                        return false;
                    }
                } else {
                    if (moved.exists() && !moved.delete()) {
                        return false;
                    }
                    if (!file.renameTo(moved)) {
                        return false;
                    }
                }
            }
        }
        return source.delete();
    }

    /**
     * The hash is the MD5 of the file's bytes in hex (case ignored), the same as the asset zip's
     * md5. A missing file fails.
     */
    public static boolean checkFileContentsIntegrity(File file, String hash) {
        return file.isFile() && MD5.checkMD5(hash, file);
    }
}
