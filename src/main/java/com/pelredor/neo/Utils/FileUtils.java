package com.pelredor.neo.Utils;

import android.os.Environment;

import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The app's folder on the external storage (getRootPath, for example
 * "/storage/emulated/0/pelredor/") and the files that it keeps there.
 */
public class FileUtils {

    /** The app's folder, ending with "/". */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + Constant.DIR + "/";
    }

    /** Makes the app's folder if it is missing; true when it is there. */
    public static boolean initialDir() {
        File dir = new File(getRootPath());
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file; true when it was there and is gone. */
    public static boolean delFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File f = new File(path);
        return f.isFile() && f.delete();
    }

    /**
     * The type of a file by its extension, lower case, for a MIME type such as "image/" + type:
     * "a.PNG" gives "png", "a.jpg" gives "jpeg"; "" when the name has no extension.
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1 || fileName.indexOf('/', dot) >= 0) {
            return "";
        }
        String type = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return type.equals("jpg") ? "jpeg" : type;
    }

    /** Writes the text (UTF-8) as the file fileName in the app's folder; true when written. */
    public static boolean writeFile(String content, String fileName) {
        if (!initialDir()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(getRootPath(), fileName));
            out.write((content == null ? "" : content).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            Util.closeQuietly(out);
        }
    }
}
