/*
 * Listens for telephony cell-info and signal-strength changes and turns every sampleRate-th
 * callback into a CellularReading holding a broad snapshot of TelephonyManager state. A single
 * shared instance comes from getInstance. start registers the listener only when coarse location
 * and phone-state permissions are granted. stop unregisters it. The two callback kinds share one
 * sampleCount, which start resets.
 */
package com.bramerel.positioning.positioning;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;


import java.util.List;

public class CellularSource extends DetectorBase {
    @SuppressLint("StaticFieldLeak")
    public static CellularSource instance = null;
    public final PhoneStateListener phoneStateListener;
    public final TelephonyManager telephonyManager;
    /**
     * Counts callbacks of both kinds together, so the thinning applies across them combined.
     */
    public int sampleCount = 0;

    public CellularSource(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        stateType = SensorType.Cellular;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the sample rate given at construction time
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                // Example with sampleRate 3: callbacks numbered 0, 3 and 6 dispatch, and 1, 2, 4
                // and 5 are skipped.
                if (sampleRate == 1 || sampleCount % sampleRate == 0) {
                    dispatchReading(CellularReading.newBuilder()
                            .setValues(snapshot())
                            .timestamp(System.currentTimeMillis())
                            .build());
                }
                // Incremented after the check, so the first callback after start (count 0) always
                // dispatches.
                sampleCount++;
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (sampleRate == 1 || sampleCount % sampleRate == 0) {
                    dispatchReading(CellularReading.newBuilder()
                            .setValues(snapshot())
                            .timestamp(System.currentTimeMillis())
                            .build());
                }
                sampleCount++;
            }
        };
    }

    /**
     * Once an instance exists, later calls return it unchanged. Assigning sampleRate in the else
     * branch would not reach the listener either, because the listener reads the constructor
     * parameter.
     */
    public static CellularSource getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (CellularSource.class) {
                if (instance == null) instance = new CellularSource(context, sampleRate);
                else instance.sampleRate = sampleRate;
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
        if (sampleRate == -1) return;
        // Both permissions are required; if either is missing, running is reset to false and
        // onStarted is not called.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            running = false;
            return;
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
            // Resetting here makes the first callback after each start dispatch a reading.
            sampleCount = 0;
        }

        if (listener != null) listener.onStarted(stateType);
    }

    @Override
    public void stop() {
        running = false;
        if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (listener != null) listener.onStopped(stateType);
    }

    /**
     * Values are positional: element 0 is the capture time, followed by the TelephonyManager
     * getters in this fixed order, so inserting or reordering an entry shifts every later index
     * that readers of the array rely on.
     */
    public final Object[] snapshot() {
        return new Object[]{
                System.currentTimeMillis(),
                telephonyManager.getAllCellInfo(),
                telephonyManager.getCallState(),
                telephonyManager.getCellLocation(),
                telephonyManager.getDataActivity(),
                telephonyManager.getDataState(),
                telephonyManager.getDeviceSoftwareVersion(),
                telephonyManager.getGroupIdLevel1(),
                telephonyManager.getLine1Number(),
                telephonyManager.getNetworkCountryIso(),
                telephonyManager.getNetworkOperator(),
                telephonyManager.getNetworkOperatorName(),
                telephonyManager.getNetworkType(),
                telephonyManager.getPhoneType(),
                telephonyManager.getSimCountryIso(),
                telephonyManager.getSimOperator(),
                telephonyManager.getSimOperatorName(),
                telephonyManager.getSimSerialNumber(),
                telephonyManager.getSimState(),
        };
    }
}
