/*
 * Finds which angular offsets of an enemy wave a bullet we fire would block. shadowPartsFor moves
 * the bullet one tick at a time along its heading. For each tick's travel segment, shadowAt
 * intersects that segment with the band the wave covers at that time, and turns the parts inside
 * the band into offset intervals relative to the wave's direct angle. shadowsFor drops the tick
 * stamps and hands the intervals to merge. The disjoint result suits shadowedFraction, which
 * measures how much of an offset span is covered.
 */
package cyvotia.movement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cyvotia.core.Wave;

import robocode.util.Utils;

/** Bullet shadows: offsets of an enemy wave covered by the flight path of one of our bullets. */
final class BulletShadow {
    /** Longest bullet flight scanned, in ticks. */
    static final int MAX_TICKS = 200;

    /**
     * Only static helpers; no instances.
     */
    private BulletShadow() {}

    /** Offset intervals of the parts of segment a-b that lie inside the wave's
     * annulus (inner..outer) around the wave source. */
    static List<double[]> shadowAt(double srcX, double srcY, double directAngle,
                                   double rInner, double rOuter, double ax, double ay, double bx, double by) {
        List<double[]> out = new ArrayList<double[]>();
        double dx = bx - ax, dy = by - ay;
        // Points on the segment are a + t*d for t in [0,1], so the squared distance to the source
        // is a*t^2 + b*t + c, and the roots of that quadratic are where the segment crosses a
        // circle of the given radius.
        double fx = ax - srcX, fy = ay - srcY;
        double a = dx * dx + dy * dy;
        double b = 2 * (fx * dx + fy * dy);
        // A zero-length segment would divide by zero in roots, so it yields no pieces.
        if (a < 1e-12) return out;
        double[] outer = roots(a, b, fx * fx + fy * fy - rOuter * rOuter);
        if (outer == null) return out;
        // Clip the stretch inside the outer circle to the segment itself; lo >= hi means the
        // segment misses the disc or only touches it.
        double lo = Math.max(0, outer[0]), hi = Math.min(1, outer[1]);
        if (lo >= hi) return out;
        double[] inner = rInner > 0 ? roots(a, b, fx * fx + fy * fy - rInner * rInner) : null;
        // If the inner circle's stretch misses [lo, hi], the whole clipped stretch is in the band;
        // otherwise it is cut out, e.g. lo 0, hi 1, inner roots 0.3 and 0.6 leave pieces [0, 0.3]
        // and [0.6, 1].
        if (inner == null || inner[1] <= lo || inner[0] >= hi) {
            addPiece(out, srcX, srcY, directAngle, ax, ay, dx, dy, lo, hi);
        } else {
            if (inner[0] > lo) addPiece(out, srcX, srcY, directAngle, ax, ay, dx, dy, lo, inner[0]);
            if (inner[1] < hi) addPiece(out, srcX, srcY, directAngle, ax, ay, dx, dy, inner[1], hi);
        }
        return out;
    }

    private static double[] roots(double a, double b, double c) {
        double disc = b * b - 4 * a * c;
        if (disc < 0) return null;
        double sq = Math.sqrt(disc);
        // Roots come out in ascending order because a is positive; a tangent segment gives two
        // equal roots.
        return new double[] {(-b - sq) / (2 * a), (-b + sq) / (2 * a)};
    }

    private static void addPiece(List<double[]> out, double srcX, double srcY, double directAngle,
                                 double ax, double ay, double dx, double dy, double tLo, double tHi) {
        double o1 = offset(srcX, srcY, directAngle, ax + tLo * dx, ay + tLo * dy);
        double o2 = offset(srcX, srcY, directAngle, ax + tHi * dx, ay + tHi * dy);
        double min = Math.min(o1, o2), max = Math.max(o1, o2);
        // Example: end offsets 3.0 and -3.0 differ by 6.0, so the arcs stored are [3.0, PI] and
        // [-PI, -3.0].
        if (max - min > Math.PI) {
            // the piece sits across the +PI/-PI seam: store two wrap-free arcs
            out.add(new double[] {max, Math.PI});
            out.add(new double[] {-Math.PI, min});
        } else {
            out.add(new double[] {min, max});
        }
    }

