/*
 * Maps animation progress through a damped spring curve, normalised so that the output starts at 0
 * and ends exactly at 1.
 */
package com.solrerix.sdkzy;

import android.animation.TimeInterpolator;

public final class QCQSpringTiming implements TimeInterpolator {
    private final double damping;
    private final double offset;
    private final double period;
    private final double decayRate;
    private final double dampedFrequency;

    public QCQSpringTiming(double damping, double offset, double period) {
        this.damping = damping;
        this.offset = offset;
        this.period = period;
        // Chosen so that the envelope exp(-damping·decayRate·t) falls to 0.001 at t = period. For
        // (0.5, 0.5, 0.4), decayRate is about 6.908 / 0.2 ≈ 34.5.
        decayRate = -Math.log(0.001) / (damping * period);
        // Needs damping below 1, otherwise the square root is NaN. With damping 0.5 the value is
        // about 34.5 × 0.866 ≈ 29.9.
        dampedFrequency = decayRate * Math.sqrt(1 - damping * damping);
    }

    private double springPosition(double elapsed) {
        double amplitude = Math.exp(-damping * decayRate * elapsed);
        double oscillation = Math.cos(dampedFrequency * elapsed) +
                ((damping * decayRate - offset) / dampedFrequency) *
                        Math.sin(dampedFrequency * elapsed);
        return 1 - amplitude * oscillation;
    }

    @Override public float getInterpolation(float input) {
        if (input <= 0f) return 0f;
        if (input >= 1f) return 1f;
        // Input in 0..1 is stretched to 0..period, and dividing by the value at period makes the
        // curve reach exactly 1 when input reaches 1, so it ends without a jump.
        return (float) (springPosition(input * period) / springPosition(period));
    }
}
