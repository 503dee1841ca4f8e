/*
 * Records the pen samples of one stroke in static state and turns pressure and smoothed speed into
 * a width profile keyed by distance along the stroke. down starts a stroke and clears earlier
 * samples. move and up append samples with the running length. getWidthProfile is read afterwards.
 * Because all state is static, only one stroke can be tracked at a time.
 */
package com.dalvetec.design;

import com.dalvetec.design.brushes.settings.DynamicsSettings;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.PressureWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class DynamicsTracker {

    private static List<DynamicPoint> points = new ArrayList<>();
    private static float length;
    private static float prevX, prevY;
    /**
     * Raw speed is divided by this value and then capped at 1. For example, 11 units per time unit
     * becomes 2, which is capped to 1.
     */
    private static final float velocityIntensity = 5.5f;

    /*
    Tracks pressure and time of each pen data point together with the distance
    traveled along the stroke, so the dynamics can be turned into width profile points.
     */

    public static void down(float x, float y, float pressure, long time) {
        points.clear();
        length = 0;
        prevX = x;
        prevY = y;
        points.add(new DynamicPoint(x, y, pressure, time, 0));
    }

    public static void move(float x, float y, float pressure, long time) {
        // Length is the running sum of straight segment lengths, so the first sample is at 0 and
        // each later sample stores the distance up to it.
        length += Line.dist(prevX, prevY, x, y);
        prevX = x;
        prevY = y;
        points.add(new DynamicPoint(x, y, pressure, time, length));
    }

    public static void up(float x, float y, float pressure, long time) {
        length += Line.dist(prevX, prevY, x, y);
        prevX = x;
        prevY = y;
        points.add(new DynamicPoint(x, y, pressure, time, length));
    }

    public static WidthProfile getWidthProfile(DynamicsSettings settings) {
        // A flat default profile is returned when neither pressure nor velocity affects size, or
        // when no stroke has been recorded.
        if (!settings.pressureEffectsSize && !settings.velocityEffectsSize) return new DefaultWidthProfile();
        if (points.isEmpty()) return new DefaultWidthProfile();
        updateVelocities();
        PressureWidthProfile profile = new PressureWidthProfile();
        for (DynamicPoint point : points) {
            float pressure = point.pressure;
            float velocity = point.velocity;
            // The enabled factors multiply. For example, a pressure factor of 0.5 and a velocity
            // factor of 0.8 give a width of 0.4.
            float value = 1;
            if (settings.pressureEffectsSize) value *= settings.pressureSizeProfile.getValue(pressure);
            if (settings.velocityEffectsSize) value *= settings.velocitySizeProfile.getValue(velocity);
            // The profile point's x is the distance along the stroke and its y is the width
            // factor.
            profile.add(new Point(point.length, value));
        }
        return profile;
    }

    private static void updateVelocities() {
        if (points.isEmpty()) return;
        DynamicPoint p0 = points.get(0);
        long t0 = p0.time;
        float x0 = p0.x;
        float y0 = p0.y;
        // Smoothing starts from 0.5. The first sample always has a zero time step, so it keeps
        // 0.5.
        float velocity = 0.5f;
        for (DynamicPoint p1 : points) {
            long x = p1.time;
            long deltaTime = x - t0;
            // A repeated timestamp keeps the current velocity and leaves t0 and the last position
            // unchanged, so its distance is counted at the next sample with a later time.
            if (deltaTime == 0) { //Avoid divide by 0
                p1.velocity = velocity;
                continue;
            }
            t0 = x;
            float distance = Line.dist(x0, y0, p1.x, p1.y);
            // Clamp the time step to at least 1
            if (deltaTime < 1) deltaTime = 1;
            float absVelocity = distance / deltaTime;
            absVelocity /= velocityIntensity;
            absVelocity = absVelocity > 1f ? 1f : absVelocity;
            //Dampen the large spikes in velocity, but not too much as to kill smaller fluctuations
            float dampen = 0.1f;
            // Each sample moves the velocity 10% of the way toward the new speed. For example,
            // from 0.5 toward 1 gives 0.55.
            velocity += (absVelocity - velocity) * dampen;
            x0 = p1.x;
            y0 = p1.y;
            p1.velocity = velocity;
        }
    }

    /**
     * Pressure is stored in the field inherited from Point; velocity is filled in later by
     * updateVelocities.
     */
    private static class DynamicPoint extends Point {
        public float velocity;
        public long time;
        public float length;

        public DynamicPoint(float x, float y, float pressure, long time, float length) {
            super(x, y);
            this.pressure = pressure;
            this.time = time;
            this.length = length;
        }
    }

}
