package cyvotia.movement;

import java.awt.geom.Point2D;

import cyvotia.core.RoboMath;

/**
 * Feature vector used for surfing:
 *   0 flight  distance / bulletSpeed / 90
 *   1 latV    |lateral velocity| / 8
 *   2 advV    advancing velocity / 16 + 0.5
 *   3 accel   (accel + 1) / 2
 *   4 tick    min(1, ticksSinceDirChange / 50)
 *   5 room+   forward wall room / 1.5
 *   6 room-   backward wall room / 1.5
 */
public final class SurfFeatures {
    public static final int COUNT = 7;

    private SurfFeatures() {
    }

    /**
     * Entry order must match the index layout in the class comment; e.g. distance 400 at bullet
     * speed 14 gives 400 / 14 / 90 ≈ 0.317.
     */
    public static double[] compute(double distance, double bulletSpeed, double lateralV, double advV,
                                   int accel, int ticksSinceDirChange, double roomForward, double roomBack) {
        return new double[]{distance / bulletSpeed / 90.0, Math.abs(lateralV) / 8.0, advV / 16.0 + 0.5,
                (accel + 1) / 2.0, Math.min(1.0, ticksSinceDirChange / 50.0),
                roomForward / 1.5, roomBack / 1.5};
    }

    /**
     * How many escape-angle fractions (in steps of 0.05, up to 1.5) fit in
     * direction dir before the projected position leaves the field.
     */
    public static double wallRoom(double ex, double ey, double x, double y, int dir,
                                  double bulletSpeed, double fieldW, double fieldH) {
        double d = Point2D.distance(ex, ey, x, y);
        double bearing = RoboMath.absoluteBearing(ex, ey, x, y);
        double ma = RoboMath.maxEscapeAngle(bulletSpeed);
        // The epsilon lets accumulated 0.05 steps still reach k = 1.5, the 31st value.
        for (double k = 0.0; k <= 1.5 + 1e-9; k += 0.05) {
            Point2D.Double p = RoboMath.project(ex, ey, bearing + dir * k * ma, d);
            // Uses the bot half-size, so a centre within 18 of a wall counts as outside.
            if (p.x < PreciseHit.HALF || p.y < PreciseHit.HALF
                    || p.x > fieldW - PreciseHit.HALF || p.y > fieldH - PreciseHit.HALF) {
                return k;
            }
        }
        // Every step fit inside the field, so return the cap.
        return 1.5;
    }
}
