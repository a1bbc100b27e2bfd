/*
 * Tests of the k-nearest-neighbour model that stores feature vectors with guess factors in a ring
 * buffer, of how KnnGun picks k, and of a real-only gun aiming within a wave's escape range.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;

class KnnTest {
    static final double[] WEIGHTS = {1, 1};

    @Test
    void modelNeedsTenPointsThenVotesAmongTheNearestCluster() {
        // The model has weights {1, 1} and a capacity of 100 points.
        KnnModel model = new KnnModel(WEIGHTS, 100);
        for (int i = 0; i < 9; i++) model.add(new double[] {0.1, 0.1 + i * 0.001}, 0.5);
        // With nine points it refuses to answer and returns NaN.
        assertTrue(Double.isNaN(model.bestGf(new double[] {0.1, 0.1}, 5, 0.1)));
        model.add(new double[] {0.1, 0.1}, 0.52);
        for (int i = 0; i < 10; i++) model.add(new double[] {0.9, 0.9 + i * 0.001}, -0.5);
        // The ten nearest points are the first cluster, and the answer is exactly 0.5, not a blend
        // with 0.52.
        assertEquals(0.5, model.bestGf(new double[] {0.1, 0.1}, 10, 0.1), 1e-12);
        assertEquals(-0.5, model.bestGf(new double[] {0.8, 0.8}, 10, 0.1), 1e-12);
    }

    @Test
    void ringBufferDropsTheOldestAndSamplesOldestFirst() {
        KnnModel model = new KnnModel(WEIGHTS, 12);
        // Fifteen points into a capacity of 12 drop points 0 to 2.
        for (int i = 0; i < 15; i++) model.add(new double[] {i, 0}, i / 100.0);
        assertEquals(12, model.size());
        List<double[]> out = new ArrayList<>();
        model.sample(4, out);
        assertEquals(4, out.size());
        // The first sample is point 3, the oldest kept; each sampled array ends with its guess
        // factor at index 2.
        assertEquals(3, out.get(0)[0]);
        assertEquals(0.03, out.get(0)[2], 1e-12);
        assertEquals(12, out.get(3)[0]);
    }

    @Test
    void kGrowsWithTheCorpusWithinItsFloorAndCap() {
        // 100 points give 10, 10000 points are held to the cap of 40, and even 0 points give 1.
        assertEquals(10, KnnGun.kFor(100, 0, 40));
        assertEquals(40, KnnGun.kFor(10000, 0, 40));
        assertEquals(100, KnnGun.kFor(900, 9, 225));
        assertEquals(5, KnnGun.kFor(25, 9, 225));
        assertEquals(10, KnnGun.kFor(400, 90, 225));
        assertEquals(1, KnnGun.kFor(0, 9, 225));
    }

    @Test
    void gunAimsInsideTheEscapeRangeAndTheRealOnlyGunSkipsVirtualWaves() {
        KnnGun gun = new KnnGun("AntiSurfer", new KnnModel(WEIGHTS, 100), true, 10);
        GunWave wave = new GunWave(400, 300, 10, 2, 0, 1, 300, new double[] {0.5, 0.5}, false, 1);
        TestRobot me = new TestRobot();
        EnemyState enemy = new EnemyState();
        // Ten virtual waves teach a real-only gun nothing, so it still cannot aim.
        for (int i = 0; i < 10; i++) gun.learn(wave, 0.9);
        assertTrue(Double.isNaN(gun.aim(me, enemy, wave)));
        GunWave real = new GunWave(400, 300, 10, 2, 0, 1, 300, new double[] {0.5, 0.5}, true, 1);
        for (int i = 0; i < 10; i++) gun.learn(real, 0.9);
        // Every learned guess factor is 0.9, so the aim is held to the range end of 0.6.
        real.gfMax = 0.6;
        assertEquals(real.angleForGuessFactor(0.6), gun.aim(me, enemy, real), 1e-12);
    }
}
