/*
 * Tracks whether air pressure is steady from the Pressure readings passed to onReading, which
 * ignores other sensor types. The first windowSize readings form a baseline window. A reading that
 * strays from the baseline mean by threshold or more switches to CHANGING, and later readings fill
 * a sliding candidate window until the pressure either returns to the baseline or settles at a new
 * level. Only settling at a new level calls the TransitionListeners. A ReentrantLock guards the
 * windows and state, and the listeners run while it is held.
 */
package com.bramerel.positioning.positioning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * 用于检测当前气压是否处于稳定状态。<br>
 * 检测到气压发生变化之后，*窗口大小*内的气压读数均值作为新的稳定状态的气压基准值，当气压波动小于基准值，
 * 则视为稳定状态，反之视为处于变化状态。
 * </p>
 *
 * @see StabilityState 稳定状态
 */
public class PressureStabilityDetector implements StateListener {

    public final List<TransitionListener> listeners = new ArrayList<>();
    public final int windowSize;
    public final double threshold;

    public final ReentrantLock lock = new ReentrantLock();
    public final double stableThreshold;
    public StabilityState state = StabilityState.STAYING;
    public List<Double> window = new ArrayList<>();
    public List<Double> candidateWindow = new ArrayList<>();

    public PressureStabilityDetector(int windowSize, double threshold, double stableThreshold) {
        this.windowSize = windowSize;
        this.threshold = threshold;
        this.stableThreshold = stableThreshold;
    }

    @Override
    public void onReading(Reading reading) {
        if (!reading.getSensorType().equals(SensorType.Pressure)) {
            return;
        }
        lock.lock();
        try {
            double p = ((PressureReading) reading).getValues()[0];
            // The return inside try still releases the lock through finally.
            if (window.size() < windowSize) {
                window.add(p);
                return;
            }
            boolean transitioned = false;
            switch (state) {
                case STAYING:
                    if (Math.abs(p - average(window)) >= threshold) {
                        // 变化压力
                        state = StabilityState.CHANGING;
                        candidateWindow.clear();

                        candidateWindow.add(p);
                    }
                    break;
                case CHANGING:
                    // 记录当前气压新的稳定状态的气压参考数据
                    if (candidateWindow.size() < windowSize) {
                        // The reading that fills the candidate window only breaks here. The return
                        // and settle checks start with the next reading, once the window begins to
                        // slide.
                        candidateWindow.add(p);
                        break;
                    } else if (candidateWindow.size() >= windowSize) {
                        candidateWindow.remove(0);
                        candidateWindow.add(p);
                    }

                    // 进入稳定状态判定
                    double baseline = average(window);
                    // Pressure has come back near the old baseline, so the candidate window
                    // becomes the new baseline and no transition is reported.
                    if (Math.abs(average(candidateWindow) - baseline) < threshold) {
                        // 当前气压可能为新的稳定状态的气压参照值
                        // 参考气压变化不超过阈值，视为真正处于稳定状态
                        state = StabilityState.STAYING;
                        window.clear();
                        window.addAll(candidateWindow);
                        candidateWindow.clear();

                    } else if (Math.abs(p - average(candidateWindow.subList(0, windowSize - 1))) <= stableThreshold) {
                        // 平稳切换状态（例如用户没有行走，突然出现颠簸之后用户状态依旧没有发生变化）
                        state = StabilityState.STAYING;
                        // Example with the Builder defaults: after a jump from 1013.00 to 1013.25,
                        // the candidate mean stays 0.25 away. The state stays CHANGING until a
                        // reading lies within 0.02 of the mean of the 49 candidate values before
                        // it. Both windows are then cleared, so the next 50 readings build a new
                        // baseline.
                        transitioned = true;
                        window.clear();
                        candidateWindow.clear();
                    }
                    break;
            }
            if (transitioned) for (TransitionListener listener : listeners) listener.onTransition();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void reset() {
        lock.lock();
        candidateWindow = new ArrayList<>();
        window = new ArrayList<>();
        state = StabilityState.STAYING;
        lock.unlock();
    }

    @Override
    public void addListener(TransitionListener listener) {
        // Duplicates are found with equals and skipped.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public final double average(List<Double> list) {
        double sum = 0;
        for (double i : list) sum += i;

        return sum / list.size();
    }

    /**
     * 稳定状态
     */
    public enum StabilityState {
        /**
         * 处于状态变换中
         */
        CHANGING,
        /**
         * 处于稳定状态
         */
        STAYING
    }

    /**
     * 气压稳定状态监测器的Builder工厂类
     */
    public static class Builder {
        public int windowSize = 50;
        public double threshold = 0.2;
        public double stableThreshold = 0.02;

        public static Builder builder() {
            return new Builder();
        }

        public PressureStabilityDetector build() {
            return new PressureStabilityDetector(windowSize, threshold, stableThreshold);
        }

    }
}
