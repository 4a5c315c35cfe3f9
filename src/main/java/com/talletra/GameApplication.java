/*
 * Starts the UnicomWrapper singleton with this Application when the app process is created.
 */
package com.talletra;

import android.app.Application;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        UnicomWrapper.getInstance().start(this);


    }
}
