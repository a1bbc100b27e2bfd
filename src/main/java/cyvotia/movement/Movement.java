package cyvotia.movement;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;

/**
 * A movement behaviour, driven by the robot's scan and event callbacks.
 */
public interface Movement {

    /** Called once per scan. */
    void onScan(AdvancedRobot bot, EnemyState enemy);

    /**
     * These defaults do nothing, so an implementation overrides only the events it uses.
     */
    default void onHitByBullet(AdvancedRobot bot, HitByBulletEvent e) {}
    default void onBulletHitBullet(AdvancedRobot bot, BulletHitBulletEvent e) {}
    default void onHitWall(AdvancedRobot bot, HitWallEvent e) {}
    default void onRoundStart() {}

    /** Called after every bullet the gun fires. */
    default void onBulletFired(AdvancedRobot bot, Bullet bullet) {}

    /**
     * Whether this movement wants to finish the enemy by ramming.
     * Default false.
     */
    default boolean wantsRamFinish(AdvancedRobot bot, EnemyState enemy) {
        return false;
    }

    /**
     * Each implementation must supply a name.
     */
    String name();
}
