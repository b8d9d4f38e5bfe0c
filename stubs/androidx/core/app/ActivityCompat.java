/*
 * Stand-in for androidx.core's ActivityCompat (not served here): the members the app calls,
 * answered by the platform.
 */
package androidx.core.app;

import android.app.Activity;
import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
