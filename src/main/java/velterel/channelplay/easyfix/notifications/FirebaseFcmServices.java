/*
 * Receives Firebase push messages and turns each into a system notification that opens
 * LoginActivity. onMessageReceived takes the "notification" data entry, and handleMessage parses
 * its title and text from JSON. It then bumps the shared counter and builds a PendingIntent
 * carrying the raw text, and showNotification posts it with a custom sound and vibration. On
 * Android O and later it vibrates directly and registers a channel; older versions put sound,
 * vibration and lights on the notification itself.
 */
package velterel.channelplay.easyfix.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.easyfix.partners.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.LoginActivity;

/**
 * An {@link FirebaseMessagingService} subclass because it starts up
 * any time a message is received.
 */

public class FirebaseFcmServices extends FirebaseMessagingService {

    /**
     * Static counter used as both the PendingIntent request code and the notification id, so each
     * message gets its own notification and intent instead of replacing the last; the first
     * message uses 1.
     */
    private static int notificationId = 0;

    /**
     * Creates PendingIntent that opens LoginActivity with the received message when the user clicks the notification.
     *
     * @param msg The received message
     */
    private PendingIntent createPendingIntent(String msg) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("notificationResponse",msg);
        // FLAG_UPDATE_CURRENT means a repeated request code reuses the existing PendingIntent but
        // replaces its extras with this message.
        return PendingIntent.getActivity(this, notificationId,
                loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Handles the content of the message  (real-time push notifications only)
     *
     * @param message The received push message
     */
    private void handleMessage(String message) {
        // Empty defaults mean a body that fails to parse still posts a notification, with a blank
        // title or text.
        String title = "", msgContent = "";
        try {
            JSONObject json = new JSONObject(message);
            title = json.getString("title");
            msgContent = json.getString("message");
            // The value is dropped, but a missing or non-integer "type" throws only after the
            // title and text are set, so they still show.
            json.getInt("type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Incremented before createPendingIntent so the intent's request code and the notification
        // id match.
        notificationId++;
        showNotification(msgContent, createPendingIntent(message), title);
    }

    /**
     * Shows a system-wide push notification.
     *
     * @param message The message (required)
     * @param title   The title (optional)
     */
    private void showNotification(String message, PendingIntent pIntent, String title) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Set the vibration pattern of the device when a notification is shown
        long[] pattern = {500, 1500, 1000, 2000, 1000, 2500, 1000, 3000};
        // Points at a raw resource bundled with the app; the same Uri goes on the channel on O and
        // later, or on the notification on older versions.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.dj495);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Waveform timings alternate off and on in milliseconds, starting with off: 500 off,
            // then 1500 on, and so on, 12500 ms in all. The -1 plays the pattern once without
            // repeating.
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
            String CHANNEL_ID = "channel_id";// The id of the channel.
            CharSequence name = "Job Updates";// The user-visible name of the channel.

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);


            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel;

            notificationBuilder.setSmallIcon(R.mipmap.easyfix);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.easyfix));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pIntent);



                // Android applies sound, lights and importance only when a channel is first
                // created; later calls with this id leave those settings unchanged.
                mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.setSound(sound,attributes);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(mChannel);


            NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle(notificationBuilder);
            bigtext.bigText(message);
            notificationBuilder.setStyle(bigtext);


                mNotificationManager.notify(notificationId, notificationBuilder.build());


        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_id");
            notificationBuilder.setSmallIcon(R.mipmap.easyfix);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.easyfix));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pIntent);

            // Below O there are no channels, so vibration, lights and sound are set on each
            // notification.
            notificationBuilder.setVibrate(pattern);
            notificationBuilder.setLights(Color.RED, 3000, 3000);
            notificationBuilder.setSound(sound);

            NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle(notificationBuilder);
            bigtext.bigText(message);
            notificationBuilder.setStyle(bigtext);
            Notification notif = notificationBuilder.build();

            // Makes the notification dismiss itself when tapped.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(notificationId, notif);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        // Only the "notification" key of the data payload is read; it is expected to hold the JSON
        // text that handleMessage parses.
        handleMessage(data.get("notification"));
    }

    @Override
    public void onNewToken(String token) {
        // The new token is not passed along; RegistrationIntentService fetches the current token
        // itself.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
