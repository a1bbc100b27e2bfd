/*
 * Tests of PowerChooser's cooling time, of its model of hit rate against bullet power, of its
 * normal CDF, and of how it picks a power by expected duel score.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PowerChooserTest {
    @Test
    void coolingAndHitRateModel() {
        // Heat is 1 + p / 5: 1.39 / 0.1 = 13.9 rounds up to 14 ticks.
        assertEquals(14, PowerChooser.cooldown(1.95, 0.1));
        // 1.5 / 0.1 is exactly 15 ticks, not 16.
        assertEquals(15, PowerChooser.cooldown(2.5, 0.1)); // an exact multiple
        // At the reference power the rate is unchanged, lower power raises it, and the result
        // stays between 0.001 and 0.95.
        assertEquals(0.3, PowerChooser.hitRateAt(1.95, 0.3, 1.95), 1e-12);
        assertTrue(PowerChooser.hitRateAt(0.45, 0.3, 1.95) > 0.3);
        assertEquals(0.95, PowerChooser.hitRateAt(0.1, 0.9, 2.95), 1e-12);
        assertEquals(0.001, PowerChooser.hitRateAt(1.95, 0, 1.95), 1e-12);
        // phi is the standard normal CDF: phi(1.96) ≈ 0.975, and phi(x) + phi(-x) = 1.
        assertEquals(0.975, PowerChooser.phi(1.96), 1e-4);
        assertEquals(1, PowerChooser.phi(0.7) + PowerChooser.phi(-0.7), 1e-9);
    }

    @Test
    void choosesACandidateByTheDuelsExpectedScore() {
        // Our hit rate of 0.5 against the enemy's 0.05 makes a heavier bullet pay.
        double accurate = PowerChooser.choose(100, 100, 0.5, 1.95, 0.05, 1.0, 0.1);
        assertTrue(PowerChooser.isCandidate(accurate));
        assertTrue(accurate > 1.95, "accurate gun against a poor one: " + accurate);
        // A gun that never hits only wastes energy: the lowest power.
        assertEquals(0.1, PowerChooser.choose(100, 100, 0.001, 1.95, 0.1, 1.95, 0.1));
        double s = PowerChooser.score(1.95, 100, 100, 0.2, 0.2, 1.95, 0.1);
        // Equal energy, rates and powers give an even 0.5.
        assertEquals(0.5, s, 1e-9); // an even duel
    }
}
