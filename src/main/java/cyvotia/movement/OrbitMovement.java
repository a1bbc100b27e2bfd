/*
 * Circles the enemy, bending the path toward or away from it to hold about 450 pixels, and
 * reverses direction on some detected shots and on wall hits. Each scan first feeds the
 * EnemyWaveManager, then picks a goal heading, nudges it away from walls and issues turn and move
 * orders. The shared dir sign drives both the orbit side and the way wallSmooth rotates.
 */
package cyvotia.movement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Mid-range maneuvering: tries to hold a distance band while circling, and
 * adds random direction flips so it is not a trivially predictable oval.
 */
public class OrbitMovement implements Movement {

    private static final double PREFERRED_DISTANCE = 450;
    private static final double WALL_MARGIN = 25;
    private static final double WALL_STICK = 160;

    private int dir = 1;
    private long lastFlipTime = 0;
    private final EnemyWaveManager waves = new EnemyWaveManager();

    @Override public String name() { return "Orbit"; }

    @Override
    public void onRoundStart() {
        dir = 1;
        lastFlipTime = 0;
        waves.onRoundStart();
    }

    @Override
    public void onScan(AdvancedRobot bot, EnemyState enemy) {
        long now = bot.getTime();
        waves.update(bot, enemy);

        // Random flips on detected enemy fire to break predictability.
        if (enemy.energyDrop > 0 && Math.random() < 0.50 && now - lastFlipTime > 12) {
            dir = -dir;
            lastFlipTime = now;
        }

        // The error is a fraction of the preferred distance, clamped to ±0.5; for example, a
        // distance of 675 gives 0.5 and 225 gives -0.5.
        double distError = (enemy.distance - PREFERRED_DISTANCE) / PREFERRED_DISTANCE;
        distError = RoboMath.clamp(distError, -0.5, 0.5);

        // Circle around the enemy; adjust radius slightly toward preferred distance.
        double goalAngle = enemy.absBearing + dir * (Math.PI / 2 - distError);
        goalAngle = wallSmooth(bot, goalAngle);
        driveTowards(bot, goalAngle);
    }

    @Override
    public void onHitByBullet(AdvancedRobot bot, HitByBulletEvent e) {
        waves.onHitByBullet(bot, e);
    }

    @Override
    public void onBulletHitBullet(AdvancedRobot bot, BulletHitBulletEvent e) {
        waves.onBulletHitBullet(bot, e);
    }

    @Override
    public void onHitWall(AdvancedRobot bot, HitWallEvent e) {
        dir = -dir;
        lastFlipTime = bot.getTime();
    }

    /**
     * Rotates the heading in 0.05 rad steps in the orbit direction until a point 160 pixels ahead
     * lies inside the field inset by 25. After 100 tries (about 5 rad), it returns the last angle
     * whether or not that point fits.
     */
    private double wallSmooth(AdvancedRobot bot, double angle) {
        Rectangle2D.Double field = new Rectangle2D.Double(WALL_MARGIN, WALL_MARGIN,
                bot.getBattleFieldWidth() - 2 * WALL_MARGIN,
                bot.getBattleFieldHeight() - 2 * WALL_MARGIN);
        int attempts = 0;
        while (attempts++ < 100) {
            Point2D.Double p = RoboMath.project(bot.getX(), bot.getY(), angle, WALL_STICK);
            if (field.contains(p)) break;
            angle += dir * 0.05;
        }
        return angle;
    }

    private void driveTowards(AdvancedRobot bot, double angle) {
        double turn = Utils.normalRelativeAngle(angle - bot.getHeadingRadians());
        double fwd = 100;
        // Headings more than 90 degrees off are driven in reverse, so the robot never turns more
        // than a quarter circle.
        if (Math.abs(turn) > Math.PI / 2) {
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            fwd = -fwd;
        }
        bot.setTurnRightRadians(turn);
        bot.setAhead(fwd);
        bot.setMaxVelocity(Rules.MAX_VELOCITY);
    }
}
