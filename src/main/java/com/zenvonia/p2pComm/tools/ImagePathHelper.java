package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its pictures and downloads on the SD card: one folder per device UID under
 * P2PCam, with the latest picture as snapshot.jpg and downloads under rec/.
 */
public class ImagePathHelper {
    public ImagePathHelper(Context context) {
    }

    public boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    String getCamDir(String uid) {
        return new File(Environment.getExternalStorageDirectory(), "P2PCam/" + uid).getPath();
    }

    /**
     * Creates the device's folders; false without an SD card.
     */
    public boolean init(String uid) {
        if (!hasSdCard())
            return false;
        // mkdirs is false when the folders already exist, so the isDirectory check lets a repeat
        // init succeed.
        return new File(getCamDir(uid), "rec").mkdirs() || new File(getCamDir(uid), "rec").isDirectory();
    }

    public boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public String getSnapshotFileName(String uid) {
        return getCamDir(uid) + "/snapshot.jpg";
    }

    public String getRecordFilePath(String uid, String name) {
        // Only the last part of name is kept, so "a/b/x.mp4" is saved as rec/x.mp4.
        return getCamDir(uid) + "/rec/" + new File(name).getName();
    }

    /**
     * Writes len bytes of data to path, creating its folder. On success the path is appended to
     * message when given. An existing file is kept unless overwrite is true.
     */
    public boolean saveImageFile(String path, byte[] data, int len, StringBuffer message, boolean overwrite) {
        File file = new File(path);
        // len must not exceed data.length; write would then throw an unchecked exception that the
        // catch below does not take.
        if (!hasSdCard() || data == null || (file.exists() && !overwrite))
            return false;
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, len);
        } catch (IOException e) {
            DebugLog.error("ImagePathHelper", e.getMessage());
            return false;
        }
        if (message != null)
            message.append(' ').append(path);
        return true;
    }
}
