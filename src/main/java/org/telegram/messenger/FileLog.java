/*
 * Writes a throwable, with its stack trace, to the Android log under the tag FileLog.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    public static void e(Throwable e) {
        Log.e("FileLog", e.toString(), e);
    }
}
