/*
 * Tracks enemy bullet waves aimed at us and scores how dangerous each spot on them is. Each call
 * to update stores a snapshot of our motion, opens a wave when the enemy's energy drops, drops
 * waves that have passed us and logs the guessfactor we were at into DangerModel, then recomputes
 * bullet shadows from our own live bullets and paints. Hit and bullet-collision events match a
 * wave by power and radius, log the hit guessfactor and retire that wave. Any change to the
 * DangerModel pool re-queries the neighbour lists of all live waves, and danger and dangerRange
 * score from those lists, scaled down by shadow cover. Static counters and tick timings build up
 * across rounds and are written out on each round's first update after onRoundStart.
 */
package cyvotia.movement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;
import cyvotia.core.Wave;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.RobocodeFileOutputStream;
import robocode.util.Utils;

public class EnemyWaveManager {

    /**
     * Live waves in creation order; each payload is a SurfWaveData that is cast back wherever it
     * is read.
     */
    private final List<Wave> waves = new ArrayList<>();
    /**
     * Our recent snapshots, newest first (update inserts at index 0), capped at HISTORY entries.
     */
    private final List<MyState> history = new ArrayList<>();

    /**
     * Last non-zero sign of our lateral velocity relative to the enemy; a zero reading keeps the
     * previous value.
     */
    private int myLateralDirection = 1;
    /**
     * Consecutive updates with the same lateral direction; reset to 0 on the update where it
     * flips.
     */
    private int ticksSinceDirChange = 0;
    /**
     * Speed from the previous update, used to classify accelerating, braking or steady.
     */
    private double lastAbsVelocity = 0;

    /**
     * Five snapshots are enough for stateAt(now - 2) when updates come every tick.
     */
    private static final int HISTORY = 5;

    public void update(AdvancedRobot bot, EnemyState e) {
        long now = bot.getTime();
        double myX = bot.getX(), myY = bot.getY();
        // Stats are written and printed here, not in onRoundStart, because printing needs the
        // robot, which only update receives.
        if (printStatsOnNextUpdate) {      // first call of each round
                printStatsOnNextUpdate = false;
                writeStats(bot);
                if (shotsSeen > 0) {
                        bot.out.println("Round " + (bot.getRoundNum() + 1)
                                        + " start. So far: " + dodgeSummary());
                        // The flattener check uses shots that were not shot down, the same
                        // denominator as dodgeSummary.
                        bot.out.println("Flattener " + (flattenerOn(hitsTaken, shotsSeen - bulletClashes) ? "ON" : "OFF")
                                        + " | logged hits " + DangerModel.hitCount() + ", visits "
                                        + DangerModel.visitCount());
                }
        }
        // Bearing from the enemy to us, so the sign of lateralVel is measured as seen by the
        // enemy's gun.
        double bearing = e.absBearing + Math.PI;
        double lateralVel = bot.getVelocity() * Math.sin(bot.getHeadingRadians() - bearing);
        // Example: velocity 8 with a heading 90 degrees clockwise of that bearing gives lateralVel
        // 8 and dir 1; a stop keeps the old direction.
        int dir = lateralVel > 0 ? 1 : lateralVel < 0 ? -1 : myLateralDirection;
        ticksSinceDirChange = (dir == myLateralDirection) ? ticksSinceDirChange + 1 : 0;
        myLateralDirection = dir;

        double advVel = bot.getVelocity() * Math.cos(bot.getHeadingRadians() - e.absBearing);
        double absV = Math.abs(bot.getVelocity());
        // The 1e-9 tolerance keeps rounding noise from counting as a speed change; for example, 6
        // then 7 gives 1, and 8 then 8 gives 0.
        int accelState = absV > lastAbsVelocity + 1e-9 ? 1 : absV < lastAbsVelocity - 1e-9 ? -1 : 0;
        lastAbsVelocity = absV;

        // The snapshot stores lateral speed as a magnitude; the lateral direction carries the
        // sign.
        history.add(0, new MyState(now, myX, myY, myLateralDirection, e.distance,
                        Math.abs(lateralVel), advVel, accelState, ticksSinceDirChange));
        if (history.size() > HISTORY) {
           history.remove(history.size() - 1);
        }

        // The wave is timed at now - 1 from the enemy's previous position, and its aim bearing and
        // lateral direction come from our snapshot two ticks back. History is never empty here
        // because the current snapshot was just added.
        if (e.energyDrop > 0) {
                MyState mySnap = stateAt(history, now - 2);
                double bearingToMe = RoboMath.absoluteBearing(e.prevX, e.prevY,
                                mySnap.x, mySnap.y);
                Wave wv = new Wave(e.prevX, e.prevY, now - 1, e.energyDrop,
                                bearingToMe, mySnap.lateralDirection);
                // The features and neighbour lists are computed once, when the wave is created;
                // refreshNeighbours later updates only the neighbour lists.
                wv.payload = surfData(bot, wv, mySnap);
                waves.add(wv);
                shotsSeen++;
        }
        // Expiry runs before shadow refresh so that shadows are only recomputed for waves that are
        // still live.
        expireWaves(myX, myY, now);
        // Recomputed every update so that danger and dangerRange use the current hit rate.
        flattenerWeight = flattenerOn(hitsTaken, shotsSeen - bulletClashes) ? FLATTENER_WEIGHT : 0;

        refreshShadows(now, bot.getBattleFieldWidth(), bot.getBattleFieldHeight());
        paint(bot);
    }

