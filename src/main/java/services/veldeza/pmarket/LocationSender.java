package services.veldeza.pmarket;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import bd.veldeza.pmarket.bdFunctions;

/**
 * Started by splash. Keeps the params latitude and longitude at the device's last position, as
 * LocationHelper reports it, for the requests that send them.
 */
public class LocationSender extends Service {

	private final LocationHelper locationHelper = new LocationHelper();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationHelper.getLocation(this, new LocationHelper.LocationResult() {
			@Override
			public void gotLocation(Location location, boolean gps_enabled, boolean network_enabled, String providerUsed) {
				if (location != null) {
					bdFunctions oBdFunctions = new bdFunctions();
					oBdFunctions.updateParam("latitude", "" + location.getLatitude(), LocationSender.this);
					oBdFunctions.updateParam("longitude", "" + location.getLongitude(), LocationSender.this);
				}
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationHelper.stopGettingLocationUpdates();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
