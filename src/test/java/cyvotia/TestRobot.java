package cyvotia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.ScannedRobotEvent;

/**
 * An AdvancedRobot outside Robocode, for the parts a battle cannot reach: the getters the code
 * calls read the public fields, and the setters it calls record into them.
 */
public class TestRobot extends AdvancedRobot {
    /**
     * Defaults put us in the middle of the 800 by 600 field, facing north, with full energy.
     */
    public double x = 400, y = 300, heading, gunHeading, gunHeat, gunTurnRemaining, energy = 100, velocity;
    public long time = 10;
    /**
     * NaN means the matching setter has not been called, which lets a test tell "not called" apart
     * from "called with 0".
     */
    public double gunTurn = Double.NaN, turn = Double.NaN, ahead = Double.NaN, maxVelocity = Double.NaN;
    public double firedPower = Double.NaN;
    public final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * A real Graphics2D, so any painting code has something to draw on.
     */
    private final Graphics2D graphics = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics();

    public TestRobot() {
        // Replaces the robot's out stream, so everything the robot prints ends up in console;
        // autoflush is on.
        out = new PrintStream(console, true);
    }

    /** Feeds the enemy a scan taken now, of sample.Fire at this absolute bearing and distance. */
    public EnemyState scan(EnemyState enemy, double absBearing, double distance, double enemyHeading,
            double enemyVelocity, double enemyEnergy) {
        // The event takes a bearing relative to our heading, so the heading is subtracted:
        // absBearing 1.0 with heading 0 gives a relative bearing of 1.0. The scanned name is
        // always sample.Fire.
        ScannedRobotEvent e = new ScannedRobotEvent("sample.Fire", enemyEnergy, absBearing - heading, distance,
                enemyHeading, enemyVelocity, false);
        // The event's time follows the robot's clock, so a test that advances time between scans
        // sees elapsed ticks.
        e.setTime(time);
        enemy.update(this, e);
        return enemy;
    }

    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getBattleFieldWidth() { return 800; }
    @Override public double getBattleFieldHeight() { return 600; }
    @Override public double getHeadingRadians() { return heading; }
    @Override public double getGunHeadingRadians() { return gunHeading; }
    @Override public double getGunHeat() { return gunHeat; }
    @Override public double getGunCoolingRate() { return 0.1; }
    @Override public double getGunTurnRemainingRadians() { return gunTurnRemaining; }
    @Override public double getEnergy() { return energy; }
    @Override public double getVelocity() { return velocity; }
    @Override public long getTime() { return time; }
    @Override public Graphics2D getGraphics() { return graphics; }

    @Override public void setTurnGunRightRadians(double radians) { gunTurn = radians; }
    @Override public void setTurnRightRadians(double radians) { turn = radians; }
    @Override public void setAhead(double distance) { ahead = distance; }
    @Override public void setMaxVelocity(double velocity) { maxVelocity = velocity; }

    @Override
    public Bullet setFireBullet(double power) {
        firedPower = power;
        // Fires instantly: the power is recorded and a Bullet is returned from our position along
        // the current gun heading.
        return new Bullet(gunHeading, x, y, power, "cyvotia.Grande*", null, true, 1);
    }
}
