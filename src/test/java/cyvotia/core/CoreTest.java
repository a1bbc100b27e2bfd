/*
 * Unit tests of Wave geometry and of how EnemyState reads scans, with TestRobot supplying scans at
 * chosen times. The Wave arguments, as the tests use them, are origin x and y, fire time, power,
 * the bearing at firing and the orbit direction.
 */
package cyvotia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;

class CoreTest {
    @Test
    void guessFactorAndItsInverseFollowTheFiringDirection() {
        Wave wave = new Wave(400, 300, 0, 2, 1.0, -1);
        for (double gf : new double[] {-1, -0.4, 0, 0.7, 1}) {
            // Round trip: turn each guess factor into an angle, project a point 250 px away along
            // it, and read the guess factor back from that point.
            Point2D.Double p = RoboMath.project(400, 300, wave.angleForGuessFactor(gf), 250);
            assertEquals(gf, wave.guessFactor(p.x, p.y), 1e-9);
        }
        // Direction -1: the counter-clockwise side is positive, and beyond the escape angle clamps.
        Point2D.Double ccw = RoboMath.project(400, 300, 1.0 - 2 * wave.maxEscapeAngle(), 250);
        assertEquals(1, wave.guessFactor(ccw.x, ccw.y), 1e-9);
        // Direction 0 is stored as 1.
        assertEquals(1, new Wave(0, 0, 0, 2, 0, 0).direction);
    }

    @Test
    void waveReachesAtItsRadiusAndPassesHalfARobotLater() {
        Wave wave = new Wave(0, 0, 10, 3, 0, 1); // speed 11
        // Three ticks after fire time 10, at 11 px a tick: 3 * 11 = 33.
        assertEquals(33, wave.radius(13), 1e-9);
        // Reached means a distance no greater than the radius: 34 has not been reached, 33 has.
        assertEquals(false, wave.hasReached(0, 34, 13));
        assertEquals(true, wave.hasReached(0, 33, 13));
        // The wave has passed only when the radius exceeds the distance by more than 18: 33 - 15 =
        // 18 has not passed, 33 - 14 = 19 has.
        assertEquals(false, wave.hasPassed(0, 15, 13));
        assertEquals(true, wave.hasPassed(0, 14, 13));
    }

    @Test
    void enemyFireIsReadFromItsEnergyBesideOurHitsAndItsGains() {
        TestRobot me = new TestRobot();
        // The first scan has nothing to compare with, so the drop is 0 and the previous position
        // is the current one.
        EnemyState enemy = me.scan(new EnemyState(), 0, 200, 0, 0, 80);
        assertEquals(0, enemy.energyDrop);
        assertEquals(enemy.x, enemy.prevX);
        me.time++;
        me.scan(enemy, 0, 200, 0, 0, 78.5);
        // 80 to 78.5 is a drop of 1.5.
        assertEquals(1.5, enemy.energyDrop, 1e-9);
        // Our power-3 hit costs 16: a fall from 78.5 to 60.5 leaves a power-2 shot.
        enemy.expectDrop(RoboMath.bulletDamage(3));
        me.time++;
        // Expected 78.5 - 16 = 62.5, seen 60.5, leaving a drop of 2.
        me.scan(enemy, 0, 200, 0, 0, 60.5);
        assertEquals(2, enemy.energyDrop, 1e-9);
        // Its power-2 hit on us gives it 6: a rise to 65.5 hides a power-1 shot.
        enemy.expectGain(6);
        me.time++;
        // Expected 60.5 + 6 = 66.5, seen 65.5, leaving a drop of 1.
        me.scan(enemy, 0, 200, 0, 0, 65.5);
        assertEquals(1, enemy.energyDrop, 1e-9);
        // Expectations last one scan; a fall beyond 3 is no shot.
        me.time++;
        // 65.5 to 60.5 is a drop of 5, which is more than 3, so energyDrop is 0.
        me.scan(enemy, 0, 200, 0, 0, 60.5);
        assertEquals(0, enemy.energyDrop);
    }

    @Test
    void enemyMotionIsAveragedOverMissedTicksAndKeepsItsDirectionWhenStopped() {
        TestRobot me = new TestRobot();
        // The enemy is due north and heading east at 8, so it moves clockwise around us: lateral
        // direction 1.
        EnemyState enemy = me.scan(new EnemyState(), 0, 200, Math.PI / 2, 8, 100);
        assertEquals(1, enemy.lateralDirection);
        me.time += 4;
        me.scan(enemy, 0, 200, Math.PI / 2 - 0.4, 0, 100);
        // A heading change of -0.4 spread over the 4 elapsed ticks gives -0.1 a tick.
        assertEquals(-0.1, enemy.headingChange, 1e-9);
        assertEquals(1, enemy.lateralDirection);
        // Same tick, velocity -8 while heading east, so it now moves west, counter-clockwise:
        // lateral direction -1.
        me.scan(enemy, 0, 200, Math.PI / 2, -8, 100);
        assertEquals(-1, enemy.lateralDirection);
    }
}
