// Stand-in for Firebase Instance ID's FirebaseInstanceId (firebase-iid, not served). The token is the one
// last delivered to FirebaseMessagingService (NEW_TOKEN intent from the host or a test); with none
// delivered yet the request fails as it does when the FCM service is unavailable.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String id = UUID.randomUUID().toString();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = token;
        if (current == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return current;
            }
        });
    }

    /** Called by the FirebaseMessagingService stand-in when a token arrives. */
    public void onTokenDelivered(String token) {
        this.token = token;
    }
}