    private static double offset(double srcX, double srcY, double directAngle, double px, double py) {
        // Bearing follows the Robocode convention atan2(dx, dy), with zero pointing up the y axis;
        // it is then made relative to the direct angle and normalised into the -PI..PI range.
        return Utils.normalRelativeAngle(Math.atan2(px - srcX, py - srcY) - directAngle);
    }

    /** Merged shadow offset intervals cast by a bullet flying along headingRad. */
    static List<double[]> shadowsFor(Wave wave, double myX, double myY, double headingRad,
                                     double maxVelocity, long fireTime, double fieldWidth, double fieldHeight) {
        List<double[]> raw = new ArrayList<double[]>();
        for (double[] piece : shadowPartsFor(wave, myX, myY, headingRad, maxVelocity, fireTime,
                fieldWidth, fieldHeight)) {
            // Only the two offsets are kept; the tick stamp is dropped.
            raw.add(new double[] {piece[1], piece[2]});
        }
        return merge(raw);
    }

    /** Raw [time, o1, o2] shadow pieces along the bullet's flight path. */
    static List<double[]> shadowPartsFor(Wave wave, double myX, double myY, double headingRad,
                                         double maxVelocity, long fireTime, double fieldWidth, double fieldHeight) {
        List<double[]> parts = new ArrayList<double[]>();
        // Bullet displacement per tick, in the same angle convention that offset uses.
        double stepX = Math.sin(headingRad) * maxVelocity, stepY = Math.cos(headingRad) * maxVelocity;
        for (int t = 0; t <= MAX_TICKS; t++) {
            // Tick t covers the travel from the position at t-1 to the position at t, so tick 0 is
            // the stretch ending at the gun, one step behind it.
            double ax = myX + (t - 1) * stepX;
            double ay = myY + (t - 1) * stepY;
            double bx = myX + t * stepX;
            double by = myY + t * stepY;
            // The scan stops once the segment's end point leaves the field.
            if (bx < 0 || by < 0 || bx > fieldWidth || by > fieldHeight) break;
            long bulletTime = fireTime + t;
            double rOuter = wave.radius(bulletTime);
            // During the tick, the wave sweeps a band one bullet-speed deep that ends at its
            // radius at that time.
            double rInner = rOuter - wave.bulletSpeed;
            if (rOuter <= 0) continue;        // wave not fired yet
            // the wave's inner edge is already past both ends of the segment
            if (rInner > Math.max(wave.distanceTo(ax, ay), wave.distanceTo(bx, by))) break;
            for (double[] piece : shadowAt(wave.sourceX, wave.sourceY, wave.directAngle,
                    rInner, rOuter, ax, ay, bx, by)) {
                // Each piece is tagged with the absolute time of the tick that produced it.
                parts.add(new double[] {bulletTime, piece[0], piece[1]});
            }
        }
        return parts;
    }

    static List<double[]> merge(List<double[]> raw) {
        // The sort works on a copy, ordered by interval start, so the caller's list order is
        // unchanged.
        List<double[]> sorted = new ArrayList<double[]>(raw);
        Collections.sort(sorted, new Comparator<double[]>() {
            public int compare(double[] x, double[] y) { return Double.compare(x[0], y[0]); }
        });
        List<double[]> merged = new ArrayList<double[]>();
        for (double[] piece : sorted) {
            double[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Touching or overlapping intervals join, e.g. [0.1, 0.3], [0.2, 0.5], [0.6, 0.7]
            // become [0.1, 0.5], [0.6, 0.7]; only the new copies are widened.
            if (last != null && piece[0] <= last[1]) last[1] = Math.max(last[1], piece[1]);
            else merged.add(new double[] {piece[0], piece[1]});
        }
        return merged;
    }

    /** Fraction of offset span [lo, hi] covered by the shadow intervals. */
    static double shadowedFraction(List<double[]> shadows, double lo, double hi) {
        if (hi <= lo) return 0;
        double covered = 0;
        for (double[] s : shadows) {
            // Each interval adds the length it overlaps [lo, hi]. For example, shadow [0, 0.2]
            // over span [-0.1, 0.3] covers 0.2 of 0.4, giving 0.5. The sum is exact for disjoint
            // input such as merge returns, and the cap bounds overlapping input at 1.
            covered += Math.max(0, Math.min(hi, s[1]) - Math.max(lo, s[0]));
        }
        return Math.min(1, covered / (hi - lo));
    }
}
