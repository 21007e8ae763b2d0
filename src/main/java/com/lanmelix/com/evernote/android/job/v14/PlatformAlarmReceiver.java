/*
 * Turns an alarm broadcast into a service start: createIntent builds an intent for this receiver
 * carrying a job id, and onReceive reads that id back and starts PlatformAlarmService with it. The
 * extra's key is produced by decryptString, called with the same arguments on both sides, so
 * writer and reader use equal keys. Every method also rewrites the shared static counters
 * flowCounter and flowSeed.
 */
package com.lanmelix.com.evernote.android.job.v14;

import android.content.Context;
import android.content.Intent;

import com.cipher.mix.CharMixer;
import com.lanmelix.com.evernote.android.job.util.support.WakefulBroadcastReceiver;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;

public class PlatformAlarmReceiver extends WakefulBroadcastReceiver {

    static final String EXTRA_JOB_ID = "";

    /**
     * Both counters are taken modulo 128 on each update, so they stay within 0 to 127.
     */
    private static int flowCounter;
    private static int flowSeed;
    private static char outputMask;
    private static final ILogger logger;

    static {
        flowCounter = 0;
        flowSeed = 1;
        outputMask = '\uab95';
        logger = new Logger(decryptString("", -481259179, '\0', "\0\0\0\0", "\0\0\0\0").intern());
        int i = flowSeed + 83;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            // opaque branch: fails with a NullPointerException
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Both seeds are copied to arrays and then indexed up to 3, so each needs at least four
     * characters. Each output char is the input char XORed with one key char and outputMask, after
     * CharMixer.mix has updated the key and state for that index.
     */
    private static String decryptString(String input, int offset, char keyMask, String stateSeed, String keySeed) {
        int i1 = flowSeed + 115;
        flowCounter = i1 % 128;
        char[] keyChars = keySeed != null ? keySeed.toCharArray() : null;
        char[] stateChars;
        if (stateSeed != null) {
            int i2 = flowCounter + 119;
            flowSeed = i2 % 128;
            stateChars = stateSeed.toCharArray();
            if (i2 % 2 == 0) {
                // opaque branch: fails with a NullPointerException
                ((PlatformAlarmReceiver) null).superHashCode();
            }
        } else {
            stateChars = null;
        }
        char[] inputChars = input != null ? input.toCharArray() : null;
        char[] key = keyChars.clone();
        char[] state = stateChars.clone();
        key[0] = (char) (key[0] ^ keyMask);
        state[2] = (char) (state[2] + (char) offset);
        char[] output = new char[inputChars.length];
        for (int i2 = 0; i2 < inputChars.length; i2++) {
            CharMixer.mix(key, state, i2);
            // Picks the key slot one behind the index, so index 0 reads key[3] and index 1 reads
            // key[0].
            int i3 = (i2 + 3) % 4;
            output[i2] = (char) (inputChars[i2] ^ key[i3] ^ outputMask);
        }
        String result = new String(output);
        int i3 = flowCounter + 119;
        flowSeed = i3 % 128;
        if (i3 % 2 == 0) {
            // opaque branch: fails with a NullPointerException
            int length = ((Object[]) null).length;
        }
        return result;
    }

    static Intent createIntent(Context context, int jobId) {
        Intent intent = new Intent(context, PlatformAlarmReceiver.class).putExtra(decryptString("", 0, '\0', "\0\0\0\0", "\0\0\0\0").intern(), jobId);
        int i = flowSeed + 75;
        flowCounter = i % 128;
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int i = flowSeed + 81;
        flowCounter = i % 128;
        // A null intent or one without the extra starts nothing; only the counters change.
        if (intent != null && intent.hasExtra(decryptString("", 0, '\0', "\0\0\0\0", "\0\0\0\0").intern())) {
            // The -1 default is used only if the stored extra cannot be read as an int.
            context.startService(PlatformAlarmService.createIntent(context, intent.getIntExtra(decryptString("", 0, '\0', "\0\0\0\0", "\0\0\0\0").intern(), -1)));
        } else {
            int i1 = flowCounter + 117;
            flowSeed = i1 % 128;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
