package cyvotia.gun;

import java.awt.Color;
import java.awt.Graphics2D;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.RobocodeFileOutputStream;

/**
 * Virtual gun array: circular, linear, head-on and two KNN guns aim at every
 * wave, real waves score them, and the best-scoring gun fires.
 * <p>
 * KNN samples can be saved and loaded per opponent.
 */
public class VirtualGunArray implements Gun {

    static final int CIRCULAR = 0;
    static final int LINEAR = 1;
    static final int HEAD_ON = 2;

    /** Guns from this index on are preferred by choose() whenever one of
     *  them yields an aim. */
    static final int FIRST_LEARNING = 3;

    /** Main KNN feature weights. */
    static final double[] MAIN_WEIGHTS = {
            3, 4, 1, 2, 3, 2, 3, 2, 1, 0, 0
    };

    /** Anti-surfer KNN feature weights and k parameters. */
    static final double[] ANTI_WEIGHTS = {
            3, 4, 0, 1, 2, 0, 2, 1, 0, 2, 2
    };
    static final int ANTI_K_DIV = 9;
    static final int ANTI_K_CAP = 225;
    /** Anti-surfer sample window. */
    static final int ANTI_WINDOW = 200;
    /** Anti-surfer KNN bandwidth. */
    static final double ANTI_BANDWIDTH = 1.0;

    private final java.util.List<WaveGun> guns = new java.util.ArrayList<>();
    private final GunScore score;
    private final Features features = new Features();
    private final java.util.List<GunWave> waves = new java.util.ArrayList<>();
    private final java.util.List<Bullet> liveBullets = new java.util.ArrayList<>();

    /** Did-hit window: a wave is marked when one of our bullets hit within
     *  DID_HIT_WINDOW ticks of the wave's resolution. Learning is delayed until
     *  the window has passed; pending waves flush at round start. */
    static final int DID_HIT_WINDOW = 4;
    /**
     * Kept parallel to pendingInfo: entry i of both lists belongs to the same wave.
     */
    private final java.util.List<GunWave> pendingWaves = new java.util.ArrayList<>();
    /**
     * Each entry is {guess factor, resolution tick}; the tick is cast back to long in
     * flushPending.
     */
    private final java.util.List<double[]> pendingInfo = new java.util.ArrayList<>();
    /**
     * Ring buffer of hit ticks; hitCount keeps counting all hits this round and picks the slot
     * modulo 16.
     */
    private final long[] hitTimes = new long[16];
    private int hitCount = 0;

    /** Rolling hit-rate tracker. */
    private final HitTracker hits = new HitTracker(30, 8);
    /** Detects bullet shielding by the enemy. */
    private final ShieldDetector shield = new ShieldDetector();
    /** Extra text appended to the stats line. */
    static String extraStats = "";
    /**
     * Either +1 or -1; flipped on each shot fired while shielding is detected.
     */
    private int shieldSide = 1;
    private int statShotDown = 0;
    private int statShieldShots = 0;

    /**
     * Set by onFired and consumed by the next aimAngle, which makes that wave real and clears the
     * flag.
     */
    private boolean firedThisTick = false;

    /**
     * Index of the gun whose aim fires; changes only on expensive turns.
     */
    private int active = CIRCULAR;
    private int realWavesResolved = 0;

    /** true → onScan prints the per-gun stats line once; set in onRoundStart. */
    private boolean printStats = false;
    /** Fire statistics written to gunstats.txt. */
    private int statShots = 0;
    private int statHits = 0;
    private int statSwitches = 0;
    private int lastFiredGun = -1;
    /** Second-half statistics. */
    private int statShotsLate = 0;
    private int statHitsLate = 0;

    private final int[] statSelected = new int[16];

    /** Writes resolved real waves to waves.txt. */
    static boolean RECORD_WAVES = false;
    /** Opponent-file load/save of KNN samples. */
    static boolean USE_MEMORY = true;

