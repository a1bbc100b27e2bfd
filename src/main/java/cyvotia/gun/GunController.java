package cyvotia.gun;

import java.util.function.DoubleSupplier;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.util.Utils;

/**
 * Decides fire power, aims and fires: only fires when the gun is cool, aimed
 * within the angle the target occupies, and enough energy remains.
 */
public class GunController {
    private final Gun gun;

    public GunController(Gun gun) {
        this.gun = gun;
    }

    private double aimedPower = Double.NaN;

    public void onRoundStart() {
        aimedPower = Double.NaN;
        lastEnemyEnergy = -1;
        gun.onRoundStart();
    }

    private boolean holdFire = false;

    /** Strategy layer flag (e.g. ram-finish): keep aiming but cease fire. */
    public void setHoldFire(boolean hold) {
        holdFire = hold;
    }

    /** Pure decision shared with the tests: fire only when ready, locked, and a power is set. */
    static boolean shouldFire(double heat, double gunTurnRemaining, double hitAngle, double power, boolean holdFire) {
        // hitAngle is the half-width a robot occupies at the current range; firing waits until the
        // remaining gun turn is within it.
        return !holdFire && heat == 0 && Math.abs(gunTurnRemaining) < hitAngle && !Double.isNaN(power);
    }

    /**
     * Returns the aimed power, or NaN when none is aimed or firing it would
     * leave us with 0.1 energy or less.
     */
    public static double powerToFire(double aimedPower, double myEnergy) {
        // Example: with 2.0 energy, power 1.95 is refused, since firing would leave under 0.1.
        if (Double.isNaN(aimedPower) || myEnergy <= aimedPower + 0.1) return Double.NaN;
        return aimedPower;
    }

    /** Per-scan entry point. Always re-aims; fires when the safety rules allow. */
    public Bullet onScan(AdvancedRobot me, EnemyState enemy) {
        guardedRun(() -> gun.onScan(me, enemy));
        guardedRun(() -> trackEnemyFire(me, enemy));

        Bullet bullet = null;
        // 18 is half a robot's width; at 400 pixels this is about 0.045 radians. Distance is
        // floored at 1 to keep the ratio finite.
        double hitAngle = Math.atan(18.0 / Math.max(enemy.distance, 1));
        // This fires the power chosen on the previous scan, because the current gun heading was
        // aimed for that power's bullet speed.
        double fireNow = powerToFire(aimedPower, me.getEnergy());
        if (shouldFire(me.getGunHeat(), me.getGunTurnRemainingRadians(), hitAngle, fireNow, holdFire)) {
            bullet = me.setFireBullet(fireNow);
            if (bullet != null) {
                // Guarded so a crashing gun hook cannot stop the bookkeeping below.
                final Bullet fired = bullet;
                // The running average and stats update only for bullets that were actually
                // released.
                guardedRun(() -> gun.onFired(me, enemy, fireNow, fired));
                myAvgPower = 0.9 * myAvgPower + 0.1 * fireNow;
                statMyPowerSum += fireNow;
                statMyShots++;
            }
        }

        // The new power is chosen after firing and drives both the next shot and this aim; on
        // failure it falls back to the ruleBase policy.
        double power = guarded(() -> choosePower(me, enemy), () -> power(enemy.distance, me.getEnergy(), enemy.energy, 0.2));
        aimedPower = power;
        // Aim falls back from the gun to circular prediction, then to the direct bearing, so a
        // turn is always issued.
        me.setTurnGunRightRadians(Utils.normalRelativeAngle(
                guarded(() -> gun.aimAngle(me, enemy, power), () -> guarded(() -> CircularGun.predict(me, enemy, power, true), () -> enemy.absBearing)) - me.getGunHeadingRadians()));
        return bullet;
    }

    /** Per-call try/catch fallback so one exotic scan can never stop a round's shooting. */
    static int crashes = 0;
    static double guarded(DoubleSupplier body, DoubleSupplier fallback) {
        try {
            return body.getAsDouble();
        } catch (RuntimeException e) {
            crashes++;
            return fallback.getAsDouble();
        }
    }

    /** Fire-and-forget guard: a crash only counts and skips that call. */
    static void guardedRun(Runnable body) {
        try { body.run(); } catch (RuntimeException e) { crashes++; }
    }

    /** Opponent-adaptive power chooser; disabled reverts to the handcoded ruleBase. */
    static boolean USE_CHOOSER = true;

    private double enemyShots = 0, enemyHits = 0;          // decayed estimates
    private double enemyAvgPower = 1.95, myAvgPower = 1.95; // running averages
    private int statEnemyShots = 0, statEnemyHits = 0, statMyShots = 0;
    private double statMyPowerSum = 0, statEnemyPowerSum = 0;
    private double statDistanceSum = 0; private int statDistanceN = 0;

