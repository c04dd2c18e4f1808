/*
 * Coordinates indoor positioning. onSensorReading routes Wi-Fi readings to the locate engine,
 * pressure readings to the barometer, and GNSS readings to the indoor/outdoor tracker. The
 * callbacks of those three update shared state (building id, floor and the global-locate flag),
 * and that state decides the next locate request. Every callback and every Wi-Fi request is queued
 * under the lock onto a single-thread executor, so the state changes one task at a time. start
 * must run before any callback can queue work, because it creates the executor.
 */
package com.bramerel.positioning.positioning;

import android.content.Context;
import android.os.Build;

import com.bramerel.positioning.R;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.model.dto.LatLon;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PositioningManager extends PositioningBase {
  public final Context context;
  public final StateListener barometer;
  public final List<PositioningListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Guards the executor reference, so a submit never races start replacing the executor or stop
   * shutting it down.
   */
  public final Lock lock = new ReentrantLock();
  public LocateEngine locateEngine;
  public final DetectionManager gnssTracker;
  public ExecutorService executor;
  public final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * When true, the next Wi-Fi reading requests a full locate. When false, it requests a floor
   * locate inside the stored building, but only below API level 28.
   */
  public final AtomicBoolean globalLocate = new AtomicBoolean(true);
  public AtomicReference<String> buildingId = new AtomicReference<>();
  public AtomicReference<Floor> floor = new AtomicReference<>();

  public PositioningManager(Context context, StateListener barometerSensor, ReadingConverter config) {
    this.context = context;
    barometer = barometerSensor;
    // Any barometer notification re-arms global locate, so the next Wi-Fi reading searches again
    // instead of staying with the current floor.
    barometer.addListener(() -> {
      lock.lock();
      try {
        // After shutdownNow the executor may still be draining. In that case submit throws
        // RejectedExecutionException, which the catch only prints.
        if (!executor.isTerminated()) {
          executor.submit(() -> globalLocate.set(true));
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }
    });

    // create tracker for indoor outdoor detection
    gnssTracker = new DetectionManager(config);
    gnssTracker.addListener((timestamp, state) -> {
      lock.lock();
      try {
        if (!executor.isTerminated()) {
          executor.submit(() -> {
            // Going outdoors resets only when a building is known. Going indoors starts the engine
            // and reports the indoor state only while no building is known, so repeated INDOOR
            // reports change nothing.
            if (Environment.OUTDOOR.equals(state)) {
              if (buildingId.get() != null) {
                reset(timestamp);
              }
            } else if (Environment.INDOOR.equals(state)) {
              if (buildingId.get() == null) {
                globalLocate.compareAndSet(false, true);
                locateEngine.start();
                notifyListeners(false, timestamp);
              }
            }
          });
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }
    });

    // add listener to locate engine
    locateEngine = new LocateEngine(context);
    locateEngine.addListener(new LocateCallback() {
      @Override
      public void onLocate(LocateMode mode, String buildingId,
                           Floor floor, Map<LatLon, Double> latLngs, long timestamp) {
        lock.lock();
        try {
          if (!executor.isTerminated()) {
            executor.submit(() -> {
              // While no building is stored, the result's building and floor are adopted. A
              // global-mode result then clears the flag, so later Wi-Fi readings use floor locate
              // until something re-arms it.
              if (PositioningManager.this.buildingId.get() == null) {
                PositioningManager.this.buildingId.set(buildingId);
                PositioningManager.this.floor.set(floor);
              }
              if (LocateMode.GLOBAL_LOCATE.equals(mode)) {
                globalLocate.compareAndSet(true, false);
              }
              if (!buildingId.equals(PositioningManager.this.buildingId.get())) {
                PositioningManager.this.buildingId.set(buildingId);
              }
              if (!floor.equals(PositioningManager.this.floor.get())) {
                PositioningManager.this.floor.set(floor);
              }
              for (PositioningListener listener : listeners) {
                listener.onLocated(buildingId, floor, latLngs, timestamp);
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          lock.unlock();
        }
      }

      @Override
      public void onGlobalResult(PositioningResponseBody globalLocateResponse, long timestamp) {
        lock.lock();
        try {
          if (!executor.isTerminated()) {
            executor.submit(() -> {
              if (started.get()) {
                // These three codes end indoor service. If the device supports GNSS, it resets,
                // reports error 108 and re-arms global locate; otherwise it reports error 106. Any
                // other code reaches listeners with the response's own code and message.
                if (globalLocateResponse.getCode().equals(1001010)
                  || globalLocateResponse.getCode().equals(1001011)
                  || globalLocateResponse.getCode().equals(1001012)) {
                  if (PhoneStateUtils.isGnssSupported(context)) {
                    String msg = context.getString(R.string.out_of_indoor_service);
                    reset(timestamp);
                    for (PositioningListener listener : listeners) {
                      listener.onError(
                        new ErrorInfo(108, msg));
                    }
                    globalLocate.set(true);
                  } else {
                    String msg = context.getString(R.string.nonsupport_indoor_outdoor);
                    for (PositioningListener listener : listeners) {
                      listener.onError(new ErrorInfo(106,
                        msg));
                    }
                  }
                } else {
                  if (started.get()) {
                    for (PositioningListener listener : listeners) {
                      listener.onError(
                        new ErrorInfo(globalLocateResponse.getCode(),
                          globalLocateResponse.getMessage()));
                    }
                  }
                }
              }

            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          lock.unlock();
        }
      }

      @Override
      public void onFloorResult(PositioningResponseBody singleFloorLocateResponse, long timestamp) {
        lock.lock();
        try {
          if (!executor.isTerminated()) {
            executor.submit(() -> {
              if (started.get()) {
                // Only these same three codes raise an error here (108, floor not supported).
                // Every other floor response is dropped.
                if (singleFloorLocateResponse.getCode() == 1001010
                  || singleFloorLocateResponse.getCode() == 1001011
                  || singleFloorLocateResponse.getCode() == 1001012) {
                  String msg = context.getString(R.string.floor_not_support);
                  for (PositioningListener listener : listeners) {
                    listener.onError(new ErrorInfo(108, msg));
                  }
                }
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          lock.unlock();
        }
      }

    });
  }

  public void addListener(PositioningListener listener) {
    // Null and already-added listeners are ignored. The copy-on-write list lets executor tasks
    // iterate while listeners are being added.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void onSensorReading(Reading reading) {
    if (!started.get()) {
      return;
    }

    // Wi-Fi readings flagged as partial duplicates never reach the engine. Pressure and GNSS
    // readings are handled on the calling thread, not on the executor.
    if (reading.getSensorType().equals(SensorType.Wifi)
      && !((WifiReading) reading).isPartialDuplicated()) {
      lock.lock();
      try {
        if (!executor.isTerminated()) {
          executor.submit(() -> {
            WifiReading wifiReading = (WifiReading) reading;
            // From API level 28, every reading asks for a full locate. Below it, the flag chooses
            // between a full locate and a floor locate that uses the stored building id and that
            // floor's building id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              locateEngine.requestLocate(wifiReading);
            } else if (globalLocate.get()) {
              locateEngine.requestLocate(wifiReading);
            } else {
              locateEngine.requestFloorLocate(buildingId.get(),
                floor.get().getBuildingId(), wifiReading);
            }

          });
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }
    }
    if (reading.getSensorType().equals(SensorType.Pressure)) {
      barometer.onReading(reading);
    }
    if (reading.getSensorType().equals(SensorType.Gnss)) {
      gnssTracker.detect((GnssReading) reading);
    }
  }

  public void start() {
    // Runs only once per stop, and creates a fresh executor because stop shuts the old one down.
    // The locate engine is not started here; it starts when the tracker reports INDOOR with no
    // building stored.
    if (started.compareAndSet(false, true)) {
      lock.lock();
      try {
        executor = Executors.newSingleThreadExecutor();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }

      barometer.reset();
      globalLocate.compareAndSet(false, true);
      gnssTracker.start();
    }
  }

  public void stop() {
    // Clearing started first makes onSensorReading ignore readings that arrive during shutdown.
    started.set(false);
    locateEngine.stop();

    gnssTracker.stop();
    lock.lock();
    try {
      executor.shutdownNow();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      lock.unlock();
    }
    buildingId = new AtomicReference<>();
    floor = new AtomicReference<>();
  }

  public void changeFloor(Floor floor) {
    if (!started.get()) {
      return;
    }

    lock.lock();
    try {
      if (!executor.isTerminated()) {
        // The floor is stored on the executor, after any locate results already queued, and then
        // the engine's cancel is called.
        executor.submit(() -> {
          this.floor.set(floor);
          locateEngine.cancel();
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      lock.unlock();
    }
  }


  /**
   * isGlobalState is true for the global (outdoor) state and false for the indoor state.
   */
  public final void notifyListeners(boolean isGlobalState, long timestamp) {
    for (PositioningListener listener : listeners) {
      listener.onStateChanged(timestamp, isGlobalState);
    }
  }

  /**
   * Tells listeners the state is global, stops the engine, clears building and floor, and re-arms
   * global locate, since floor locate needs them.
   */
  public final void reset(long timestamp) {
    notifyListeners(true, timestamp);
    locateEngine.stop();
    buildingId = new AtomicReference<>();
    floor = new AtomicReference<>();
    globalLocate.set(true);
  }

}