    /**
     * Memory caps: saved KNN and anti-surfer samples, max number of other
     * opponents' files, periodic save interval in ticks.
     */
    static final int MEM_KNN = 3000;
    static final int MEM_ANTI = 200;
    static final int MEM_MAX_FILES = 4;
    static final int MEM_SAVE_EVERY = 500;
    /**
     * Must match the KNN gun's position in the constructor; the anti-surfer gun is assumed at
     * index 4, so reordering guns breaks load and save.
     */
    static final int KNN_INDEX = 3;

    private boolean memLoadTried = false;
    private int statMemLoaded = 0;
    private int statMemSaved = 0;

    private static final int MAX_RECORDED = 2500;
    private final StringBuilder recorded = new StringBuilder();
    private int recordedCount = 0;

    public VirtualGunArray() {
        guns.add(new WaveGun() {
            public String name() { return "Circular"; }
            public double aim(AdvancedRobot bot, EnemyState en, GunWave wave) {
                return CircularGun.predict(bot, en, wave.bulletPower, true);
            }
        });
        guns.add(new WaveGun() {
            public String name() { return "Linear"; }
            public double aim(AdvancedRobot bot, EnemyState en, GunWave wave) {
                return CircularGun.predict(bot, en, wave.bulletPower, false);
            }
        });
        guns.add(new WaveGun() {
            public String name() { return "HeadOn"; }
            public double aim(AdvancedRobot bot, EnemyState en, GunWave wave) {
                return en.absBearing;
            }
        });
        guns.add(new KnnGun("KNN", new KnnModel(MAIN_WEIGHTS, 20000), false, 40));
        guns.add(new KnnGun("AntiSurfer", new KnnModel(ANTI_WEIGHTS, ANTI_WINDOW),
                true, ANTI_K_CAP, ANTI_BANDWIDTH, ANTI_K_DIV));
        score = new GunScore(guns.size());
    }

    @Override
    public double hitRate() {
        return hits.rate();
    }

    String[] gunNames() {
        String[] n = new String[guns.size()];
        for (int i = 0; i < n.length; i++) n[i] = guns.get(i).name();
        return n;
    }

    public String name() {
        return "VirtualGuns";
    }

    public void onRoundStart() {
        waves.clear();
        liveBullets.clear();
        // Must run before hitCount is reset, so leftover waves are still matched against this
        // round's hit times.
        flushPending(Long.MAX_VALUE);
        hitCount = 0;
        features.onRoundStart();
        firedThisTick = false;
        printStats = true;
    }

    public void onScan(AdvancedRobot bot, EnemyState en) {
        // Loaded at most once per battle, and only once the enemy name is known.
        if (USE_MEMORY && !memLoadTried && en.name.length() > 0) {
            memLoadTried = true;
            loadMemory(bot, en.name);
        }
        if (printStats) {
            printStats = false;
            // Round 0 has no previous round to summarise.
            if (bot.getRoundNum() > 0) { // skipped in the first round
                printStats(bot);
                if (USE_MEMORY) saveMemory(bot, en.name); // save with the round summary
            }
        }
        // The time > 0 check skips tick 0, so a fresh round does not save at once.
        if (USE_MEMORY && bot.getTime() > 0 && bot.getTime() % MEM_SAVE_EVERY == 0)
            saveMemory(bot, en.name);
        // Backwards so removal keeps indices valid; a bullet counts as a hit only when it has a
        // victim.
        for (int i = liveBullets.size() - 1; i >= 0; i--) {
            Bullet b = liveBullets.get(i);
            if (!b.isActive()) {
                hits.record(b.getVictim() != null);
                boolean downed = ShieldDetector.shotDown(
                        b.getX(), b.getY(), bot.getBattleFieldWidth(), bot.getBattleFieldHeight(),
                        b.getVictim() != null);
                shield.record(downed);
                if (downed) statShotDown++;
                statShots++;
                // Integer halving: with 35 rounds, rounds 17 onward count as late.
                boolean late = bot.getRoundNum() >= bot.getNumRounds() / 2;
                if (late) statShotsLate++;
                if (late && b.getVictim() != null) statHitsLate++;
                if (b.getVictim() != null) {
                    statHits++;
                    hitTimes[hitCount++ % hitTimes.length] = bot.getTime();
                }
                liveBullets.remove(i);
            }
        }
        long now = bot.getTime();
        if (now % 100 == 0) writeStats(bot); // periodic stats snapshot
        // Backwards so removing a resolved wave does not skip the next one.
        for (int i = waves.size() - 1; i >= 0; i--) {
            GunWave w = waves.get(i);
            if (w.hasReached(en.x, en.y, now)) {
                double gf = w.guessFactor(en.x, en.y);
                double bearing = RoboMath.absoluteBearing(w.sourceX, w.sourceY, en.x, en.y);
                double dist = w.distanceTo(en.x, en.y);
                // real waves are scored immediately; learning waits for the
                // did-hit window
                pendingWaves.add(w);
                pendingInfo.add(new double[] {gf, now});
                if (w.real) {
                    for (int g = 0; g < guns.size(); g++)
                        score.record(g, GunScore.isHit(w.predicted[g], bearing, dist));
                    realWavesResolved++;
                }
                waves.remove(i);
            }
        }
        // Runs after resolution so waves resolved this tick are queued and wait out the did-hit
        // window.
        flushPending(now);
        // bound the wave list by the arena size
        int maxWaves = maxWaves(bot.getBattleFieldWidth(), bot.getBattleFieldHeight());
        while (waves.size() > maxWaves)
            waves.remove(waves.size() - 1);
    }

