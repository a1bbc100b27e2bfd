/*
 * Drives the robot by wave surfing enemy bullet waves. On each scan the wave manager is updated,
 * matured predictions are scored, and the surfable waves are sorted by time to impact. Every
 * candidate plan is then simulated against the nearest wave with MovePredictor, and its danger is
 * weighted by damage per tick. The best reply to the second wave is added to that, a plan is
 * picked with hysteresis, and the robot steers along the wall-smoothed orbit angle. The fields
 * option, dir, predictedEnds and chosen carry the decision between scans, and recordPrediction and
 * paint read them. Any RuntimeException on the scan path hands that tick to OrbitMovement.
 */
package cyvotia.movement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;
import cyvotia.core.Wave;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Wave surfing: candidate plans are swept against the nearest enemy waves and
 * the least dangerous one is driven. Errors fall back to plain orbiting.
 */
public class WaveSurferMovement implements Movement {
    /**
     * Distance the movement tries to hold from the enemy; it sets the orbit tilt and the distance
     * term in danger.
     */
    private static final double PREFERRED_DISTANCE = 550.0;
    /**
     * Inset of the field rectangle that wall smoothing keeps the probe point inside.
     */
    private static final double WALL_MARGIN = 25.0;
    /**
     * Length in pixels of the probe projected ahead when testing a heading against the walls.
     */
    private static final double WALL_STICK = 160.0;
    /**
     * Limit in radians on how far the orbit heading may lean away from perpendicular.
     */
    private static final double MAX_TILT = 0.5;

    /**
     * CW corresponds to dir 1, CCW to dir -1, and STOP to braking in place.
     */
    public enum SurfOption {
        CW,
        CCW,
        STOP
    }

    private final EnemyWaveManager waves = new EnemyWaveManager();
    /**
     * Last orbit direction, left unchanged while the option is STOP so that orbiting resumes the
     * same way.
     */
    private int dir = 1;

    private SurfOption option = SurfOption.CW;

    // End points of the candidate plans from the last scan, and the chosen one.
    private final List<Point2D.Double> predictedEnds = new ArrayList<Point2D.Double>();
    /**
     * Index into predictedEnds of the plan being driven, or -1 when no plan was scored this scan.
     */
    private int chosen = -1;

    /**
     * A plan with a different first move must be more than 10% cheaper to replace the current one.
     */
    static final double SWITCH_REL = 0.1;
    /**
     * Scale on the second wave's weight, so it counts for half as much as the nearest wave of
     * equal damage rate.
     */
    static final double SECOND_WAVE_WEIGHT = 0.5;

    /**
     * The first end point predicted for a wave, with the plan's direction and its absolute brake
     * tick (-1 means it never brakes).
     */
    private static final class PredictionRecord {
        final Point2D.Double predicted;
        final int direction;
        final long brakeAt;
        boolean valid = true;   // false once the plan changed mid-flight

        PredictionRecord(Point2D.Double predicted, int direction, long brakeAt) {
            this.predicted = predicted;
            this.direction = direction;
            this.brakeAt = brakeAt;
        }
    }

    /**
     * Keyed by wave identity; entries are removed once the wave reaches the robot.
     */
    private final Map<Wave, PredictionRecord> predictions =
            new IdentityHashMap<Wave, PredictionRecord>();
    /**
     * The error counters are not cleared in onRoundStart, so the average printed each round covers
     * every earlier round.
     */
    private double errorSum;
    private int errorCount;
    private int errorSkipped;
    private boolean printErrorOnNextScan;

    @Override
    public String name() {
        return "WaveSurfer";
    }

    @Override
    public void onRoundStart() {
        fallback.onRoundStart();
        waves.onRoundStart();
        dir = 1;
        option = SurfOption.CW;
        predictedEnds.clear();
        chosen = -1;
        predictions.clear();
        // Makes the first scan of the new round print the accumulated prediction error.
        printErrorOnNextScan = true;
    }

    /**
     * Used only when surfing throws; it also receives onRoundStart so its own state resets each
     * round.
     */
    private final OrbitMovement fallback = new OrbitMovement();

    /** Number of movement errors caught so far. */
    static int crashCount;
    /**
     * When set, onScan throws it before surfing so the fallback path runs.
     */
    static RuntimeException injectFault;     // fault-injection switch for testing the fallback

