package cyvotia.gun;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;
import robocode.Bullet;

/**
 * A pluggable gun. Swap in your own without touching the rest of the robot.
 * Contract:
 *
 * <ul>
 *   <li>{@link #onScan} is called once per enemy scan for learning bookkeeping
 *       (guns without learning can leave it empty).</li>
 *   <li>{@link #aimAngle} returns the absolute bearing the gun should point
 *       for the given fire power.</li>
 *   <li>{@link #onFired} (optional) reports the bullet that was actually
 *       released, for guns that keep a wave battery of their own.</li>
 *   <li>{@link #hitRate} (optional) reports an estimate of this gun's own hit
 *       rate in [0, 1], consumed by {@link GunController}.</li>
 * </ul>
 */
public interface Gun {
    String name();

    void onScan(AdvancedRobot me, EnemyState enemy);

    /**
     * The result is absolute; GunController converts it to a turn relative to the current gun
     * heading.
     */
    double aimAngle(AdvancedRobot me, EnemyState enemy, double firePower);

    /**
     * Called from GunController.onRoundStart at the start of every round.
     */
    default void onRoundStart() {
    }

    /**
     * Called once a bullet has truly been released (gun turned, not too hot,
     * positive power). {@code bullet} is the live Bullet object so a gun can
     * fly its own virtual-wave ghost alongside the real one.
     */
    default void onFired(AdvancedRobot me, EnemyState enemy, double firePower, Bullet bullet) {
    }

    /** Optional own-hit-rate estimate, used by {@link GunController} to choose power. */
    default double hitRate() {
        // 0.2 lies between ruleBase's 0.12 and 0.33 thresholds, so the default yields power 1.95
        // there.
        return 0.2;
    }
}
