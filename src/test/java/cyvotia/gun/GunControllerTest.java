/*
 * Tests of GunController's static fire and power rules, of how it reads enemy hits from energy
 * gains, and of what happens when a gun throws. The last test wraps a gun that always throws, and
 * checks that the controller counts both exceptions and aims with CircularGun instead.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cyvotia.TestRobot;
import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;

class GunControllerTest {
    @Test
    void firesOnlyWhenCoolLockedPoweredAndNotHeld() {
        // Firing needs zero gun heat, a second argument strictly inside the third in magnitude
        // (-0.05 against 0.05 refuses), a real power and no hold.
        assertTrue(GunController.shouldFire(0, 0.01, 0.05, 2, false));
        assertFalse(GunController.shouldFire(0, 0.01, 0.05, 2, true));
        assertFalse(GunController.shouldFire(0.1, 0.01, 0.05, 2, false));
        assertFalse(GunController.shouldFire(0, -0.05, 0.05, 2, false));
        assertFalse(GunController.shouldFire(0, 0.01, 0.05, Double.NaN, false));
        // A second argument of 2.1 allows firing 1.95 while 2.05 does not; a NaN power never
        // becomes a shot.
        assertEquals(1.95, GunController.powerToFire(1.95, 2.1), 1e-9);
        assertTrue(Double.isNaN(GunController.powerToFire(1.95, 2.05)));
        assertTrue(Double.isNaN(GunController.powerToFire(Double.NaN, 100)));
    }

    @Test
    void powerOverridesAndKillCap() {
        // The base power at 500 px is 2.5 with a rate of 0.4 and 1.5 with 0.1; at 300 px with 0.1
        // it is 1.95.
        assertEquals(2.5, GunController.ruleBase(500, 0.4));
        assertEquals(1.5, GunController.ruleBase(500, 0.1));
        assertEquals(1.95, GunController.ruleBase(300, 0.1));
        assertEquals(3.0, GunController.power(100, 100, 100, 0.2, 1.95));
        assertEquals(0.1, GunController.power(100, 100, 100, 0.02, 1.95));
        // Lowering the second argument from 100 to 3 or 19 cuts the power to 0.75 or 1.0.
        assertEquals(0.75, GunController.power(300, 3, 100, 0.2, 1.95), 1e-9);
        assertEquals(1.0, GunController.power(300, 19, 100, 0.2, 1.95), 1e-9);
        // Never more than kills: 10 energy needs 10.1 damage, 2 needs 2.1.
        assertEquals(12.1 / 6, GunController.power(300, 100, 10, 0.2, 2.95), 1e-9);
        // At power 1 or below, damage is 4p, so 2.1 damage needs p = 0.525.
        assertEquals(2.1 / 4, GunController.power(300, 100, 2, 0.2, 2.95), 1e-9);
        // An enemy with no energy still gets the minimum power, 0.1.
        assertEquals(0.1, GunController.power(300, 100, 0, 0.2, 2.95), 1e-9);
    }

    @Test
    void enemyHitsAreItsEnergyGains() {
        // A gain of 3 counts as a hit on us, a gain of 0.04 does not, and -1 as the first argument
        // never does.
        assertTrue(GunController.enemyHitUs(50, 53));
        assertFalse(GunController.enemyHitUs(50, 50.04));
        assertFalse(GunController.enemyHitUs(-1, 100));
    }

    @Test
    void aCrashingGunIsCountedAndTheCircularAimTakesOver() {
        Gun crashing = new HeadOnGun() {
            @Override
            public void onScan(AdvancedRobot me, EnemyState enemy) {
                throw new IllegalStateException();
            }

            @Override
            public double aimAngle(AdvancedRobot me, EnemyState enemy, double firePower) {
                throw new IllegalStateException();
            }
        };
        TestRobot me = new TestRobot();
        EnemyState enemy = me.scan(new EnemyState(), 1.0, 300, 0, 8, 100);
        GunController controller = new GunController(crashing);
        // crashes is static and shared with every other controller and test, so the check is
        // against the value just before.
        int before = GunController.crashes;
        controller.onScan(me, enemy);
        // One scan counts two crashes: the gun's onScan and its aimAngle both threw.
        assertEquals(before + 2, GunController.crashes);
        double power = controller.choosePower(me, enemy);
        assertEquals(CircularGun.predict(me, enemy, power, true), me.gunTurn, 1e-9);
        // Enemy at bearing 1.0, heading north at 8: the aim must lead it by more than 0.05 rad.
        assertTrue(Math.abs(me.gunTurn - 1.0) > 0.05, "leads the moving enemy: " + me.gunTurn);
    }
}
