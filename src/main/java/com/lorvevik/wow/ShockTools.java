/*
 * Drives the device vibrator for a Unity game from a fragment added to the Unity activity;
 * StartShock plays a pattern and keeps the Vibrator so StopShock or onStop can cancel it.
 */
package com.lorvevik.wow;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class ShockTools extends Fragment {
    private static final String TAG = "ShockTool";
    Vibrator vibrator = null;
    private String gameObjectName;

    /**
     * 对外提供单件
     */
    private static ShockTools Instance;
    public static ShockTools GetInstance(String gameObject) {
        if (Instance == null) {
            Instance = new ShockTools();
            Instance.gameObjectName = gameObject;
            if (UnityPlayer.currentActivity.isDestroyed())
                return null;
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                    .add(Instance, TAG).commitAllowingStateLoss();
        }
        return Instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    /**
     * pattern holds alternating wait and vibrate times in milliseconds; repeat is the index to
     * loop from, or -1 to play once; a null or empty pattern plays nothing.
     */
    public void StartShock(long[] pattern,int repeat) {
        if (!UnityPlayer.currentActivity.isDestroyed()) {
            vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (null != pattern && pattern.length > 0) {
                vibrator.vibrate(pattern, repeat);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any vibration, including a looping one, when the fragment stops with its activity.
        if (vibrator != null)
            vibrator.cancel();
    }

    public void StopShock() {
        if (vibrator != null)
            vibrator.cancel();
    }
}
