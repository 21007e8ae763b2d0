package com.lanmelix.core.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Delivers the application's own broadcasts to {@link LocalMessageReceiver}s.
 */
public class LocalMessagesManager {
    private static LocalMessagesManager instance;
    private final Context context;

    private LocalMessagesManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalMessagesManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMessagesManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(final LocalMessageReceiver receiver, IntentFilter filter) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onMessageReceived(new LocalMessageReceiver.Message(intent));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
