/*
 * Shared base for the sensor detectors. It keeps the detector's type, a sample rate that defaults
 * to -1, a running flag, the Android context and a single listener. Subclasses implement start and
 * stop and pass each result to dispatchReading.
 */
package com.bramerel.positioning.positioning;

import android.content.Context;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hash code use stateType alone, so two detectors of the same type compare equal.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class DetectorBase {

    /**
     * 状态类型
     */
    @EqualsAndHashCode.Include
    public SensorType stateType;

    /**
     * 采样率
     */
    @Getter
    public int sampleRate = -1;

    /**
     * 执行状态
     */
    @Getter
    public boolean running = false;

    /**
     * 应用上下文
     */
    public Context context;

    /**
     * 监听器
     */
    public DetectorListener listener;

    public void setListener(DetectorListener listener) {
        this.listener = listener;
    }

    public abstract SensorType getStateType();

    /**
     * 开始状态检测
     */
    public abstract void start();

    /**
     * 结束状态检测
     */
    public abstract void stop();

    public void dispatchReading(Reading reading) {
        if (listener != null) {
            listener.onReading(reading);
        }
    }

    public interface DetectorListener {
        void onStarted(SensorType stateType);

        void onStopped(SensorType stateType);

        void onReading(Reading reading);
    }
}
