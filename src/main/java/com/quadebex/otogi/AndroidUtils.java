/*
 * Static helpers for the Android side: Unity messaging state, a character XOR transform, clipboard
 * access and local notifications. While the data map is set, the first setUnityGoName call
 * forwards it as JSON to the named Unity object as OnTokenUpdated, and tokenUploaded blocks later
 * sends. The clipboard manager is cached in a static field filled by whichever clipboard method
 * runs first. Notifications can be built from explicit strings or from a Bundle; tapping one fires
 * an intent whose action is derived from the package name.
 */
package com.quadebex.otogi;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.miramiracle.apps.R;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public class AndroidUtils {
    public final static String TAG = "Otogi";
    /**
     * Name of the Unity game object that receives messages; null until setUnityGoName is called
     * and after unSetUnityGoName.
     */
    private static String unityGoName = null;

    public static String getUnityGoName() {
        return AndroidUtils.unityGoName;
    }

    public static void setUnityGoName(String unityGoName) {
        AndroidUtils.unityGoName = unityGoName;
        // Sends only once: tokenUploaded stays true afterwards, even if the name is unset and then
        // set again.
        if (AndroidUtils.data != null && !tokenUploaded) {
            JSONObject jAndroidUtilsData = new JSONObject(AndroidUtils.data);
            String stringifiedData = jAndroidUtilsData.toString();
            UnityPlayer.UnitySendMessage(AndroidUtils.unityGoName, "OnTokenUpdated", stringifiedData);
            tokenUploaded = true;
        }
    }

    public static void unSetUnityGoName() {
        AndroidUtils.unityGoName = null;
    }

    private static Map<String, Object> data = null;

    /**
     * Becomes true after the first OnTokenUpdated send.
     */
    private static boolean tokenUploaded = false;

    private static boolean tokenCallbackInited = false;


    /**
     * XORs each UTF-16 char with the low 16 bits of key, e.g. 'A' (65) with key 3 gives 'B' (66);
     * applying the same key twice restores the input.
     */
    static String stringTransform(String src, int key) {
        char[] core = src.toCharArray();
        for (int x = 0; x < core.length; x++) {
            core[x] = (char) (core[x] ^ key);
        }

        return String.valueOf(core);
    }

    public static ClipboardManager clipboard = null;

    public static void copyTextToClipboard(final Activity activity, final String text) throws Exception {
        // The copy is posted to the UI thread, so it happens after this returns, and exceptions
        // thrown inside the posted work do not reach the caller.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", text);
                AndroidUtils.clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Returns the literal string "null", not a null reference, when there is no clip or the clip
     * is not plain text; otherwise it returns the first item's text.
     */
    public static String getTextFromClipboard() {
        if (null == AndroidUtils.clipboard) {
            AndroidUtils.clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
        }
        if (null == AndroidUtils.clipboard || !AndroidUtils.clipboard.hasPrimaryClip()) {
            return "null";
        } else if (!AndroidUtils.clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
            return "null";
        } else {
            ClipData.Item item = AndroidUtils.clipboard.getPrimaryClip().getItemAt(0);
            return item.getText().toString();
        }
    }

    public static int showNotification(Context context, String userInfo, String ticker, String alertTitle, String alertBody, int notificationId) {
        // The action is the package name plus ".NOTIFICATION" and the intent is limited to this
        // package, e.g. package a.b yields action a.b.NOTIFICATION.
        Intent notifyIntent = new Intent(context.getPackageName() + ".NOTIFICATION");
        notifyIntent.setPackage(context.getPackageName());
        if (!isEmptyOrWhitespace(userInfo)) {
            Bundle intentData = new Bundle();
            intentData.putString("userInfo", userInfo);
            notifyIntent.putExtras(intentData);
        }
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = null;
        String channelId = context.getString(R.string.notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setAutoCancel(true);
        if (!isEmptyOrWhitespace(ticker)) {
            builder.setTicker(ticker);
        } else {
            Log.d(TAG, "ticker is not set in local notification");
        }
        int resID;
        if (!isEmptyOrWhitespace(alertTitle)) {
            builder.setContentTitle(alertTitle);
        } else {
            Log.e(TAG, "title is not set in local notification");
        }

        if (!isEmptyOrWhitespace(alertBody)) {
            builder.setContentText(alertBody);
            // The body doubles as the ticker when no ticker was given.
            if (isEmptyOrWhitespace(ticker)) {
                builder.setTicker(alertBody);
            }
        } else {
            Log.e(TAG, "content is not set in local notification");
        }
        // The small icon is looked up by name at run time; getIdentifier returns 0 when no such
        // drawable exists.
        resID = context.getResources().getIdentifier("ic_stat_ic_notification_s", "drawable", context.getPackageName());
        builder.setSmallIcon(resID);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_ic_notification));
        // The notification id is the request code, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when an id is reused.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, notifyIntent, intentFlags));
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id also serves as its visible name; creating a channel that already
                // exists does not add a second one.
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }
            nm.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the id it was given, whether or not posting succeeded.
        return notificationId;
    }

    /**
     * A missing string key becomes null, and the id defaults to 0 when its key is absent.
     */
    public static int showNotification(Context context, Bundle params) {
        String userInfo = params.containsKey("userInfo") ? params.getString("userInfo") : null;
        String ticker = params.containsKey("ticker") ? params.getString("ticker") : null;
        String alertTitle = params.containsKey("alertTitle") ? params.getString("alertTitle") : null;
        String alertBody = params.containsKey("alertBody") ? params.getString("alertBody") : null;
        int notificationId = params.containsKey("") ? params.getInt("") : 0;

        return showNotification(context, userInfo, ticker, alertTitle, alertBody, notificationId);
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    public static boolean isEmptyOrWhitespace(String text) {
        return text == null || text.trim().isEmpty();
    }

    // Suppress constructor
    private AndroidUtils() {
    }
}
