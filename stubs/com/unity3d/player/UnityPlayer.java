// Stand-in for the Unity engine's UnityPlayer: Unity is not here, so each message it would receive is logged (tag "Unity").
// Unity sets currentActivity; here a test does.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