    /** Learn delayed waves whose did-hit window expired (all of them at round start). */
    private void flushPending(long now) {
        for (int i = 0; i < pendingWaves.size(); i++) {
            double[] info = pendingInfo.get(i);
            long t = (long) info[1];
            // Long.MAX_VALUE flushes everything at once; otherwise a wave resolved at tick 100
            // waits until tick 104.
            if (now != Long.MAX_VALUE && now < t + DID_HIT_WINDOW) continue;
            GunWave w = pendingWaves.get(i);
            // DID_HIT is written only now, after the window, so a hit landing up to DID_HIT_WINDOW
            // ticks after resolution still marks the wave before any gun learns from it. The min()
            // limits the scan to slots written since the round start.
            w.features[Features.DID_HIT] = nearHit(t, hitTimes, Math.min(hitCount, hitTimes.length),
                    DID_HIT_WINDOW) ? 1 : 0;
            for (WaveGun g : guns) g.learn(w, info[0]);
            if (RECORD_WAVES && w.real && recordedCount < MAX_RECORDED) {
                recorded.append(waveLine(w.features, info[0], w.distance, w.bulletSpeed)).append('\n');
                recordedCount++;
            }
            pendingWaves.remove(i);
            pendingInfo.remove(i);
            // Step back after removing so the entry shifted into slot i is not skipped.
            i--;
        }
    }

    /** True if one of the first hitCount hit times lies within +-window ticks of waveTime. */
    static boolean nearHit(long waveTime, long[] hitTimes, int hitCount, int window) {
        // Entry order does not matter; every filled slot is compared.
        for (int i = 0; i < hitCount; i++)
            if (Math.abs(hitTimes[i] - waveTime) <= window) return true;
        return false;
    }

    public void onFired(AdvancedRobot bot, EnemyState en, double power, Bullet bullet) {
        firedThisTick = true;
        liveBullets.add(bullet);
        statSelected[active]++;
        if (lastFiredGun >= 0 && lastFiredGun != active) statSwitches++;
        lastFiredGun = active;
        if (shield.active()) {
            statShieldShots++;
            shieldSide = -shieldSide;
        }
    }

