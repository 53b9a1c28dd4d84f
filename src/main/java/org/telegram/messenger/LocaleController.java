/*
 * Resolves resource ids through ApplicationLoader's stored context, so both calls fail if the
 * application has not yet run onCreate; formatString hands its arguments to the context's
 * formatting form of getString.
 */
package org.telegram.messenger;

/**
 * The app's string resources.
 */
public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }
}
