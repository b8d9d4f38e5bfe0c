/*
 * Where the app keeps the images it saves for the game.
 */
package com.lorvevik.wow.utils;

import android.content.Context;

import java.io.File;

public class CFileUtils {
    /**
     * The app's Lorvevik folder in its external files, as a path ending with a separator.
     */
    public static String GetLorvevikFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "Lorvevik") + File.separator;
    }
}
