package com.lanmelix.com.evernote.android.job.util.support;

import android.content.BroadcastReceiver;

/**
 * The base of receivers that start a service to do their work.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
