/*
 * Aims straight at the enemy's current absolute bearing, ignoring movement and power, and keeps no
 * state.
 */
package cyvotia.gun;

import cyvotia.core.EnemyState;

import robocode.AdvancedRobot;

public class HeadOnGun implements Gun
{
	@Override
	public String name()
	{
		return "HeadOn";
	}

	@Override
	public void onScan(AdvancedRobot me, EnemyState enemy)
	{
	}

	@Override
	public double aimAngle(AdvancedRobot me, EnemyState enemy, double power)
	{
		return enemy.absBearing;
	}
}
