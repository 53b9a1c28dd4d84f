/*
 * Posts a Runnable to the main looper's queue, so it runs on the UI thread.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtilities {

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
