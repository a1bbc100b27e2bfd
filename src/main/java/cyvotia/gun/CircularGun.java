package cyvotia.gun;

import java.awt.geom.Point2D;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;

/**
 * Predicts the enemy's future position assuming they keep constant velocity and
 * constant turn rate. Good against orbiters and straight-liners, poor against
 * adaptive movement.
 */
public class CircularGun implements Gun {
    @Override
    public String name() {
        return "Circular";
    }

    @Override
    public void onScan(AdvancedRobot me, EnemyState enemy) { // stateless
    }

    @Override
    public double aimAngle(AdvancedRobot me, EnemyState enemy, double firePower) {
        return predict(me, enemy, firePower, true);
    }

    /** @param circular predict with the measured turn rate (off = linear prediction). */
    public static double predict(AdvancedRobot me, EnemyState enemy, double firePower, boolean circular) {
        double turnRate = circular ? enemy.headingChange : 0;
        double bulletSpeed = RoboMath.bulletSpeed(firePower);
        double w = me.getBattleFieldWidth();
        double h = me.getBattleFieldHeight();
        double px = enemy.x, py = enemy.y, heading = enemy.heading;
        int t = 0;
        // Stops once a bullet fired now would have covered the distance to the predicted point, or
        // after 120 ticks to bound the loop.
        while (++t * bulletSpeed < Point2D.distance(me.getX(), me.getY(), px, py) && t < 120) {
            // The position moves on the current heading before the turn is applied, so the first
            // step uses the scanned heading.
            px += Math.sin(heading) * enemy.velocity;
            py += Math.cos(heading) * enemy.velocity;
            heading += turnRate;
            // 18 is half a robot's width; a centre inside this margin means the body is touching
            // the wall.
            if (px < 18 || py < 18 || px > w - 18 || py > h - 18) {
                // The enemy stops at the wall: clamp and aim there.
                px = RoboMath.clamp(px, 18, w - 18);
                py = RoboMath.clamp(py, 18, h - 18);
                break;
            }
        }
        return RoboMath.absoluteBearing(me.getX(), me.getY(), px, py);
    }
}
