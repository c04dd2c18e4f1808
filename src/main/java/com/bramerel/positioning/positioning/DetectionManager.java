/*
 * Turns each GnssReading into an Environment through the ReadingConverter and reports it to the
 * DetectionListeners once three consecutive conversions agree. Each detect() also pushes back a
 * one-shot timer. If DETECTION_DELAY passes after start() without a reading, the timer reports
 * INDOOR instead. The lock guards only the timer field, and timer reports come from the Timer's
 * background thread rather than from the thread calling detect().
 */
package com.bramerel.positioning.positioning;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DetectionManager {

    public final ReadingConverter source;
    public final Lock lock = new ReentrantLock();
    public final List<Environment> results = new ArrayList<>();
    public final List<DetectionListener> listeners = new ArrayList<>();
    public Timer timer;
    private final static int DETECTION_DELAY = 1500;

    public DetectionManager(ReadingConverter source) {
        this.source = source;
    }

    public void addListener(@Nullable DetectionListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void detect(GnssReading reading) {
        Environment environment = source.convert(reading);
        addResult(environment);
        // restartTimer only reschedules a timer that start() created, so before start() or after
        // stop() no fallback fires.
        restartTimer();
        // Example: A, A, A notifies on the third reading; A, A, B resets the history to [B], so
        // nothing is reported until B arrives twice more.
        if (results.size() < 3) {
            return;
        }
        for (DetectionListener listener : listeners) {
            listener.onDetection(reading.getTimestamp(), environment);
        }
    }

    public void start() {
        startTimer();
    }

    public void stop() {
        cancelTimer();
        clearResults();
    }

    public final void clearResults() {
        results.clear();
    }

    public final void addResult(Environment environment) {
        // A null result clears the history and is still stored, so three nulls in a row are
        // reported as null.
        if (null == environment) {
            results.clear();
        }
        if (!results.contains(environment)) {
            results.clear();
        }
        results.add(environment);
        // Once the size reaches three it stays there, so every further matching reading notifies
        // again.
        if (results.size() > 3) {
            results.remove(0);
        }
    }

    public final void startTimer() {
        lock.lock();
        try {
            if (null == timer) {
                timer = new Timer();
                timer.schedule(new DetectionTimerTask(), DETECTION_DELAY);
            }
        } catch (Exception e) {
        } finally {
            lock.unlock();
        }
    }

    public final void cancelTimer() {
        lock.lock();
        try {
            if (null != timer) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
        } finally {
            lock.unlock();
        }
    }

    public final void restartTimer() {
        lock.lock();
        try {
            if (null != timer) {
                timer.cancel();
                timer.purge();
                timer = new Timer();
                timer.schedule(new DetectionTimerTask(), DETECTION_DELAY);
            }
        } catch (Exception e) {
        } finally {
            lock.unlock();
        }
    }

    public class DetectionTimerTask extends TimerTask{

        @Override
        public void run() {
            for (DetectionListener listener : listeners) {
                listener.onDetection(System.currentTimeMillis(), Environment.INDOOR);
            }
        }
    }
}
