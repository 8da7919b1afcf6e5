// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging, not served):
// a message read from the extras bundle FCM delivers (data keys, "from", google.* and gcm.n.* keys).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    /** Payload entries: every key but FCM's own (google.*, gcm.*, from, message_type, collapse_key). */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        if (value instanceof Long) return (Long) value;
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0L;
    }

    /** Delivered priority: "high" → PRIORITY_HIGH, "normal" → PRIORITY_NORMAL. */
    public int getPriority() {
        String value = bundle.getString("google.delivered_priority");
        if (value == null) {
            value = "1".equals(bundle.getString("google.priority_reduced")) ? "normal" : bundle.getString("google.priority");
        }
        return toPriority(value);
    }

    public int getOriginalPriority() {
        String value = bundle.getString("google.original_priority");
        return toPriority(value != null ? value : bundle.getString("google.priority"));
    }

    private static int toPriority(String value) {
        if ("high".equals(value)) return PRIORITY_HIGH;
        if ("normal".equals(value)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }

    /** The notification part, present when the message was sent with one (gcm.n.e = 1). */
    public Notification getNotification() {
        if ("1".equals(param("e"))) return new Notification(param("title"), param("body"));
        return null;
    }

    private String param(String key) {
        String value = bundle.getString("gcm.n." + key);
        return value != null ? value : bundle.getString("gcm.notification." + key);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
