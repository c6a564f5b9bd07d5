package com.misabex;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AndroidAssetHelper {
    public static byte[] GetFile(String fileName, Activity activity) {

        byte[] buf = null;
        try {
            System.out.println( fileName );
            InputStream is = activity.getAssets().open(fileName);
            // The asset is read until the end of its stream, as available() and a single read()
            // may cover only part of it; on any exception the result is null.
            ByteArrayOutputStream out = new ByteArrayOutputStream(is.available());
            byte[] chunk = new byte[8192];
            int count;
            while ((count = is.read(chunk)) != -1) {
                out.write(chunk, 0, count);
            }
            buf = out.toByteArray();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }
}
