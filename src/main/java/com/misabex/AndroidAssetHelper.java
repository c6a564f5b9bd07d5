package com.misabex;

import android.app.Activity;

import java.io.InputStream;

public class AndroidAssetHelper {
    public static byte[] GetFile(String fileName, Activity activity) {

        byte[] buf = null;
        try {
            System.out.println( fileName );
            InputStream is = activity.getAssets().open(fileName);
            // The buffer is sized from available(), and a single read() fills at most that many
            // bytes; on any exception the result is null.
            buf = new byte[is.available()];
            is.read(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }
}
