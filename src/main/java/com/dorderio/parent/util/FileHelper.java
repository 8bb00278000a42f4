package com.dorderio.parent.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件操作帮助类。
 * All files of the app live under one root on the external storage, the app's own folder
 * (Android/data/com.dorderio.parent/): "cache/" for downloads, heads and other cached files,
 * "files/" for what the user saves.
 */
public class FileHelper {
    private static final String ROOT = "/Android/data/com.dorderio.parent/";

    private static String getRoot() {
        return Environment.getExternalStorageDirectory().getPath() + ROOT;
    }

    /**
     * 获取缓存目录，目录不存在时创建
     *
     * @param sub 子目录，如 "users/head/"，可为空串
     * @return 缓存根目录 + sub
     */
    public static String getCacheDir(String sub) {
        return makeDir(getRoot() + "cache/" + sub);
    }

    /**
     * 获取保存文件的目录（用户可见），目录不存在时创建
     */
    public static String getDir(String sub) {
        return makeDir(getRoot() + "files/" + sub);
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * 复制文件
     *
     * @param src     源文件路径
     * @param destDir 目标目录
     * @param newName 新文件名，为空时沿用源文件名
     * @return 是否成功
     */
    public static boolean copyGeneralFile(String src, String destDir, String newName) {
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            return false;
        }
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dest = new File(dir, newName == null || newName.length() == 0 ? srcFile.getName() : newName);
        if (dest.getAbsolutePath().equals(srcFile.getAbsolutePath())) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    /**
     * 剪切文件：移到目标目录，目标已存在时覆盖
     */
    public static void cutGeneralFile(String src, String destDir, String newName) {
        File srcFile = new File(src);
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dest = new File(dir, newName == null || newName.length() == 0 ? srcFile.getName() : newName);
        if (dest.getAbsolutePath().equals(srcFile.getAbsolutePath())) {
            return;
        }
        if (dest.exists()) {
            dest.delete();
        }
        if (!srcFile.renameTo(dest) && copyGeneralFile(src, destDir, dest.getName())) {
            srcFile.delete();
        }
    }

    /**
     * 删除文件或目录（含其中所有内容）
     */
    public static void deleteGeneralFile(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 获取扩展名（不含点），没有扩展名时返回空串
     */
    public static String getExtensionName(String fileName) {
        if (fileName == null) return "";
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * 获取路径中的文件名
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * 获取不带扩展名的文件名
     */
    public static String getFileNameNoEx(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * 获取文件大小（字节），文件不存在时为0
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    /**
     * 转为易读的文件大小，如 "1.5 MB"
     */
    public static String getReadableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int group = (int) (Math.log10(size) / Math.log10(1024));
        if (group >= units.length) group = units.length - 1;
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
