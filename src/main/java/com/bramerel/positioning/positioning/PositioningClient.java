/*
 * Drives a bound BramerelPositioningService for app code and relays its results to
 * BramerelPositioningListener objects. start checks permissions, location, Wi-Fi and network, then
 * starts and binds the service. On connection the service receives the handler and the current
 * option and begins positioning. State changes, errors, locations and orientations posted as
 * messages go to PositioningHandler on the main looper, which updates the shared state field and
 * calls listeners there. A state change therefore takes effect only once its message is handled.
 * pause, resume, setFloor and setPositioningMode are gated on that state.
 */
package com.bramerel.positioning.positioning;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.bramerel.positioning.R;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelPositioningListener;
import com.bramerel.positioning.positioning.api.BramerelPositioningOption;
import com.bramerel.positioning.positioning.api.PositioningMode;
import com.bramerel.positioning.positioning.api.PositioningState;
import com.bramerel.positioning.positioning.core.LocationDataMapper;
import com.bramerel.positioning.positioning.core.BramerelPositioningService;
import com.bramerel.positioning.positioning.model.state.GpsState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PositioningClient implements PositioningController {

    /**
     * Created once by getInstance and kept for the life of the process; it holds only the
     * application context.
     */
    @SuppressLint("StaticFieldLeak")
    public static PositioningClient instance;
    public BramerelPositioningService service;
    public final PositioningHandler handler;
    public List<BramerelPositioningListener> listeners;
    /**
     * Runs when the bind from bindPositioningService completes. The service receives the handler
     * to post messages to and the option held at that moment, so this class hands over only an
     * option set before the connection.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BramerelPositioningService.LocalBinder)binder).getService();
            service.configure(handler, option);
            service.startPositioning();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If the service is abnormally disconnected, stop the service
            handler.obtainMessage(2, PositioningState.STOPPED).sendToTarget();
            if (!ServiceUtils.isServiceRunning(context, BramerelPositioningService.class.getName())) {
                return;
            }
            service.stopPositioning();
            handler.obtainMessage(2, PositioningState.STOPPED).sendToTarget();
            Intent intent = new Intent(context, BramerelPositioningService.class);
            context.stopService(intent);
            if (service.isBound()) {
                context.unbindService(serviceConnection);
            }
        }
    };
    /**
     * Written only by PositioningHandler when it handles a code 2 message. The gates in start,
     * pause, resume and the setters read it, so a check made right after a post may still see the
     * previous state.
     */
    public final AtomicReference<PositioningState> state;
    public final Context context;
    public BramerelPositioningOption option;
    
    /**
     * Starts STOPPED with a default option. The handler is tied to the main looper, so listener
     * callbacks run on the main thread whichever thread posts.
     */
    public PositioningClient(Context context) {
        this.context = context.getApplicationContext();
        listeners = new CopyOnWriteArrayList<>();
        state = new AtomicReference<>(PositioningState.STOPPED);
        option = new BramerelPositioningOption();
        handler = new PositioningHandler(Looper.getMainLooper());
    }
    
    /**
     * Lazily creates the shared client under a class lock; the context passed on later calls is
     * not used.
     */
    public static PositioningClient getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (PositioningClient.class) {
                if (instance == null) {
                    instance = new PositioningClient(context);
                }
            }
        }
        return instance;
    }
    
    @Override
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET})
    public void start() {
        // If already RUNNING, returns without checking again or binding again.
        if (state.get().equals(PositioningState.RUNNING)) {
            return;
        }
        // A failed check has already informed listeners through notifyError. The service is
        // stopped if it is running, and no bind is made.
        if (!checkEnvironment()) {
            stopPositioningService();
            return;
        }
        // RUNNING is posted right after the bind request, before onServiceConnected runs, so
        // service can still be null while the state reads RUNNING. pause, setFloor and
        // setPositioningMode guard against that.
        bindPositioningService();
        handler.obtainMessage(2, PositioningState.RUNNING).sendToTarget();
    }
    
    @Override
    public void pause() {
        // pause() acts only while RUNNING and connected, and it moves the client to PAUSED, not
        // STOPPED. release() is the call that stops the service.
        if (!state.get().equals(PositioningState.RUNNING) || service == null) {
            return;
        }
        service.stopPositioning();
        handler.obtainMessage(2, PositioningState.PAUSED).sendToTarget();
    }
    
    @Override
    public void resume() {
        // resume() acts only while PAUSED, and it resumes positioning and moves the client back to
        // RUNNING.
        if (!state.get().equals(PositioningState.PAUSED)) {
            return;
        }
        // PAUSED is posted only by pause, after it has checked service, so service is set here.
        service.startPositioning();
        handler.obtainMessage(2, PositioningState.RUNNING).sendToTarget();
        
    }
    
    @Override
    public void release() {
        // Stops and unbinds the service if it is running. The STOPPED message that follows clears
        // all listeners.
        stopPositioningService();
    }
    
    @Override
    public void setFloor(BramerelFloor floor) {
        // Posts error 108 with the invalid_call_running message instead of acting. The handler
        // does not stop the service for code 108.
        if (!state.get().equals(PositioningState.RUNNING) || service == null) {
            handler.obtainMessage(1, new ErrorInfo(108, context.getString(R.string.invalid_call_running))).sendToTarget();
            return;
        }
        // LocationDataMapper maps the public BramerelFloor to the internal floor type before it
        // reaches the service.
        service.updateFloor(LocationDataMapper.INSTANCE.mapToFloor(floor));
    }
    
    @Override
    public void setPositioningMode(PositioningMode mode) {
        // Outside RUNNING, or before the service is connected, this only posts error 108.
        if (!state.get().equals(PositioningState.RUNNING) || service == null) {
            handler.obtainMessage(1, new ErrorInfo(108, context.getString(R.string.invalid_call_running))).sendToTarget();
        } else {
            // The mode is set before getSensorDelay is read, so the sensor controller gets the
            // Wi-Fi rate computed after the change.
            service.positioningOption.setPositioningMode(mode);
            service.sensorController.setSamplingRate(SensorType.Wifi, service.getSensorDelay(SensorType.Wifi));
        }
    }
    
    @Override
    public void addListener(BramerelPositioningListener listener) {
        // listeners is a public field and may have been set to null from outside, so it is
        // recreated here. A listener already present, compared by equals, is not added again.
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeListener(BramerelPositioningListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
    
    @Override
    public void setOption(BramerelPositioningOption option) {
        // Takes effect at the next service connection, where it is passed to configure.
        this.option = option;
    }
    
    
    /**
     * Runs every check rather than stopping at the first failure, so one call can report several
     * errors. Each error goes straight to listeners through notifyError on the calling thread
     * rather than through the handler, so no error stops the service by itself. Returns true only
     * if no check failed.
     */
    public boolean checkEnvironment() {
        boolean result = true;
        try {
            // Location checks run only when both the device and the app's target SDK are at API 23
            // or later.
            boolean targetBased = PhoneStateUtils.getSdkVersion() >= Build.VERSION_CODES.M && this.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
            if (targetBased) {
                String errorMsg = "";
                GpsState gpsState = PhoneStateUtils.getGpsState(context);
                // Missing location permission is reported as 102 below. Any other state short of
                // high accuracy is reported as 104, with a message chosen by state; unlisted
                // states leave that message null.
                if (gpsState.equals(GpsState.GPS_NO_GPS_PERMISSION)) {
                    errorMsg = errorMsg + context.getString(R.string.lack_permission) + "requires any one of ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION\n";
                } else if (!gpsState.equals(GpsState.GPS_HIGH_ACCURACY)) {
                    String gpsError = null;
                    switch (gpsState) {
                        case GPS_NO_GPS_PROVIDER:
                            gpsError = context.getString(R.string.no_location_provider);
                            break;
                        case GPS_OFF:
                            gpsError = context.getString(R.string.location_off);
                            break;
                        case GPS_MODE_SAVING:
                            gpsError = context.getString(R.string.wrong_location_accuracy);
                            break;
                        default:
                            break;
                    }
                    ErrorInfo errorInfo = new ErrorInfo(104, gpsError);
                    notifyError(errorInfo);
                    result = false;
                }
                // errorMsg is non-empty only when the permission branch above filled it.
                if (!TextUtils.isEmpty(errorMsg) && !"".equals(errorMsg)) {
                    ErrorInfo errorInfo = new ErrorInfo(102, errorMsg);
                    notifyError(errorInfo);
                    result = false;
                }
            }
            // enableWifi returns 0 when Wi-Fi is usable. A value of 1 or 2 maps to the no-service
            // or no-permission message and any other value to the disabled message, all under code
            // 103.
            int wifiState = PhoneStateUtils.enableWifi(context);
            if (wifiState != 0) {
                String errorMsg = null;
                switch (wifiState) {
                    case 1:
                        errorMsg = context.getString(R.string.wifi_scan_no_service);
                        break;
                    case 2:
                        errorMsg = context.getString(R.string.wifi_scan_no_permission);
                        break;
                    default:
                        errorMsg = context.getString(R.string.wifi_disabled);
                        break;
                }
                ErrorInfo errorInfo = new ErrorInfo(103, errorMsg);
                notifyError(errorInfo);
                result = false;
            }
            if (!PhoneStateUtils.isNetworkAvailable(context)) {
                ErrorInfo errorInfo = new ErrorInfo(101, context.getString(R.string.network_not_available));
                notifyError(errorInfo);
                result = false;
            }
        } catch (SecurityException e) {
            notifyError(new ErrorInfo(102, e.getMessage()));
            result = false;
        }
        return result;
    }
    
    /**
     * The service is started as well as bound only when it is not already running; a started
     * service keeps running after unbinding until stopService is called.
     */
    public final void bindPositioningService() {
        Intent intent = new Intent(this.context, BramerelPositioningService.class);
        if (!ServiceUtils.isServiceRunning(this.context, BramerelPositioningService.class.getName())) {
            this.context.startService(intent);
        }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Does nothing when the service is not running. Otherwise positioning stops, the service is
     * stopped and unbound, and STOPPED is posted; once handled, that message also clears every
     * listener.
     */
    public final void stopPositioningService() {
        if (!ServiceUtils.isServiceRunning(context, BramerelPositioningService.class.getName())) {
            return;
        }
        service.stopPositioning();
        Intent intent = new Intent(context, BramerelPositioningService.class);
        context.stopService(intent);
        if (service.isBound()) {
            context.unbindService(serviceConnection);
        }
        handler.obtainMessage(2, PositioningState.STOPPED).sendToTarget();
    }
    
    /**
     * Calls listeners directly on the caller's thread, without changing state or stopping the
     * service as a code 1 message would.
     */
    public final void notifyError(ErrorInfo errorInfo) {
        if (listeners != null) {
            for (BramerelPositioningListener listener : listeners) {
                listener.onError(errorInfo);
            }
        }
    }
    
    
    /**
     * Handles messages in posting order on the given looper, here the main looper, so state
     * updates and listener callbacks all run on one thread.
     */
    public class PositioningHandler extends Handler {
        
        public PositioningHandler(Looper looper) {
            super(looper);
        }
        
        // Message codes: 1 error, 2 state change, 3 location change, 4 orientation change
        @Override
        public void handleMessage(@NonNull Message msg) {
            // With no listeners, every message but a state change is dropped, so `state` is
            // still updated.
            if ((listeners == null || listeners.isEmpty()) && msg.what != 2) {
                return;
            }
            switch (msg.what) {
                case 1:
                    ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                    for (BramerelPositioningListener listener : listeners) {
                        listener.onError(errorInfo);
                    }
                    // Stop positioning on any error other than an invalid call
                    if (errorInfo.getErrorCode() != 108) {
                        stopPositioningService();
                    }
                    break;
                case 3:
                    for (BramerelPositioningListener listener : listeners) {
                        // The IndoorLocation from the service is mapped to a BramerelLocation once
                        // for each listener.
                        listener.onLocationChange(LocationDataMapper.INSTANCE.mapToBramerelLocation((IndoorLocation) msg.obj));
                    }
                    break;
                case 2:
                    // The state is stored before listeners are called, so a listener that reads it
                    // sees the new value. On STOPPED the listeners are cleared afterwards and must
                    // be added again before the next start.
                    state.set((PositioningState) msg.obj);
                    for (BramerelPositioningListener listener : listeners) {
                        listener.onStateChange(state.get());
                    }
                    if (state.get().equals(PositioningState.STOPPED)) {
                        listeners.clear();
                    }
                    break;
                case 4:
                    // Orientation messages are dropped while PAUSED or STOPPED. Otherwise the
                    // first value of the reading is passed together with its accuracy.
                    if (state.get().equals(PositioningState.RUNNING)) {
                        DirectionReading directionReading = (DirectionReading) msg.obj;
                        for (BramerelPositioningListener listener : listeners) {
                            listener.onOrientationChange(directionReading.getValues()[0], directionReading.getAccuracy());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
