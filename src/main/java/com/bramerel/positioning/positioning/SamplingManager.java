/*
 * Main-thread singleton that starts, binds and controls BramerelSamplingService. Sampling rates
 * and listeners are recorded here and replayed onto the service each time it connects, so they can
 * be set before the service exists. startSampling binds on first use and holds the requested
 * sensors until the connection, which applies rates, then adds listeners, then starts those
 * sensors. stopSampling, pauseSampling and shutdown do nothing when the service is not running.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bramerel.positioning.sensing.BramerelSamplingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@MainThread
public class SamplingManager {

    @SuppressLint("StaticFieldLeak")
    public static SamplingManager instance;

    public final Context context;
    public final List<SamplingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the last rate set for each sensor type. The rates are kept after shutdown and applied
     * again on each new connection.
     */
    public final Map<SensorType, Integer> samplingRates = new HashMap<>();
    public BramerelSamplingService service;
    /**
     * Sensors to start once the service connects; startSampling sets or merges them.
     */
    public Set<SensorType> pendingSensors;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BramerelSamplingService.LocalBinder)binder).getService();
            // Rates and listeners are applied before sampling starts, so the first readings
            // already use them.
            for (SensorType type : samplingRates.keySet()) {
                service.setSamplingRate(type, samplingRates.get(type));
            }
            for (SamplingListener listener : listeners) {
                service.addListener(listener);
            }
            service.startSampling(pendingSensors);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // An unexpected disconnect tears the service down through shutdown.
            shutdown();
        }
    };

    public SamplingManager(@NonNull Context context) {
        this.context = context;
    }

    public static SamplingManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (SamplingManager.class) {
                if (instance == null) {
                    instance = new SamplingManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The rate is applied at once only when the service is connected and running, but it is always
     * recorded for later connections.
     */
    public void setSamplingRate(SensorType type, int rate) {
        if (service != null && ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
            service.setSamplingRate(type, rate);
        }
        samplingRates.put(type, rate);
    }

    /**
     * The listener is recorded, handed to a connected service, and handed again on each new
     * connection.
     */
    public void addListener(SamplingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (service != null && ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
                service.addListener(listener);
            }
        }
    }

    /**
     * If the service is not running, the given set replaces pendingSensors and a bind starts. If
     * it is running but not connected, the sets are merged: pending {A} plus a call with {B}
     * starts {A, B} on connection.
     */
    public void startSampling(Set<SensorType> sensors) {
        if (!ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
            pendingSensors = sensors;
            bindSamplingService();
        } else if (service == null) {
            // Started but not connected yet: these are started on connection with those pending.
            Set<SensorType> pending = new HashSet<>(sensors);
            if (pendingSensors != null) {
                pending.addAll(pendingSensors);
            }
            pendingSensors = pending;
        } else {
            service.startSampling(sensors);
        }
    }

    public void stopSampling(Set<SensorType> sensors) {
        if (!ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
            return;
        }
        service.stopSampling(sensors);
    }

    /**
     * Stops every sensor but leaves the service running and bound, unlike shutdown.
     */
    public void pauseSampling() {
        if (!ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
            return;
        }
        service.stopAllSampling();
    }

    /**
     * Listeners and rates stay recorded, so a later startSampling restores them on the new
     * connection.
     */
    public void shutdown() {
        if (!ServiceUtils.isServiceRunning(context, BramerelSamplingService.class.getName())) {
            return;
        }
        service.stopAllSampling();
        Intent intent = new Intent(context, BramerelSamplingService.class);
        context.stopService(intent);
        if (service.isBound()) {
            context.unbindService(serviceConnection);
        }
    }

    public final void bindSamplingService() {
        Intent intent = new Intent(context, BramerelSamplingService.class);
        // Calling startService before bindService keeps the service running after unbinding until
        // shutdown calls stopService.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
