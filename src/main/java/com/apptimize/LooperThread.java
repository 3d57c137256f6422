/*
 * Runs an Android Looper on its own dedicated thread so that other code can post work to it.
 * create() starts the thread and blocks until run() has prepared the Looper and stored it, so
 * getLooper() on the returned object already has a value. The looper field is written by the new
 * thread and read by the creating thread, and the readyLatch hand-off orders that write before the
 * read.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A thread that runs its own Looper.
 */
public class LooperThread extends Thread
{
    /**
     * Filled once at class load: each character is XORed with a key picked by its position modulo
     * 5, and the result is interned. Entry 1 names the thread and entry 0 prefixes the debug
     * message.
     */
    private static final String[] strings;
    static {
        String[] decode = new String[2];
        String[] encoded = { "", "" };
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++)
            {
                int key;
                switch (charIndex % 5)
                {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 87;
                        break;
                    default:
                        key = 40;
                }
                chars[charIndex] = ((char)(chars[charIndex] ^ (char) key));
            }
            decode[index] = new String(chars).intern();
        }
        strings = decode;
    }

    private static final String TAG =
            LooperThread.class.getSimpleName();

    /**
     * Counted down exactly once, by run(), after looper has been assigned, so a thread that
     * returns from await() sees the stored value.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    private Looper looper;

    public static LooperThread create()
    {
        LooperThread looperThread = new LooperThread();
        looperThread.startAndWait();
        return looperThread;
    }

    private LooperThread()
    {
        super(strings[1]);
    }

    public Looper getLooper()
    {
        return looper;
    }

    private void startAndWait()
    {
        start();
        boolean interrupted = false;
        // An interrupt makes await() throw, and the loop then waits again instead of returning
        // without a Looper, so create() keeps blocking until the new thread is ready.
        while (looper == null)
        {
            try
            {
                readyLatch.await();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        // The interrupt swallowed during the wait is set again on the calling thread so that its
        // own code can still respond to it.
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
        Log2.debug(TAG, strings[0] + looper);
    }

    @Override
    public void run()
    {
        // Looper.myLooper() only returns a value after prepare() has run on this thread, and the
        // latch must be released before loop(), because loop() blocks for as long as the thread
        // lives.
        Looper.prepare();
        looper = Looper.myLooper();
        readyLatch.countDown();
        Looper.loop();
    }
}
