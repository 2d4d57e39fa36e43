package com.dorvator.solarhub2;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks for one position fix from an enabled provider. A missing provider or permission surfaces as
 * the platform's own exception, thrown to the caller.
 */
public class Locator {
    public interface LocCallback {
        void getLocInfo(Location location);
    }

    /**
     * Calls back once, on the main thread, when the fix comes.
     */
    public static void getLocation(Activity activity, LocCallback callback) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        locationManager.requestSingleUpdate(provider, callback::getLocInfo, Looper.getMainLooper());
    }
}
