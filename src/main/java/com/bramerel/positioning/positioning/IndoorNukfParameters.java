/*
 * Holds the tuning values for an indoor positioning filter as a mutable bundle. Each field starts
 * from a matching public static default method unless it is set through the Lombok builder or the
 * all-args constructor, which takes every field in declaration order.
 */
package com.bramerel.positioning.positioning;

import Jama.Matrix;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The builder uses the default method for any field that is not set, so
 * IndoorNukfParameters.builder().build() gives all defaults.
 */
@Builder
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class IndoorNukfParameters {

    /**
     * Fields are public and non-final, so holders can reassign them after construction.
     */
    @Builder.Default
    public double k = defaultK();

    @Builder.Default
    public double alpha = defaultAlpha();

    @Builder.Default
    public double beta = defaultBeta();

    @Builder.Default
    public double stateMeanDistanceThreshold = defaultStateMeanDistanceThreshold();

    @Builder.Default
    public double stateTimeWindowSize = defaultStateTimeWindowSize();

    /**
     * Nothing is derived from this field: changing it leaves numOfSigmas and the noise matrix at
     * their own values.
     */
    @Builder.Default
    public int stateDimension = defaultStateDimension();

    @Builder.Default
    public double scalingFactor = defaultScalingFactor();

    /**
     * Lambda is stored as given and is not computed from alpha, k or the state dimension.
     */
    @Builder.Default
    public double lambda = defaultLambda();

    /**
     * The default of 5 equals 2 * 2 + 1 for the default state dimension of 2.
     */
    @Builder.Default
    public int numOfSigmas = defaultNumOfSigmas();

    @Builder.Default
    public Matrix predictionNoiseCovarianceMatrix = defaultPredictionNoiseCovarianceMatrix();

    /**
     * Being static, the defaults can be read without building an instance.
     */
    public static double defaultK() {
        return 3d;
    }

    public static double defaultAlpha() {
        return 0.80;
    }

    public static double defaultBeta() {
        return 1d;
    }

    public static double defaultStateMeanDistanceThreshold() {
        return 15d;
    }

    public static double defaultStateTimeWindowSize() {
        return 3d;
    }

    public static int defaultStateDimension() {
        return 2;
    }

    public static double defaultScalingFactor() {
        return 0.05d;
    }

    public static double defaultLambda() {
        return 1.2d;
    }

    public static int defaultNumOfSigmas() {
        return 5;
    }

    public static Matrix defaultPredictionNoiseCovarianceMatrix() {
        // Gives a 2x2 matrix with 0.1 on the diagonal. Its size follows defaultStateDimension(),
        // not the stateDimension field, so setting only stateDimension leaves it 2x2.
        return Matrix.identity(defaultStateDimension(),defaultStateDimension()).times(0.1d);
    }
}
