/*
 * Keeps two capped banks of feature vectors, each tagged with a guess factor: one for logged hits
 * and one for logged visits. When a bank is full, the oldest entry is dropped first. Callers fetch
 * neighbour lists with nearestHits and nearestVisits for the current features, then pass them to
 * danger for one guess factor or to dangerRange for a span. The score blends a Gaussian-kernel
 * average of hit neighbours, anchored by two prior kernels, with an optional weighted visit
 * average. The banks are static, so every caller shares them until reset clears both.
 */
package cyvotia.movement;

import java.util.ArrayList;
import java.util.List;

/** Static KNN danger model over logged hit and visit guess factors. */
public final class DangerModel {
    /**
     * Query result: a stored guess factor and a similarity weight derived from feature distance.
     */
    public static final class Neighbour {
        public final double gf;
        public final double weight;
        Neighbour(double gf, double weight) { this.gf = gf; this.weight = weight; }
    }

    /**
     * Stored sample: its own copy of the feature vector plus its guess factor.
     */
    private static final class Point {
        final double[] f;
        final double gf;
        Point(double[] f, double gf) { this.f = f; this.gf = gf; }
    }

    /**
     * Bank caps; adding past them drops the oldest sample.
     */
    static final int MAX_HITS = 1000;
    static final int MAX_VISITS = 2000;
    /**
     * Upper bound on neighbours returned per query.
     */
    static final int MAX_K = 30;
    /**
     * Weight of each of the two prior kernels in the hit average.
     */
    static final double PRIOR_WEIGHT = 0.3;

    private static final List<Point> hits = new ArrayList<Point>();
    private static final List<Point> visits = new ArrayList<Point>();

    private DangerModel() {}

    public static void logHit(double[] features, double gf) { add(hits, features, gf, MAX_HITS); }

    public static void logVisit(double[] features, double gf) { add(visits, features, gf, MAX_VISITS); }

    public static int hitCount() { return hits.size(); }

    public static int visitCount() { return visits.size(); }

    public static List<Neighbour> nearestHits(double[] features) { return nearest(hits, features); }

    public static List<Neighbour> nearestVisits(double[] features) { return nearest(visits, features); }

    public static double danger(List<Neighbour> nearestHits, List<Neighbour> nearestVisits, double gf, double bandwidth,
            double visitWeight, double mea) {
        // Prior kernels at guess factor zero and at mea.
        double hitNumerator = PRIOR_WEIGHT * (kernel(gf, bandwidth) + kernel(gf - mea, bandwidth));
        // The denominator starts at the two prior weights. With no hits, danger at gf 0 and a far
        // mea is 0.3 * (1 + ~0) / 0.6 = 0.5.
        double hitDenominator = 2 * PRIOR_WEIGHT;
        // With neighbours from nearest, all weights are positive and kernels are at most 1, so the
        // hit term is a weighted mean between 0 and 1.
        for (Neighbour neighbour : nearestHits) {
            hitNumerator += neighbour.weight * kernel(gf - neighbour.gf, bandwidth);
            hitDenominator += neighbour.weight;
        }
        double danger = hitNumerator / hitDenominator;

        // Visits have no prior, so the term is skipped when there are no visit neighbours instead
        // of dividing by zero; visitWeight scales the weighted mean that is added.
        if (visitWeight > 0 && !nearestVisits.isEmpty()) {
            double visitNumerator = 0;
            double visitDenominator = 0;
            for (Neighbour neighbour : nearestVisits) {
                visitNumerator += neighbour.weight * kernel(gf - neighbour.gf, bandwidth);
                visitDenominator += neighbour.weight;
            }
            danger += visitWeight * visitNumerator / visitDenominator;
        }
        return danger;
    }

