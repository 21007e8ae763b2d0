/*
 * Lets threads block and wake through one private monitor object. doWait parks the caller on it,
 * with or without a timeout, and doNotify wakes a single waiter. A notify is not remembered, so a
 * doNotify made before a thread reaches doWait wakes nobody.
 */
package com.lanmelix.core.async;

import com.strings.cipher.BlockCipher;
import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.log.Logger;

/**
 * Wait/notify helper built on a private monitor.
 */

public class SynchronizeSemaphore implements ISynchronized
{
	//region members
	private static int[] cipherKey = new int[]{};

	/**
	 * Kept private so no outside code can synchronize or notify on it and steal a wakeup.
	 */
	private final Object monitor = new Object();

	static
	{
		new Logger();
	}

    //endregion

    // decodes a string stored as pairs of ints, each pair holding four encrypted chars
    private static String decodeString(int[] encoded, int length)
    {
        char[] block = new char[4];
        // Each int holds two 16-bit chars, high half first, so the output has twice as many slots
        // as ints; length then trims it.
        char[] decoded = new char[encoded.length << 1];
        int[] key = cipherKey.clone();
        for (int index = 0; index < encoded.length; index += 2)
        {
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            block[2] = (char) (encoded[index + 1] >> 16);
            block[3] = (char) encoded[index + 1];
            BlockCipher.decrypt(block, key, false);
            decoded[index << 1] = block[0];
            decoded[(index << 1) + 1] = block[1];
            decoded[(index << 1) + 2] = block[2];
            decoded[(index << 1) + 3] = block[3];
        }
        return new String(decoded, 0, length);
    }

    //region method impl


    @Override
    public void doNotify()
    {
        synchronized(monitor)
        {
            monitor.notify();
        }
    }

    @Override
    public void doWait()
    {
        synchronized(monitor)
        {
            try
            {
            	monitor.wait();
            }
            catch (InterruptedException e)
            {
                // wait() clears the interrupt flag when it throws, so it is set again here for
                // callers to see; the method then returns without waiting further.
                Thread.currentThread().interrupt();
                CaughtExceptionManager.handleException(e);
                decodeString(new int[12], 23).intern();
            }
        }
    }

    @Override
    public void doWait(long timeoutMilli)
    {
        synchronized(monitor)
        {
            try
            {
            	// As with Object.wait, a timeout of zero waits without limit and a negative one
            	// throws IllegalArgumentException.
            	monitor.wait(timeoutMilli);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                CaughtExceptionManager.handleException(e);
                decodeString(new int[14], 28).intern();
            }
        }
    }
    //endregion
}
