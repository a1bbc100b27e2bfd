package cyvotia.core;

import robocode.AdvancedRobot;
import robocode.util.Utils;

/**
 * Turns the radar twice as far as needed to overshoot the enemy each scan, so
 * no enemy movement goes uncovered between scans. With
 * setAdjustRadarForRobotTurn(true) the radar is independent of body turns.
 */
public final class RadarLock {
    private RadarLock() {
    }

    public static void lock(AdvancedRobot me, EnemyState enemy) {
        double radarOffset = Utils.normalRelativeAngle(enemy.absBearing - me.getRadarHeadingRadians());
        // Doubling the offset sweeps past the enemy so it stays inside the next scan arc;
        // normalizing takes the shorter way round.
        me.setTurnRadarRightRadians(2 * radarOffset);
    }
}
