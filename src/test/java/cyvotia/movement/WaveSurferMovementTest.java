/*
 * Tests WaveSurferMovement from its small pieces up to whole scans. The pieces are move plans per
 * wave, plan choice with hysteresis, wave weights, ordering by time to impact, and the orbit angle
 * with wall smoothing. A full surf of one shot must move away from where DangerModel holds hits,
 * and a failing onScan must fall back to orbiting. DangerModel's static banks are reset before
 * each test, and the static injectFault and crashCount hooks force a failure and count it.
 */
package cyvotia.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;
import cyvotia.core.Wave;

class WaveSurferMovementTest {
    @BeforeEach
    void emptyBanks() {
        DangerModel.reset();
    }

    @Test
    void plansBrakeAtFractionsOfTheTimeToImpact() {
        // With 20 ticks to impact the plans are: stop, full speed either way (-1 means never
        // brake), then each direction braking at ticks 1, 5, 10 and 15. Shorter times leave fewer
        // distinct plans, 5 at 3 ticks and 3 at 2.
        List<int[]> plans = WaveSurferMovement.plans(20, WaveSurferMovement.BRAKE_FRACTIONS);
        List<String> named = new ArrayList<>();
        for (int[] p : plans) named.add(Arrays.toString(p));
        assertEquals(Arrays.asList("[0, 0]", "[1, -1]", "[-1, -1]", "[1, 1]", "[1, 5]", "[1, 10]", "[1, 15]",
                "[-1, 1]", "[-1, 5]", "[-1, 10]", "[-1, 15]"), named);
        assertEquals(5, WaveSurferMovement.plans(3, WaveSurferMovement.BRAKE_FRACTIONS).size());
        assertEquals(3, WaveSurferMovement.plans(2, WaveSurferMovement.BRAKE_FRACTIONS).size());
        assertEquals(0, WaveSurferMovement.firstMove(new int[] {0, 0}));
        assertEquals(-1, WaveSurferMovement.firstMove(new int[] {-1, 5}));
        // A plan moves in its direction before its brake tick and not from that tick on.
        assertEquals(1, WaveSurferMovement.expectedMove(1, 15, 14));
        assertEquals(0, WaveSurferMovement.expectedMove(1, 15, 15));
        assertEquals(-1, WaveSurferMovement.expectedMove(-1, -1, 100));
    }

    @Test
    void planChoiceKeepsTheFirstMoveUnlessTenPercentCheaper() {
        int[] moves = {0, 1, -1};
        // The current move is 1 at cost 0.95, so a rival must cost under 0.855 to win. 0.9 does
        // not and 0.85 does, while the stop plan at 0.5 wins outright.
        assertEquals(1, WaveSurferMovement.choosePlan(new double[] {1.0, 0.95, 0.9}, moves, 1, 0.1));
        assertEquals(2, WaveSurferMovement.choosePlan(new double[] {1.0, 0.95, 0.85}, moves, 1, 0.1));
        assertEquals(0, WaveSurferMovement.choosePlan(new double[] {0.5, 0.95, 0.85}, moves, 1, 0.1));
        assertEquals(16, WaveSurferMovement.waveWeight(3, 0), 1e-12);
        assertEquals(2, WaveSurferMovement.waveWeight(3, 8), 1e-12);
        // A faster bullet farther away can arrive first.
        Wave slow = new Wave(400, 100, 0, 3, 0, 1), fast = new Wave(400, 0, 0, 0.1, 0, 1);
        List<Wave> waves = new ArrayList<>(Arrays.asList(slow, fast));
        WaveSurferMovement.sortByTimeToImpact(waves, 400, 400, 0);
        assertEquals(fast, waves.get(0));
    }

