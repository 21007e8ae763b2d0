/*
 * Keeps one manager per process on the application context. It adapts each LocalMessageReceiver to
 * a platform BroadcastReceiver registered as not exported, so other applications' broadcasts don't
 * reach it. The map from receiver to adapter lets unregisterReceiver find the platform receiver to
 * remove. Both methods are synchronized because they share that map.
 */
package com.lanmelix.core.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers the application's own broadcasts to {@link LocalMessageReceiver}s.
 */
public class LocalMessagesManager {
    private static LocalMessagesManager instance;
    private final Context context;
    private final Map<LocalMessageReceiver, BroadcastReceiver> registered = new HashMap<>();

    private LocalMessagesManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalMessagesManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMessagesManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(final LocalMessageReceiver receiver, IntentFilter filter) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each intent the platform delivers is wrapped in a new Message before the
                // receiver sees it.
                receiver.onMessageReceived(new LocalMessageReceiver.Message(intent));
            }
        };
        registered.put(receiver, broadcastReceiver);
        context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public synchronized void unregisterReceiver(LocalMessageReceiver receiver) {
        // An unknown or already removed receiver is skipped, not passed to the platform, which
        // throws for receivers it doesn't hold.
        BroadcastReceiver broadcastReceiver = registered.remove(receiver);
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }
}