    public List<Wave> waves() { return waves; }

    /**
     * Picks the wave whose front is nearest to us but still more than one bullet step away. For
     * example, a gap of 10 with bullet speed 14 is skipped, because that wave reaches us next
     * tick. Returns null if no wave qualifies.
     */
    public Wave closestWave(double myX, double myY, long now) {
        Wave best = null;
        double bd = Double.POSITIVE_INFINITY;
        for (Wave w : waves) {
            double d = w.distanceTo(myX, myY) - w.radius(now);
            if (d > w.bulletSpeed && d < bd) { bd = d; best = w; }
        }
        return best;
    }

    /**
     * Matches a bullet to a wave of the same power (within 0.001) whose front radius is within 50
     * pixels of the bullet's distance from the source; the smallest error wins, and null means no
     * match.
     */
    public Wave findHitWave(Bullet b, long now) {
        Wave best = null;
        double bestErr = 50;
        for (Wave w : waves) {
                if (Math.abs(w.bulletPower - b.getPower()) > 0.001) continue;
                double err = Math.abs(w.radius(now)
                                - w.distanceTo(b.getX(), b.getY()));
                if (err < bestErr) { bestErr = err; best = w; }
        }
        return best;
    }

    public void remove(Wave w) { waves.remove(w); }

    /** Newest snapshot at or before the given time, else the oldest one kept. */
    static MyState stateAt(List<MyState> history, long time) {
        // Relies on newest-first order, so the first entry at or before the given time is the
        // newest such one.
        for (MyState s : history) if (s.time <= time) return s;
        return history.get(history.size() - 1);
    }

    /**
     * Builds the feature vector from our snapshot and the wall room on each side of the wave's
     * lateral direction, then takes the current nearest hits and visits for it.
     */
    private static SurfWaveData surfData(AdvancedRobot bot, Wave w, MyState mySnap) {
        double bfW = bot.getBattleFieldWidth(), bfH = bot.getBattleFieldHeight();
        double roomTowards = SurfFeatures.wallRoom(w.sourceX, w.sourceY,
                        mySnap.x, mySnap.y, w.direction, w.bulletSpeed, bfW, bfH);
        double roomAway = SurfFeatures.wallRoom(w.sourceX, w.sourceY,
                        mySnap.x, mySnap.y, -w.direction, w.bulletSpeed, bfW, bfH);
        double[] f = SurfFeatures.compute(mySnap.distance, w.bulletSpeed,
                        mySnap.lateralVelocity, mySnap.advancingVelocity, mySnap.accelState,
                        mySnap.ticksSinceDirChange, roomTowards, roomAway);
        // The ratio is capped at 1 so asin stays defined; lateralVelocity is a magnitude, so
        // linearGF is never negative.
        double linearGF = Math.asin(Math.min(1, mySnap.lateralVelocity / w.bulletSpeed))
                        / w.maxEscapeAngle();
        SurfWaveData sd = new SurfWaveData(f, linearGF);
        sd.hitNeighbours = DangerModel.nearestHits(f);
        sd.visitNeighbours = DangerModel.nearestVisits(f);
        return sd;
    }

    /**
     * Immutable snapshot of our movement at one tick, as the enemy could have seen it when aiming.
     */
    static final class MyState {
        final long time;
        final double x, y, lateralVelocity, advancingVelocity;
        final int lateralDirection, accelState, ticksSinceDirChange;
        final double distance;

