/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message id, its data and an optional
 * display notification.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public static final class Notification {
        private final String title;
        private final String body;
        private final String bodyLocalizationKey;

        public Notification(String title, String body, String bodyLocalizationKey) {
            this.title = title;
            this.body = body;
            this.bodyLocalizationKey = bodyLocalizationKey;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }
    }
}
