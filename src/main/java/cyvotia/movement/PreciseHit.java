package cyvotia.movement;

import cyvotia.core.RoboMath;

import robocode.util.Utils;

/**
 * The exact range of angular offsets a wave's bullet can cover on a bot's
 * box, rather than on its centre point.
 */
final class PreciseHit {
    /**
     * Half the side of the square bot box, so the box spans the centre ±18 on each axis.
     */
    static final double HALF = 18.0;

    private PreciseHit() {
    }

    /**
     * The offsets (relative to directAngle) of every point of the bot's box
     * lying between the wave radii r0 and r1: box corners inside the ring plus
     * the intersections of both circles with the box edges.
     *
     * @return {min, max} offset from directAngle, or null when nothing hits.
     */
    static double[] coveredOffsets(double sx, double sy, double directAngle, double ex, double ey, double r0, double r1) {
        // Starts inverted so the first add sets both ends; if nothing is added, min stays above
        // max and the method returns null.
        double[] off = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        double x0 = ex - HALF, x1 = ex + HALF, y0 = ey - HALF, y1 = ey + HALF;
        double[][] corners = {{x0, y0}, {x0, y1}, {x1, y0}, {x1, y1}};
        for (double[] c : corners) {
            double d = Math.hypot(c[0] - sx, c[1] - sy);
            if (d >= r0 && d <= r1) {
                add(off, sx, sy, directAngle, c[0], c[1]);
            }
        }
        for (double r : new double[]{r0, r1}) {
            for (double x : new double[]{x0, x1}) {
                // Circle-line intersection: y = sy ± sqrt(r² − dx²); a negative value means this
                // vertical edge line misses the circle.
                double d = r * r - (x - sx) * (x - sx);
                if (d < 0) continue;
                for (double s : new double[]{-1, 1}) {
                    double y = sy + s * Math.sqrt(d);
                    if (y >= y0 && y <= y1) add(off, sx, sy, directAngle, x, y);
                }
            }
            for (double y : new double[]{y0, y1}) {
                double d = r * r - (y - sy) * (y - sy);
                if (d < 0) continue;
                for (double s : new double[]{-1, 1}) {
                    double x = sx + s * Math.sqrt(d);
                    if (x >= x0 && x <= x1) add(off, sx, sy, directAngle, x, y);
                }
            }
        }
        return off[0] <= off[1] ? off : null;
    }

    private static void add(double[] off, double sx, double sy, double directAngle, double x, double y) {
        // Offsets are normalised into [−π, π) so min and max compare signed angles on either side
        // of directAngle.
        double f = Utils.normalRelativeAngle(RoboMath.absoluteBearing(sx, sy, x, y) - directAngle);
        off[0] = Math.min(off[0], f);
        off[1] = Math.max(off[1], f);
    }

    /** Zero-mean Gaussian mass between two offsets. */
    static double mass(double i0, double i1, double stdDev) {
        // An empty or reversed interval gives zero mass rather than a negative one.
        if (i1 <= i0) return 0;
        // The CDF is 0.5·(1 + erf(x / (σ√2))) and the constant cancels in the difference; e.g. σ =
        // 1 over [−1, 1] gives about 0.683.
        double scale = 1 / (stdDev * Math.sqrt(2));
        return 0.5 * (erf(i1 * scale) - erf(i0 * scale));
    }

    /** Polynomial approximation of the error function. */
    static double erf(double z) {
        // Evaluated on |z| with the sign restored, since erf is odd.
        double sign = z < 0 ? -1 : 1, x = Math.abs(z);
        double t = 1 / (1 + 0.3275911 * x);
        return sign * (1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
                + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x));
    }
}