    /** Danger integrated over the guess-factor range [start, end]. */
    public static double dangerRange(List<Neighbour> nearestHits, List<Neighbour> nearestVisits,
                                     double start, double end, double bandwidth,
                                     double visitWeight, double mea) {
        // Prior mass around guess factor zero and around mea.
        double hitNumerator = PRIOR_WEIGHT * (PreciseHit.mass(start, end, bandwidth)
                + PreciseHit.mass(start - mea, end - mea, bandwidth));
        // Same weighting as danger, but each kernel value is replaced by PreciseHit.mass over the
        // range shifted by that kernel's centre.
        double hitDenominator = 2 * PRIOR_WEIGHT;
        for (Neighbour neighbour : nearestHits) {
            hitNumerator += neighbour.weight
                    * PreciseHit.mass(start - neighbour.gf, end - neighbour.gf, bandwidth);
            hitDenominator += neighbour.weight;
        }
        double danger = hitNumerator / hitDenominator;

        // Visit term mirrors danger: skipped when empty, otherwise a weighted mean scaled by
        // visitWeight.
        if (visitWeight > 0 && !nearestVisits.isEmpty()) {
            double visitNumerator = 0;
            double visitDenominator = 0;
            for (Neighbour neighbour : nearestVisits) {
                visitNumerator += neighbour.weight
                        * PreciseHit.mass(start - neighbour.gf, end - neighbour.gf, bandwidth);
                visitDenominator += neighbour.weight;
            }
            danger += visitWeight * visitNumerator / visitDenominator;
        }
        return danger;
    }

    public static double bandwidth(double distance, double bulletSpeed) {
        // A bullet speed below 8 makes asin return NaN. Example: distance 360 and bullet speed 16
        // give atan(0.05)/asin(0.5) = 0.04996/0.5236 ≈ 0.095.
        return Math.atan(18.0 / distance) / Math.asin(8.0 / bulletSpeed);
    }

    static void reset() {
        // Clears both shared banks at once, so later queries start from the priors alone.
        hits.clear();
        visits.clear();
    }

    private static double kernel(double distance, double bandwidth) {
        // Unnormalised Gaussian: 1 at zero distance, about 0.607 at one bandwidth, about 0.135 at
        // two.
        double scaled = distance / bandwidth;
        return Math.exp(-0.5 * scaled * scaled);
    }

    private static void add(List<Point> bank, double[] features, double gf, int maximum) {
        // Features are cloned so later edits to the caller's array leave the stored sample
        // unchanged.
        bank.add(new Point(features.clone(), gf));
        if (bank.size() > maximum) {
            // Index 0 holds the oldest sample; removing it shifts the rest, costing time linear in
            // the bank size.
            bank.remove(0);
        }
    }

    // Top-K insertion keeps the same tie behaviour as stable sorting: equal
    // distances retain their historical insertion order.
    private static List<Neighbour> nearest(List<Point> bank, double[] features) {
        int size = bank.size();
        List<Neighbour> result = new ArrayList<Neighbour>();
        if (size == 0) return result;

        // k grows as the square root of the bank size, held between 1 and MAX_K: 100 samples give
        // 10, and 2000 give 44, capped to 30.
        int k = Math.max(1, Math.min(MAX_K, (int) Math.sqrt(size)));
        double[] distances = new double[k];
        Point[] points = new Point[k];
        int count = 0;
        for (Point point : bank) {
            double distance = 0;
            // Squared Euclidean distance over the query's length; every stored vector must be at
            // least that long.
            for (int i = 0; i < features.length; i++) {
                double diff = features[i] - point.f[i];
                distance += diff * diff;
            }
            // Once k neighbours are held, a sample no closer than the current worst is skipped.
            if (count == k && distance >= distances[k - 1]) continue;
            // While filling, the sample starts at the next free slot; when full, it replaces the
            // worst. It then shifts left past farther entries, keeping distances ascending.
            int slot = count < k ? count++ : k - 1;
            while (slot > 0 && distances[slot - 1] > distance) {
                distances[slot] = distances[slot - 1];
                points[slot] = points[slot - 1];
                slot--;
            }
            distances[slot] = distance;
            points[slot] = point;
        }

        for (int i = 0; i < count; i++) {
            // Weight is 1 / (1 + Euclidean distance): an identical vector weighs 1, and distance 3
            // weighs 0.25.
            result.add(new Neighbour(points[i].gf, 1.0 / (1.0 + Math.sqrt(distances[i]))));
        }
        return result;
    }
}
