/*
 * Exercises DangerModel's static banks of logged hits and visits, its nearest-neighbour lookup and
 * its danger sums. logHit and logVisit fill the banks, and nearestHits and nearestVisits return
 * weighted neighbours closest first. danger and dangerRange turn those neighbours into a score at
 * one guess factor or over a span. The banks are static and shared by every test, so reset runs
 * before each one.
 */
package cyvotia.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DangerModelTest {
    /**
     * Empty neighbour list for calls that must see no hits or no visits.
     */
    static final List<DangerModel.Neighbour> NONE = Collections.emptyList();

    @BeforeEach
    void emptyBanks() {
        DangerModel.reset();
    }

    @Test
    void nearestKeepsTheSquareRootOfTheBankClosestFirst() {
        // Nine hits at distances 0 to 8 with guess factors i/10. The nearest lookup keeps 3 of
        // them, the square root of 9, weighted 1 for the closest and 1/3 for the third.
        for (int i = 8; i >= 0; i--) DangerModel.logHit(new double[] {i, 0}, i / 10.0);
        List<DangerModel.Neighbour> near = DangerModel.nearestHits(new double[] {0, 0});
        assertEquals(3, near.size());
        assertEquals(0, near.get(0).gf);
        assertEquals(1, near.get(0).weight);
        assertEquals(0.2, near.get(2).gf);
        assertEquals(1 / 3.0, near.get(2).weight, 1e-12);
        assertTrue(DangerModel.nearestVisits(new double[] {0, 0}).isEmpty());
        // Logging MAX_HITS far-off hits pushes out the nine older ones. The count stays at the
        // cap, and the nearest is now a far hit with guess factor 1.
        for (int i = 0; i < DangerModel.MAX_HITS; i++) DangerModel.logHit(new double[] {100, 0}, 1);
        assertEquals(DangerModel.MAX_HITS, DangerModel.hitCount());
        assertEquals(1.0, DangerModel.nearestHits(new double[] {0, 0}).get(0).gf); // the old ones are gone
    }

    @Test
    void dangerPeaksAtLoggedHitsAndVisitsAddOnlyWithTheFlattener() {
        // With no neighbours the danger at guess factor 0 is a flat 0.5.
        assertEquals(0.5, DangerModel.danger(NONE, NONE, 0, 0.1, 0, 1), 1e-9);
        DangerModel.logHit(new double[] {0}, 0.6);
        List<DangerModel.Neighbour> hits = DangerModel.nearestHits(new double[] {0});
        // Danger at the logged guess factor 0.6 must exceed twice the danger at its mirror, -0.6.
        assertTrue(DangerModel.danger(hits, NONE, 0.6, 0.1, 0, 1) > 2 * DangerModel.danger(hits, NONE, -0.6, 0.1, 0, 1));
        DangerModel.logVisit(new double[] {0}, -0.6);
        List<DangerModel.Neighbour> visits = DangerModel.nearestVisits(new double[] {0});
        double plain = DangerModel.danger(hits, visits, -0.6, 0.1, 0, 1);
        // Raising the fifth argument from 0 to 0.5 adds exactly 0.5 at the visit's own guess
        // factor, so visits count only through that argument.
        assertEquals(plain + 0.5, DangerModel.danger(hits, visits, -0.6, 0.1, 0.5, 1), 1e-9);
        assertTrue(DangerModel.dangerRange(hits, NONE, 0.4, 0.8, 0.1, 0, 1)
                > 2 * DangerModel.dangerRange(hits, NONE, -0.8, -0.4, 0.1, 0, 1));
        assertEquals(0.095, DangerModel.bandwidth(360, 16), 1e-3);
    }
}
