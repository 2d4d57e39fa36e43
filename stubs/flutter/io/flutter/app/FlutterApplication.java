// Stand-in for Flutter's embedding, which no registry here serves: only what this app calls.
package io.flutter.app;

import android.app.Application;

/**
 * The Application that a Flutter app extends.
 */
public class FlutterApplication extends Application {
}
