/*
 * Tests of GunScore's decayed hit rates, of the margin a gun needs to replace the current one, and
 * of its hit test.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GunScoreTest {
    @Test
    void rateIsADecayedMean() {
        GunScore score = new GunScore(2);
        assertEquals(0, score.rate(0));
        score.record(0, true);
        score.record(0, false);
        // A hit then a miss with decay 0.99: numerator 1 * 0.99 + 0 = 0.99, weight 0.99 + 1 =
        // 1.99.
        assertEquals(0.99 / 1.99, score.rate(0), 1e-12);
    }

    @Test
    void theCurrentGunStaysUntilBeatenByTheMargin() {
        GunScore score = new GunScore(3);
        score.record(0, 0.30);
        score.record(1, 0.339);
        score.record(2, 0.339);
        boolean[] all = {true, true, true};
        // Gun 0 stays current even though 0.339 is higher than 0.30, because that lead is not
        // enough.
        assertEquals(0, score.best(all, 0));
        assertEquals(1, score.best(all, -1)); // a tie keeps the lower index
        // The value is chosen so the decayed mean becomes (0.339 * 0.99 + x) / 1.99 = 0.35, which
        // does beat 0.30 by the margin.
        score.record(2, 0.35 * 1.99 - 0.339 * 0.99);
        assertEquals(2, score.best(all, 0));
        assertEquals(2, score.best(new boolean[] {false, true, true}, 0));
        // With no gun available the result is -1.
        assertEquals(-1, score.best(new boolean[3], 0));
    }

    @Test
    void aHitLiesWithinHalfARobotAtTheRange() {
        // Half a robot, 18 px, at 400 px is atan(18/400) ≈ 0.045 rad: an error of 0.04 is inside
        // it, 0.05 is outside.
        assertTrue(GunScore.isHit(1.0, 1.04, 400));
        assertFalse(GunScore.isHit(1.0, 1.05, 400));
        assertFalse(GunScore.isHit(Double.NaN, 1.0, 400));
    }
}
