/*
 * Reads the last known position, from the GPS provider first and from the network provider only
 * when GPS is off or has none, and keeps its coordinates. The constructor reads once and each
 * getLocation call reads again; canGetLocation tells whether the latest read found a position, and
 * when it didn't the coordinates keep their earlier values, 0 at first.
 */
package company.rb.cekdare;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {

    private final LocationManager locationManager;
    public boolean canGetLocation = false;
    private double latitude, longitude;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    public Location getLocation() {
        Location location = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Missing location permission ends up here, and location stays null.
            e.printStackTrace();
        }
        canGetLocation = location != null;
        if (canGetLocation) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
