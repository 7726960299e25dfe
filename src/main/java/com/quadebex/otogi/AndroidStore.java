/*
 * Abstract base for the store plug-ins: it keeps the player id given to startup and turns results
 * into messages for Unity. Every message goes through sendUnityMessage, which turns a string map
 * into a JSON object and sends it to the game object named in AndroidUtils. The error and cancel
 * helpers only fill in the keys Unity reads (errorCode, errorMessage, itemCode, requestId). All
 * logging goes under AndroidUtils.TAG.
 */
package com.quadebex.otogi;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AndroidStore {
    /**
     * Null until startup runs, so getPlayerId returns null before then.
     */
    private String mPlayerId;

    public void startup(final String playerId) {
        this.mPlayerId = playerId;
    }

    public String getPlayerId() {
        return this.mPlayerId;
    }

    protected void logDebug(String message) {
        Log.d(AndroidUtils.TAG, message);
    }

    protected void logWarn(String message) {
        Log.w(AndroidUtils.TAG, message);
    }

    protected void logError(String message) {
        Log.e(AndroidUtils.TAG, message);
    }

    protected void logError(String message, Throwable throwable) {
        Log.e(AndroidUtils.TAG, message, throwable);
    }

    protected void sendUnityMessage(String methodName, Map<String, String> params) {
        // Each map entry becomes a string field, e.g.
        // {"errorCode":"FailedToRestore","errorMessage":"..."}. The game object name is read on
        // every call, so a later setUnityGoName applies from the next message on.
        UnityPlayer.UnitySendMessage(AndroidUtils.getUnityGoName(), methodName, new JSONObject(params).toString());
    }

    protected void sendUnityErrorMessage(String methodName, String errorCode, String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("errorCode", errorCode);
        params.put("errorMessage", errorMessage);
        sendUnityMessage(methodName, params);
    }

    protected void sendPurchaseErrorMessage(String itemCode, String errorCode, String errorMessage) {
        sendPurchaseErrorMessage(itemCode, null, errorCode, errorMessage);
    }

    protected void sendPurchaseErrorMessage(String itemCode, String requestId, String errorCode, String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("itemCode", itemCode);
        // A null requestId leaves the key out, so Unity gets no requestId field rather than a null
        // one.
        if (requestId != null) {
            params.put("requestId", requestId);
        }
        params.put("errorCode", errorCode);
        params.put("errorMessage", errorMessage);
        sendUnityMessage("OnPurchaseError", params);
    }

    protected void sendPurchaseCancelMessage(String requestId, String itemCode) {
        Map<String, String> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("itemCode", itemCode);
        sendUnityMessage("OnPurchaseCancelled", params);
    }
}
