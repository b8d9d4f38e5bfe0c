/*
 * The service's way to message the game: hands each message on to UnityPlayer.
 */
package com.lorvevik.wow.Input;

import com.unity3d.player.UnityPlayer;

public class CUnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