    @Override
    public void onScan(AdvancedRobot robot, EnemyState enemy) {
        // Tick time is recorded only for scans that finish, because a throw skips recordTickNanos.
        try {
            if (injectFault != null) {
                throw injectFault;
            }
            long t0 = System.nanoTime();
            surfScan(robot, enemy);
            EnemyWaveManager.recordTickNanos(System.nanoTime() - t0);
        } catch (RuntimeException e) {
            crashed(robot, "onScan", e);
            // Fall back to plain orbiting.
            try {
                // A failure inside the fallback is caught and counted as well, so no exception
                // leaves onScan.
                fallback.onScan(robot, enemy);
            } catch (RuntimeException inner) {
                crashed(robot, "fallback", inner);
            }
        }
    }

    private static void crashed(AdvancedRobot robot, String where, RuntimeException e) {
        crashCount++;
        // The counter is static and shared, so only the first three errors print across all
        // instances and rounds.
        if (crashCount <= 3 && robot.out != null) {
            robot.out.println("MOVEMENT ERROR in " + where + " (caught, orbiting instead): " + e);
            e.printStackTrace(robot.out);
        }
    }

    private void surfScan(AdvancedRobot robot, EnemyState enemy) {
        // Waves must be current before predictions are checked and plans are scored against them.
        waves.update(robot, enemy);
        long now = robot.getTime();
        // Settles the predictions for waves arriving now, before this scan records new ones.
        checkPredictions(robot, now);
        double fieldW = robot.getBattleFieldWidth();
        double fieldH = robot.getBattleFieldHeight();

        List<Wave> live = surfableWaves(robot.getX(), robot.getY(), now);
        if (live.isEmpty()) {
            // No wave to dodge: orbit the enemy in the current direction.
            predictedEnds.clear();
            chosen = -1;
            // STOP only means something against a wave, so it is turned back into the orbit option
            // that matches dir.
            if (option == SurfOption.STOP) {
                option = (dir == 1) ? SurfOption.CW : SurfOption.CCW;
            }
            // Passing the enemy as the wave source orbits perpendicular to the enemy itself.
            drive(robot, orbitAngle(robot.getX(), robot.getY(), enemy.x, enemy.y,
                            enemy.x, enemy.y, dir, fieldW, fieldH),
                    option);
            return;
        }

        Wave first = live.get(0);
        Wave second = live.size() > 1 ? live.get(1) : null;
        MovePredictor.State last = currentState(robot);
        // The plans' brake ticks are set as fractions of this count.
        long tFirst = ticksUntilImpact(first, last);
        List<int[]> plans = plans(tFirst, BRAKE_FRACTIONS);
        double[] total = new double[plans.size()];
        int[] firstMoves = new int[plans.size()];

        double wFirst = waveWeight(first.bulletPower, tFirst);
        double wSecond = second == null ? 0 : SECOND_WAVE_WEIGHT * waveWeight(second.bulletPower, ticksUntilImpact(second, last));
        predictedEnds.clear();

        for (int p = 0; p < plans.size(); p++) {
            int[] plan = plans.get(p);
            // Simulates the plan against the first wave, collecting the offsets its bullet could
            // cover and the place where the wave arrives.
            Sweep sw = sweep(last, first, plan[0], plan[1], enemy.x, enemy.y, fieldW, fieldH);
            MovePredictor.State end = sw.end;
            predictedEnds.add(new Point2D.Double(end.x, end.y));
            firstMoves[p] = firstMove(plan);
            // Score the first wave, then add the best response to the second
            // wave starting from this plan's end point.
            total[p] = wFirst * danger(first, sw, enemy);
            if (second != null) {
                // Takes the cheapest of the three simple options against the second wave,
                // simulated from this plan's arrival state onward.
                double escape = Double.POSITIVE_INFINITY;
                for (SurfOption o : SurfOption.values()) {
                    Sweep resp = sweep(end, second, o, enemy.x, enemy.y, fieldW, fieldH);
                    escape = Math.min(escape, danger(second, resp, enemy));
                }
                total[p] += wSecond * escape;
            }
        }
        // The current option as a first-move code (0, 1 or -1), so choosePlan can favour plans
        // that keep it.
        int wantMove = option == SurfOption.STOP ? 0 : (option == SurfOption.CW ? 1 : -1);
        chosen = choosePlan(total, firstMoves, wantMove, SWITCH_REL);
        this.option = firstMoves[chosen] == 0 ? SurfOption.STOP
                : firstMoves[chosen] == 1 ? SurfOption.CW : SurfOption.CCW;
        // dir changes only for CW or CCW, so after a STOP the next orbit keeps the old direction.
        if (this.option == SurfOption.CW) {
            dir = 1;
        } else if (this.option == SurfOption.CCW) {
            dir = -1;
        }
        // Must run after option is updated and predictedEnds is filled, since it reads both.
        recordPrediction(first, plans.get(chosen), now);
        // Steering takes its tangent from the first wave's source and its tilt from the distance
        // to the enemy.
        drive(robot, orbitAngle(robot.getX(), robot.getY(), first.sourceX, first.sourceY,
                        enemy.x, enemy.y, dir, fieldW, fieldH),
                option);
        paint(robot);
    }

