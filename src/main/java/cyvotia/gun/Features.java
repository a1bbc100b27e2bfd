package cyvotia.gun;

import java.awt.geom.Point2D;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;

/**
 * The shared context-feature vector.
 *
 * Indices and ranges (all normalized to [0, 1]):
 * <ul>
 *   <li>0 DISTANCE       distance / (bulletSpeed at chosen power) / 90 ticks</li>
 *   <li>1 LATERAL_VEL    |velocity * sin(relative heading)| / 8</li>
 *   <li>2 ADVANCING_VEL  (velocity * cos(relative heading) negated) / 16, +0.5</li>
 *   <li>3 ACCELERATION   -1 decel / 0.5 hold / +1 accel -> 0 / 0.5 / 1</li>
 *   <li>4 TIME_IN_DIR    lateral-direction ticks since last reversal / 50</li>
 *   <li>5 TIME_NO_DECEL  ticks since last deceleration / 50</li>
 *   <li>6 WALL_FORWARD   guess-factor wall room in direction of motion / 1.5</li>
 *   <li>7 WALL_BACKWARD  guess-factor wall room against direction of motion / 1.5</li>
 *   <li>8 ENEMY_AVG_SPEED trailing enemy speed / 8</li>
 *   <li>9 DID_HIT        always 0 as computed here</li>
 *  <li>10 REACH          the supplied reach value, clamped</li>
 * </ul>
 */
public class Features {
    public static final int COUNT = 11;
    public static final int DID_HIT = 9;
    public static final int REACH = 10;

    private static final int AVG_WINDOW = 10;

    /**
     * 0 means no direction seen yet this round, which the timer never treats as a reversal.
     */
    private int lastDirection = 0;
    private int ticksSinceDirChange = 0;
    private int ticksSinceDecel = 0;
    private double lastAbsVelocity = 0;
    private final double[] speeds = new double[AVG_WINDOW];
    private int speedCount = 0;

    public void onRoundStart() {
        lastDirection = 0;
        ticksSinceDirChange = 0;
        ticksSinceDecel = 0;
        lastAbsVelocity = 0;
        // The speed buffer is not cleared; with the count at 0, only slots rewritten this round
        // are averaged.
        speedCount = 0;
    }

    /**
     * Updates rolling state from the latest scan and returns this tick's
     * feature vector, embedding the shot's power/reach into the DISTANCE and
     * REACH entries.
     */
    public double[] update(AdvancedRobot me, EnemyState enemy, double power, double reach) {
        // Example: 400 pixels at power 2 (speed 14) is about 28.6 ticks of flight, so DISTANCE is
        // about 0.32.
        double bulletSpeed = RoboMath.bulletSpeed(power);
        double maxEscape = RoboMath.maxEscapeAngle(bulletSpeed);
        double battleW = me.getBattleFieldWidth();
        double battleH = me.getBattleFieldHeight();

        double relHeading = enemy.heading - enemy.absBearing;
        double lateralVel = enemy.velocity * Math.sin(relHeading);
        double advancingVel = -enemy.velocity * Math.cos(relHeading);
        double absVel = Math.abs(enemy.velocity);

        int direction = enemy.lateralDirection;
        // Timers count calls, not game ticks, so this must be called exactly once per scan.
        ticksSinceDirChange = nextTicksSinceChange(lastDirection, direction, ticksSinceDirChange);
        lastDirection = direction;

        // The 1e-9 tolerance keeps rounding noise from registering as acceleration or
        // deceleration.
        int accelState = absVel > lastAbsVelocity + 1e-9 ? 1
                : absVel < lastAbsVelocity - 1e-9 ? -1 : 0;
        ticksSinceDecel = accelState < 0 ? 0 : ticksSinceDecel + 1;
        lastAbsVelocity = absVel;

        // Ring buffer of the last AVG_WINDOW speeds; the oldest slot is overwritten first.
        speeds[speedCount % AVG_WINDOW] = absVel;
        speedCount++;
        // Until the buffer fills, only the speeds written so far are averaged.
        int n = Math.min(speedCount, AVG_WINDOW);
        double avgSpeed = 0;
        for (int i = 0; i < n; i++) avgSpeed += speeds[i];
        avgSpeed /= n;

        double wallForward = wallRoom(me.getX(), me.getY(), enemy.absBearing, enemy.distance,
                direction, maxEscape, battleW, battleH);
        double wallBackward = wallRoom(me.getX(), me.getY(), enemy.absBearing, enemy.distance,
                -direction, maxEscape, battleW, battleH);

        return compute(enemy.distance, bulletSpeed, lateralVel, advancingVel, accelState,
                ticksSinceDirChange, ticksSinceDecel, wallForward, wallBackward, avgSpeed, reach);
    }

    /** Timer step shared with tests; reversals reset to 0. */
    static int nextTicksSinceChange(int lastDirection, int direction, int current) {
        return lastDirection != 0 && direction != lastDirection ? 0 : current + 1;
    }

    /** Packs the raw quantities into the normalized feature vector. */
    public static double[] compute(double distance, double bulletSpeed, double lateralVel,
            double advancingVel, int accelState, int ticksSinceDirChange, int ticksSinceDecel,
            double wallForward, double wallBackward, double avgSpeed, double reach) {
        double[] f = new double[COUNT];
        f[0] = clamp01(distance / bulletSpeed / 90.0);
        f[1] = clamp01(Math.abs(lateralVel) / 8.0);
        // Advancing speed in [-8, 8] maps to [0, 1]; 0.5 means no approach or retreat.
        f[2] = clamp01(advancingVel / 16.0 + 0.5);
        f[3] = accelState < 0 ? 0 : accelState > 0 ? 1 : 0.5;
        f[4] = clamp01(ticksSinceDirChange / 50.0);
        f[5] = clamp01(ticksSinceDecel / 50.0);
        f[6] = clamp01(wallForward / 1.5);
        f[7] = clamp01(wallBackward / 1.5);
        f[8] = clamp01(avgSpeed / 8.0);
        f[DID_HIT] = 0.0;
        f[REACH] = clamp01(reach);
        return f;
    }

    /** Half the gap from start to end, clamped to [0,1]. */
    public static double reachRatio(double start, double end) {
        // Example: start 0.2, end 1.0 gives 0.4.
        return clamp01((end - start) / 2.0);
    }

    /**
     * How far (in guess-factor units, up to 1.5) the enemy can circle around
     * us in the given lateral direction before reaching a wall.
     */
    public static double wallRoom(double x, double y, double enemyBearing, double enemyDistance,
            int direction, double maxEscape, double battleW, double battleH) {
        // Steps of 0.05; returns the first guess factor whose point on the circle at the enemy's
        // distance falls within 18 pixels of a wall.
        for (double gf = 0; gf <= 1.5 + 1e-9; gf += 0.05) {
            double angle = enemyBearing + direction * gf * maxEscape;
            Point2D.Double p = RoboMath.project(x, y, angle, enemyDistance);
            if (p.x < 18 || p.y < 18 || p.x > battleW - 18 || p.y > battleH - 18) return gf;
        }
        return 1.5;
    }

    public static double clamp01(double v) {
        // NaN maps to 0 so a degenerate input still yields a feature in [0, 1].
        if (Double.isNaN(v)) return 0;
        return Math.max(0, Math.min(1, v));
    }
}
