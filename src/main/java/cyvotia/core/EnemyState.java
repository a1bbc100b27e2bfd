package cyvotia.core;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Single-scan enemy snapshot, plus an opportunistic enemy-fire detector that
 * infers bullet power from energy drops (a power-p bullet costs the enemy
 * p points of energy), discarding our own bullet hits from the drop.
 */
public class EnemyState {
    public String name = "";
    public double x, y, prevX, prevY, heading, velocity;
    public double headingChange, energy = 100, distance, absBearing;
    public int lateralDirection = 1;
    public double energyDrop; // basic bullet power fired by enemy this scan, else 0
    public long lastScanTime = -1;

    private double pendingDrop, pendingGain;

    public boolean hasData() {
        return lastScanTime >= 0;
    }

    public void onRoundStart() {
        lastScanTime = -1;
        energy = 100;
        energyDrop = 0;
        pendingDrop = 0;
        pendingGain = 0;
    }

    /** Energy the enemy loses this turn for reasons other than firing (our hits, rams). */
    public void expectDrop(double amount) {
        pendingDrop += amount;
    }

    /** We were hit by an enemy bullet; they regained this much energy this turn. */
    public void expectGain(double amount) {
        pendingGain += amount;
    }

    public void update(AdvancedRobot me, ScannedRobotEvent e) {
        boolean firstScan = lastScanTime < 0;
        double prevEnergy = energy;
        double prevHeading = heading;
        long prevTime = lastScanTime;

        // The previous position is only meaningful after a first scan; on the first scan it is set
        // to the current position below.
        prevX = firstScan ? 0 : x;
        prevY = firstScan ? 0 : y;
        name = e.getName();
        absBearing = me.getHeadingRadians() + e.getBearingRadians();
        distance = e.getDistance();
        x = me.getX() + Math.sin(absBearing) * distance;
        y = me.getY() + Math.cos(absBearing) * distance;
        if (firstScan) {
            prevX = x;
            prevY = y;
        }
        heading = e.getHeadingRadians();
        velocity = e.getVelocity();
        energy = e.getEnergy();

        // At least 1, so two scans in the same tick cannot divide by zero; headingChange is a
        // per-tick rate averaged over missed ticks.
        long dt = firstScan ? 1 : Math.max(1, e.getTime() - prevTime);
        headingChange = firstScan ? 0 : Utils.normalRelativeAngle(heading - prevHeading) / dt;

        // Example: energy 80 then 62 with our pending power-3 hit (16) gives 2, read as a power-2
        // shot.
        double drop = firstScan ? 0 : prevEnergy - energy - pendingDrop + pendingGain;
        // Basic-bullet power always lands in [0.1, 3]; accept near-exact match.
        energyDrop = (drop >= 0.0999 && drop <= 3.0001) ? drop : 0;
        // Adjustments apply to one scan only, so stale hits or rams never skew a later reading.
        pendingDrop = 0;
        pendingGain = 0;

        double lateral = velocity * Math.sin(heading - absBearing);
        // Zero lateral speed keeps the previous direction, so a stopped enemy never reports
        // direction 0.
        if (lateral > 0) lateralDirection = 1;
        else if (lateral < 0) lateralDirection = -1;

        lastScanTime = e.getTime();
    }
}
