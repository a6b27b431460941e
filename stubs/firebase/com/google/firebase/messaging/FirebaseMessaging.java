/*
 * Stand-in for Firebase Messaging, which this plain Maven build can't use: it keeps the topics the
 * app subscribes to in this process. Not Firebase; no message ever arrives through it.
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FirebaseMessaging {
    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Returns nothing here, unlike Firebase's Task; the topic is only kept in this process.
     */
    public void subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) throw new IllegalArgumentException("Invalid topic name: " + topic);
        topics.add(topic);
    }
}