    public double aimAngle(AdvancedRobot bot, EnemyState en, double power) {
        int dir = en.lateralDirection == 0 ? 1 : en.lateralDirection;
        double[] gfRange = PreciseMea.range(
                bot.getX(), bot.getY(), en.x, en.y, en.heading, en.velocity,
                RoboMath.bulletSpeed(power), dir,
                bot.getBattleFieldWidth(), bot.getBattleFieldHeight());
        double[] feats = features.update(
                bot, en, power, Features.reachRatio(gfRange[0], gfRange[1]));
        GunWave wave = new GunWave(
                bot.getX(), bot.getY(), bot.getTime(), power,
                en.absBearing, en.lateralDirection, en.distance,
                feats, firedThisTick, guns.size());
        wave.gfMin = gfRange[0];
        wave.gfMax = gfRange[1];
        firedThisTick = false;
        // KNN guns run only on real waves and when the gun is about to fire;
        // otherwise the active gun carries over
        boolean expensive = runExpensive(
                wave.real, bot.getGunHeat(), bot.getGunCoolingRate());
        for (int g = 0; g < guns.size(); g++) {
            WaveGun wg = guns.get(g);
            // On cheap turns KNN entries in predicted keep whatever value the wave was created
            // with.
            if (!expensive && wg instanceof KnnGun) continue;
            wave.predicted[g] = wg.aim(bot, en, wave);
        }
        waves.add(wave);
        int best = choose(score, wave.predicted, en.energy,
                HEAD_ON, active, FIRST_LEARNING);
        // On cheap turns the KNN guns were not aimed, so the scored choice is incomplete and the
        // active gun is kept.
        active = nextActive(active, best, expensive);
        // an active gun without an aim this turn falls back to the scored choice
        int pick = !Double.isNaN(wave.predicted[active]) ? active : best;
        double aim = pick < 0 ? CircularGun.predict(bot, en, power, true)
                : wave.predicted[pick];
        // Added after the gun choice, so gun scoring never sees the offset.
        if (shield.active()) aim += ShieldDetector.offset(en.distance, shieldSide);
        paint(bot, aim);
        return aim;
    }

    /** Wave list bound from the arena diagonal (11.0 = slowest bullet speed) plus 20. */
    static int maxWaves(double fieldWidth, double fieldHeight) {
        // For example, 800x600: diagonal 1000 / 11 = 90.9, ceil 91, plus 20 gives 111 waves.
        return (int) Math.ceil(Math.hypot(fieldWidth, fieldHeight) / 11.0) + 20;
    }

    /** True when the gun is at most 4 ticks from firing; the epsilon absorbs
     *  floating-point error. */
    static boolean needExpensive(double gunHeat, double gunCoolingRate) {
        // For example, heat 0.4 at cooling 0.1 is 4 ticks, which can compute slightly above 4.0
        // without the epsilon.
        double ticksToFire = gunHeat / gunCoolingRate;
        return ticksToFire <= 4.0 + 1e-9;
    }

    static boolean runExpensive(boolean real, double gunHeat, double gunCoolingRate) {
        // Real waves always get every gun's aim, so scoring compares all guns on them.
        return real || needExpensive(gunHeat, gunCoolingRate);
    }

    /** Active gun carries over on cheap turns; expensive turns may switch. */
    static int nextActive(int current, int scoredBest, boolean expensive) {
        if (!expensive) return current;
        return scoredBest < 0 ? CIRCULAR : scoredBest;
    }

    /**
     * Low-energy rule: when energy <= 0 fire the low-energy gun if it has an
     * aim. Otherwise the best-scoring gun with an aim, or -1 if none has one.
     */
    static int choose(GunScore score, double[] predicted, double energy,
                      int lowEnergyGun, int prevIndex) {
        // At zero enemy energy the low-energy gun wins whenever it has an aim, regardless of
        // score.
        if (energy <= 0 && !Double.isNaN(predicted[lowEnergyGun])) return lowEnergyGun;
        boolean[] members = new boolean[predicted.length];
        boolean any = false;
        for (int g = 0; g < predicted.length; g++) {
            members[g] = !Double.isNaN(predicted[g]);
            any |= members[g];
        }
        // -1 means no gun has an aim; aimAngle then falls back to the circular prediction.
        return any ? score.best(members, prevIndex) : -1;
    }

