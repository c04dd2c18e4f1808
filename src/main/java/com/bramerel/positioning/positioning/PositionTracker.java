/*
 * Fuses a stream of positions into one latitude/longitude Gaussian estimate with an unscented
 * Kalman filter. Motion measurements (distance and heading) predict the next state by moving five
 * sigma points through GeoUtils.destinationPoint. GPS readings correct it with a linear Kalman
 * update whose measurement matrix is the identity. Every update runs as a task on a single-thread
 * executor, so updates apply in submission order and don't interleave on currentState and history;
 * the lock only guards creating, submitting to and shutting down that executor. start or
 * publishLocation must run first, since both listeners return early until started is set, and stop
 * clears the state.
 */
package com.bramerel.positioning.positioning;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends LocationProvider to estimate a more accurate position with an unscented Kalman filter
 * Based on GPS and Motion Sensor readings
 *
 */
public class PositionTracker extends LocationProvider {


    /**
     * The currentState tracked position
     */
    public AtomicReference<GaussianState> currentState = new AtomicReference<>();

    /**
     * This list will hold the most recent tracked states, max size is based on
     * the historySize setting
     */
    public final List<GaussianState> history = new ArrayList<>();

    /**
     * Configuration for the position tracker
     */
    public final TrackerConfig config;

    /**
     * Lock to enforce synchronization in the tracking processes
     */
    public final Lock lock = new ReentrantLock();

    /**
     * Single-thread executor that runs the tracker updates one after another
     */
    public ExecutorService executor;

    /**
     * Configuration for this Position Tracker
     */
    public static class TrackerConfig {
        /**
         * After build(), lambda holds alpha * alpha * (k + 2) - 2 computed from the builder's
         * alpha and k.
         */
        public final double alpha;
        /**
         * Added to the centre covariance weight as 1 - alpha^2 + beta; with the defaults that is 1
         * - 0.64 + 1 = 1.36.
         */
        public final double beta;
        /**
         * Sets the sigma-point spread: the covariance is multiplied by dimension + lambda before
         * the Cholesky step, giving 3.2 with the defaults.
         */
        public final double lambda;
        /**
         * State size; the mean is a 2x1 column of latitude then longitude, and build() always
         * passes 2.
         */
        public final int dimension;
        /**
         * Should equal 2 * dimension + 1, because generateSigmaPoints writes rows 0 to 2n; build()
         * passes 5.
         */
        public final int sigmaCount;
        //Number of most recent states that will be tracked
        public final double historySize;
        //Distance used to decide whether a GPS state is far apart from every one of the
        //most recent states, in which case the tracker is reset
        public final double distanceThreshold;
        /**
         * Added to the predicted covariance on every motion step, in the same squared-degree units
         * as the GPS covariance.
         */
        public final Matrix processNoise;

        // k is not stored; the others fill the fields in order
        public TrackerConfig(double k, double alpha, double beta, double distanceThreshold, double historySize, double lambda, int dimension, int sigmaCount, Matrix processNoise) {
            this.alpha = alpha;
            this.beta = beta;
            this.distanceThreshold = distanceThreshold;
            this.historySize = historySize;
            this.lambda = lambda;
            this.dimension = dimension;
            this.sigmaCount = sigmaCount;
            this.processNoise = processNoise;
        }

        /**
         * Used by saveState and isDistinctFrom; historySize is a double, so list sizes are
         * compared against it numerically.
         */
        public static double getHistorySize(TrackerConfig config) {
            return config.historySize;
        }

        public static double getDistanceThreshold(TrackerConfig config) {
            return config.distanceThreshold;
        }

        public double getAlpha() {
            return alpha;
        }

        public double getBeta() {
            return beta;
        }

        public double getLambda() {
            return lambda;
        }

        public int getDimension() {
            return dimension;
        }

        public int getSigmaCount() {
            return sigmaCount;
        }

        public Matrix getProcessNoise() {
            return processNoise;
        }

        @Override
        public String toString() {
            // Gson serialises every field by reflection, including the process noise matrix.
            return new Gson().toJson(this);
        }
    }

    public static class TrackerConfigBuilder {

        /**
         * Default process noise: 0.1 on each diagonal entry, zero elsewhere.
         */
        public static final Matrix defaultProcessNoise = Matrix.identity(2, 2).times(0.1);

