/*
 * Puts each swappable gun behind a GunController and runs it on TestRobot scans. The tests check
 * aiming, firing once the gun has turned and fire being held, then compare the circular,
 * guess-factor and head-on aims on the same enemy and check the circular prediction stops at a
 * wall.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.util.Utils;

/** The guns Grande's comment offers to swap in, each behind a GunController. */
class SwappableGunsTest {
    @Test
    void headOnGunAimsAtTheBearingAndFiresOnceTurned() {
        TestRobot me = new TestRobot();
        GunController controller = new GunController(new HeadOnGun());
        EnemyState enemy = me.scan(new EnemyState(), 1.0, 300, 0, 8, 100);
        // onScan returns null until choosePower has set a power, and returns the bullet once it
        // fires.
        assertNull(controller.onScan(me, enemy)); // no power aimed yet
        // With the gun heading at 0, the turn is the whole bearing, 1.0.
        assertEquals(1.0, me.gunTurn, 1e-9);
        double aimed = controller.choosePower(me, enemy);
        // Pretends the gun has finished turning, so the next scan can fire.
        me.gunHeading = 1.0;
        me.time++;
        me.scan(enemy, 1.0, 300, 0, 8, 100);
        assertTrue(controller.onScan(me, enemy) != null);
        assertEquals(aimed, me.firedPower, 1e-9);
        // Held fire keeps aiming but does not shoot.
        me.firedPower = Double.NaN;
        controller.setHoldFire(true);
        controller.onScan(me, enemy);
        assertTrue(Double.isNaN(me.firedPower));
    }

    @Test
    void circularGunLeadsTheTurnAndStopsAtTheWall() {
        TestRobot me = new TestRobot();
        // Relative bearing pi/2 at 200 px from (400, 300) puts the enemy at (600, 300).
        EnemyState enemy = me.scan(new EnemyState(), Math.PI / 2, 200, 0, 8, 100); // at (600, 300), heading north
        double linear = CircularGun.predict(me, enemy, 2, false);
        // A negative relative angle is counter-clockwise from east, toward the north the enemy is
        // heading.
        assertTrue(Utils.normalRelativeAngle(linear - Math.PI / 2) < -0.3, "leads north: " + linear);
        me.time++;
        me.scan(enemy, Math.PI / 2, 200, 0.1, 8, 100); // now turning clockwise 0.1 a tick
        double circular = new CircularGun().aimAngle(me, enemy, 2);
        assertTrue(circular > linear, circular + " turns right of " + linear);
        // Here the guess-factor gun gives exactly the circular aim, and the head-on gun the plain
        // bearing.
        assertEquals(circular, new GuessFactorGun().aimAngle(me, enemy, 2), 1e-12);
        assertEquals(enemy.absBearing, new HeadOnGun().aimAngle(me, enemy, 2), 1e-12);
        // Heading north-east 60 px below the top wall: the 11th step crosses it, and the aim stops there.
        me.scan(enemy, 0, 222, Math.PI / 4, 8, 100);
        // Bearing 0 at 222 px puts the enemy at (400, 522), and eleven steps of 8 px make 88 px.
        // Heading north-east, the y would reach 522 + 62.2 = 584.2, beyond 582, which is 18 px
        // inside the 600 px wall, so y stops at 582 while x takes the full 88 * sin(pi/4).
        assertEquals(RoboMath.absoluteBearing(400, 300, 400 + 88 * Math.sin(Math.PI / 4), 582),
                CircularGun.predict(me, enemy, 0.1, false), 1e-9);
    }
}