    /**
     * choose() restricted to guns from index first on whenever one of them
     * has an aim; the low-energy rule applies before that.
     */
    static int choose(GunScore score, double[] predicted, double energy,
                      int lowEnergyGun, int prevIndex, int first) {
        if (energy <= 0 && !Double.isNaN(predicted[lowEnergyGun])) return lowEnergyGun;
        boolean any = false;
        for (int g = first; g < predicted.length; g++) any |= !Double.isNaN(predicted[g]);
        // No learning gun has an aim, so every gun with an aim competes.
        if (!any) return choose(score, predicted, energy, lowEnergyGun, prevIndex);
        // Clone so masking the classic guns never changes wave.predicted, which later scores every
        // gun.
        double[] effective = predicted.clone();
        for (int g = 0; g < first && g < effective.length; g++) effective[g] = Double.NaN;
        return choose(score, effective, energy, lowEnergyGun, prevIndex);
    }

    /**
     * Stats line with per-gun selected counters: which gun actually fired.
     */
    static String statsLine(int shots, int hits, int switches, String[] names, int[] selected) {
        StringBuilder sb = new StringBuilder(
                "shots=" + shots + " hits=" + hits + " switches=" + switches);
        for (int g = 0; g < names.length; g++) sb.append(" sel_").append(names[g]).append('=').append(selected[g]);
        return sb.toString();
    }

    /** Wave-recording line: features, then guess factor, distance and bullet speed. */
    static String waveLine(double[] features, double guessFactor, double distance, double bulletSpeed) {
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
        for (double f : features) sb.append(String.format(java.util.Locale.ROOT, "%.3f ", f));
        sb.append(String.format(java.util.Locale.ROOT, "%.3f %.1f %.2f", guessFactor, distance, bulletSpeed));
        return sb.toString();
    }

