package com.pelredor.neo.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelredor.neo.Utils.MLog;

import java.util.List;

/**
 * The position of the device through LocationManager, reported as "lat,lng" text. update()
 * reports the newest last known fix at once, then asks the best enabled provider for one fresh
 * fix and reports that when it comes (on the main thread). When no position can be had (no
 * provider enabled, no location permission) it reports "".
 */
public class Geo {
	public static final String TAG = "Geo";
	private static Geo geo;

	public interface CallBack {
		/** The position as "lat,lng", or "" when none can be had. */
		public void setData(String latLng);
	}

	public static Geo getInstance() {
		if (geo == null) {
			geo = new Geo();
		}
		return geo;
	}

	public void update(final CallBack callBack) {
		Context ctx = Utils.getInstance().getCtx();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			List<String> providers = lm == null ? null : lm.getProviders(true);
			Location last = null;
			if (providers != null) {
				for (String p : providers) {
					Location l = lm.getLastKnownLocation(p);
					if (l != null && (last == null || l.getTime() > last.getTime()))
						last = l;
				}
			}
			if (last != null)
				callBack.setData(format(last));
			String provider = null;
			if (providers != null) {
				// A network fix comes sooner than a satellite one; either serves.
				if (providers.contains(LocationManager.NETWORK_PROVIDER))
					provider = LocationManager.NETWORK_PROVIDER;
				else if (providers.contains(LocationManager.GPS_PROVIDER))
					provider = LocationManager.GPS_PROVIDER;
			}
			if (provider == null) {
				if (last == null)
					callBack.setData("");
				return;
			}
			lm.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					callBack.setData(format(location));
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			MLog.e(TAG, "no location permission: " + e.getMessage());
			callBack.setData("");
		}
	}

	private static String format(Location l) {
		return l.getLatitude() + "," + l.getLongitude();
	}
}
