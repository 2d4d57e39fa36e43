/*
 * Application subclass whose startup only runs the FlutterApplication setup.
 */
package com.dorvator.solarhub2;

import io.flutter.app.FlutterApplication;

public class MainApplication extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
