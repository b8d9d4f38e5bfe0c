/*
 * Facts about the app itself.
 */
package com.lorvevik.wow.utils;

import android.content.Context;

public class AppUtils {
    public static String getAppName(Context context) {
        // loadLabel resolves the application's label for the current locale; toString flattens any
        // styled label to plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