    @Override
    public void onHitByBullet(AdvancedRobot robot, HitByBulletEvent event) {
        try { waves.onHitByBullet(robot, event); } catch (RuntimeException e) { crashed(robot, "onHitByBullet", e); }
    }

    @Override
    public void onBulletHitBullet(AdvancedRobot robot, BulletHitBulletEvent event) {
        try { waves.onBulletHitBullet(robot, event); } catch (RuntimeException e) { crashed(robot, "onBulletHitBullet", e); }
    }

    @Override
    public void onBulletFired(AdvancedRobot robot, Bullet bullet) {
        try { waves.onBulletFired(bullet); } catch (RuntimeException e) { crashed(robot, "onBulletFired", e); }
    }

    @Override
    public void onHitWall(AdvancedRobot robot, HitWallEvent event) {
        // Unlike the other events this one is not wrapped, and it uses robot.out without the null
        // check that crashed does.
        robot.out.println("Hit a wall at t=" + robot.getTime());
    }

    /** Bullet damage per tick of remaining flight. */
    static double waveWeight(double power, long ticksToImpact) {
        // Dividing by the remaining ticks favours waves that are close; max(1, …) guards against
        // zero or negative counts once a wave is nearly past.
        return RoboMath.bulletDamage(power) / Math.max(1, ticksToImpact);
    }

    private static long ticksUntilImpact(Wave wave, MovePredictor.State state) {
        // Gap between the wave front and the robot centre divided by bullet speed, rounded up; a
        // gap of 100 at speed 11 gives 9.09, so 10 ticks.
        return (long) Math.ceil((wave.distanceTo(state.x, state.y) - wave.radius(state.time)) / wave.bulletSpeed);
    }

    /**
     * Danger of the plan's covered offset range, or of its end point when the
     * range is empty, plus a small term pulling toward the preferred distance.
     */
    private double danger(Wave wave, Sweep sw, EnemyState enemy) {
        MovePredictor.State end = sw.end;
        // lo <= hi only when some simulated tick had the bot box inside the wave ring, so the
        // covered range is scored; otherwise only the end point is.
        double d = sw.lo <= sw.hi
                ? waves.dangerRange(wave, sw.lo, sw.hi, wave.distanceTo(end.x, end.y))
                : waves.danger(wave, end.x, end.y);
        // At 550 px this adds 0.1 and at 275 px it adds 0.2; distance is floored at 50, so the
        // term never exceeds 1.1.
        return d + 0.1 * (PREFERRED_DISTANCE / Math.max(50.0,
                Point2D.distance(end.x, end.y, enemy.x, enemy.y)));
    }

    /**
     * Hysteresis: keep the current option unless another is at least
     * {@code relMargin} cheaper.
     */
    static int chooseOption(double[] threat, int current, double relMargin) {
        // Each index is tested against the pick as it stands, so with threats {1.0, 0.85}, current
        // 0 and margin 0.1, 0.85 < 0.9 switches; 0.95 would not.
        int pick = current;
        for (int i = 0; i < threat.length; i++) {
            if (threat[i] < threat[pick] * (1.0 - relMargin)) {
                pick = i;
            }
        }
        return pick;
    }

    private List<Wave> surfableWaves(double x, double y, long time) {
        List<Wave> live = new ArrayList<Wave>();
        for (Wave wave : waves.waves()) {
            // Keeps waves whose front is more than one bullet step away; a wave hitting on this
            // tick can no longer be dodged.
            if (wave.distanceTo(x, y) - wave.radius(time) > wave.bulletSpeed) {
                live.add(wave);
            }
        }
        sortByTimeToImpact(live, x, y, time);
        return live;
    }

