/*
 * One-dimensional Kalman filter that tracks a position and its velocity from noisy readings, with
 * the noise of each reading set from its reported accuracy. The first call only seeds the state;
 * each later call predicts forward by the time elapsed in seconds and then blends in the new
 * reading.
 */
package org.zennoza.app;

public class KalmanFilter {
    private double[][] K;
    private double[][] P;
    private double[][] Q;
    private double R;

    private double[] X;

    private long timeStamp;
    private boolean isInitialized;

    public KalmanFilter() {
        timeStamp = 0;
        X = new double[]{0, 0};
        P = new double[][]{
                {1, 0},
                {0, 1}
        };
        Q = new double[][]{
                {0.000001, 0},
                {0, 0.000001}
        };
        R = 0.001; // Base measurement noise
        K = new double[2][2];
        isInitialized = false;
    }

    public void processMeasurement(double measurement, double accuracy, long timeStamp) {
        // Set measurement noise based on GPS accuracy
        R = accuracy * accuracy;

        if (!isInitialized) {
            this.timeStamp = timeStamp;
            X[0] = measurement;
            X[1] = 0;
            P[0][0] = accuracy * accuracy;
            P[1][1] = 1;
            isInitialized = true;
            return;
        }

        // Calculate time delta in seconds
        double deltaTime = (timeStamp - this.timeStamp) / 1000.0;
        this.timeStamp = timeStamp;

        // Update state transition matrix
        double[][] A = {
                {1, deltaTime},
                {0, 1}
        };

        // Predict next state
        X[0] += deltaTime * X[1];

        // Predict next covariance matrix
        double p00 = P[0][0] + deltaTime * (2 * P[0][1] + P[1][1] * deltaTime);
        double p01 = P[0][1] + deltaTime * P[1][1];
        double p11 = P[1][1] + Q[1][1];

        P[0][0] = p00;
        P[0][1] = p01;
        P[1][1] = p11;
        P[1][0] = p01;

        // Calculate Kalman gain
        double den = p00 + R;
        K[0][0] = p00 / den;
        K[0][1] = p01 / den;
        K[1][0] = P[1][0] / den;
        K[1][1] = p11 / den;

        // Update position and velocity based on measurement
        double py = measurement - X[0];
        X[0] += K[0][0] * py;
        X[1] += K[1][0] * py;

        // Update covariance matrix
        double temp00 = P[0][0];
        double temp01 = P[0][1];

        P[0][0] -= K[0][0] * temp00;
        P[0][1] -= K[0][0] * temp01;
        P[1][0] -= K[1][0] * temp00;
        P[1][1] -= K[1][0] * temp01;
    }

    public double getPosition() {
        return X[0];
    }

    public double getVelocity() {
        return X[1];
    }
}
