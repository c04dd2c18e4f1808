/*
 * Pairs a mean matrix with a covariance matrix as one Gaussian estimate; both fields are public
 * and the constructor stores the given references.
 */
package com.bramerel.positioning.positioning;

import Jama.Matrix;

public class GaussianState {
    public Matrix mean;
    public Matrix covariance;

    public GaussianState(Matrix mean, Matrix covariance) {
        this.mean = mean;
        this.covariance = covariance;
    }

    public Matrix getMean() {
        return mean;
    }

    public Matrix getCovariance() {
        return covariance;
    }
}