    @Test
    void orbitTiltsWithDistanceAndTurnsOffTheWalls() {
        assertEquals(Math.PI / 2 - 250 / 550.0, WaveSurferMovement.orbitAngle(400, 300, 400, 0, 400, 0, 1, 800, 600), 1e-12);
        assertEquals(-Math.PI / 2 - 0.5, WaveSurferMovement.orbitAngle(400, 300, 400, 0, 400, 1500, -1, 800, 600), 1e-12);
        // At 60 px from the east wall, a 160 px probe along the smoothed angle must stay more than
        // 25 px inside every wall.
        double smoothed = WaveSurferMovement.orbitAngle(740, 300, 400, 300, 400, 300, 1, 800, 600);
        Point2D.Double probe = RoboMath.project(740, 300, smoothed, 160);
        assertTrue(probe.x < 775 && probe.y > 25 && probe.y < 575, "probe " + probe);
    }

    /**
     * Surfs a power-2 shot from an enemy 400 px north of (400, 150), with 14 earlier hits spread over
     * one side's guess factors (and far-off ones, so that the 14 are the nearest).
     */
    static void surfAShot(TestRobot me, int hitSide) {
        // Features of 5 put these 182 hits far from the origin, so the 14 one-sided hits are the
        // nearest of the 196.
        double[] far = new double[SurfFeatures.COUNT];
        Arrays.fill(far, 5);
        // Guess factors 0.07 to 0.98, all on hitSide.
        for (int i = 1; i <= 14; i++) DangerModel.logHit(new double[SurfFeatures.COUNT], hitSide * 0.07 * i);
        for (int i = 0; i < 196 - 14; i++) DangerModel.logHit(far, 0);
        me.y = 150;
        WaveSurferMovement surfer = new WaveSurferMovement();
        EnemyState enemy = me.scan(new EnemyState(), 0, 400, 0, 0, 100);
        surfer.onScan(me, enemy);
        me.time++;
        // An energy drop from 100 to 98 reads as a power-2 shot.
        surfer.onScan(me, me.scan(enemy, 0, 400, 0, 0, 98));
    }

    @Test
    void surferOrbitsAwayFromTheGuessFactorsWhereItWasHit() {
        // South of the wave's source, clockwise (positive guess factors) heads west: backing up with
        // a right turn.
        TestRobot me = new TestRobot();
        // With hits on the negative side, the surfer turns right and backs up by 100; hits on the
        // positive side flip the turn.
        surfAShot(me, -1);
        assertEquals(1, Math.signum(me.turn));
        assertEquals(-100, me.ahead);
        DangerModel.reset();
        me = new TestRobot();
        surfAShot(me, 1);
        assertEquals(-1, Math.signum(me.turn));
        assertEquals(-100, me.ahead);
        assertFalse(me.console.toString().contains("MOVEMENT ERROR"), me.console.toString());
    }

    @Test
    void aFailingScanOrbitsInsteadAndTheNextOneSurfsAgain() {
        TestRobot me = new TestRobot();
        WaveSurferMovement surfer = new WaveSurferMovement();
        EnemyState enemy = me.scan(new EnemyState(), 0, 300, 0, 0, 100);
        int crashes = WaveSurferMovement.crashCount;
        // The finally block clears the fault, so the next scan and the other tests run normally.
        WaveSurferMovement.injectFault = new IllegalStateException("injected");
        try {
            surfer.onScan(me, enemy);
        } finally {
            WaveSurferMovement.injectFault = null;
        }
        assertEquals(crashes + 1, WaveSurferMovement.crashCount);
        // OrbitMovement circles at 450 px: at 300 px the goal turns away, pi/2 + 1/3 off the bearing.
        assertEquals(Math.PI / 2 + 1 / 3.0 - Math.PI, me.turn, 1e-9);
        assertEquals(-100, me.ahead);
        // The fallback orbit drives at full speed.
        assertEquals(8, me.maxVelocity);
        assertTrue(me.console.toString().contains("MOVEMENT ERROR in onScan"), me.console.toString());
        // Setting ahead to NaN proves that the next scan sets it again, and the unchanged
        // crashCount shows that the scan surfed without failing.
        me.ahead = Double.NaN;
        surfer.onScan(me, enemy);
        assertEquals(crashes + 1, WaveSurferMovement.crashCount);
        assertEquals(-100, me.ahead);
    }
}
