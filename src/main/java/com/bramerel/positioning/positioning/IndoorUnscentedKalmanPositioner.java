/*
 * Tracks an indoor position as a two-dimensional Gaussian over latitude and longitude in degrees.
 * Wi-Fi fingerprints are fused by a linear Kalman update that observes the position directly, and
 * each motion step is applied through unscented sigma points moved by its distance and bearing.
 * Both kinds of update run as tasks on one single-thread executor, so they apply in arrival order
 * on one thread, and the lock keeps submits apart from the executor being shut down or replaced.
 * start() or publishLocation() must run first; only publishLocation() seeds a state, otherwise the
 * first fingerprint does.
 */
package com.bramerel.positioning.positioning;

import Jama.Matrix;

import com.bramerel.positioning.positioning.model.dto.LatLon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IndoorUnscentedKalmanPositioner extends LocationProvider {

    public final IndoorNukfParameters config;

    /**
     * Most recent states, oldest first; recordState trims it to config.stateTimeWindowSize and
     * reset clears it.
     */
    public final List<GaussianState> history = new ArrayList<>();

    /**
     * Held while submitting tasks and while the executor is created, shut down or replaced, so a
     * task is never handed to an executor that is being swapped out.
     */
    public final Lock lock = new ReentrantLock();
    /**
     * Id stamped on published locations; step results reuse the one from the last fingerprint or
     * published location.
     */
    public AtomicReference<String> lastSourceId = new AtomicReference<>();
    /**
     * Current estimate, null until publishLocation or the first fingerprint seeds it and again
     * after reset.
     */
    public AtomicReference<GaussianState> state = new AtomicReference<>();
    /**
     * single thread to process prediction and measurement updates
     */
    public ExecutorService executor;
    /**
     * Floor of the current estimate; a fingerprint from another floor resets the filter before it
     * is applied.
     */
    public AtomicReference<Floor> currentFloor = new AtomicReference<>();
    /**
     * Added to every predicted covariance; starts as the configured matrix and is replaced, as
     * variance times scaling factor, by initialState and by the first fingerprint after a reset.
     */
    public Matrix processNoise;

    public IndoorUnscentedKalmanPositioner(IndoorNukfParameters config) {
        this.config = config;
        this.processNoise = config.getPredictionNoiseCovarianceMatrix();
    }

    @Override
    public void onFloorInfoChanged(Floor floorInfo) {
        if (started.get()) {
            lock.lock();
            try {
                // shutdownNow drops any queued updates for the old floor, and a running one is let
                // finish before the new executor takes over.
                executor.shutdownNow();
                executor.awaitTermination(1, TimeUnit.SECONDS);
                currentFloor.set(floorInfo);
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onFingerprintChange(String sourceId,
        Floor floor,
        Map<LatLon, Double> wifiFingerprint,
        long timestamp) {
        if (!started.get()) {
            return;
        }

        // Built on the calling thread before the lock is taken. meanOf does not divide by the
        // total weight, so the weights must sum to 1 for the mean to be a position.
        Matrix fingerprintMean = meanOf(wifiFingerprint);
        GaussianState measurement = new GaussianState(
            fingerprintMean,
            covarianceOf(fingerprintMean, wifiFingerprint)
        );

        lock.lock();
        try {
            // A terminated executor, as left by stop(), drops the fingerprint silently; one shut
            // down but still finishing rejects the submit, and the catch below prints it.
            if (!executor.isTerminated()) {
                executor.submit(() -> {
                    // No current floor, or a different one, clears state and history so this
                    // fingerprint starts a fresh estimate instead of being fused with a position
                    // on another floor.
                    if (currentFloor.get() == null || (currentFloor.get() != null && !currentFloor.get()
                        .equals(floor))) {
                        reset();
                    }
                    lastSourceId.set(sourceId);
                    currentFloor.set(floor);
                    // With no prior estimate the fingerprint itself becomes the state, and its
                    // variances times the scaling factor become the process noise for later steps.
                    if (state.get() == null) {
                        // first update
                        recordState(null, measurement, UpdateType.MEASUREMENT_WIFI_FINGERPRINTING, floor);
                        float accuracy = accuracyRadius(measurement.getCovariance());
                        IndoorLocation publishedLocation = new IndoorLocation(
                            sourceId, floor,
                            state.get().getMean().get(0, 0),
                            state.get().getMean().get(1, 0),
                            timestamp, accuracy);
                        processNoise = new Matrix(new double[][]{
                            {measurement.getCovariance().get(0, 0) * config.getScalingFactor(), 0},
                            {0, measurement.getCovariance().get(1, 1) * config.getScalingFactor()}
                        });
                        notifyObservers(publishedLocation);
                    } else {
                        // Kalman update with the fingerprint as a direct observation: K =
                        // P(P+R)^-1, mean += K(z - x), P = (I - K)P. With P = 4e-8 and R = 1e-8 on
                        // the diagonal, K = 0.8, the mean moves 80% of the way to the fingerprint
                        // and P falls to 8e-9.
                        GaussianState predicted = state.get();
                        // kalman update
                        Matrix innovation = measurement.getMean().minus(predicted.getMean());
                        // If P+R is singular, Jama's inverse throws inside the task and the update
                        // is lost, since the returned Future is not kept.
                        Matrix kalmanGain = predicted.getCovariance().times(
                            predicted.getCovariance().plus(measurement.getCovariance()).inverse()
                        );
                        Matrix newMean = predicted.getMean().plus(kalmanGain.times(innovation));
                        Matrix newCovariance =
                            (Matrix.identity(config.getStateDimension(), config.getStateDimension())
                                .minus(kalmanGain)).times(predicted.getCovariance());
                        float accuracy = accuracyRadius(newCovariance);
                        GaussianState newState = new GaussianState(newMean, newCovariance);
                        recordState(predicted, newState, UpdateType.MEASUREMENT_WIFI_FINGERPRINTING, floor);

                        IndoorLocation publishedLocation = new IndoorLocation(
                            sourceId, floor,
                            state.get().getMean().get(0, 0),
                            state.get().getMean().get(1, 0),
                            timestamp, accuracy);
                        notifyObservers(publishedLocation);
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
    public void onSensorReading(Reading reading) {
        // Readings pass only the started check and change nothing; the estimate moves only on
        // fingerprints and motion steps.
        if (!started.get()) {
            return;
        }
    }

    @Override
    public void onPositionChange(MotionMeasurement motionMeasurement, long timestamp) {
        if (!started.get()) {
            return;
        }
        // Steps that arrive before any estimate exists are dropped rather than queued, since there
        // is nothing to move.
        if (state.get() != null) {
            lock.lock();
            try {
                if (!executor.isTerminated()) {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Sigma points around the current estimate are each moved by the step,
                            // then recombined into a mean and a covariance that includes the
                            // process noise.
                            GaussianState predicted = state.get();
                            Matrix predSigmaPoints = generateSigmaPoints(predicted);
                            Matrix transformedSigmaPoints = projectSigmaPoints(motionMeasurement,
                                predSigmaPoints);
                            GaussianState newState = predictStateFrom(transformedSigmaPoints);
                            Floor floor = currentFloor.get();
                            recordState(predicted, newState, UpdateType.PREDICTION, floor);
                            float accuracy = accuracyRadius(newState.getCovariance());
                            // A step carries no id or floor, so those from the last fingerprint or
                            // published location are reused.
                            IndoorLocation publish = new IndoorLocation(lastSourceId.get(),
                                currentFloor.get(),
                                state.get().getMean().get(0, 0),
                                state.get().getMean().get(1, 0),
                                timestamp, accuracy);
                            notifyObservers(publish);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void start() {
        // Only the first transition to started creates an executor; the state stays null, so steps
        // are ignored until a fingerprint seeds it.
        if (started.compareAndSet(false, true)) {
            // prepare executor
            lock.lock();
            try {
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void publishLocation(IndoorLocation location) {
        // Acts only when not yet started, and starts the positioner itself: the location seeds the
        // state and goes to observers unchanged. Without a venue id the floor stays unset, so the
        // first fingerprint resets and replaces this seed.
        if (started.compareAndSet(false, true)) {
            GaussianState initialState = initialState(location);
            state.set(initialState);
            if (location.getVenueId() == null) {
                notifyObservers(location);
            } else {
                lastSourceId.set(location.getVenueId());
                currentFloor.set(location.getFloorInfo());
                notifyObservers(location);
            }

            // prepare executor
            lock.lock();
            try {
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void stop() {
        if (started.compareAndSet(true, false)) {
            lock.lock();
            try {
                executor.shutdownNow();
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }

            // Runs after the executor has stopped, so queued tasks are dropped and a running one
            // has finished rather than writing into the cleared state.
            reset();
        }
    }

    /**
     * Replaces the current state and appends it to history, first dropping the oldest entry once
     * the window is full, so a window of at least one caps history at that size.
     */
    public void recordState(GaussianState state, GaussianState newState,
                               UpdateType updateType,
                               Floor floor) {
        this.state.set(newState);
        if (history.size() >= config.stateTimeWindowSize) {
            history.remove(0);
        }
        history.add(newState);
    }

    /**
     * reset state, lastSourceId, currentFloor
     * reset may be called in executor thread, so we should not stop executor from here. just set null
     * for other references.
     */
    public void reset() {
        this.state.set(null);
        this.lastSourceId.set(null);
        this.currentFloor.set(null);
        this.history.clear();
    }

    /**
     * a priori prediction
     */
    public final GaussianState predictStateFrom(Matrix transformedSigmaPoints) {
        // When numOfSigmas is 2n+1 the mean weights sum to 1, so the weighted mean stays in
        // degrees; the covariance weights differ only at the centre point.
        Matrix meanWeights = meanWeights();
        Matrix covarianceWeights = covarianceWeights();

        Matrix predictedMean = transformedSigmaPoints.times(meanWeights);

        Matrix predictedCovariance = weightedCovariance(transformedSigmaPoints, predictedMean,
            covarianceWeights);

        if (processNoise != null) {
            predictedCovariance = predictedCovariance.plus(processNoise);
        }

        return new GaussianState(predictedMean, predictedCovariance);
    }

    public final Matrix weightedCovariance(Matrix sigmaPoints, Matrix predictedMean,
                                      Matrix covarianceWeights) {
        Matrix covariance = new Matrix(config.getStateDimension(), config.getStateDimension());
        // Adds each sigma column's deviation from the predicted mean as an outer product scaled by
        // its weight, giving an n-by-n matrix.
        for (int i = 0; i < config.getNumOfSigmas(); i++) {
            Matrix sigmaPointDeviation =
                sigmaPoints.getMatrix(0, config.getStateDimension() - 1, i, i)
                    .minus(predictedMean);
            double weight = covarianceWeights.get(i, 0);
            covariance = covariance.plus(sigmaPointDeviation.times(sigmaPointDeviation.transpose())
                .times(weight));
        }
        return covariance;
    }

    public final Matrix projectSigmaPoints(MotionMeasurement motionMeasurement, Matrix sigmaPoints) {
        // Rows hold sigma points here so each can take the [lat, lon] pair destinationPoint
        // returns; the transpose restores one column per point. Every point moves the same
        // distance and bearing, so the spread changes only through the sphere's geometry.
        double[][] projectedPoints = new double[sigmaPoints.getColumnDimension()][sigmaPoints
            .getRowDimension()];

        for (int i = 0; i < config.getNumOfSigmas(); i++) {
            double lat = sigmaPoints.get(0, i);
            double lon = sigmaPoints.get(1, i);

            double[] point = GeoUtils.destinationPoint(lat,
                lon,
                motionMeasurement.getDistance(),
                motionMeasurement.getBearing());

            projectedPoints[i] = point;
        }
        return new Matrix(projectedPoints).transpose();
    }

    /**
     * generate basic sigma points from the mean of state
     */
    public final Matrix generateSigmaPoints(GaussianState currentState) {
        double[][] rawSigmaPoints =
            new double[config.getNumOfSigmas()][config.getStateDimension()];

        // Scales the covariance by n + lambda and roots only its diagonal, so off-diagonal terms
        // are ignored and the state must be two-dimensional. Variances 1e-8 and 4e-8 with n +
        // lambda = 3 give offsets of about 1.73e-4 and 3.46e-4 degrees.
        Matrix L =
            currentState.getCovariance().times(config.getStateDimension() + config.getLambda());
        Matrix sqrtL = new Matrix(new double[][]{
            {Math.sqrt(L.get(0, 0)), 0},
            {0, Math.sqrt(L.get(1, 1))}
        });

        // Generating sigma points ( 2n + 1 points)
        double[] mean = currentState.getMean().transpose().getArray()[0];
        // Column 0 is the mean, columns 1..n add one offset per axis and columns n+1..2n subtract
        // it, so numOfSigmas must be at least 2n+1.
        rawSigmaPoints[0] = mean;
        for (int i = 0; i < config.getStateDimension(); i++) {
            double[] sqrtColumn = sqrtL.getArray()[i];
            rawSigmaPoints[i + 1] = addScaled(mean, sqrtColumn, 1);
            rawSigmaPoints[i + 1 + config.getStateDimension()] =
                addScaled(mean, sqrtColumn, -1);
        }

        return new Matrix(rawSigmaPoints).transpose();
    }


    public final Matrix meanWeights() {
        // With n = 2 and lambda = 1, w0 = 1/3 and each of the four other weights is 1/6, summing
        // to 1.
        double w0 = config.getLambda() / (config.getStateDimension() + config.getLambda());
        double wi = 1.0 / ((config.getStateDimension() + config.getLambda()) * 2.0);

        double[][] weightMeans = new double[config.getNumOfSigmas()][1];
        weightMeans[0][0] = w0;
        for (int i = 1; i < config.getNumOfSigmas(); i++) {
            weightMeans[i][0] = wi;
        }
        return new Matrix(weightMeans);
    }

    public final Matrix covarianceWeights() {
        // The centre weight gains 1 - alpha^2 + beta; with alpha = 1, beta = 2 and the numbers
        // above, w0 becomes 1/3 + 2 = 7/3.
        double w0 = config.getLambda() / (config.getStateDimension() + config.getLambda())
            + (1 - Math.pow(config.getAlpha(), 2) + config.getBeta());
        double wi = 1.0 / ((config.getStateDimension() + config.getLambda()) * 2.0);

        double[][] weightCovariances = new double[config.getNumOfSigmas()][1];
        weightCovariances[0][0] = w0;
        for (int i = 1; i < config.getNumOfSigmas(); i++) {
            weightCovariances[i][0] = wi;
        }
        return new Matrix(weightCovariances);
    }

    public final double[] addScaled(double[] a,
                               double[] b,
                               double factor) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] + b[i] * factor;
        }
        return result;
    }

    /**
     * calculate the accuracy of the state covariance matrix. 3-sigma rule has a confidence interval of
     * 99.7% Z = Sigma(3)
     *
     * @return meters
     */
    public final float accuracyRadius(Matrix covariance) {
        // Reads three standard deviations of the larger variance as degrees of longitude along the
        // equator and converts them to meters: a variance of 1e-8 gives 3e-4 degrees, about 33.4
        // m.
        return (float) GeoUtils.haversineDistance(
            0, 0,
            0,
            Math.sqrt(Math.max(covariance.get(0, 0), covariance.get(1, 1))) * 3);
    }

    /**
     * Calculates the weighted average (mean) of latitude and longitude for all points in the given map.
     *
     * @param inputData A map containing latitude and longitude points as keys and their corresponding
     *                  weights as values.
     * @return The mean latitude and longitude as a Matrix.
     */
    public final Matrix meanOf(Map<LatLon, Double> inputData) {
        double meanLat = 0;
        double meanLon = 0;
        for (LatLon point : inputData.keySet()) {
            meanLat += inputData.get(point) * point.getLat();
            meanLon += inputData.get(point) * point.getLon();
        }
        return new Matrix(new double[][]{
            {meanLat},
            {meanLon}
        });
    }

    /**
     * Calculates the covariance matrix for latitude and longitude of all points in the given map.
     *
     * @param meanLatLon   The mean latitude and longitude as a Matrix.
     * @param inputData    A map containing latitude and longitude points as keys and their
     *                     corresponding weights as values.
     * @return             The covariance matrix for latitude and longitude.
     */
    public final Matrix covarianceOf(Matrix meanLatLon,
                                Map<LatLon, Double> inputData) {
        double meanLat = meanLatLon.get(0, 0);
        double meanLon = meanLatLon.get(1, 0);
        double varianceLat = 0;
        double varianceLon = 0;
        // Weighted squared distance from the given mean with no cross term, so the matrix is
        // diagonal; an empty map gives all zeros.
        for (LatLon point : inputData.keySet()) {
            double weight = inputData.get(point);
            varianceLat += weight * Math.pow((meanLat - point.getLat()), 2);
            varianceLon += weight * Math.pow((meanLon - point.getLon()), 2);
        }
        return new Matrix(new double[][]{
            {varianceLat, 0},
            {0, varianceLon}
        });
    }

    /**
     * Builds the initial state from a location, using its accuracy as a 3-sigma radius, and sets the
     * process noise accordingly.
     *
     * @return Gaussian State
     */
    public final GaussianState initialState(IndoorLocation location) {
        Matrix mean = new Matrix(new double[][]{
            {location.getLatitude()},
            {location.getLongitude()}
        });
        // Treats accuracy as a 3-sigma radius: 30 m is about 2.70e-4 degrees, so sigma is about
        // 9.0e-5 and the variance about 8.1e-9.
        double variance = Math.pow(GeoUtils.metersToDegrees(location.getAccuracy()) / 3, 2);
        Matrix covariance =
            new Matrix(new double[][]{
                {variance, 0},
                {0, variance}
            });

        this.processNoise = new Matrix(new double[][]{
            {variance * config.getScalingFactor(), 0},
            {0, variance * config.getScalingFactor()}
        });

        return new GaussianState(mean, covariance);
    }

    public enum UpdateType {
        PREDICTION,
        MEASUREMENT_WIFI_FINGERPRINTING,
        MEASUREMENT_GPS,
    }
}
