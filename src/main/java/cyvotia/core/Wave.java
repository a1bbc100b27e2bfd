package cyvotia.core;

import java.awt.geom.Point2D;

import robocode.util.Utils;

/**
 * A bullet wave expanding from its source, usable both as a gun wave (a shot
 * of ours toward the enemy) and as a surf wave (their shot flying toward us).
 *
 * Guess-factor convention: +1 means the target moved the full escape angle in
 * the direction it was moving when the wave was fired (clockwise if direction
 * is +1).
 */
public class Wave {
    public final double sourceX;
    public final double sourceY;
    public final long fireTime;
    public final double bulletPower;
    public final double bulletSpeed;
    public final double directAngle; // absolute bearing source -> target when fired
    public final int direction; // +1 clockwise, -1 counter-clockwise

    /** Caller-owned payload. */
    public Object payload;

    public Wave(double sourceX, double sourceY, long fireTime, double bulletPower,
                double directAngle, int direction) {
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.fireTime = fireTime;
        this.bulletPower = bulletPower;
        this.bulletSpeed = RoboMath.bulletSpeed(bulletPower);
        this.directAngle = directAngle;
        // A zero direction becomes +1 so guess factors never collapse to zero.
        this.direction = direction == 0 ? 1 : direction;
    }

    public double radius(long time) {
        // Zero at fireTime, growing bulletSpeed pixels per tick after it.
        return (time - fireTime) * bulletSpeed;
    }

    public double distanceTo(double x, double y) {
        return Point2D.distance(sourceX, sourceY, x, y);
    }

    public boolean hasReached(double x, double y, long time) {
        return radius(time) >= distanceTo(x, y);
    }

    public boolean hasPassed(double x, double y, long time) {
        // The 18-pixel margin is half a robot's width, so the wave has cleared the whole body, not
        // just its centre.
        return radius(time) > distanceTo(x, y) + 18;
    }

    public double maxEscapeAngle() {
        return RoboMath.maxEscapeAngle(bulletSpeed);
    }

    public double guessFactor(double targetX, double targetY) {
        double offset = Utils.normalRelativeAngle(
                RoboMath.absoluteBearing(sourceX, sourceY, targetX, targetY) - directAngle);
        // Example: an offset equal to the escape angle with direction -1 gives -1. Values beyond
        // the escape angle are clamped to [-1, 1].
        return RoboMath.clamp(offset / maxEscapeAngle() * direction, -1, 1);
    }

    /** Absolute bearing to aim so the target arrives at guess factor gf when the wave reaches it. */
    public double angleForGuessFactor(double gf) {
        // Inverse of guessFactor for gf in [-1, 1]; the result is normalized to [0, 2PI).
        return Utils.normalAbsoluteAngle(directAngle + direction * gf * maxEscapeAngle());
    }
}