    private double lastEnemyEnergy = -1;

    /** The enemy hit us when its energy rose by more than noise since the last scan. */
    static boolean enemyHitUs(double before, double after) { return before >= 0 && after - before > 0.05; }

    private void trackEnemyFire(AdvancedRobot me, EnemyState enemy) {
        if (enemy.energyDrop > 0) {
            // Both counts decay by 0.98 per detected enemy shot, so recent shots weigh most; shots
            // level off near 50.
            enemyShots = enemyShots * 0.98 + 1;
            enemyHits *= 0.98;
            enemyAvgPower = 0.9 * enemyAvgPower + 0.1 * enemy.energyDrop;
            statEnemyShots++; statEnemyPowerSum += enemy.energyDrop;
        }
        // The first scan of a round is skipped because lastEnemyEnergy is -1.
        if (enemyHitUs(lastEnemyEnergy, enemy.energy)) { enemyHits += 1; statEnemyHits++; }
        lastEnemyEnergy = enemy.energy;
        statDistanceSum += enemy.distance; statDistanceN++;
        VirtualGunArray.extraStats = statsSuffix();
    }

    /** Smoothed enemy accuracy so a sparse shot history stays sensible. */
    double enemyHitRate() {
        // With no data this gives 1/10 = 0.1, and one hit out of one shot only reaches about 0.18.
        return (enemyHits + 1) / (enemyShots + 10);
    }

    /** The adaptive policy, given context: chooser prediction or the handcoded ruleBase. */
    public double choosePower(AdvancedRobot me, EnemyState enemy) {
        double p = gun.hitRate();
        double base = USE_CHOOSER
                ? PowerChooser.choose(me.getEnergy(), enemy.energy, p, myAvgPower, enemyHitRate(), enemyAvgPower, me.getGunCoolingRate())
                : ruleBase(enemy.distance, p);
        // The chosen base still passes through the safety overrides and the kill cap.
        return power(enemy.distance, me.getEnergy(), enemy.energy, p, base);
    }

    /** Machine-parseable stats appended to VirtualGunArray's line. */
    public String statsSuffix() {
        return " enemy_shots=" + statEnemyShots + " enemy_hits=" + statEnemyHits
                + " enemy_power_x100=" + Math.round(statEnemyShots > 0 ? 100.0 * statEnemyPowerSum / statEnemyShots : 0)
                + " our_power_x100=" + Math.round(statMyShots > 0 ? 100.0 * statMyPowerSum / statMyShots : 0)
                + " avg_distance=" + Math.round(statDistanceN > 0 ? statDistanceSum / statDistanceN : 0)
                + " gun_crashes=" + crashes;
    }

    /** Default power heuristic: higher when accurate, lower at long range when inaccurate. */
    static double ruleBase(double distance, double gunHitRate) {
        double ideal = 1.95;
        if (gunHitRate > 0.33) ideal = 2.5;
        if (gunHitRate < 0.12 && distance > 400) ideal = 1.5;
        return ideal;
    }

    /**
     * Picks the fire power from the handcoded ruleBase.
     *
     * @param distance     range to the enemy in pixels
     * @param myEnergy     our current energy
     * @param theirEnergy  the enemy's current energy
     * @param gunHitRate   the aimer's estimated hit rate
     */
    public static double power(double distance, double myEnergy, double theirEnergy, double gunHitRate) {
        return power(distance, myEnergy, theirEnergy, gunHitRate, ruleBase(distance, gunHitRate));
    }

    /**
     * Policy overload: safety overrides applied on top of {@code base}
     * (the chooser's pick when USE_CHOOSER, the handcoded ruleBase otherwise),
     * never spending more than needed to kill the enemy.
     */
    public static double power(double distance, double myEnergy, double theirEnergy, double gunHitRate, double base) {
        double ideal = base;
        // Below 150 pixels maximum power is used; the low-accuracy and low-energy rules after it
        // can still lower it.
        if (distance < 150) ideal = 3.0;
        if (gunHitRate < 0.03) ideal = 0.1;
        // Below 20 energy power is capped at energy / 4 and never exceeds 1.
        if (myEnergy < 20) ideal = Math.min(ideal, Math.min(1.0, myEnergy / 4.0));

        double killFor = theirEnergy + 0.1;
        // Inverse of bulletDamage: an enemy with 10 energy needs 10.1, giving (10.1 + 2) / 6,
        // about 2.02, which deals exactly 10.1.
        double killPower = killFor <= 4 ? killFor / 4.0 : (killFor + 2.0) / 6.0;
        return RoboMath.clamp(Math.min(ideal, killPower), 0.1, 3.0);
    }
}