        MyState(long time, double x, double y, int lateralDirection, double distance,
                        double lateralVelocity, double advancingVelocity,
                        int accelState, int ticksSinceDirChange) {
                this.time = time; this.x = x; this.y = y;
                this.lateralDirection = lateralDirection;
                this.distance = distance; this.lateralVelocity = lateralVelocity;
                this.advancingVelocity = advancingVelocity;
                this.accelState = accelState;
                this.ticksSinceDirChange = ticksSinceDirChange;
        }
    }

    // Dodge-effectiveness counters
    static int shotsSeen;        // enemy bullet waves we saw departing
    /**
     * These counters are static and onRoundStart does not reset them, so they accumulate across
     * rounds.
     */
    static int hitsTaken;        // those that reached us
    static int bulletClashes;    // those shot down mid-flight
    static int shadowHits;       // reached us AND landed in a predicted shadow
    static int clashesInShadow;  // shot down AND landed in a predicted shadow

    /**
     * Clears per-round state only; the static counters, the DangerModel pool and tick timings are
     * kept.
     */
    public void onRoundStart() {
        printStatsOnNextUpdate = true;
        waves.clear(); history.clear(); ourBullets.clear();
        myLateralDirection = 1; ticksSinceDirChange = 0; lastAbsVelocity = 0;
    }

    /**
     * Set by onRoundStart and consumed by the next update, so stats are printed once per round.
     */
    private boolean printStatsOnNextUpdate;

    public static String dodgeSummary() {
                // Shots that were shot down never reached us, so they are left out of the rate.
                // For example, 100 seen with 20 shot down and 10 hits gives 12.5%.
                int realShots = shotsSeen - bulletClashes;
                double rate = realShots > 0 ? 100.0 * hitsTaken / realShots : 0;
                return String.format(
                                "Enemy hit rate %.1f%% (%d hits / %d shots, %d shot down, %d in shadow)",
                                rate, hitsTaken, realShots, bulletClashes, shadowHits);
    }

    // Flattener weight passed into the danger model while flattenerOn holds
    double flattenerWeight = 0;

    /**
     * With both thresholds at zero, flattenerOn holds whenever hits and shots are non-negative, so
     * this weight is applied from the first update.
     */
    static final double FLATTENER_WEIGHT = 0.5;
    static final int FLATTENER_MIN_SHOTS = 0;
    static final double FLATTENER_MIN_RATE = 0.0;

    /**
     * For example, with minShots 20 and minRate 0.1, 30 shots and 3 hits give true, while 30 shots
     * and 2 hits give false.
     */
    static boolean flattenerOn(int hits, int shots, int minShots, double minRate) {
        return shots >= minShots && hits >= minRate * shots;
    }

    static boolean flattenerOn(int hits, int shots) {
        return flattenerOn(hits, shots, FLATTENER_MIN_SHOTS, FLATTENER_MIN_RATE);
    }

    // ── Lifecycle ───────────────────────────────────────────────────
    /**
     * Drop waves that have passed us and log each one's visit into the
     * kNN pool, the same way hits are logged.
     */
    void expireWaves(double myX, double myY, long now) {
        boolean loggedAny = false;
        // Iterates backwards so that removing by index does not skip the next wave.
        for (int i = waves.size() - 1; i >= 0; i--) {
            Wave w = waves.get(i);
            SurfWaveData sd = (SurfWaveData) w.payload;
            // NaN in reachedGF means the wave has not reached us yet, so the guessfactor is fixed
            // only once, at first contact.
            if (Double.isNaN(sd.reachedGF) && w.hasReached(myX, myY, now)) {
                // Remember the guessfactor we were at when the wave reached us.
                sd.reachedGF = w.guessFactor(myX, myY);
            }
            if (w.hasPassed(myX, myY, now)) {
                // A wave that passed without ever registering contact is dropped without being
                // logged.
                if (!Double.isNaN(sd.reachedGF)) {
                    DangerModel.logVisit(sd.features, sd.reachedGF);
                    loggedAny = true;
                }
                waves.remove(i);
            }
        }
        // Neighbours are re-queried once after the loop, not once per logged wave.
        if (loggedAny) refreshNeighbours();
    }

    // ── Danger ──────────────────────────────────────────────────────

    void addWave(Wave w) { waves.add(w); }

