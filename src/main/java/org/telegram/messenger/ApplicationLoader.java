/*
 * Stores the context in onCreate, so it stays null until the application is created;
 * LocaleController and UserConfig read it and depend on that having happened.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps the application context for the classes that have no other.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
