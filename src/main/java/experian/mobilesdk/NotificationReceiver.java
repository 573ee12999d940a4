/*
 * Handles two broadcast actions named after the app's package. The show action carries a Firebase
 * RemoteMessage, whose data map becomes a JSON object and is posted as a system notification. The
 * open action is what that notification fires when tapped, so the show path sets up the open path.
 * The open path records the open through EMSMobileSDK, then starts the app's launch activity
 * flagged as opened from a notification.
 */
package experian.mobilesdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("EMS:NotificationReceive", "Received Notification");
        if (intent.getAction().equals(context.getPackageName() + ".EMS_SHOW_NOTIFICATION")) {
            final Object data = intent.getExtras().get("data");
            if (data != null) {
                // The "data" extra is cast to RemoteMessage, and only its string data map is read.
                RemoteMessage remoteMessage = (RemoteMessage)data;
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                displayNotification(context, jsonObject);
            }
        }
        else if (intent.getAction().equals(context.getPackageName() + ".EMS_OPEN_NOTIFICATION")) {
            // The open is recorded before the launch attempt, so it is counted even when no launch
            // intent is found.
            EMSMobileSDK.Default().pushNotificationRegisterOpen(context, intent);
            try {
                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity.
                if (launch == null) {
                    Log.d("EMS:NotificationReceive", "Unable to find launch intent");
                    return;
                }
                launch.putExtra("EMS_OPEN_FROM_NOTIFICATION", true);

                context.startActivity(launch);
                Log.d("EMS:NotificationReceive", "Leaving Receiver: " + launch.getClass().toString());
            }
            catch(Exception e) {
                Log.d("EMS:NotificationReceive", e.getMessage());
            }
        }
    }

    protected void displayNotification(final Context context, final JSONObject message) {
        final String channelId = context.getString(R.string.default_notification_channel_id);
        final String channelName = context.getString(R.string.default_notification_channel_name);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.notification_icon);
        // Title and body are set only when their keys exist; if reading one throws, an empty
        // string is used instead.
        if (message.has("title")) {
            try {
                builder.setContentTitle(message.getString("title"));
            } catch (JSONException e) {
                builder.setContentTitle("");
            }
        }
        // The body text is kept for reuse as the channel description on Android O and later, and
        // stays empty when there is no body.
        String description = "";
        if (message.has("body")) {
            try {
                description = message.getString("body");
                builder.setContentText(description);
            } catch (JSONException e) {
                builder.setContentText("");
            }
        }
        // From Android O on, implicit broadcasts are not delivered to manifest receivers, so target this class explicitly
        Intent notificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationIntent = new Intent(context, NotificationReceiver.class);
            notificationIntent.setAction(context.getPackageName() + ".EMS_OPEN_NOTIFICATION");
        }
        else {
            notificationIntent = new Intent(context.getPackageName() + ".EMS_OPEN_NOTIFICATION");
        }
        try {
            // ems_open is copied onto the tap intent for the open handler; if the key is missing,
            // the exception is logged and the notification still posts without it.
            notificationIntent.putExtra("ems_open", message.getString("ems_open"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message's.
        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists updates it rather than adding another, so
        // repeating this for each message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        // The fixed tag and id make each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify("EMSNotification", 109011, builder.build());
    }
}
