package com.bramerel.positioning.positioning;

/**
 * 状态监听器监听来自读数产生器，即{@link DetectorBase}对象，的读数，并根据读数内容变换状态，
 * 变换状态的时候，若已通过{@link StateListener#addListener(TransitionListener)}方法为监听器对象添加了回调函数，则
 * 执行该回调函数。
 */
public interface StateListener {
    /**
     * 用来监听读数
     * @param reading 读数
     */
    void onReading(Reading reading);

    /**
     * 添加状态改变的回调函数
     * @param listener 回调函数
     */
    void addListener(TransitionListener listener);

    /**
     * 用来重置监听器对象
     */
    void reset();
}
