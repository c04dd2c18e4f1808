/*
 * Turns game-rotation-vector sensor events into PoseEstimate readings as a singleton detector.
 * start registers the listener at game rate and resets the sample counter. Each matching event is
 * converted into the shared rotation quaternion, and emitReading dispatches only every
 * sampleRate-th event.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * This sensor provider provides sensor rotation vector. By default, only 4 values without
 * accuracy will be encapsulated to Rotation Reading instance.
 */
public class RotationVectorProvider extends DetectorBase {

  @SuppressLint("StaticFieldLeak")
  public static RotationVectorProvider instance;

  /**
   * Overwritten by every event. emitReading clones it before flipping the sign of W, so emitting
   * never alters this stored value.
   */
  public final Quaternion rotation = new Quaternion();

  public final List<Sensor> sensors = new ArrayList<>();
  public final SensorManager sensorManager;

  public final SensorEventListener sensorListener;

  public int sampleCount = 0;
  public int sourceId;

  public RotationVectorProvider(Context context, int sampleRate) {
    this.context = context;
    this.sampleRate = sampleRate;
    stateType = SensorType.GameRotationVector;

    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR));

    sensorListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        // Events whose sensor type differs from stateType's code are ignored.
        if (event.sensor.getType() == stateType.getCode()) {
          float[] r = new float[4];
          // getQuaternionFromVector writes the scalar part first (w, x, y, z). set then receives
          // the three vector parts followed by the negated scalar.
          SensorManager.getQuaternionFromVector(r, event.values);
          rotation.set(r[1], r[2], r[3], -r[0]);
          emitReading(rotation);
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore
      }
    };
  }

  public static RotationVectorProvider getInstance(@NonNull Context context, int sampleRate) {
    if (instance == null) {
      synchronized (RotationVectorProvider.class) {
        if (instance == null) {
          instance = new RotationVectorProvider(context, sampleRate);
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
    // A sample rate of -1 skips registration and onStarted, while running still becomes true.
    if (sampleRate != -1) {
      for (Sensor sensor : sensors) {
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        sampleCount = 0;
      }
      if (listener != null) {
        listener.onStarted(stateType);
      }
    }
  }

  @Override
  public void stop() {
    running = false;
    for (Sensor sensor : sensors) {
      sensorManager.unregisterListener(sensorListener, sensor);
    }
    if (listener != null) {
      listener.onStopped(stateType);
    }
  }

  public final void emitReading(Quaternion rotation) {
    // sampleRate acts as an event divisor, not a rate in Hz. With 3, events 0, 3 and 6 are emitted
    // and events 1, 2, 4 and 5 are dropped; with 1, every event passes. The counter grows on every
    // event, whether or not it is dispatched.
    if (sampleRate == 1 || sampleCount % sampleRate == 0) {
      Quaternion quaternion = rotation.clone();
      quaternion.setW(-quaternion.getW());

      PoseEstimate rotationChange = PoseEstimate.builder()
        .timestamp(System.currentTimeMillis())
        .values(quaternion.getValues())
        .sourceId(sourceId)
        .build();

      dispatchReading(rotationChange);
    }
    sampleCount++;
  }

}
