/*
 * Produces satellite snapshots from the legacy GPS status API as a singleton detector. start
 * checks for fine-location permission, then registers a status listener and requests GPS location
 * updates. Each satellite-status event reads the current GpsStatus and dispatches a
 * GpsSatelliteReading. stop removes both registrations and always reports stopped.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;


/**
 * This provider provides GNSS status.
 */
public class GpsStatusProvider extends DetectorBase {
  @SuppressLint("StaticFieldLeak")
  public static GpsStatusProvider instance;
  public final LocationManager locationManager;
  public final GpsStatus.Listener statusListener;
  public final LocationListener locationListener;

  public GpsStatusProvider(Context context, int sampleRate) {
    this.context = context;
    this.sampleRate = sampleRate;
    stateType = SensorType.GpsSatellite;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Status events other than GPS_EVENT_SATELLITE_STATUS, such as the started or first-fix
    // events, produce no reading.
    statusListener = event -> {
      if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
        // Event fired
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        // Passing null makes getGpsStatus allocate a fresh GpsStatus on every event, and its
        // satellites are handed to the reading.
        GpsSatelliteReading reading =
          GpsSatelliteReading.builder()
            .timestamp(System.currentTimeMillis())
            .satellites(gpsStatus.getSatellites())
            .build();

        // Report
        dispatchReading(reading);
      }
    };

    // Every callback here is empty. The listener only exists to be passed to
    // requestLocationUpdates in start, and no location data is read from it.
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {

      }

      @Override
      public void onStatusChanged(String s, int i, Bundle bundle) {

      }

      @Override
      public void onProviderEnabled(String s) {

      }

      @Override
      public void onProviderDisabled(String s) {

      }
    };
  }

  public static GpsStatusProvider getInstance(@NonNull Context context, int sampleRate) {
    if (instance == null) {
      synchronized (GpsStatusProvider.class) {
        if (instance == null) {
          instance = new GpsStatusProvider(context, sampleRate);
        } else {
          instance.sampleRate = sampleRate;
        }
      }
    }
    return instance;
  }

  @Override
  public SensorType getStateType() {
    return stateType;
  }

  @Override
  public void start() {
    running = true;
    // A sample rate of -1 leaves both listeners unregistered and skips onStarted, although running
    // stays true.
    if (sampleRate != -1) {
      // Without fine location permission nothing is registered and the provider does not start.
      if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
        running = false;
        return;
      } else {
        locationManager.addGpsStatusListener(statusListener);
        // sampleRate is passed as the minimum time between updates in milliseconds, with a minimum
        // distance of 1 metre.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
          sampleRate, 1.0f, locationListener);
      }

      if (listener != null) {
        listener.onStarted(stateType);
      }
    }
  }

  @Override
  public void stop() {
    // Both listeners are final and set in the constructor, so these removals run on every stop,
    // even without a prior start, and onStopped is reported either way.
    running = false;
    if (statusListener != null) {
      locationManager.removeGpsStatusListener(statusListener);
    }
    if (locationListener != null) {
      locationManager.removeUpdates(locationListener);
    }
    if (listener != null) {
      listener.onStopped(stateType);
    }
  }
}
