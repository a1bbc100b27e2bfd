/*
 * Tests EnemyWaveManager: the flattener switch and the lookup of our past states by time. It also
 * tests turning an enemy energy drop between two scans into a wave, matching a bullet that hit us
 * to that wave, and logging where a passed wave reached us. afterAShot drives two scans on a
 * TestRobot so that a wave exists, and findHitWave, onHitByBullet and expireWaves then act on it.
 * DangerModel's static banks are emptied before each test, and the static hitsTaken counter is
 * read before and after rather than assumed to be zero.
 */
package cyvotia.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;
import cyvotia.core.Wave;

import robocode.Bullet;
import robocode.HitByBulletEvent;

class EnemyWaveManagerTest {
    @BeforeEach
    void emptyBanks() {
        DangerModel.reset();
    }

    @Test
    void flattenerNeedsItsShotsAndHitRate() {
        assertTrue(EnemyWaveManager.flattenerOn(1, 10, 5, 0.1));
        assertFalse(EnemyWaveManager.flattenerOn(0, 10, 5, 0.1));
        assertFalse(EnemyWaveManager.flattenerOn(4, 4, 5, 0));
        assertTrue(EnemyWaveManager.flattenerOn(0, 0));
    }

    @Test
    void historyGivesTheNewestStateAtOrBeforeATime() {
        // History runs newest first, and stateAt returns the first state whose time is at or
        // before the query. A time older than every state (2) still gets the oldest one, 7.
        List<EnemyWaveManager.MyState> history = Arrays.asList(state(10), state(9), state(7));
        assertEquals(9, EnemyWaveManager.stateAt(history, 9).time);
        assertEquals(7, EnemyWaveManager.stateAt(history, 8).time);
        assertEquals(7, EnemyWaveManager.stateAt(history, 2).time);
    }

    static EnemyWaveManager.MyState state(long time) {
        return new EnemyWaveManager.MyState(time, 0, 0, 1, 300, 0, 0, 0, 0);
    }

    /** An enemy 400 px north of (400, 150) that fires a power-2.5 shot, seen on the second scan. */
    static EnemyWaveManager afterAShot(TestRobot me, double bearingThen) {
        me.y = 150;
        EnemyWaveManager manager = new EnemyWaveManager();
        EnemyState enemy = me.scan(new EnemyState(), 0, 400, 0, 0, 100);
        manager.update(me, enemy);
        me.time++;
        // Energy falling from 100 to 97.5 between consecutive ticks reads as a power-2.5 shot, and
        // bearingThen lets the enemy move before this scan.
        manager.update(me, me.scan(enemy, bearingThen, 400, 0, 0, 97.5));
        return manager;
    }

    @Test
    void aShotBecomesAWaveThatTheHittingBulletIsMatchedTo() {
        TestRobot me = new TestRobot();
        // Although the enemy moved, the wave starts at the first scan's position (400, 550), one
        // tick before the current time.
        EnemyWaveManager manager = afterAShot(me, 0.1); // moved: the shot left from the earlier position
        assertEquals(1, manager.waves().size());
        Wave wave = manager.waves().get(0);
        assertEquals(400, wave.sourceX, 1e-9);
        assertEquals(550, wave.sourceY, 1e-9);
        assertEquals(me.time - 1, wave.fireTime);
        assertEquals(2.5, wave.bulletPower, 1e-9);
        // A bullet 20 px off the front, of the same power, is this wave's; another power is not.
        long now = me.time + 20;
        // The bullet is placed 20 px beyond the wave's radius, straight south of the source.
        double front = wave.radius(now) + 20;
        // A power mismatch rules the bullet out, and so does lying 40 px farther off the front.
        assertNull(manager.findHitWave(new Bullet(Math.PI, 400, 550 - front, 1.5, "e", null, true, 1), now));
        assertNull(manager.findHitWave(new Bullet(Math.PI, 400, 550 - front - 40, 2.5, "e", null, true, 1), now));
        Bullet bullet = new Bullet(Math.PI, 400, 550 - front, 2.5, "e", null, true, 1);
        assertEquals(wave, manager.findHitWave(bullet, now));
        me.time = now;
        int hitsTaken = EnemyWaveManager.hitsTaken;
        // A matched hit bumps the static counter, logs one hit in DangerModel and removes the
        // wave.
        manager.onHitByBullet(me, new HitByBulletEvent(Math.PI, bullet));
        assertEquals(hitsTaken + 1, EnemyWaveManager.hitsTaken);
        assertEquals(1, DangerModel.hitCount());
        assertTrue(manager.waves().isEmpty());
    }

    @Test
    void aPassedWaveLogsWhereItReachedUsOnce() {
        EnemyWaveManager manager = afterAShot(new TestRobot(), 0);
        Wave wave = manager.waves().get(0);
        SurfWaveData data = (SurfWaveData) wave.payload;
        // Power 2.5 flies at 20 - 3 * 2.5 = 12.5 px per tick, so the 400 px gap closes 32 ticks
        // after firing.
        long reach = wave.fireTime + (long) Math.ceil(400 / wave.bulletSpeed);
        // Directly south of the source at the reach tick, the recorded guess factor is 0, but no
        // visit is logged yet.
        manager.expireWaves(400, 150, reach);
        assertEquals(0, data.reachedGF, 1e-9);
        assertEquals(0, DangerModel.visitCount());
        // Two ticks later the wave is dropped and logged as one visit, and the guess factor taken
        // at the reach stays 0 despite the move to x = 430.
        manager.expireWaves(430, 150, reach + 2); // moved after the reach: not logged again
        assertEquals(0, data.reachedGF, 1e-9);
        assertEquals(1, DangerModel.visitCount());
        assertTrue(manager.waves().isEmpty());
    }
}
