/*
 * Sends WiFi scans to the positioning service over Retrofit and reports the answers to
 * LocateCallback listeners. start() enables requests. requestLocate (no building given) and
 * requestFloorLocate (fixed building and floor) each turn a WifiReading into a
 * PositioningRequestBody, cancel the call in flight and enqueue a new one, since both share the
 * single call field. A successful response goes through notifyListeners to onLocate, and then
 * every response reaches onGlobalResult or onFloorResult. Failures become built bodies with code
 * 107 or 101. stop() and cancel() abort the pending call.
 */
package com.bramerel.positioning.positioning;

import android.accounts.AuthenticatorException;
import android.content.Context;

import androidx.annotation.Nullable;

import com.bramerel.map.auth.InjectAuthorizationTokenInterceptor;
import com.bramerel.map.auth.InjectVersionInterceptor;
import com.bramerel.positioning.R;
import com.bramerel.positioning.positioning.core.LocationDataMapper;
import com.bramerel.positioning.positioning.model.dto.LatLon;
import com.bramerel.positioning.positioning.model.dto.PositioningRequestBody;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;
import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocateEngine {

    public final List<LocateCallback> listeners = new ArrayList<>();
    public final PositioningApi api;
    /**
     * Checked before each request is sent and again in onResponse, so answers that arrive after
     * stop() are not delivered.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The single in-flight request, shared by both request methods.
     */
    public Call<PositioningResponseBody> call;

    public LocateEngine(Context context) {
        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // At level NONE the logging interceptor writes nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(loggingInterceptor);
        httpClient.addNetworkInterceptor(new InjectAuthorizationTokenInterceptor());
        httpClient.addNetworkInterceptor(new InjectVersionInterceptor());
        // Connecting, reading and writing, as well as the whole call, are each limited to 7
        // seconds.
        httpClient.callTimeout(7, TimeUnit.SECONDS)
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                .writeTimeout(7, TimeUnit.SECONDS);


        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(context.getString(R.string.bts_base_url))
                .client(httpClient.build())
                .build();

        api = retrofit.create(PositioningApi.class);
    }

    public void requestLocate(final WifiReading reading) {
        // Requests made before start() or after stop() are dropped without any callback.
        if (!running.get()) {
            return;
        }

        PositioningRequestBody body = new PositioningRequestBody();
        body.setWifiDataList(WifiDataConverter.toWifiData(reading));
        //cancel last task
        if (null != this.call) {
            this.call.cancel();
        }
        this.call = api.postPositioning(body);
        // On Android, Retrofit delivers these callbacks on the main thread by default.
        this.call.enqueue(new Callback<PositioningResponseBody>() {
            @Override
            public void onResponse(Call<PositioningResponseBody> call, Response<PositioningResponseBody> response) {
                // onLocate fires only for a successful response. onGlobalResult then fires for
                // every response while running, with the error body for a non-2xx response.
                if (response.isSuccessful() && running.get()) {
                    PositioningResponseBody responseBody = response.body();
                    // Listeners get the scan's timestamp, not the time the response arrived.
                    notifyListeners(LocateMode.GLOBAL_LOCATE, responseBody, reading.getTimestamp());
                }

                if (running.get()) {
                    PositioningResponseBody result = bodyOf(response);
                    for (LocateCallback l : listeners) {
                        l.onGlobalResult(result, reading.getTimestamp());
                    }
                }
            }

            @Override
            public void onFailure(Call<PositioningResponseBody> call, Throwable t) {
                // Socket timeouts and cancelled calls produce no callback. Every other failure is
                // reported with the exception message, with code 107 for an AuthenticatorException
                // and 101 otherwise.
                if (!(t instanceof SocketTimeoutException) && !call.isCanceled()) {
                    for (LocateCallback l : listeners) {
                        if (t instanceof AuthenticatorException) {
                            l.onGlobalResult(PositioningResponseBody.builder()
                                    .message(t.getMessage())
                                    .code(107).build(), reading.getTimestamp());
                        } else {
                            l.onGlobalResult(PositioningResponseBody.builder()
                                    .message(t.getMessage())
                                    .code(101).build(), reading.getTimestamp());
                        }
                    }
                }
            }
        });
    }

    public void requestFloorLocate(String fixedBuildingId, String floorId, WifiReading reading) {
        if (!running.get()) {
            return;
        }

        PositioningRequestBody body = new PositioningRequestBody();
        // Position with the fixed building.
        body.setBuildingId(fixedBuildingId);
        body.setFloorId(floorId);
        body.setWifiDataList(WifiDataConverter.toWifiData(reading));
        // Cancel last task.
        if (null != this.call) {
            this.call.cancel();
        }

        this.call = api.postPositioning(body);
        this.call.enqueue(new Callback<PositioningResponseBody>() {
            @Override
            public void onResponse(Call<PositioningResponseBody> call, Response<PositioningResponseBody> response) {
                // Same flow as requestLocate, but results go to onLocate as SINGLE_FLOOR_LOCATE
                // and then to onFloorResult.
                if (response.isSuccessful() && running.get()) {
                    PositioningResponseBody responseBody = response.body();
                    notifyListeners(LocateMode.SINGLE_FLOOR_LOCATE, responseBody, reading.getTimestamp());
                }

                if (running.get()) {
                    PositioningResponseBody result = bodyOf(response);
                    for (LocateCallback l : listeners) {
                        l.onFloorResult(result, reading.getTimestamp());
                    }
                }
            }

            @Override
            public void onFailure(Call<PositioningResponseBody> call, Throwable t) {
                if (!(t instanceof SocketTimeoutException) && !call.isCanceled()) {
                    for (LocateCallback l : listeners) {
                        if (t instanceof AuthenticatorException) {
                            l.onFloorResult(PositioningResponseBody.builder()
                                    .message(t.getMessage())
                                    .code(107).build(), reading.getTimestamp());
                        } else {
                            l.onFloorResult(PositioningResponseBody.builder()
                                    .message(t.getMessage())
                                    .code(101).build(), reading.getTimestamp());
                        }
                    }
                }
            }
        });
    }

    /** A non-2xx response carries its code and message in the error body. */
    static PositioningResponseBody bodyOf(Response<PositioningResponseBody> response) {
        // A successful response's body is returned as is; otherwise the error body stream is
        // parsed with a new Gson instance.
        return response.isSuccessful() ? response.body()
                : new Gson().fromJson(response.errorBody().charStream(), PositioningResponseBody.class);
    }

    public final void notifyListeners(LocateMode locateMode, PositioningResponseBody responseBody, long timestamp) {
        Map<LatLon, Double> finalLatLons;
        // Only the first floor of the response is used, so a successful body must list at least
        // one floor.
        Floor currentFloor = LocationDataMapper.INSTANCE.mapToFloor(
                responseBody.getFloors().get(0)
        );
        // The same floor and distribution objects are passed to every listener.
        finalLatLons = LatLon.convertToLatLonDistribution(responseBody.getLatLons());
        for (LocateCallback locationListener : listeners) {
            locationListener.onLocate(
                    locateMode,
                    responseBody.getBuildingId(),
                    currentFloor,
                    finalLatLons,
                    timestamp);
        }
    }

    public void addListener(@Nullable LocateCallback listener) {

        // Null listeners and listeners already registered (compared by equals) are ignored.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void start() {
        // Only a real change from stopped to running clears call; the previous call is dropped
        // without being cancelled.
        if (running.compareAndSet(false, true)) {
            call = null;
        }
    }

    public synchronized void stop() {
        // Cancels the pending call only when this actually stops a running engine; call keeps its
        // reference afterwards.
        if (running.compareAndSet(true, false) && call != null) {
            call.cancel();
        }
    }

    public synchronized void cancel() {
        // Cancels and forgets the pending call without touching running, so new requests are still
        // accepted.
        if (call != null) {
            call.cancel();
        }
        call = null;
    }
}
