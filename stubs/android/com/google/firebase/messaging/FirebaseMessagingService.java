// Stand-in for Firebase Cloud Messaging's service (Google's push service can't be had here): a plain Service whose hooks are handed a RemoteMessage or a new token by whoever plays the push service (a test).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
