/*
 * Tests of how Features turns an enemy's motion into eleven numbers between 0 and 1. They cover
 * the wall-room helper, the counters update() carries from scan to scan, and PreciseMea's
 * reachable guess-factor range near walls.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

class FeaturesTest {
    @Test
    void computeNormalisesEachFeatureIntoZeroToOne() {
        double[] f = Features.compute(400, 14, -4, 8, -1, 25, 100, 0.75, 3, 4, 0.4);
        // The expected array fixes both the order and the scaling of the features. The first one
        // is 400 / 14 ≈ 28.6, divided by 90, ≈ 0.317.
        assertArrayEquals(new double[] {400 / 14.0 / 90, 0.5, 1, 0, 0.5, 1, 0.5, 1, 0.5, 0, 0.4}, f, 1e-12);
        // With every input zero, feature 3 sits at its midpoint, 0.5.
        assertEquals(0.5, Features.compute(400, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0)[3]);
        // NaN clamps to 0, not to NaN.
        assertEquals(0, Features.clamp01(Double.NaN));
        assertEquals(0.4, Features.reachRatio(0.2, 1.0), 1e-12);
        // A direction unlike the last one resets the count to 0; a direction of 0 keeps counting,
        // 7 to 8.
        assertEquals(0, Features.nextTicksSinceChange(1, -1, 7));
        assertEquals(8, Features.nextTicksSinceChange(0, -1, 7));
    }

    @Test
    void wallRoomIsTheGuessFactorWhereTheOrbitMeetsAWall() {
        double mea = RoboMath.maxEscapeAngle(14);
        // 1.5 is the value when no wall limits the orbit within reach.
        assertEquals(1.5, Features.wallRoom(400, 300, 0, 100, 1, mea, 800, 600), 1e-9);
        // Counter-clockwise from bearing 0.3 at 285 px, the orbit crosses the top wall's margin.
        assertEquals(0.3, Features.wallRoom(400, 300, 0.3, 285, -1, mea, 800, 600), 1e-9);
        // The same point, orbiting clockwise: nothing blocks that way, so 1.5.
        assertEquals(1.5, Features.wallRoom(400, 300, 0.3, 285, 1, mea, 800, 600), 1e-9);
    }

    @Test
    void updateCountsTicksSinceReversalAndDeceleration() {
        TestRobot me = new TestRobot();
        EnemyState enemy = new EnemyState();
        Features features = new Features();
        me.scan(enemy, 0, 300, Math.PI / 2, 8, 100);
        // The first update only primes the state; its result is not checked.
        features.update(me, enemy, 2, 0.5);
        me.time++;
        me.scan(enemy, 0, 300, Math.PI / 2, 8, 100);
        double[] f = features.update(me, enemy, 2, 0.5);
        // Two updates in the same direction give f[4] = 2 / 50.
        assertEquals(2 / 50.0, f[4], 1e-12);
        // f[8] is the mean speed over 8: all scans so far at 8 give 1.0.
        assertEquals(1.0, f[8], 1e-12);
        me.time++;
        me.scan(enemy, 0, 300, Math.PI / 2, -6, 100);
        f = features.update(me, enemy, 2, 0.5);
        // Reversing to -6 resets both counters and f[3].
        assertEquals(0, f[4]);
        assertEquals(0, f[5]);
        assertEquals(0, f[3]);
        // The mean of |8|, |8| and |6| is 22 / 3, and 22 / 3 / 8 ≈ 0.917.
        assertEquals((8 + 8 + 6) / 3.0 / 8, f[8], 1e-12);
    }

    @Test
    void preciseEscapeRangeShrinksTowardAWall() {
        // Heading west at full speed, 260 px above us: the way ahead reaches far, reversing less.
        double[] open = PreciseMea.range(700, 300, 700, 560, -Math.PI / 2, 8, 14, -1, 800, 600);
        // open[0] is the reverse end of the range and open[1] the forward end.
        assertTrue(open[0] < -0.3 && open[0] > -0.7 && open[1] > 0.9, open[0] + " " + open[1]);
        // The same 100 px from the west wall: only the way ahead is cut.
        double[] walled = PreciseMea.range(100, 300, 100, 560, -Math.PI / 2, 8, 14, -1, 800, 600);
        assertEquals(open[0], walled[0], 1e-9);
        assertTrue(walled[1] < open[1] - 0.2, walled[0] + " " + walled[1]);
    }
}