    /** Point-based danger: kNN density with an adaptive bandwidth. */
    public double danger(Wave w, double x, double y) {
        SurfWaveData sd = (SurfWaveData) w.payload;
        // The distance is floored at 1 so the bandwidth and atan(18 / dist) stay finite at the
        // wave source.
        double dist = Math.max(1, w.distanceTo(x, y));
        double bandwidth = DangerModel.bandwidth(dist, w.bulletSpeed);
        double score = DangerModel.danger(sd.hitNeighbours, sd.visitNeighbours,
                w.guessFactor(x, y), bandwidth, flattenerWeight, sd.linearGF);
        // Discount by the fraction of our body's angular width (18 px to each
        // side) that our bullet shadows cover on this wave.
        if (!sd.shadows.isEmpty()) {
            double rel = Utils.normalRelativeAngle(
                    RoboMath.absoluteBearing(w.sourceX, w.sourceY, x, y)
                            - w.directAngle);
            // For example, at a distance of 400 the half-width is atan(0.045), about 0.045 rad.
            double spread = Math.atan(18.0 / dist);
            double blocked = BulletShadow.shadowedFraction(
                    sd.shadows, rel - spread, rel + spread);
            // Full cover gives a score of 0, and partial cover scales the score linearly.
            score *= 1 - blocked;
        }
        return score;
    }

    /** Smoothed danger over a relative-angle range on this wave. */
    public double dangerRange(Wave w, double angleA, double angleB, double dist) {
        SurfWaveData sd = (SurfWaveData) w.payload;
        double maxEscape = w.maxEscapeAngle();
        // Relative angles become guessfactors via the escape angle and wave direction. For
        // example, angle 0.3 with max escape 0.6 and direction -1 gives gf -0.5. This sign flip is
        // why min and max are taken below.
        double gfA = angleA / maxEscape * w.direction;
        double gfB = angleB / maxEscape * w.direction;
        double halfBw = 0.5 * DangerModel.bandwidth(Math.max(1, dist), w.bulletSpeed);
        double score = DangerModel.dangerRange(sd.hitNeighbours, sd.visitNeighbours,
                Math.min(gfA, gfB), Math.max(gfA, gfB), halfBw,
                flattenerWeight, sd.linearGF);
        if (!sd.shadows.isEmpty()) {
            // Shadow intervals are relative angles, so angleA and angleB are passed unconverted.
            score *= 1 - BulletShadow.shadowedFraction(sd.shadows, angleA, angleB);
        }
        return score;
    }

    /** Whether an absolute heading from this wave's source lies inside a bullet shadow. */
    boolean inShadow(Wave w, double enemyBearing) {
        // Both ends of an interval are inclusive, and the test is on the angle relative to the
        // wave's direct angle.
        double rel = Utils.normalRelativeAngle(enemyBearing - w.directAngle);
        for (double[] s : ((SurfWaveData) w.payload).shadows) {
            if (s[0] <= rel && rel <= s[1]) return true;
        }
        return false;
    }

    // ── Hit/miss bookkeeping ────────────────────────────────────────

    public void onHitByBullet(AdvancedRobot bot, HitByBulletEvent e) {
        // The wave is looked up before logHit, because logHit removes it.
        hitsTaken++;
        Wave w = findHitWave(e.getBullet(), bot.getTime());
        if (w != null && inShadow(w, e.getBullet().getHeadingRadians())) shadowHits++;
        logHit(e.getBullet(), bot.getTime());
        bot.out.println("Hit! " + dodgeSummary());
    }

    public void onBulletHitBullet(AdvancedRobot bot, BulletHitBulletEvent e) {
        bulletClashes++;
        Wave w = findHitWave(e.getHitBullet(), bot.getTime());
        if (w != null && inShadow(w, e.getHitBullet().getHeadingRadians())) clashesInShadow++;
        // A bullet shot down mid-flight is still logged as a hit at the collision point, with the
        // same matching as a real hit.
        logHit(e.getHitBullet(), bot.getTime());
    }

    // ── Bullet shadows ──────────────────────────────────────────────
    // Our own bullets can intercept enemy bullets. Track our live bullets
    // and mark the angle ranges they cover on every wave headed our way.
    private final List<Bullet> ourBullets = new ArrayList<>();

    public void onBulletFired(Bullet b) { ourBullets.add(b); }

