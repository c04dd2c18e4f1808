/*
 * Supplies GPS fixes from the fused location client as GpsReading objects handed to
 * dispatchReading. getInstance keeps one shared instance. The constructor builds a high-accuracy
 * request whose interval is sampleRate milliseconds, plus a callback that turns each delivered
 * location into a reading. start() checks location permission, dispatches the last known location
 * once, then requests periodic updates, and stop() removes them. The running flag is shared with
 * the callback, which unsubscribes when it finds the provider stopped.
 */
package com.bramerel.positioning.positioning;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class GpsLocationProvider extends DetectorBase {
    public FusedLocationProviderClient locationClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;
    @SuppressLint("StaticFieldLeak")
    public static GpsLocationProvider instance;

    public static GpsLocationProvider getInstance(@NonNull final Context context, int sampleRate) {
        // Once the instance exists it is returned unchanged, and the new context and sampleRate
        // are ignored; the else branch runs only when another thread created the instance between
        // the two checks.
        if (instance == null) {
            synchronized (GpsLocationProvider.class) {
                if (instance == null) {
                    instance = new GpsLocationProvider(context, sampleRate);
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

    public GpsLocationProvider(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        stateType = SensorType.GPS;
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(sampleRate);
        // Integer division: a sampleRate of 1000 gives a fastest interval of 500 ms, and 1 gives
        // 0.
        locationRequest.setFastestInterval(sampleRate / 2);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) {
                    return;
                }
                for (Location location : result.getLocations()) {
                    if (location != null) {
                        // The reading's timestamp is the wall-clock time of delivery, taken when
                        // the callback runs.
                        dispatchReading(GpsReading.builder()
                                .timestamp(System.currentTimeMillis())
                                .withLocation(location)
                                .build());

                    }
                }
                // A batch delivered after stop() is still dispatched, and removes the updates
                // again.
                if (!running) {
                    if (locationClient != null) {
                        locationClient.removeLocationUpdates(locationCallback);
                    }
                }
            }
        };
    }

    @Override
    public void start() {
        running = true;
        // A sampleRate of -1 leaves running true but requests nothing and fires no onStarted.
        if (sampleRate != -1) {
            // Either fine or coarse permission is enough. With neither, no updates are requested
            // and the provider does not start.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                running = false;
                return;
            } else {
                // The last known fix arrives asynchronously and may be null when none is cached;
                // it is dispatched once, independently of the periodic updates.
                locationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    dispatchReading(GpsReading.builder()
                                            .timestamp(System.currentTimeMillis())
                                            .withLocation(location)
                                            .build());
                                }
                            }
                        });

                // Callbacks are delivered on the main Looper, whichever thread starts the provider.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
            // onStarted fires only after updates were requested, because the permission failure
            // path returns before reaching it.
            if (listener != null) {
                listener.onStarted(stateType);
            }
        }
    }

    @Override
    public void stop() {
        running = false;
        // Removal and onStopped happen even if start() never requested updates.
        locationClient.removeLocationUpdates(locationCallback);
        if (listener != null) {
            listener.onStopped(stateType);
        }
    }
}
