// Stand-in for the class that Flutter's tool generates from the app's plugin list.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * No plugin list is in this project, so no plugin is registered.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        Log.i("GeneratedPluginRegistrant", "no plugins to register");
    }
}
