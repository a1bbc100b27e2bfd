package cyvotia.gun;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;

/**
 * A virtual gun: proposes an aim angle for every wave and may learn when
 * the wave resolves; VirtualGunArray scores all guns and fires the best one.
 */
public interface WaveGun {

    /**
     * Label used in the stats file, the round summary and the on-screen active-gun text.
     */
    String name();

    /** Predicted aim angle for the wave. */
    double aim(AdvancedRobot bot, EnemyState en, GunWave wave);

    /** Learning after the wave resolves (default: none). */
    default void learn(GunWave wave, double actualGuessFactor) {}
}