    static void sortByTimeToImpact(List<Wave> waves, final double x, final double y, final long time) {
        Collections.sort(waves, new Comparator<Wave>() {
            @Override
            public int compare(Wave a, Wave b) {
                // Orders by ticks to impact rather than distance, so a fast wave farther out can
                // come before a slow near one.
                return Double.compare(
                        (a.distanceTo(x, y) - a.radius(time)) / a.bulletSpeed,
                        (b.distanceTo(x, y) - b.radius(time)) / b.bulletSpeed);
            }
        });
    }

    static double orbitAngle(double x, double y, double waveSourceX, double waveSourceY, double ex, double ey,
                             int dir, double fieldW, double fieldH) {
        // The tilt is (550 - distance) / 550, clamped to ±0.5. At 275 px the tilt is 0.5, giving
        // π/2 - 0.5 from the source-to-robot bearing, which leans away from the source. At 825 px
        // it is -0.5, which leans toward the source.
        double ortho = RoboMath.absoluteBearing(waveSourceX, waveSourceY, x, y) + dir * (Math.PI / 2 - RoboMath.clamp((PREFERRED_DISTANCE - Point2D.distance(x, y, ex, ey)) / PREFERRED_DISTANCE, -MAX_TILT, MAX_TILT));
        return wallSmooth(x, y, ortho, dir, fieldW, fieldH);
    }

    private static double wallSmooth(double x, double y, double angle, int dir,
                                     double fieldW, double fieldH) {
        Rectangle2D.Double field = new Rectangle2D.Double(WALL_MARGIN, WALL_MARGIN,
                fieldW - 2 * WALL_MARGIN, fieldH - 2 * WALL_MARGIN);
        // Rotates alternately with and against dir in 0.05 rad steps until a 160 px probe stays
        // inside the inset field. The 63 steps reach about 3.1 rad each way, and the raw angle is
        // kept if none fit.
        for (int i = 0; i < 63; i++) {
            double check = angle + dir * 0.05 * i;
            if (field.contains(RoboMath.project(x, y, check, WALL_STICK))) {
                return check;
            }
            check = angle - dir * 0.05 * i;
            if (field.contains(RoboMath.project(x, y, check, WALL_STICK))) {
                return check;
            }
        }
        return angle;
    }

    private void drive(AdvancedRobot robot, double angle, SurfOption option) {
        // STOP zeroes max velocity and leaves any pending ahead distance in place, so the robot
        // decelerates where it is.
        if (option == SurfOption.STOP) {
            robot.setTurnRightRadians(0);
            robot.setMaxVelocity(0);
            return;
        }
        double turn = Utils.normalRelativeAngle(angle - robot.getHeadingRadians());
        // The distance is only large enough to keep the robot moving until the next scan issues a
        // new order.
        double move = 100;
        // Turns less than 90° toward the reverse heading and drives backward, instead of turning
        // almost all the way round.
        if (Math.abs(turn) > Math.PI / 2) {
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            move = -move;
        }
        robot.setTurnRightRadians(turn);
        robot.setAhead(move);
        robot.setMaxVelocity(Rules.MAX_VELOCITY);
    }

    private static MovePredictor.State currentState(AdvancedRobot robot) {
        MovePredictor.State state = new MovePredictor.State();
        state.x = robot.getX();
        state.y = robot.getY();
        state.heading = robot.getHeadingRadians();
        state.velocity = robot.getVelocity();
        state.time = robot.getTime();
        return state;
    }

    static MovePredictor.State predict(MovePredictor.State last, Wave waveToSurf, SurfOption option,
                                       double ex, double ey, double fieldW, double fieldH) {
        // STOP is dir 0 braking from tick 0; the orbit options never brake (stopAt -1).
        if (option == SurfOption.STOP) {
            return predict(last, waveToSurf, 0, 0, ex, ey, fieldW, fieldH);
        }
        return predict(last, waveToSurf, option == SurfOption.CCW ? -1 : 1, -1, ex, ey, fieldW, fieldH);
    }

    /** Offset range covered by the wave during a plan, plus the plan's end point. */
    static final class Sweep {
        MovePredictor.State end;
        /**
         * lo > hi marks an empty range until some tick's ring touches the bot box.
         */
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
    }

