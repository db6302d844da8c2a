/*
 * Measures a file, or a whole directory tree, in bytes and formats the total as text with a unit.
 * getFileSize picks getDirectorySize for a directory, which recurses and adds up getFileLength for
 * each plain file, or getFileLength for a single file. Any exception along the way leaves the size
 * at 0, so the result is "0B".
 */
package com.ralvilin.doctor.activity.me.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

public class FileSizeUtils {
    /**
     * Picks the largest unit whose 1024 power the value reaches and prints two decimals: 500 gives
     * "500.00B", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String formatSize(long kiloByte) {
        String size = "";
        DecimalFormat format = new DecimalFormat("#.00");
        if (kiloByte == 0) {
            size = "0B";
        } else if (kiloByte < 1024) {
            size = format.format((double)kiloByte )
                    + "B";
        } else if (kiloByte < 1024 * 1024) {
            size = format.format(kiloByte/1024.0)
                    + "KB";
        } else if (kiloByte < 1024 * 1024 * 1024) {
            size = format.format(kiloByte/(1024.0 * 1024))
                    + "MB";
        } else {
            size = format.format(kiloByte/(1024.0 * 1024 * 1024))
                    + "GB";
        }
        return size;
    }

    public static String getFileSize(File file){
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }

        } catch (Exception e) {
            // The exception is logged and swallowed, and any partial directory sum is lost, so
            // callers cannot tell a failure from an empty file.
            e.printStackTrace();
            Log.e("获取文件大小","获取失败!");
        }
        return formatSize(size);
    }

    /**
     * Reads the size through length(). A missing file is created empty and counts as 0.
     */
    public static long getFileLength(File file) throws Exception {
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);

            long size = file.length();
            fis.close();
            return size;
        } else {
            file.createNewFile();
            Log.e("获取文件大小","文件不存在!");
        }
        return 0;
    }

    // 递归获取目录下的所有文件的大小
    private static long getDirectorySize(File f) throws Exception {
        long size = 0;
        // listFiles returns null for a directory that cannot be listed, and the resulting
        // exception ends the whole walk in getFileSize.
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                // Subdirectories recurse, so the total covers the full tree, with each file
                // counted once per path that reaches it.
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }

}
