package com.bramerel.positioning.positioning.api;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.bramerel.map.auth.CognitoContext;
import com.bramerel.positioning.positioning.PositioningController;
import com.bramerel.positioning.positioning.PositioningClient;

/**
 * Manager class for positioning
 */
@MainThread
public class BramerelPositioningClient implements LifecycleObserver {
    /**
     * This is the single shared client. After setup it observes one lifecycle owner at a time.
     */
    @SuppressLint("StaticFieldLeak")
    private static BramerelPositioningClient INSTANCE;
    /**
     * This is the owner whose lifecycle INSTANCE currently observes. It is replaced when
     * getInstance is called with a different owner.
     */
    private static LifecycleOwner LIFECYCLE_OWNER;
    private static final String TAG = "BramerelPositioningClient";

    private BramerelPositioningClient(@NonNull LifecycleOwner lifecycleOwner, @NonNull Context context) {
        this.mPositioningEngine = PositioningClient.getInstance(context);
        // Authentication runs only when the singleton is first built. Later getInstance calls
        // never reach the constructor again.
        CognitoContext.initCognito(context);
        lifecycleOwner.getLifecycle().addObserver(this);
        LIFECYCLE_OWNER = lifecycleOwner;
    }

    private BramerelPositioningClient(@NonNull LifecycleOwner lifecycleOwner, @NonNull Context context, @NonNull String appId, @NonNull String secret) {
        this.mPositioningEngine = PositioningClient.getInstance(context);
        CognitoContext.initCognito(context, appId, secret);
        lifecycleOwner.getLifecycle().addObserver(this);
        LIFECYCLE_OWNER = lifecycleOwner;
    }

    /**
     * Get an existing {@link BramerelPositioningClient} instance or create a new instance if no
     * {@link BramerelPositioningClient} instance exists
     *
     * @param lifecycleOwner owner whose lifecycle drives pause, resume and stop
     * @param context        context used to create the instance
     * @return the shared instance
     */
    public static BramerelPositioningClient getInstance(@NonNull LifecycleOwner lifecycleOwner, @NonNull Context context) {
        // The inner null check makes sure that, of two threads racing past the outer check, only
        // one constructs the instance.
        if (INSTANCE == null) {
            synchronized (BramerelPositioningClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BramerelPositioningClient(lifecycleOwner, context);
                }
            }

        } else {
            // With an existing instance, context is ignored. The observer moves from the old owner
            // to the new one, so lifecycle events come only from the latest caller.
            synchronized (BramerelPositioningClient.class) {
                if (!lifecycleOwner.equals(LIFECYCLE_OWNER)) {
                    if (LIFECYCLE_OWNER != null) {
                        LIFECYCLE_OWNER.getLifecycle().removeObserver(INSTANCE);
                    }
                    LIFECYCLE_OWNER = lifecycleOwner;
                    lifecycleOwner.getLifecycle().addObserver(INSTANCE);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Get an existing {@link BramerelPositioningClient} instance or create a new instance if no
     * {@link BramerelPositioningClient} instance exists
     *
     * @param lifecycleOwner owner whose lifecycle drives pause, resume and stop
     * @param context        context used to create the instance
     * @param appId          app id used for authentication
     * @param secret         secret used for authentication
     * @return the shared instance
     */
    public static BramerelPositioningClient getInstance(@NonNull LifecycleOwner lifecycleOwner, @NonNull Context context, @NonNull String appId, @NonNull String secret) {
        // appId and secret take effect only on first creation. An existing instance keeps the
        // credentials it was built with.
        if (INSTANCE == null) {
            synchronized (BramerelPositioningClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BramerelPositioningClient(lifecycleOwner, context, appId, secret);
                }
            }

        } else {
            // Same owner handover as the two-argument overload. Credentials passed here are not
            // applied to the existing instance.
            synchronized (BramerelPositioningClient.class) {
                if (!lifecycleOwner.equals(LIFECYCLE_OWNER)) {
                    if (LIFECYCLE_OWNER != null) {
                        LIFECYCLE_OWNER.getLifecycle().removeObserver(INSTANCE);
                    }
                    LIFECYCLE_OWNER = lifecycleOwner;
                    lifecycleOwner.getLifecycle().addObserver(INSTANCE);
                }
            }
        }
        return INSTANCE;
    }

    private final PositioningController mPositioningEngine;

    /**
     * Register positioning listeners, called when work states/locations/errors changed
     *
     * @param listener A instance of {@link BramerelPositioningListener}
     */
    public void addPositioningListener(@NonNull BramerelPositioningListener listener) {
        mPositioningEngine.addListener(listener);
    }

    /**
     * Remove positioning listeners
     *
     * @param listener The listener to remove
     */
    public void removePositioningListener(@NonNull BramerelPositioningListener listener) {
        mPositioningEngine.removeListener(listener);
    }

    /**
     * Start the positioning engine.
     */
    public void start() {
        mPositioningEngine.start();
    }


    /**
     * Stop the positioning engine and release its resources.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void stop() {
        // INSTANCE is not cleared here. A later getInstance returns this same object with its
        // released engine.
        mPositioningEngine.release();
        // A destroyed owner is let go; the next getInstance observes its owner.
        if (LIFECYCLE_OWNER != null && LIFECYCLE_OWNER.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            LIFECYCLE_OWNER = null;
        }
    }

    /**
     * Change the option of positioning
     *
     * @param locationOption the new setting
     */
    public void setPositioningOption(@NonNull BramerelPositioningOption locationOption) {
        // The option is forwarded as given; this method neither copies nor checks it.
        mPositioningEngine.setOption(locationOption);
    }

    /**
     * Informs the positioning engine that the user changed floor.
     */
    public void changeFloor(BramerelFloor bramerelFloor) {
        mPositioningEngine.setFloor(bramerelFloor);
    }

    /**
     * @see {@link PositioningMode}
     */
    public void changeMode(@NonNull PositioningMode newMode) {
        mPositioningEngine.setPositioningMode(newMode);
    }

    /**
     * Pauses positioning, bound to the owner's ON_PAUSE event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        mPositioningEngine.pause();
    }

    /**
     * Resumes positioning, bound to the owner's ON_RESUME event. See also {@link #pause()}
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        mPositioningEngine.resume();
    }

}
