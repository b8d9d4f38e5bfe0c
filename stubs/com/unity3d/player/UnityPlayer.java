/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity
 * that hosts the game and logs each message the Java side sends to the game, so that what the
 * game would receive can be read from the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