    private void loadMemory(AdvancedRobot bot, String enemyName) {
        try {
            // Looked up in the data directory, since getDataFile would create an empty file here.
            java.io.File file = new java.io.File(bot.getDataDirectory(), GunMemory.fileName(enemyName));
            // Rejects missing, empty or oversized files; the 200000-byte cap also bounds the int
            // cast and the buffer.
            if (!file.exists() || file.length() == 0 || file.length() > 200000) return;
            byte[] buf = new byte[(int) file.length()];
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.FileInputStream(file));
            try { in.readFully(buf); } finally { in.close(); }
            @SuppressWarnings("unchecked")
            java.util.List<double[]>[] wl = GunMemory.decode(buf, Features.COUNT);
            if (wl == null) return;
            KnnModel knn = ((KnnGun) guns.get(KNN_INDEX)).model();
            KnnModel anti = ((KnnGun) guns.get(4)).model();
            // Each stored sample ends with its guess factor; the values before it are the
            // features.
            for (double[] s : wl[0]) knn.add(java.util.Arrays.copyOf(s, s.length - 1), s[s.length - 1]);
            for (double[] s : wl[1]) anti.add(java.util.Arrays.copyOf(s, s.length - 1), s[s.length - 1]);
            statMemLoaded = wl[0].size() + wl[1].size();
        } catch (Exception e) {
            statMemLoaded = -1; // memory IO failures are only recorded
        }
    }

    private void saveMemory(AdvancedRobot bot, String enemyName) {
        if (enemyName == null || enemyName.length() == 0) return; // no opponent name
        try {
            java.util.List<double[]> knnSamples = new java.util.ArrayList<>();
            java.util.List<double[]> antiSamples = new java.util.ArrayList<>();
            ((KnnGun) guns.get(KNN_INDEX)).model().sample(MEM_KNN, knnSamples);
            ((KnnGun) guns.get(4)).model().sample(MEM_ANTI, antiSamples);
            // Nothing is written until the main KNN gun has samples.
            if (knnSamples.isEmpty()) return;
            byte[] buf = GunMemory.encode(knnSamples, antiSamples, Features.COUNT);
            if (buf == null) return;
            String fileName = GunMemory.fileName(enemyName);
            // Pruned before writing, so the cap holds once this enemy's file exists.
            pruneMemoryFiles(bot, fileName); // this enemy's file always stays; cap counts others
            RobocodeFileOutputStream out = new RobocodeFileOutputStream(
                    bot.getDataFile(fileName));
            try { out.write(buf); } finally { out.close(); }
            statMemSaved = knnSamples.size() + antiSamples.size();
        } catch (Exception e) {
            statMemSaved = -1;
        }
    }

    /** Keeps fewer than MEM_MAX_FILES other mem_* files: deletes the oldest (except the current enemy's). */
    private void pruneMemoryFiles(AdvancedRobot bot, String keepName) {
        java.io.File[] files = bot.getDataDirectory().listFiles();
        if (files == null) return;
        java.util.List<java.io.File> memFiles = new java.util.ArrayList<>();
        for (java.io.File f : files)
            if (f.getName().startsWith("mem_") && !f.getName().equals(keepName)) memFiles.add(f);
        // The >= leaves at most MEM_MAX_FILES - 1 other files, here 3, besides this enemy's own.
        while (memFiles.size() >= MEM_MAX_FILES) {
            java.io.File oldest = memFiles.get(0);
            for (java.io.File f : memFiles) if (f.lastModified() < oldest.lastModified()) oldest = f;
            oldest.delete();
            // Removed from the list even if delete fails, so the loop always ends.
            memFiles.remove(oldest);
        }
    }

    private void writeStats(AdvancedRobot bot) {
        try {
            java.io.PrintStream out = new java.io.PrintStream(
                    new RobocodeFileOutputStream(bot.getDataFile("gunstats.txt")));
            // Overwrites gunstats.txt with cumulative counters, so the latest snapshot is always
            // complete.
            out.println(statsLine(statShots, statHits, statSwitches, gunNames(), statSelected)
                    + " shotdown=" + statShotDown
                    + " shieldshots=" + statShieldShots
                    + " shots_late=" + statShotsLate
                    + " hits_late=" + statHitsLate
                    + " mem_loaded=" + statMemLoaded
                    + " mem_saved=" + statMemSaved
                    + extraStats);
            out.close();
            if (RECORD_WAVES) {
                java.io.PrintStream wav = new java.io.PrintStream(
                        new RobocodeFileOutputStream(bot.getDataFile("waves.txt")));
                // Rewrites the whole buffer each time; it never exceeds MAX_RECORDED lines.
                wav.print(recorded);
                wav.close();
            }
        } catch (Exception e) {
            // stats output must not affect battle behaviour
        }
    }

    private void printStats(AdvancedRobot bot) {
        writeStats(bot);
        StringBuilder sb = new StringBuilder("[gun] round ")
                .append(bot.getRoundNum())
                .append(" | real waves ").append(realWavesResolved).append(" |");
        for (int i = 0; i < guns.size(); i++) {
            sb.append(String.format(" %s=%.1f%%",
                    guns.get(i).name(), 100.0 * score.rate(i)));
        }
        bot.out.println(sb);
    }

    private void paint(AdvancedRobot bot, double aimAngle) {
        Graphics2D g = bot.getGraphics();
        long now = bot.getTime();
        g.setColor(Color.YELLOW);
        for (GunWave w : waves) {
            if (!w.real) continue; // only real waves are drawn
            double r = w.radius(now);
            g.drawOval((int) (w.sourceX - r), (int) (w.sourceY - r),
                    (int) (r * 2), (int) (r * 2));
        }
        java.awt.geom.Point2D.Double aim =
                RoboMath.project(bot.getX(), bot.getY(), aimAngle, 1200);
        g.setColor(Color.RED);
        g.drawLine((int) bot.getX(), (int) bot.getY(), (int) aim.x, (int) aim.y);
        g.drawString("gun: " + guns.get(active).name(),
                (int) bot.getX() - 30, (int) bot.getY() - 40);
    }
}
