/*
 * Checks the angle geometry used while surfing with hand-worked coordinates and known answers.
 * Each assertion traces through a small picture: a box at 200 px, a segment at 100 px, or a bullet
 * meeting a wave front. Intervals are pairs of angles in radians measured from north.
 */
package cyvotia.movement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import cyvotia.core.Wave;

/** PreciseHit's covered offsets and mass, and BulletShadow's pieces, merge and coverage. */
class GeometryTest {
    @Test
    void coveredOffsetsSpanTheBoxPartInsideTheRing() {
        // A 36 px box centred 200 px north has its nearest face at 182 px, so its corners reach
        // atan2(18, 182) either side. A ring from 150 to 250 contains the whole box.
        double edge = Math.atan2(18, 182);
        assertArrayEquals(new double[] {-edge, edge}, PreciseHit.coveredOffsets(0, 0, 0, 0, 200, 150, 250), 1e-12);
        // A ring from 195 to 205 cuts only a slice through the box, narrower than the full span
        // but still around 0. A ring from 300 to 310 misses it, giving null.
        double[] part = PreciseHit.coveredOffsets(0, 0, 0, 0, 200, 195, 205);
        assertTrue(part[0] > -edge && part[1] < edge && part[0] < 0 && part[1] > 0, Arrays.toString(part));
        assertNull(PreciseHit.coveredOffsets(0, 0, 0, 0, 200, 300, 310));
        // One standard deviation either side of the mean holds about 0.6827 of a normal
        // distribution. Reversed bounds give no mass, and erf is odd.
        assertEquals(0.6827, PreciseHit.mass(-1, 1, 1), 1e-4);
        assertEquals(0, PreciseHit.mass(1, -1, 1));
        assertEquals(-PreciseHit.erf(0.5), PreciseHit.erf(-0.5), 1e-12);
    }

    @Test
    void shadowPiecesOfASegmentInTheRingAndAcrossTheSeam() {
        double side = Math.atan2(50, 100);
        // The segment at y = 100 runs from 100 to about 111.8 px from the source, so it lies
        // wholly inside the 90 to 120 ring and casts one arc.
        List<double[]> whole = BulletShadow.shadowAt(0, 0, 0, 90, 120, -50, 100, 50, 100);
        assertEquals(1, whole.size());
        assertArrayEquals(new double[] {-side, side}, whole.get(0), 1e-12);
        // The inner circle cuts the middle out.
        List<double[]> cut = BulletShadow.shadowAt(0, 0, 0, 105, 120, -50, 100, 50, 100);
        // Points on y = 100 closer than 105 px have |x| < sqrt(105² - 100²), so that middle
        // stretch is removed and two arcs remain.
        double inner = Math.atan2(Math.sqrt(105 * 105 - 100 * 100), 100);
        assertArrayEquals(new double[] {-side, -inner}, cut.get(0), 1e-9);
        assertArrayEquals(new double[] {inner, side}, cut.get(1), 1e-9);
        // Behind the source the piece crosses +-PI and is stored as two arcs.
        List<double[]> seam = BulletShadow.shadowAt(0, 0, 0, 90, 120, -50, -100, 50, -100);
        assertArrayEquals(new double[] {Math.PI - side, Math.PI}, seam.get(0), 1e-12);
        assertArrayEquals(new double[] {-Math.PI, side - Math.PI}, seam.get(1), 1e-12);
        // A zero-length segment casts no shadow.
        assertTrue(BulletShadow.shadowAt(0, 0, 0, 90, 120, 5, 5, 5, 5).isEmpty());
    }

    @Test
    void mergeJoinsOverlappingAndTouchingIntervalsAndCoverageIsTheirShare() {
        // The input is unsorted. merge joins [0, 0.1] and [0.1, 0.2], which touch, and [0.3, 0.5]
        // and [0.45, 0.6], which overlap, without altering the input arrays.
        List<double[]> raw = Arrays.asList(new double[] {0.3, 0.5}, new double[] {0, 0.1},
                new double[] {0.1, 0.2}, new double[] {0.45, 0.6});
        List<double[]> merged = BulletShadow.merge(raw);
        assertEquals(2, merged.size());
        assertArrayEquals(new double[] {0, 0.2}, merged.get(0));
        assertArrayEquals(new double[] {0.3, 0.6}, merged.get(1));
        assertArrayEquals(new double[] {0.3, 0.5}, raw.get(0));
        // The span 0.1 to 0.5 is 0.4 wide and 0.1 + 0.2 of it is covered, giving 0.3 / 0.4 = 0.75.
        // A reversed span counts as zero.
        assertEquals(0.75, BulletShadow.shadowedFraction(merged, 0.1, 0.5), 1e-12);
        assertEquals(1, BulletShadow.shadowedFraction(merged, 0.35, 0.55), 1e-12);
        assertEquals(0, BulletShadow.shadowedFraction(merged, 0.5, 0.1));
    }

    @Test
    void aBulletShadowsTheWaveWhereItCrossesTheFront() {
        // Wave from (400, 0) fired at 0, power 2; our bullet from (300, 300) at 10, flying east at 14.
        // They meet at T = 147600 / 6720, the bullet then at x = 300 + 14 (T - 10).
        Wave wave = new Wave(400, 0, 0, 2, 0, 1);
        // Angle from the wave's source to the bullet's position at the meeting tick.
        double meet = Math.atan2(300 + 14 * (147600 / 6720.0 - 10) - 400, 300);
        List<double[]> shadows = BulletShadow.shadowsFor(wave, 300, 300, Math.PI / 2, 14, 10, 800, 600);
        assertTrue(shadows.stream().anyMatch(s -> s[0] < meet && meet < s[1]), meet + " not shadowed");
        for (double[] part : BulletShadow.shadowPartsFor(wave, 300, 300, Math.PI / 2, 14, 10, 800, 600)) {
            // Each part's first entry is a tick, and all of them lie within 2 ticks of the
            // meeting.
            assertTrue(Math.abs(part[0] - 147600 / 6720.0) < 2, "tick " + part[0]);
        }
    }
}
