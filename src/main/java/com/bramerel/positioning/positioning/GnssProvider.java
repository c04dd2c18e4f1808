/*
 * Wraps the platform's raw GNSS measurement callback as a singleton detector. The constructor
 * builds the callback once, start registers it with the location manager, and stop unregisters it.
 * Each received event becomes a timestamped GnssReading that is passed to dispatchReading. Below
 * API level 24 (N) no callback exists, so start and stop only toggle the running flag and never
 * notify the listener.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;

/**
 * This provider provides GNSS raw measurements.
 */
public class GnssProvider extends DetectorBase {

  @SuppressLint("StaticFieldLeak")
  public static GnssProvider instance;

  @RequiresApi(api = Build.VERSION_CODES.N)
  public GnssMeasurementsEvent.Callback callback;
  public final LocationManager locationManager;

  public GnssProvider(Context context, int sampleRate) {
    this.context = context;
    this.sampleRate = sampleRate;
    stateType = SensorType.Gnss;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    createCallback();
  }

  /**
   * Double-checked creation. If an instance already exists at the first null check, it is returned
   * with its original context and sample rate unchanged.
   */
  public static GnssProvider getInstance(@NonNull Context context, int sampleRate) {
    if (instance == null) {
      synchronized (GnssProvider.class) {
        if (instance == null) {
          instance = new GnssProvider(context, sampleRate);
        } else {
          instance.sampleRate = sampleRate;
        }
      }
    }
    return instance;
  }

  @Override
  public SensorType getStateType() {
    return SensorType.Gnss;
  }

  @Override
  public void start() {
    running = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locationManager.registerGnssMeasurementsCallback(callback);
      if (listener != null) {
        listener.onStarted(stateType);
      }
    }
  }

  @Override
  public void stop() {
    running = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locationManager.unregisterGnssMeasurementsCallback(callback);
      if (listener != null) {
        listener.onStopped(stateType);
      }
    }
  }

  /**
   * The constructor calls this. Below API level 24 it leaves callback null, and start and stop
   * then skip every use of it.
   */
  public final void createCallback() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Measurements are copied into a new list. The reading is stamped with wall-clock
      // milliseconds at delivery, not with the event's own clock.
      callback = new GnssMeasurementsEvent.Callback() {
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
          // Event fired
          GnssReading reading = GnssReading.newBuilder()
            .timestamp(System.currentTimeMillis())
            .setGnssMeasurements(new ArrayList<>(event.getMeasurements()))
            .build();

          // Dispatch
          dispatchReading(reading);
        }

      };
    }
  }

}