    static Sweep sweep(MovePredictor.State last, Wave wave, int dir, int stopAt,
                       double ex, double ey, double fieldW, double fieldH) {
        Sweep sw = new Sweep();
        MovePredictor.State state = last.copy();
        // Each tick tests the ring between the current radius and one bullet step beyond it
        // against the bot box, and widens lo..hi to cover every offset found.
        for (int tick = 0; tick < 500; tick++) {
            double radius = wave.radius(state.time);
            double[] cov = PreciseHit.coveredOffsets(wave.sourceX, wave.sourceY, wave.directAngle,
                    state.x, state.y, radius, radius + wave.bulletSpeed);
            if (cov != null) {
                sw.lo = Math.min(sw.lo, cov[0]);
                sw.hi = Math.max(sw.hi, cov[1]);
            }
            // The end state is the first tick at which the wave arrives, and it is what danger
            // scores and the chosen plan records.
            if (sw.end == null && arrived(wave, state.x, state.y, state.time)) {
                sw.end = state.copy();
            }
            // Stop once the wave has passed the whole bot box.
            if (sw.end != null && radius > wave.distanceTo(state.x, state.y) + 26.0) {
                break;
            }
            // Braking holds the heading and targets velocity 0 from stopAt on; dir 0 brakes on
            // every tick.
            boolean brake = dir == 0 || (stopAt >= 0 && tick >= stopAt);
            double turn = brake ? state.heading
                    : orbitAngle(state.x, state.y, wave.sourceX, wave.sourceY, ex, ey, dir, fieldW, fieldH);
            MovePredictor.step(state, turn, brake ? 0 : Rules.MAX_VELOCITY, fieldW, fieldH);
        }
        // If the wave never arrives within 500 ticks, the final simulated state becomes the end.
        if (sw.end == null) {
            sw.end = state;
        }
        return sw;
    }

    static Sweep sweep(MovePredictor.State last, Wave wave, SurfOption option,
                       double ex, double ey, double fieldW, double fieldH) {
        if (option == SurfOption.STOP) {
            return sweep(last, wave, 0, 0, ex, ey, fieldW, fieldH);
        }
        return sweep(last, wave, option == SurfOption.CCW ? -1 : 1, -1, ex, ey, fieldW, fieldH);
    }

    static MovePredictor.State predict(MovePredictor.State last, Wave waveToSurf,
                                       int dir, int stopAt, double ex, double ey, double fieldW, double fieldH) {
        MovePredictor.State state = last.copy();
        // Same motion as sweep without gathering coverage, ending at the wave's arrival.
        for (int tick = 0; tick < 500; tick++) {
            if (arrived(waveToSurf, state.x, state.y, state.time)) {
                break;
            }
            boolean brake = dir == 0 || (stopAt >= 0 && tick >= stopAt);
            double turn = brake ? state.heading
                    : orbitAngle(state.x, state.y, waveToSurf.sourceX, waveToSurf.sourceY, ex, ey, dir, fieldW, fieldH);
            MovePredictor.step(state, turn, brake ? 0 : Rules.MAX_VELOCITY, fieldW, fieldH);
        }
        return state;
    }

    /** Fractions of the time to impact at which two-segment plans brake. */
    static final double[] BRAKE_FRACTIONS = {0.25, 0.5, 0.75};

    /**
     * The plan set as {direction, brake tick}: stop, full orbit either way,
     * then orbit either way braking at tick 1 and at each brake fraction of
     * the time to impact.
     */
    static List<int[]> plans(long ticksToFirstWave, double[] brakeFractions) {
        // With 20 ticks to impact the brake set is {1, 5, 10, 15}, all within 1..18, giving 3 + 8
        // = 11 plans. With 3 ticks it is {1, 2}, only 1 fits, and 5 plans result.
        List<int[]> plans = new ArrayList<int[]>();
        plans.add(new int[]{0, 0});         // stop
        plans.add(new int[]{1, -1});        // advance CW
        plans.add(new int[]{-1, -1});       // advance CCW
        // The TreeSet drops brake ticks that round to the same value and keeps them in ascending
        // order.
        TreeSet<Integer> brakes = new TreeSet<Integer>();
        brakes.add(1);                      // always offer an early brake
        for (double frac : brakeFractions) {
            brakes.add((int) Math.round(frac * ticksToFirstWave));
        }
        for (int dir : new int[]{1, -1}) {
            for (int at : brakes) {
                // Brake ticks must leave at least two ticks before impact; with zero or negative
                // time to impact only the three base plans remain.
                if (at >= 1 && at <= ticksToFirstWave - 2) {
                    plans.add(new int[]{dir, at});
                }
            }
        }
        return plans;
    }

