package cyvotia.core;

import java.awt.geom.Point2D;

/** Standard Robocode physics and small geometry helpers shared across components. */
public final class RoboMath {
    private RoboMath() {
    }

    public static double bulletSpeed(double firePower) {
        // Power 3 gives 11, power 0.1 gives 19.7.
        return 20 - 3 * firePower;
    }

    /** Largest angle a full-speed target can move off the direct bearing before a bullet of this speed arrives. */
    public static double maxEscapeAngle(double bulletSpeed) {
        // 8 is the maximum robot speed. Speed 11 gives about 0.814 radians.
        return Math.asin(8.0 / bulletSpeed);
    }

    public static double bulletDamage(double power) {
        // Extra damage applies above power 1: power 3 gives 12 + 4 = 16, power 1 gives 4.
        return 4 * power + (power > 1 ? 2 * (power - 1) : 0);
    }

    public static double gunHeat(double power) {
        // Power 3 leaves 1.6 heat to cool off.
        return 1 + power / 5;
    }

    /** Absolute bearing from (x1,y1) to (x2,y2), in [-PI, PI]. */
    public static double absoluteBearing(double x1, double y1, double x2, double y2) {
        return Math.atan2(x2 - x1, y2 - y1);
    }

    public static Point2D.Double project(double x, double y, double angle, double distance) {
        return new Point2D.Double(x + Math.sin(angle) * distance, y + Math.cos(angle) * distance);
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
