/*
 * Obtains a device location from whichever of the GPS and network providers are enabled, with a
 * 20-second fallback. getLocation records both provider states, registers a listener for each
 * enabled provider and starts a one-shot timer. The first fix from either listener cancels the
 * timer and passes the location, both provider flags and the provider name to the caller's
 * LocationResult. If the timer fires first, the caller gets a null location and a null provider
 * instead. Listeners stay registered after a fix, so further fixes keep arriving until
 * stopGettingLocationUpdates is called.
 */
package services.veldeza.pmarket;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {
    /**
     * Fetched on the first getLocation call and reused afterwards; turnOnGPSRequest and
     * stopGettingLocationUpdates need it to be set already.
     */
    LocationManager              lm;
    /**
     * Callback for the current request, replaced on each getLocation call; the fallback timer and
     * both listeners report through it.
     */
    LocationResult               locationResult;
    /**
     * Created anew by each getLocation call; either listener cancels it, which stops the null
     * fallback if it has not run yet.
     */
    Timer                        timer1;
    final String                 TAG                   = "LocationHelper.java";
    /**
     * Both flags keep their value across calls: if isProviderEnabled throws, the flag stays at
     * what the previous call set, or false on the first call.
     */
    boolean                      gps_enabled           = false;
    boolean                      network_enabled       = false;
    LocationListener             locationListenerGps   = new LocationListener() {
                                                           @Override
                                                           public void onLocationChanged(Location location) {
                                                               // Cancelling a Timer that is already cancelled or
                                                               // finished has no further effect, so repeated fixes
                                                               // from either provider only repeat the callback.
                                                               timer1.cancel();
                                                               locationResult.gotLocation(location, gps_enabled,
                                                                       network_enabled, "gps");
                                                           }

                                                           @Override
                                                           public void onProviderDisabled(String provider) {
                                                           }

                                                           @Override
                                                           public void onProviderEnabled(String provider) {
                                                           }

                                                           @Override
                                                           public void onStatusChanged(String provider,
                                                                   int status, Bundle extras) {
                                                           }
                                                       };

    LocationListener             locationListenerNetwork = new LocationListener() {
                                                           @Override
                                                           public void onLocationChanged(Location location) {
                                                               timer1.cancel();
                                                               locationResult.gotLocation(location, gps_enabled,
                                                                       network_enabled, "network");
                                                           }

                                                           @Override
                                                           public void onProviderDisabled(String provider) {
                                                           }

                                                           @Override
                                                           public void onProviderEnabled(String provider) {
                                                           }

                                                           @Override
                                                           public void onStatusChanged(String provider,
                                                                   int status, Bundle extras) {
                                                           }
                                                       };

    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;
        if (gps_enabled) {
            Log.e(TAG, "gps_enabled, requesting updates.");
            // Fixes arrive at most every 60000 ms, with no minimum distance between them.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListenerGps);
        }
        if (network_enabled) {
            Log.e(TAG, "network_enabled, requesting updates.");
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0,
                    locationListenerNetwork);
        }
        // Reached only when at least one provider is enabled; the false return above registers no
        // listener and starts no timer, so the callback never runs for that call.
        timer1 = new Timer();
        // After 20000 ms without a fix, GetLastLocation reports a null location; it runs on the
        // Timer's own background thread, not on the thread that called getLocation.
        timer1.schedule(new GetLastLocation(), 20000);
        return true;
    }

    /**
     * Registers the GPS listener again with the same 60-second interval, without checking whether
     * the provider is enabled; lm must already be set by a getLocation call.
     */
    public void turnOnGPSRequest() {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListenerGps);
    }

    /**
     * Unregisters both listeners but leaves timer1 running, so a pending fallback can still report
     * a null location afterwards.
     */
    public void stopGettingLocationUpdates() {
        try {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads no stored location: it always reports a null location and a null provider, together
     * with the provider flags from the last getLocation call.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            locationResult.gotLocation(null, gps_enabled, network_enabled, null);

        }
    }

    /**
     * Implemented by callers; gotLocation may run several times per request, from a location
     * listener or from the timer thread.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location, final boolean gps_enabled,
                final boolean network_enabled, final String providerUsed);
    }

}