    static int choosePlan(double[] total, int[] firstMoves, int current, double rel) {
        // arg is the cheapest plan (earliest on ties); stay is the cheapest plan whose first move
        // matches the current one.
        int arg = 0;
        int stay = -1;
        for (int p = 0; p < total.length; p++) {
            if (total[p] < total[arg]) {
                arg = p;
            }
            if (firstMoves[p] == current && (stay < 0 || total[p] < total[stay])) {
                stay = p;
            }
        }
        // With stay at 1.0 and arg at 0.92, 0.92 is not below 0.9, so the current move is kept; if
        // no plan matches, arg wins.
        if (stay >= 0 && firstMoves[arg] != current
                && !(total[arg] < total[stay] * (1.0 - rel))) {
            arg = stay;
        }
        return arg;
    }

    /** Which tangent a plan starts with: brake-immediately reads STOP. */
    static int firstMove(int[] plan) {
        // Plans that brake at tick 1 still move for a tick, so they count as their direction; only
        // brake tick 0 reads as STOP.
        return plan[1] == 0 ? 0 : plan[0];
    }

    private static boolean arrived(Wave wave, double x, double y, long time) {
        // True once the front, after one more bullet step, reaches the robot's centre distance.
        return wave.radius(time) + wave.bulletSpeed >= wave.distanceTo(x, y);
    }

    /**
     * Records the first prediction made for each wave and invalidates every
     * held prediction whose plan no longer matches the current move.
     */
    private void recordPrediction(Wave wave, int[] plan, long time) {
        // Only the first prediction per wave is stored, so the error measures the earliest
        // forecast.
        if (!predictions.containsKey(wave)) {
            long dropAt = plan[1] < 0 ? -1 : time + plan[1];
            predictions.put(wave, new PredictionRecord(predictedEnds.get(chosen), plan[0], dropAt));
        }
        // A stored plan loses validity as soon as the move now driven differs from what that plan
        // expects at this tick.
        int wants = option == SurfOption.STOP ? 0 : (option == SurfOption.CW ? 1 : -1);
        for (PredictionRecord rec : predictions.values()) {
            if (expectedMove(rec.direction, rec.brakeAt, time) != wants) {
                rec.valid = false;
            }
        }
    }

    /** The move a plan commits to at this time: advance until the brake tick, hold after. */
    static int expectedMove(int direction, long brakeAt, long time) {
        // With direction 1 and brakeAt 120, time 119 gives 1 and time 120 gives 0.
        if (direction == 0) {
            return 0;
        }
        return (brakeAt >= 0 && time >= brakeAt) ? 0 : direction;
    }

    private void checkPredictions(AdvancedRobot robot, long time) {
        // Prints once per round on the first scan, before any prediction is settled.
        if (printErrorOnNextScan) {
            printErrorOnNextScan = false;
            if (errorCount + errorSkipped > 0) {
                robot.out.println(String.format(
                        "Prediction error avg %s over %d waves (%d skipped: plan changed)",
                        errorCount > 0 ? String.format("%.1f px", errorSum / errorCount) : "n/a",
                        errorCount, errorSkipped));
            }
        }
        Iterator<Map.Entry<Wave, PredictionRecord>> it = predictions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Wave, PredictionRecord> entry = it.next();
            // Only waves arriving now are settled; others wait for a later scan.
            if (!arrived(entry.getKey(), robot.getX(), robot.getY(), time)) {
                continue;
            }
            PredictionRecord rec = entry.getValue();
            if (rec.valid) {
                // Valid plans add the distance between the predicted and actual position;
                // invalidated ones only count as skipped.
                errorSum += rec.predicted.distance(robot.getX(), robot.getY());
                errorCount++;
            } else {
                errorSkipped++;
            }
            // Removal through the iterator avoids modifying the map while iterating over it.
            it.remove();
        }
    }

    private void paint(AdvancedRobot robot) {
        Graphics2D g = robot.getGraphics();
        for (int i = 0; i < predictedEnds.size(); i++) {
            // Bot-box marks for every plan end, the chosen one highlighted.
            drawPoint(g, predictedEnds.get(i), i == chosen ? Color.cyan : Color.blue);
        }
    }

    private static void drawPoint(Graphics2D g, Point2D.Double p, Color c) {
        if (p == null) {
            return;
        }
        g.setColor(c);
        // Draws a 36 px square centred on the point, the size of the bot box used for hit
        // coverage.
        g.drawRect((int) p.x - 18, (int) p.y - 18, 36, 36);
    }
}
