/*
 * Checks the AndroidUtils clipboard round trip and notification posting under Robolectric. Results
 * are read back from the ClipboardManager and from Robolectric's shadow NotificationManager.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;

import com.miramiracle.apps.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clipboardGivesBackTheCopiedText() throws Exception {
        // getTextFromClipboard takes no context argument, so the test sets
        // UnityPlayer.currentActivity before reading.
        UnityPlayer.currentActivity = activity;
        // Text put on the clipboard directly must be readable too, not only text that
        // copyTextToClipboard wrote.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("data", "code-7"));
        assertEquals("code-7", AndroidUtils.getTextFromClipboard());
        AndroidUtils.copyTextToClipboard(activity, "invite-42");
        assertEquals("invite-42", AndroidUtils.getTextFromClipboard());
    }

    @Test
    public void showNotificationPostsItWithOrWithoutTitle() {
        Bundle params = new Bundle();
        params.putString("userInfo", "gift");
        params.putString("ticker", "New gift");
        params.putString("alertTitle", "Otogi");
        params.putString("alertBody", "A gift is waiting");
        int id = AndroidUtils.showNotification(activity, params);
        ShadowNotificationManager manager = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(1, manager.size());
        Notification notification = manager.getNotification(id);
        assertEquals("Otogi", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("A gift is waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The channel id must come from the app's string resource, and the small icon must be that
        // drawable.
        assertEquals(activity.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals(R.drawable.ic_stat_ic_notification_s, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        // A title of a single space must leave the title out. The test reads the notification
        // under the first id again, so posting the same params must replace it.
        params.putString("alertTitle", " ");
        AndroidUtils.showNotification(activity, params);
        assertNull(manager.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
