/*
 * Changes the system bars of Unity's current activity: one entry shows the status bar and hides
 * the navigation bar in sticky immersive mode, and two others make the status bar transparent with
 * dark or light icons. Each entry reads UnityPlayer.currentActivity, returns if it is null, and
 * posts the work to the UI thread, where window changes must run. Both helpers read the decor
 * view's visibility flags and change only the bits they need.
 */
package com.lorvevik.wow;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class NewBarTools {

    private static final String TAG = "MyPlugin3";
    public static Activity toolActivity;

    /**
     * 显示状态栏，导航栏沉浸式隐藏
     */
    public static void SetStatusBarVisibleAndNavBarImmersive() {

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySettings(activity);
            }
        });

    }

    private static void applySettings(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        // 状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 显示状态栏

        // 隐藏导航栏 && 设置沉浸式粘性模式
        int flags = decorView.getSystemUiVisibility();
        Log.d(TAG, "Before: " + Integer.toHexString(flags));
        // Net result: FULLSCREEN off, HIDE_NAVIGATION and IMMERSIVE_STICKY on, and any other
        // existing bits kept.
        flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN; // 清除全屏标志
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 清除沉浸式粘性标志
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // 隐藏导航栏
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 沉浸式粘性模式

        decorView.setSystemUiVisibility(flags);

        Log.d(TAG, "After: " + Integer.toHexString(flags));
    }

    /**
     * 透明状态栏，浅色状态栏模式（图标为暗色）
     */
    public static void SetStatusBarLight() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        Log.w(TAG, "SetStatusBarLight");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyStatusBarTransparent(activity, true);
            }
        });

    }

    /**
     * 透明状态栏，深色状态栏模式（图标为亮色）
     */
    public static void SetStatusBarDark() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        Log.w(TAG, "SetStatusBarDark");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyStatusBarTransparent(activity, false);
            }
        });

    }

    private static void applyStatusBarTransparent(Activity activity, boolean isLight) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        // 状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 显示状态栏
        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // translucent status flag is off, hence these two lines first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置状态栏背景透明
        window.setStatusBarColor(Color.TRANSPARENT);

        // 布局和图标
        int flags = decorView.getSystemUiVisibility();
        // The layout extends under the status bar so content shows through the transparent bar.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; // insets覆盖状态栏
        flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;

        // 设置状态栏图标颜色，仅适用于6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isLight) { // 浅色状态栏，暗色图标
                flags|= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else { // 深色状态栏，亮色图标
                flags&= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        else {
            Log.w(TAG, "Status bar icon color not supported before Android 6.0");
        }

        decorView.setSystemUiVisibility(flags);
        Log.d(TAG, "Transparent status bar applied, isLight=" + isLight);
    }

}
