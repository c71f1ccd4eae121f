/*
 * Application subclass that resets the shared sessionActive flag to false when the process starts
 * and closes TaskDatabase when it terminates.
 */
package com.pelbefen.tasks.screen;

import unnamed.BaseApplication;
import unnamed.TaskDatabase;

public class MainApplication extends BaseApplication {
    public static boolean sessionActive;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionActive = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        TaskDatabase.close();
    }
}
