// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service can't be had here): a push with an optional notification and data, made with its Builder.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String messageId;
    private final long sentTime;
    private final Notification notification;
    private final Map<String, String> data;

    private RemoteMessage(Builder builder) {
        this.messageId = builder.messageId;
        this.sentTime = System.currentTimeMillis();
        this.notification = builder.notification;
        this.data = new HashMap<>(builder.data);
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * When the message was built, in ms since the epoch.
     */
    public long getSentTime() {
        return sentTime;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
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

    public static class Builder {
        private String messageId;
        private Notification notification;
        private final Map<String, String> data = new HashMap<>();

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setNotification(String title, String body) {
            this.notification = new Notification(title, body);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
