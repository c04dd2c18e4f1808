package com.bramerel.positioning.positioning.api;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sensor accuracy levels
 */
@Retention(RetentionPolicy.SOURCE)
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public @interface SensorAccuracy {

    /**
     * Sensor accuracy is not reliable
     */
    int SENSOR_UNRELIABLE = 0;

    /**
     * Sensor accuracy is low
     */
    int SENSOR_ACCURACY_LOW = 1;

    /**
     * Sensor accuracy is medium
     */
    int SENSOR_ACCURACY_MEDIUM = 2;

    /**
     * Sensor accuracy is high
     */
    int SENSOR_ACCURACY_HIGH = 3;

    /**
     * Sensor has no contact (requires API 20).
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    int SENSOR_NO_CONTACT = -1;
}
