package cyvotia;

import java.awt.Color;

import cyvotia.core.EnemyState;
import cyvotia.core.RadarLock;
import cyvotia.core.RoboMath;
import cyvotia.gun.Gun;
import cyvotia.gun.GunController;
import cyvotia.gun.VirtualGunArray;
import cyvotia.movement.Movement;
import cyvotia.movement.WaveSurferMovement;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

/**
 * Orchestrates the round: forwards scan/hit events to the swappable
 * {@link Gun}, {@link Movement} and {@link RadarLock} components, which are
 * shared (static) across the many rounds of a battle so their learning
 * persists.
 *
 * To add your own gun or movement, implement the corresponding interface and
 * swap the instance below.
 */
public class Grande extends AdvancedRobot {
    /**
     * Static so the gun, movement and enemy state survive between rounds of one battle; each run()
     * resets only their per-round state.
     */
    static final Gun GUN = new VirtualGunArray();
    static final Movement MOVEMENT = new WaveSurferMovement();
    static final EnemyState ENEMY = new EnemyState();
    static final GunController GUN_CONTROLLER = new GunController(GUN);

    @Override
    public void run() {
        setColors(new Color(28, 28, 28), new Color(90, 90, 90), new Color(40, 200, 180),
                new Color(0, 0, 0), new Color(30, 140, 125));
        // These three flags let gun, radar and body turn independently, which RadarLock and the
        // gun's absolute aiming rely on.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustRadarForRobotTurn(true);
        // Enemy state is reset first because the other components read it during their own reset
        // or on the first scan.
        ENEMY.onRoundStart();
        GUN_CONTROLLER.onRoundStart();
        MOVEMENT.onRoundStart();
        while (true) {
            // RadarLock sets a finite turn each scan, so the radar only stops when no scan
            // arrived; spinning then reacquires the enemy.
            if (getRadarTurnRemainingRadians() == 0.0) {
                setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        // Must run first: the radar, movement and gun below all read the freshly updated enemy
        // state.
        ENEMY.update(this, event);
        RadarLock.lock(this, ENEMY);
        MOVEMENT.onScan(this, ENEMY);
        // Set before the gun's scan so the hold applies to this scan's firing decision.
        GUN_CONTROLLER.setHoldFire(MOVEMENT.wantsRamFinish(this, ENEMY));
        Bullet bullet = GUN_CONTROLLER.onScan(this, ENEMY);
        if (bullet != null) {
            MOVEMENT.onBulletFired(this, bullet);
        }
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        // Registers our damage so the next scan does not read the enemy's energy loss as a shot it
        // fired.
        ENEMY.expectDrop(RoboMath.bulletDamage(event.getBullet().getPower()));
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        // The enemy regains three times the power of a bullet that hits us; this keeps that gain
        // from hiding a shot it fired.
        ENEMY.expectGain(3 * event.getBullet().getPower());
        MOVEMENT.onHitByBullet(this, event);
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        MOVEMENT.onBulletHitBullet(this, event);
    }

    @Override
    public void onHitWall(HitWallEvent event) {
        MOVEMENT.onHitWall(this, event);
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        // A collision costs the enemy 0.6 energy; expect it so it isn't
        // mistaken for a shot.
        ENEMY.expectDrop(Rules.ROBOT_HIT_DAMAGE);
    }
}
