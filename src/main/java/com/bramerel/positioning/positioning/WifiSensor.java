/*
 * Drives Wi-Fi scans and turns scan results into WifiReading objects that are passed to
 * dispatchReading. start registers a receiver for scan-results broadcasts, then either schedules a
 * Timer that scans every sampleRate ms or, when sampleRate is 0, starts a new scan each time
 * results arrive; -1 marks the sensor running without scanning. onTransition can pull a scan
 * forward, and it coordinates with the timer and the receiver through scanInProgress, sampled and
 * pendingScan. stop persists the last scan time to the cache database, and the constructor reads
 * it back.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bramerel.positioning.utils.cache.CacheDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class WifiSensor extends DetectorBase implements TransitionListener {
    public final WifiManager wifiManager;
    public final CacheDatabase database;
    public Timer timer;

    public final BroadcastReceiver scanReceiver;

    /**
     * Wall-clock ms of the latest timer-triggered scan, seeded from the database so that the first
     * delay counts scans made before this instance existed.
     */
    public AtomicLong lastScanTime = new AtomicLong(0);
    /**
     * Previous batch keyed by BSSID, replaced only when a batch yields new results.
     */
    public Map<String, ScanResult> lastScanResults;

    /**
     * Set while an early scan has been requested and no timer tick has run since, and onTransition
     * ignores transitions while it is set.
     */
    public AtomicBoolean scanInProgress = new AtomicBoolean(false);

    public boolean registered;

    @SuppressLint("StaticFieldLeak")
    public static WifiSensor instance;


    /**
     * sampled records whether the latest broadcast started a follow-up scan, and pendingScan asks
     * the receiver to start one as soon as the next results arrive.
     */
    public boolean sampled;
    public boolean pendingScan;

    public WifiSensor(@NonNull Context context, final int frequency) {
        this.context = context;
        this.database = CacheDatabase.getInstance(context);
        // A null stored timestamp is treated as 0, so the first timer tick in start fires
        // immediately.
        lastScanTime.set(database.getCacheDao().getLastScanWifiTimestamp() == null? 0: database.getCacheDao().getLastScanWifiTimestamp().getTimestamp());
        sampleRate = frequency;
        stateType = SensorType.Wifi;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sampled = false;
                long currTimestamp = System.currentTimeMillis();
                // start a new scan right away for freq 0, otherwise only when a scan is pending
                if (frequency == 0) {
                    startScan();
                    sampled = true;
                } else {
                    if (pendingScan) {
                        // Reschedules the timer so its next tick lands two periods after the last
                        // timer scan; with frequency 10000 and the last scan 4000 ms ago, the
                        // delay is 16000 ms.
                        startTimer(2*frequency - (System.currentTimeMillis() - lastScanTime.get()), frequency);
                        startScan();
                        sampled = true;
                        pendingScan = false;
                    }
                }
                // Results are processed whether or not a new scan was started, using the receipt
                // time taken before startScan.
                List<ScanResult> results = wifiManager.getScanResults();
                processResults(results, currTimestamp);
            }
        };
    }

    /**
     * Get the wifi sensor singleton.
     * @param context application context
     * @param frequency  sampling frequency
     * @return  WifiSensor instance
     */
    public static WifiSensor getInstance(@NonNull Context context, final int frequency) {
        // Double-checked creation, so the constructor runs under the class lock only when there is
        // no instance yet.
        if (null == instance){
            synchronized (WifiSensor.class){
                if (null == instance){
                    instance = new WifiSensor(context, frequency);
                }
            }
        }else {
            synchronized (WifiSensor.class){
                // A different frequency replaces the singleton with a new instance, and the
                // previous one is not stopped here.
                if (instance.sampleRate != frequency) {
                    instance =  new WifiSensor(context, frequency);
                }
            }
        }
        return instance;
    }

    /**
     * Get sensor type.
     * @return  SensorType
     */
    @Override
    public SensorType getStateType() {
        return stateType;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;

        // At -1 no receiver is registered, so registered stays false and stop skips unregistering.
        if(sampleRate == -1) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentFilter);
        registered = true;

        if (sampleRate > 0) {
            // if less than sampleRate has passed since the last wifi scan, delay the
            // scheduled scans by the time left
            long timeSinceLastScan = System.currentTimeMillis() - lastScanTime.get();
            long nextStart = timeSinceLastScan >= sampleRate ? 0 : sampleRate - timeSinceLastScan;
            if (nextStart > 0) {
                // Keeps onTransition from requesting an extra scan before this delayed first tick
                // clears the flag.
                scanInProgress.set(true);
            }
            startTimer(nextStart, sampleRate);
        } else if (sampleRate == 0) {
            // At 0, this single scan starts the chain that the receiver continues after each
            // broadcast.
            startScan();
        }

        if (listener != null) {
            listener.onStarted(stateType);
        }
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Persists lastScanTime so that a later instance keeps to the interval.
        database.getCacheDao().insertLastScanWifiTimestamp(new LastScanWifiEntity(lastScanTime.get()));
        stopTimer();
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards the
        // call.
        if (registered) {
            context.unregisterReceiver(scanReceiver);
            registered = false;
        }

        if (listener != null) {
            listener.onStopped(stateType);
        }
    }

    @Override
    public void onTransition() {
        // In continuous mode each scan already follows the previous one.
        if (sampleRate == 0)
            return;
        if (scanInProgress.get())
            return;


        if (!sampled) {
            // if not sampled then skip waiting and scan now,
            // scheduling the next scan two cycles after the last one
            scanInProgress.set(true);
            startTimer(2*sampleRate - (System.currentTimeMillis() - lastScanTime.get()), sampleRate);
            startScan();
            sampled = true;
        } else {
            // if sampled then wait for this cycle to collect the current sample and start
            // another one immediately after the previous has been collected
            scanInProgress.set(true);
            pendingScan = true;
        }
    }

    /**
     * Start a WiFi scan, retrying up to 100 times until the request is accepted.
     */
    public final void startScan() {
        for (int i = 0; i < 100; ++i) {
            if (wifiManager.startScan()) {
                break;
            }
        }
    }

    /**
     * @param results List of ScanResults
     * @param timestamp time of collection
     */
    public final void processResults(List<ScanResult> results, long timestamp) {
        // totalSize lets a reading built from a filtered subset be flagged as partialDuplicated.
        int totalSize = results.size();
        List<ScanResult> newResults = filterNewResults(results, lastScanResults);
        // When every result repeats the previous batch, nothing is dispatched and lastScanResults
        // stays as it is.
        if(newResults.isEmpty()) {
            return;
        }
        LinkedHashMap<MacAddress, WifiReading.SignalAttributes> scans = new LinkedHashMap<>();
        for(int i = 0; i < newResults.size(); ++i) {
            ScanResult scan = newResults.get(i);

            MacAddress macAddress = new MacAddress(scan.BSSID, scan.SSID);
            // The last argument converts scan.timestamp (microseconds since boot) to wall-clock
            // ms: with now at 1,000,000 ms, uptime at 600,000 ms and a scan at 500,000,000 µs, the
            // result is 400,000 + 500,000 = 900,000 ms.
            WifiReading.SignalAttributes signalAttributes = new WifiReading.SignalAttributes(
                    scan.level,
                    scan.frequency,
                    scan.timestamp,
                    System.currentTimeMillis() - SystemClock.elapsedRealtime() + (scan.timestamp / 1000));
            scans.put(macAddress, signalAttributes);
        }
        WifiReading reading = WifiReading.builder()
                .macSignalMap(scans)
                .timestamp(timestamp)
                .partialDuplicated(false)
                .build();
        if (newResults.size() != totalSize) {
            reading.setPartialDuplicated(true);
        }
        // Rebuilt from the full, unfiltered list so the next comparison covers every access point
        // seen this time.
        lastScanResults = new HashMap<>();
        for (ScanResult scan: results) {
            lastScanResults.put(scan.BSSID, scan);
        }
        dispatchReading(reading);
    }

    /**
     * Start a schedule
     * @param delay delay from this time
     * @param interval interval between scheduled updates
     */
    public final void startTimer(long delay, int interval) {
        // Cancelling any existing timer first keeps a single schedule running.
        stopTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Exceptions are caught because an uncaught one would end the Timer thread and
                // stop all later ticks.
                try {
                    // This is the only place lastScanTime advances, and it is recorded before the
                    // scan starts.
                    lastScanTime.set(System.currentTimeMillis());
                    startScan();
                    scanInProgress.compareAndSet(true, false);
                } catch (Exception e) {
                    // ignored
                }
            }
        };
        // Fixed-delay scheduling: the first run comes after delay ms, then every interval ms.
        timer.schedule(task, delay, interval);
    }

    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * return only the ScanResults that are different in timestamp from those in last
     * @param newScanResults results in this time
     * @param lastScanResult results in last time
     * @return filtered ScanResult list
     */
    public final List<ScanResult> filterNewResults(List<ScanResult> newScanResults, Map<String, ScanResult> lastScanResult) {
        // Without a previous batch, every result counts as new.
        if (lastScanResult == null || lastScanResult.isEmpty()) {
            return newScanResults;
        }
        // Filters a copy so the caller's list is left unchanged.
        List<ScanResult> results = new ArrayList<>(newScanResults);
        if(!results.isEmpty()) {
            Iterator<ScanResult> rIt = results.iterator();
            while(rIt.hasNext()) {
                ScanResult result = rIt.next();
                if(lastScanResult.containsKey(result.BSSID)) {
                    ScanResult lastResult = lastScanResult.get(result.BSSID);
                    // The same BSSID with an unchanged timestamp is a repeat, while an access
                    // point absent last time or with a different timestamp is kept.
                    if(lastResult.timestamp == result.timestamp) {
                        rIt.remove();
                    }
                }
            }
        }
        return results;
    }

}
