/*
 * Receives push tokens and messages. New tokens are saved to the "push" preferences and handed to
 * AndroidPushClient.refresh, and each message becomes a local notification that opens
 * MainActivity.
 */
package app.torsarix.bot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class TorsarixMessagingService extends FirebaseMessagingService {
    static final String CHANNEL = "torsarix_activity";

    @Override
    public void onNewToken(String token) {
        // Stores registrationPending together with the token before refresh is called.
        getSharedPreferences("push", MODE_PRIVATE).edit()
                .putString("token", token).putBoolean("registrationPending", true).apply();
        AndroidPushClient.refresh(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // On API 33 and later, without the notification permission, the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager notifications =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on every message, so it exists even if this runs before
        // MainActivity has created it.
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Torsarix", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        RemoteMessage.Notification display = message.getNotification();
        String key = display == null ? message.getData().get("bodyLocKey")
                : display.getBodyLocalizationKey();
        int resource = 0;
        // Only keys shaped like push_ followed by lowercase letters and underscores, such as
        // push_ticket_reply, are looked up as string resources. getIdentifier gives 0 when no
        // resource matches.
        if (key != null && key.matches("push_[a-z_]+")) {
            resource = getResources().getIdentifier(key, "string", getPackageName());
        }
        // The body falls back from the localized resource, to the notification's own body, to the
        // generic string.
        String body = resource != 0 ? getString(resource)
                : display != null && display.getBody() != null ? display.getBody()
                : getString(R.string.push_generic);
        builder.setSmallIcon(R.drawable.ic_stat_torsarix)
                .setContentTitle(display == null ? "Torsarix" : display.getTitle())
                .setColor(Color.rgb(0, 210, 214)).setContentText(body)
                .setContentIntent(open).setAutoCancel(true);
        String eventId = message.getData().get("eventId");
        // The tag is the eventId, or the message id when there is none, and the notification id is
        // 0. A repeated eventId therefore replaces the earlier notification instead of adding one.
        notifications.notify(eventId == null ? message.getMessageId() : eventId, 0, builder.build());
    }
}
