// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not served).
// The host or a test delivers what FCM would by starting the service with FCM's intents:
// action com.google.android.c2dm.intent.RECEIVE with the message extras (see RemoteMessage),
// or com.google.firebase.messaging.NEW_TOKEN with extra "token".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra("token");
            FirebaseInstanceId.getInstance().onTokenDelivered(token);
            onNewToken(token);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String type = extras.getString("message_type", "gcm");
            if ("deleted_messages".equals(type)) {
                onDeletedMessages();
            } else if ("gcm".equals(type)) {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
