/*
 * Checks the static decision helpers of VirtualGunArray with literal numbers and no running robot.
 * It covers which gun choose picks from recorded scores and per-gun aims, and when the active gun
 * may switch. It also covers the energy tests that gate expensive turns, the wave cap for a
 * battlefield size, and the hit-window lookup nearHit.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VirtualGunArrayTest {
    /**
     * NaN in an aims array marks a gun with no aim this turn, and choose passes over it.
     */
    static final double N = Double.NaN;

    @Test
    void chooseTakesTheLowEnergyGunThenTheLearningGunsFirst() {
        GunScore score = new GunScore(5);
        score.record(VirtualGunArray.CIRCULAR, 0.9);
        score.record(3, 0.1);
        score.record(4, 0.2);
        double[] all = {1, 1, 1, 1, 1};
        // At zero energy HEAD_ON wins whatever the scores are. At 50, gun 4 (score 0.2) beats
        // CIRCULAR (0.9) because learning guns from index 3 up are tried first.
        assertEquals(VirtualGunArray.HEAD_ON, VirtualGunArray.choose(score, all, 0, VirtualGunArray.HEAD_ON, -1, 3));
        assertEquals(4, VirtualGunArray.choose(score, all, 50, VirtualGunArray.HEAD_ON, -1, 3));
        // choose must leave the aims array it is given unchanged.
        assertArrayEquals(new double[] {1, 1, 1, 1, 1}, all);
        assertEquals(3, VirtualGunArray.choose(score, new double[] {1, 1, 1, 1, N}, 50, VirtualGunArray.HEAD_ON, -1, 3));
        // No learning gun aims yet: every gun with an aim competes.
        assertEquals(0, VirtualGunArray.choose(score, new double[] {1, 1, 1, N, N}, 50, VirtualGunArray.HEAD_ON, -1, 3));
        // With no gun aiming the result is -1, even at zero energy where HEAD_ON would otherwise
        // win.
        assertEquals(-1, VirtualGunArray.choose(score, new double[] {N, N, N, N, N}, 0, VirtualGunArray.HEAD_ON, -1, 3));
    }

    @Test
    void activeGunSwitchesOnlyOnExpensiveTurns() {
        // nextActive keeps the current gun on a cheap turn and takes the chosen one on an
        // expensive turn; a chosen -1 falls back to CIRCULAR.
        assertEquals(4, VirtualGunArray.nextActive(4, 1, false));
        assertEquals(1, VirtualGunArray.nextActive(4, 1, true));
        assertEquals(VirtualGunArray.CIRCULAR, VirtualGunArray.nextActive(4, -1, true));
        assertTrue(VirtualGunArray.needExpensive(0.4, 0.1));
        assertFalse(VirtualGunArray.needExpensive(0.5, 0.1));
        assertTrue(VirtualGunArray.runExpensive(true, 1.6, 0.1));
        assertEquals(111, VirtualGunArray.maxWaves(800, 600));
    }

    @Test
    void nearHitLooksOnlyAtTheFilledSlotsWithinTheWindow() {
        // Only the first two slots are filled. 204 and 96 lie within 4 of 200 and 100, while 205
        // is 5 away. 2 is within 4 of the zero slots, but those lie past the count and are
        // ignored.
        long[] hits = {100, 200, 0, 0};
        assertTrue(VirtualGunArray.nearHit(204, hits, 2, 4));
        assertTrue(VirtualGunArray.nearHit(96, hits, 2, 4));
        assertFalse(VirtualGunArray.nearHit(205, hits, 2, 4));
        assertFalse(VirtualGunArray.nearHit(2, hits, 2, 4));
    }
}