    /** Recompute every wave's shadows from our currently-flying bullets. */
    void refreshShadows(long now, double fieldW, double fieldH) {
        // Expire dead/exploded bullets (also remember them for shadow expiry).
        List<Bullet> removed = new ArrayList<>();
        // Inactive bullets are moved into removed so their future shadow parts can be dropped from
        // every wave below.
        for (int i = ourBullets.size() - 1; i >= 0; i--) {
            Bullet b = ourBullets.get(i);
            if (!b.isActive()) removed.add(ourBullets.remove(i));
        }
        for (Wave w : waves) {
            SurfWaveData sd = (SurfWaveData) w.payload;
            boolean dirty = false;
            // Compute shadow parts once per new bullet; only remerge the
            // intervals when something changed.
            for (Bullet b : ourBullets) {
                // Parts are computed once per bullet per wave and keyed by the Bullet, so a wave
                // created later still gets parts for bullets already in flight.
                if (!sd.shadowParts.containsKey(b)) {
                    sd.shadowParts.put(b, BulletShadow.shadowPartsFor(w,
                            b.getX(), b.getY(), b.getHeadingRadians(),
                            b.getVelocity(), now, fieldW, fieldH));
                    dirty = true;
                }
            }
            for (Bullet b : removed) {
                List<double[]> parts = sd.shadowParts.get(b);
                if (parts == null) continue;
                for (int i = parts.size() - 1; i >= 0; i--) {
                    // The first value of a part is compared with now; parts from now onward are
                    // dropped because the bullet is gone, and earlier ones are kept.
                    if (parts.get(i)[0] >= now) parts.remove(i);
                }
                dirty = true;
            }
            // Waves with no new or removed bullets keep their previous merged shadows.
            if (!dirty) continue;
            List<double[]> intervals = new ArrayList<>();
            for (List<double[]> parts : sd.shadowParts.values()) {
                for (double[] part : parts) {
                    // Only the angle bounds of each part feed the merge, which produces the
                    // intervals read by danger, dangerRange and inShadow.
                    intervals.add(new double[] { part[1], part[2] });
                }
            }
            sd.shadows = BulletShadow.merge(intervals);
        }
    }

    /**
     * Called from onHitByBullet / onBulletHitBullet: find the matching wave,
     * log the guessfactor as a kNN hit and retire the wave.
     */
    boolean logHit(Bullet b, long now) {
        Wave w = findHitWave(b, now);
        if (w == null) return false;
        // The guessfactor is measured at the bullet's position, not at ours.
        DangerModel.logHit(((SurfWaveData) w.payload).features,
                w.guessFactor(b.getX(), b.getY()));
        waves.remove(w); refreshNeighbours();
        return true;
    }

    /** Re-query neighbours for live waves when the pool changes. */
    private void refreshNeighbours() {
        // Each live wave keeps its original features; only its neighbour lists change.
        for (Wave w : waves) {
            SurfWaveData sd = (SurfWaveData) w.payload;
            sd.hitNeighbours = DangerModel.nearestHits(sd.features);
            sd.visitNeighbours = DangerModel.nearestVisits(sd.features);
        }
    }

    private void paint(AdvancedRobot bot) {
        Graphics2D g = bot.getGraphics();
        long now = bot.getTime();
        Wave cw = closestWave(bot.getX(), bot.getY(), now);
        for (Wave w : waves) {
            double r = w.radius(now);
            // Only the wave chosen by closestWave is drawn red and gets danger and shadow
            // overlays.
            g.setColor(w == cw ? Color.RED : Color.GRAY);
            g.drawOval((int) (w.sourceX - r), (int) (w.sourceY - r),
                            (int) (2 * r), (int) (2 * r));
            drawRay(g, w, w.directAngle, r, Color.WHITE);
            // The green and orange rays mark the guessfactor +1 and -1 edges, and the white ray
            // marks the direct angle.
            drawRay(g, w, w.angleForGuessFactor(1), r, Color.GREEN);
            drawRay(g, w, w.angleForGuessFactor(-1), r, Color.ORANGE);
        }
        if (cw != null) {
            drawDanger(g, cw, cw.radius(now));
            drawShadows(g, cw, cw.radius(now));  // white = our bullet shadows
        }
    }

    // ── Diagnostics and visualization. ──────────────────────────────────

    // Writes the dodge counters and tick timing to movestats.txt:
    // shotsSeen hitsTaken clashes shadowHits clashesInShadow meanUs maxUs over1500us
    private static void writeStats(AdvancedRobot bot) {
        try {
            // The file is rewritten each time with cumulative totals, not appended. An IOException
            // leaves the file as it was, with nothing reported.
            PrintStream out = new PrintStream(new RobocodeFileOutputStream(
                    bot.getDataFile("movestats.txt")));
            out.println(shotsSeen + " " + hitsTaken + " " + bulletClashes + " "
                    + shadowHits + " " + clashesInShadow
                    + String.format(Locale.ROOT, " %.0f %.0f %d", tickMeanUs(),
                            tickMaxUs(), ticksOver1500us()));
            out.close();
        } catch (IOException ignored) {}
    }

