/*
 * Tests of HitTracker's windowed hit rate and of ShieldDetector: when a vanished bullet counts as
 * shot down, when the shield mode turns on and off, and the offset it aims with.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackerTest {
    @Test
    void hitRateIsFixedUntilEnoughShotsThenWindowed() {
        // A window of 4 shots, using the fixed rate 0.2 until at least 3 shots are recorded.
        HitTracker tracker = new HitTracker(4, 3);
        tracker.record(true);
        tracker.record(true);
        assertEquals(0.2, tracker.rate());
        tracker.record(false);
        assertEquals(2 / 3.0, tracker.rate(), 1e-12);
        tracker.record(false);
        tracker.record(false); // the first hit leaves the window
        // The window now holds hit, miss, miss, miss: 1/4.
        assertEquals(0.25, tracker.rate(), 1e-12);
    }

    @Test
    void shieldTurnsOnAtHalfTheWindowAndOffAfterFortyCleanShots() {
        // A bullet lost in open field counts as shot down; with the flag set, or 20 px from a
        // wall, it does not.
        assertTrue(ShieldDetector.shotDown(400, 300, 800, 600, false));
        assertFalse(ShieldDetector.shotDown(400, 300, 800, 600, true));
        assertFalse(ShieldDetector.shotDown(20, 300, 800, 600, false));
        assertFalse(ShieldDetector.shotDown(400, 580, 800, 600, false));
        ShieldDetector shield = new ShieldDetector();
        for (int i = 0; i < 9; i++) {
            shield.record(true);
            shield.record(false);
        }
        assertFalse(shield.active());
        // The tenth shot-down in 19 records turns the shield on.
        shield.record(true);
        assertTrue(shield.active());
        // 39 clean shots leave it on; the 40th turns it off.
        for (int i = 0; i < 39; i++) shield.record(false);
        assertTrue(shield.active());
        shield.record(false);
        assertFalse(shield.active());
        // 10 px sideways at 200 px: -atan(10/200), with the sign taken from the direction.
        assertEquals(-Math.atan(10 / 200.0), ShieldDetector.offset(200, -1), 1e-12);
    }
}
