/*
 * Handles Firebase Cloud Messaging callbacks for the app. Each incoming push becomes a Message,
 * filled from the notification part and from numeric and text keys in the data payload, and is
 * stored through PushMessageDB. When the payload yields a positive header ID and location
 * permission is held, the last known device location is sent with that header and account through
 * APIManager. Pushes with a notification part then show a system notification that opens
 * SplashActivity, and fire a local broadcast so listeners in the app can react. New tokens are
 * saved to preferences and the device is flagged as not registered.
 */
package com.garnelin.kwikpay.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.SplashActivity;
import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.customer.PushMessageDB;
import com.garnelin.kwikpay.models.Message;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Preference key under which the latest FCM token is saved; other code can read the token back
     * through this constant.
     */
    public static final String FBM_TOKEN = "FBM_token";
    /**
     * Action of the local broadcast sent after a push with a notification part; receivers register
     * for this action string.
     */
    public static final String BROADCAST_PUSH_MESSAGE = "FBMS_push_happened";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)  {

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // The message is built even without a notification part, so data-only pushes are still
        // stored, with title, body, time and ID left unset.
        Message message = new Message();

        if (notification != null ) {
            message.MsgTime = remoteMessage.getSentTime();
            message.Title = notification.getTitle();
            message.Body = notification.getBody();
            message.MsgID = remoteMessage.getMessageId();
        }

        if(remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            // Keys are parsed in this order, and one bad number ends the block. For example,
            // accountID "12" with customerID "x" gives AccountID 12 but leaves queue, header and
            // reference unset.
            try {
                if (data.containsKey("accountID")) {
                    message.AccountID = Long.parseLong(data.get("accountID"));
                }
                if (data.containsKey("customerID")) {
                    message.CustomerID = Long.parseLong(data.get("customerID"));
                }
                if (data.containsKey("queueID")) {
                    message.QueueID = Long.parseLong(data.get("queueID"));
                }
                if (data.containsKey("headerID")) {
                    message.HeaderID = Long.parseLong(data.get("headerID"));
                }
                if (data.containsKey("transactionRef")) {
                    message.TxReference = data.get("transactionRef");
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        // Save data
        PushMessageDB db = new PushMessageDB(getApplicationContext(), null);
        // Stored before any location or notification work, so the record exists whatever the later
        // steps do.
        db.addMessage(message);

        // Only a positive header ID leads to location reporting. A push with headerID "57" reaches
        // the lookup, while a missing or unparsable header does not.
        if (message.HeaderID > 0) {

            // notify server with user location, if location permission is granted
            LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if  (mLocationManager != null) {

                // check permissions
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    // check location
                    String locationProvider = mLocationManager.getBestProvider(new Criteria(), false);
                    // This returns a cached fix from the chosen provider, not a fresh reading, and
                    // may be null when the provider has none yet.
                    Location location = mLocationManager.getLastKnownLocation(locationProvider);

                    if (location != null) {
                        // Looper.prepare throws if the thread already has a Looper, so it is only
                        // called when none exists.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        APIManager api = new APIManager(getApplicationContext());
                        api.saveTransactionLocation(message.HeaderID, message.AccountID, location);
                    }
                }
            }
        }

        // notify user with message
        if (notification != null) {
            // Title and body come straight from the notification, not from the stored message.
            sendNotification(notification.getTitle(), notification.getBody());

            // launch Broadcast - push happened
            if (getApplicationContext() != null) {
                // The broadcast carries no extras; receivers learn only that a push arrived.
                Intent intent = new Intent(BROADCAST_PUSH_MESSAGE);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called when FCM issues a new or rotated token for this install.
        Log.i(TAG, "New Token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // store token and mark the device as not yet registered
        Log.i(TAG, "Send Token: " + token);
        AppManager.SaveToPreferences(FBM_TOKEN, token);
        // Clearing the registered flag records that this token has not yet been passed on.
        AppManager.setRegistered(false);
    }

    private void sendNotification(String title, String messageBody) {

        Log.i(TAG, "Send Notification" + title +"\n " + messageBody);

        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are closed rather than
        // a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops other apps from
        // changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.fcm_default_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Lollipop and later get a dedicated notification icon; older versions fall back to the
        // round logo.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_lollipop);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.logo_round);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so repeating this on
            // every notification is harmless.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.fcm_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