    // ── Performance logging ──────────────────────────────────────────
    private static long tickCount, tickNanosTotal, tickNanosMax;
    private static int ticksOver1500us;   // ticks that took longer than 1.5 ms
    private static int warmupSeen;

    /** Ticks discarded after a reset before timing starts. */
    static final int WARMUP_TICKS = 100;

    static void recordTickNanos(long nanos) {
        // The first WARMUP_TICKS samples after a reset are ignored and do not count toward any
        // statistic.
        if (warmupSeen < WARMUP_TICKS) { warmupSeen++; return; }
        tickCount++;
        tickNanosTotal += nanos;
        tickNanosMax = Math.max(tickNanosMax, nanos);
        if (nanos > 1_500_000) ticksOver1500us++;
    }

    static double tickMeanUs() {
        // Returns 0 before any timed tick; for example, 3,000,000 ns over 4 ticks gives 750
        // microseconds.
        return tickCount == 0 ? 0 : tickNanosTotal / 1e3 / tickCount;
    }

    static double tickMaxUs() { return tickNanosMax / 1e3; }

    static int ticksOver1500us() { return ticksOver1500us; }

    static void resetTickStats() {
        tickCount = tickNanosTotal = tickNanosMax = 0;
        ticksOver1500us = 0;
        warmupSeen = 0;
    }

    /**
     * Paint the predicted danger along this wave's escape range,
     * colored green (safe) to red (most dangerous).
     */
    private void drawDanger(Graphics2D g, Wave w, double r) {
        // 47 evenly spaced samples cover guessfactors -1 to +1: i = 0 gives -1, i = 23 gives 0,
        // and i = 46 gives +1.
        final int STEPS = 47;
        double[] d = new double[STEPS];
        double max = 0;
        for (int i = 0; i < STEPS; i++) {
            double gf = (2.0 * i / (STEPS - 1)) - 1.0;
            // The radius is floored at 1 so samples are never taken at the wave source itself.
            Point2D.Double p = RoboMath.project(w.sourceX, w.sourceY,
                    w.angleForGuessFactor(gf), Math.max(r, 1));
            d[i] = danger(w, p.x, p.y);
            max = Math.max(max, d[i]);
        }
        for (int i = 0; i < STEPS; i++) {
            double gf = (2.0 * i / (STEPS - 1)) - 1.0;
            Point2D.Double p = RoboMath.project(w.sourceX, w.sourceY,
                    w.angleForGuessFactor(gf), r);
            // Colors are normalized to the wave's own maximum: the most dangerous sample is pure
            // red, zero danger is pure green, and an all-zero wave draws green.
            float t = max > 0 ? (float) (d[i] / max) : 0;
            g.setColor(new Color(t, 1 - t, 0));
            g.fillOval((int) p.x - 2, (int) p.y - 2, 4, 4);
        }
    }

    /** Paints this wave's bullet-shadow intervals along its front. */
    private static void drawShadows(Graphics2D g, Wave w, double r) {
        g.setColor(Color.WHITE);
        // Each interval is drawn as a chord between its two edge angles on the wave front.
        double radius = Math.max(r, 1);
        for (double[] interval : ((SurfWaveData) w.payload).shadows) {
            Point2D.Double left = RoboMath.project(w.sourceX,
                    w.sourceY, w.directAngle + interval[0], radius);
            Point2D.Double right = RoboMath.project(w.sourceX,
                    w.sourceY, w.directAngle + interval[1], radius);
            g.drawLine((int) left.x, (int) left.y, (int) right.x,
                    (int) right.y);
        }
    }

    private static void drawRay(Graphics2D g, Wave w, double angle,
                                double r, Color c) {
        Point2D.Double a = RoboMath.project(w.sourceX, w.sourceY, angle, r);
        // Draws a 20-pixel tick just inside the wave front, starting at the source while the
        // radius is under 20.
        Point2D.Double b = RoboMath.project(w.sourceX, w.sourceY, angle,
                Math.max(0, r - 20));
        g.setColor(c); g.drawLine((int) b.x, (int) b.y, (int) a.x, (int) a.y);
    }

}