        public double k = 3;
        public double alpha = 0.8;
        public double beta = 1;
        public double distanceThreshold = 15;
        public double historySize = 3;
        public Matrix processNoise = defaultProcessNoise;

        public static TrackerConfigBuilder create() {
            return new TrackerConfigBuilder();
        }


        public TrackerConfig build() {
            // With the builder defaults (alpha 0.8, k 3) this gives 0.64 * 5 - 2 = 1.2.
            double lambda = alpha * alpha * (k + 2) - 2;
            // k is passed but not stored; dimension 2 and sigma count 5 are fixed here whatever
            // the builder holds.
            return new TrackerConfig(k, alpha, beta, distanceThreshold, historySize, lambda, 2, 5, processNoise);
        }
    }

    public PositionTracker(TrackerConfig config) {
        super();
        this.config = config;
    }


    @Override
    public void start() {
        // Only the first of start or publishLocation after construction or stop creates the
        // executor; after start alone, currentState stays null, so motion updates are dropped
        // until a GPS reading seeds the state.
        if (started.compareAndSet(false, true)) {
            lock.lock();
            try {
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void publishLocation(IndoorLocation location) {
        // Seeds the state from a known location and reports that location unfiltered; if start
        // already ran, this call does nothing, including not seeding the state.
        if (started.compareAndSet(false, true)) {
            this.currentState.set(initialState(location));
            notifyObservers(location);
            lock.lock();
            try {
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception ex) {
                ex.printStackTrace();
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
                // Queued updates are dropped, and a running one is let finish before the reset; a
                // later submit throws RejectedExecutionException, which the catch prints.
                executor.shutdownNow();
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                lock.unlock();
            }
            // Runs on the caller's thread after the executor has stopped.
            reset();
        }
    }

    @Override
    public void onSensorReading(Reading reading) {
        if (!started.get()) {
            return;
        }
        // Only GPS readings take part; readings of any other sensor type are ignored.
        if (!SensorType.GPS.equals(reading.getSensorType())) {
            return;
        }
        final GpsReading gpsReading = (GpsReading) reading;
        final double lat = gpsReading.getLocation().getLatitude();
        final double lon = gpsReading.getLocation().getLongitude();
        Matrix mean = new Matrix(new double[][]{
                {lat},
                {lon}
        });
        // The code treats element 0 of a destination point as latitude and element 1 as longitude.
        // The point accuracy metres north therefore gives the latitude spread, and the point
        // accuracy metres east gives the longitude spread; each squared difference becomes a
        // variance in squared degrees, with zero off-diagonals.
        final float accuracy = gpsReading.getLocation().getAccuracy();
        final double[] latPoint = GeoUtils.destinationPoint(lat, lon, accuracy, 0);
        final double[] lonPoint = GeoUtils.destinationPoint(lat, lon, accuracy, 90);
        Matrix covariance = new Matrix(new double[][]{
                {Math.pow(latPoint[0] - lat, 2), 0},
                {0, Math.pow(lonPoint[1] - lon, 2)}
        });
        final GaussianState gpsState = new GaussianState(mean, covariance);
        // The lock serialises this check-and-submit with start and stop, which create or shut down
        // the executor.
        lock.lock();
        try {
            if (!executor.isTerminated()) {
                executor.submit(() -> {
                    // A fix farther than the threshold from all of the last historySize states
                    // counts as a jump, so the filter restarts from this fix instead of blending
                    // it in.
                    if (isDistinctFrom(history, gpsState)) {
                        reset();
                    }
                    // With no state (fresh start, after stop, or after the reset above), the fix
                    // becomes the state unchanged and is reported with its own accuracy; it is not
                    // added to history.
                    if (currentState.get() == null) {
                        currentState.set(gpsState);
                        notifyObservers(new IndoorLocation(null, null, currentState.get().getMean().get(0, 0), currentState.get().getMean().get(1, 0), reading.getTimestamp(), accuracy));
                    } else {
                        final GaussianState state = currentState.get();
                        // Gain K = P(P+R)^-1, new mean m + K(z - m), new covariance (I - K)P. For
                        // example, equal variances in P and R give K = 0.5 I, so the result is the
                        // midpoint with half the variance.
                        final Matrix y = gpsState.getMean().minus(state.getMean());
                        final Matrix s = state.getCovariance();
                        final Matrix sum = state.getCovariance().plus(gpsState.getCovariance());
                        final Matrix k = s.times(sum.inverse());
                        final Matrix m = state.getMean().plus(k.times(y));
                        final Matrix i = Matrix.identity(config.getDimension(), config.getDimension());
                        final Matrix cov = i.minus(k).times(state.getCovariance());
                        saveState(state, new GaussianState(m, cov));
                        final float error = errorRadius(cov);
                        notifyObservers(new IndoorLocation(null, null, m.get(0, 0), m.get(1, 0), reading.getTimestamp(), error));
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPositionChange(MotionMeasurement measurement, long timestamp) {
        if (!started.get()) {
            return;
        }
        // Prediction needs a state to move, so motion arriving before the first GPS fix or
        // published location is discarded.
        if (currentState.get() == null) {
            return;
        }
        lock.lock();
        try {
            if (!executor.isTerminated()) {
                executor.submit(() -> {
                    final GaussianState gaussianState = currentState.get();
                    // Sigma points around the current state are each moved by the measured
                    // distance and heading, then recombined into the new mean and covariance.
                    final Matrix sigmaPoints = generateSigmaPoints(gaussianState);
                    final Matrix priorPoints = propagateSigmaPoints(measurement, sigmaPoints);
                    final GaussianState state = predictState(priorPoints);
                    saveState(gaussianState, state);
                    final float error = errorRadius(state.getCovariance());
                    notifyObservers(new IndoorLocation(null, null, state.getMean().get(0, 0), state.getMean().get(1, 0), timestamp, error));
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The mean is the weighted sum of the point columns (2x5 times 5x1); the covariance is their
     * weighted spread around that mean plus process noise, which grows the uncertainty on every
     * motion step.
     */
    public GaussianState predictState(Matrix priorPoints) {
        final Matrix wm = meanWeights();
        final Matrix wc = covarianceWeights();
        final Matrix m = priorPoints.times(wm);
        Matrix cov = weightedCovariance(priorPoints, m, wc);
        cov = cov.plus(config.getProcessNoise());
        return new GaussianState(m, cov);
    }

    /**
     * Once historySize entries are held, the oldest is dropped before appending; with the default
     * 3, the fourth save removes the first.
     */
    public void saveState(GaussianState old, GaussianState state) {
        currentState.set(state);
        if (history.size() >= TrackerConfig.getHistorySize(config)) {
            history.remove(0);
        }
        history.add(state);
    }

    public void reset() {
        // Clears the state in place, so every thread sees it cleared.
        this.currentState.set(null);
        history.clear();
    }

    /**
     * Returns true only when the history is full and every stored mean lies farther than
     * distanceThreshold from the given mean. An empty or partly filled history never triggers a
     * reset, and one close state is enough to return false.
     */
    public boolean isDistinctFrom(final List<GaussianState> states, final GaussianState gaussianState) {
        if (states.size() != TrackerConfig.getHistorySize(config)) {
            return false;
        }
        for (final GaussianState state : states) {
            final double dist = GeoUtils.haversineDistance(state.getMean().get(0, 0), state.getMean().get(1, 0), gaussianState.getMean().get(0, 0), gaussianState.getMean().get(1, 0));
            if (dist <= TrackerConfig.getDistanceThreshold(config)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums w_i (x_i - m)(x_i - m)^T over the sigma point columns; with the defaults the centre
     * weight is 1.735 and each other weight is 0.15625.
     */
    public Matrix weightedCovariance(Matrix priorPoints, Matrix m, Matrix wc) {
        Matrix cov = new Matrix(config.getDimension(), config.getDimension());
        for (int i = 0; i < config.getSigmaCount(); i++) {
            Matrix s = priorPoints.getMatrix(0, config.getDimension() - 1, i, i);
            Matrix y = s.minus(m);
            double w = wc.get(i, 0);
            cov = cov.plus(y.times(y.transpose()).times(w));
        }
        return cov;
    }

    /**
     * Moves every point by the same distance and heading, collects the results as rows of a 5x2
     * array, and transposes back to the 2x5 column layout the other methods use.
     */
    public Matrix propagateSigmaPoints(MotionMeasurement measurement, Matrix sigmaPoints) {
        final double[][] responseWrapper = new double[sigmaPoints.getColumnDimension()][sigmaPoints.getRowDimension()];
        for (int i = 0; i < config.getSigmaCount(); i++) {
            final double[] newPoint = GeoUtils.destinationPoint(sigmaPoints.get(0, i), sigmaPoints.get(1, i), measurement.getDistance(), measurement.getHeading());
            responseWrapper[i] = newPoint;
        }
        final Matrix priorPoints = new Matrix(responseWrapper);
        return priorPoints.transpose();
    }

    /**
     * Returns a 2x5 matrix whose columns are sigma points. The Cholesky factor L of (n + lambda)
     * P, which is 3.2 P with the defaults, satisfies L L^T equal to that product.
     */
    public Matrix generateSigmaPoints(GaussianState gaussianState) {
        final double[][] response = new double[config.getSigmaCount()][config.getDimension()];
        final Matrix prod = gaussianState.getCovariance().times(config.getDimension() + config.getLambda());
        final CholeskyDecomposition cd = new CholeskyDecomposition(prod);
        final Matrix L = cd.getL();
        final double[] meanArr = gaussianState.getMean().transpose().getArray()[0];
        response[0] = meanArr;
        // Column 0 is the mean, columns 1..n add column i of L, and columns n+1..2n subtract it.
        for (int i = 0, k = 1; i < config.getDimension(); i++, k++) {
            // Row i of the transpose of L is column i of L.
            final double[] col = L.transpose().getArray()[i];
            response[k] = addScaled(meanArr, col, 1);
            response[k + config.getDimension()] = addScaled(meanArr, col, -1);
        }
        return new Matrix(response).transpose();
    }

    public Matrix meanWeights() {
        // The centre weight is lambda/(n+lambda) and every other weight is 1/(2(n+lambda)); the
        // defaults give 0.375 and 0.15625, which sum to 1 over five points.
        final double v = config.getLambda() / (config.getDimension() + config.getLambda());
        final double w = 1 / (2 * (config.getDimension() + config.getLambda()));
        final double[][] weights = new double[config.getSigmaCount()][1];
        weights[0][0] = v;
        for (int i = 1; i < config.getSigmaCount(); i++) {
            weights[i][0] = w;
        }
        return new Matrix(weights);
    }

    public Matrix covarianceWeights() {
        // The centre weight adds 1 - alpha^2 + beta to the mean weight, giving 0.375 + 1.36 =
        // 1.735 with the defaults; the other weights match meanWeights.
        final double v = (config.getLambda() / (config.getDimension() + config.getLambda())) + (1 - Math.pow(config.getAlpha(), 2.0) + config.getBeta());
        final double w = 1 / (2 * (config.getDimension() + config.getLambda()));
        final double[][] weights = new double[config.getSigmaCount()][1];
        weights[0][0] = v;
        for (int i = 1; i < config.getSigmaCount(); i++) {
            weights[i][0] = w;
        }
        return new Matrix(weights);
    }

    /**
     * Returns the element-wise x + s*y; generateSigmaPoints passes s as 1 or -1.
     */
    public double[] addScaled(double[] x, double[] y, double s) {
        final double[] z = new double[x.length];
        for (int i = 0; i < z.length; i++) {
            z[i] = x[i] + y[i] * s;
        }
        return z;
    }

    /**
     * Constructs the initial State based on the high accuracy initial location
     */
    public final GaussianState initialState(IndoorLocation initialLocation) {
        final Matrix mean = new Matrix(new double[][]{
                {initialLocation.getLatitude()},
                {initialLocation.getLongitude()}
        });
        //Treat the accuracy as three standard deviations (68-95-99.7 rule)
        //to get the variance from the location accuracy provided
        double var = Math.pow(GeoUtils.metersToDegrees(initialLocation.getAccuracy()) / 3, 2);
        Matrix cov = new Matrix(new double[][]{
                {var, 0},
                {0, var}
        });
        return new GaussianState(mean, cov);
    }

    public final float errorRadius(Matrix covariance) {
        // Takes the larger variance and measures 3 standard deviations in degrees as a distance
        // from (0,0) along the equator; the result is the radius reported as accuracy.
        double var = Math.max(covariance.get(0, 0), covariance.get(1, 1));
        return (float) GeoUtils.haversineDistance(0, 0, 0, Math.sqrt(var) * 3);
    }
}
