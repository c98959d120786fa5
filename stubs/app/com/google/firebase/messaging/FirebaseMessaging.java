// Stand-in for Firebase Cloud Messaging (it needs Google's servers for tokens and topics), written from the app's calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /** Made once, at the first getInstance, and kept while the app lives. */
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = Collections.synchronizedSet(new HashSet<>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The token here is made at once, so there is nothing to turn on or off. */
    public void setAutoInitEnabled(boolean enable) {
    }

    /** The topics subscribed to now. */
    public Set<String> getTopics() {
        return topics;
    }
}
