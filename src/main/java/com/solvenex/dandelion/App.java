/*
 * Asks the location service for one fix, reverse-geocodes it into a CityLocation and keeps that on
 * the application object, where readers check isLocationSuccess before reading cityLocation. The
 * optional listener gets the raw Location only after both fields are set.
 */
package com.solvenex.dandelion;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class App extends Application {
    /** 已安装的 versionCode，由 MainActivity 设置 */
    public static int appVersion;
    /**
     * Becomes true with the first stored fix and is never set back to false in this class.
     */
    public boolean isLocationSuccess;
    public CityLocation cityLocation;

    /** 定位一次：成功后填写 cityLocation，并交给 listener（可为 null） */
    public void startLocation(final LocationListener listener) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null Looper delivers the callback on the calling thread's looper, so call this from a
        // thread that has one.
        manager.requestSingleUpdate(new Criteria(), new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                CityLocation city = new CityLocation();
                city.latitude = location.getLatitude();
                city.longitude = location.getLongitude();
                try {
                    // Asks for one address at most; on an I/O error, or when no address comes
                    // back, the fix keeps only its coordinates.
                    List<Address> addresses = new Geocoder(App.this).getFromLocation(city.latitude, city.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        city.cityName = addresses.get(0).getLocality();
                        city.cityCode = addresses.get(0).getPostalCode();
                    }
                } catch (IOException e) {
                    Log.e("startLocation", "geocoder", e);
                }
                cityLocation = city;
                isLocationSuccess = true;
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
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
        }, null);
    }
}
