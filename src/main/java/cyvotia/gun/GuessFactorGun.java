package cyvotia.gun;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;

/**
 * STUB. Placeholder for a guess-factor gun; until one is implemented it aims
 * with a {@link CircularGun}.
 */
public class GuessFactorGun implements Gun {
    /**
     * CircularGun keeps no state, so holding a private instance costs nothing.
     */
    private final Gun fallback = new CircularGun();

    @Override
    public String name() {
        return "GuessFactor(TODO)";
    }

    @Override
    public void onScan(AdvancedRobot me, EnemyState enemy) {
    }

    @Override
    public double aimAngle(AdvancedRobot me, EnemyState enemy, double firePower) {
        return fallback.aimAngle(me, enemy, firePower);
    }
}
