/*
 * Wraps each delivered intent in a Message and calls onMessageReceived. The Message constructor is
 * package-private, so only the messaging package creates messages.
 */
package com.lanmelix.core.messaging;

import android.content.Intent;

/**
 * Receives the messages that {@link LocalMessagesManager} delivers for the filter it was registered with.
 */
public abstract class LocalMessageReceiver {
    public abstract void onMessageReceived(Message message);

    /**
     * A message delivered to a {@link LocalMessageReceiver}.
     */
    public static class Message {
        private final Intent intent;

        Message(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
