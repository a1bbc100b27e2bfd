/*
 * Finds how far, in guess factors, a target can really get before a wave reaches it, by stepping a
 * movement model forward while it orbits the source in each direction. Turn rate, acceleration and
 * braking follow robot rules, and position stays 18 px inside the walls. Near a wall the resulting
 * range can therefore be narrower than [-1, 1].
 */
package cyvotia.gun;

import java.awt.geom.Point2D;

import cyvotia.core.RoboMath;

import robocode.util.Utils;

public final class PreciseMea
{
	private PreciseMea()
	{
	}


	/**
	 * Escape range as {min, max} in guess-factor units, from simulating the
	 * target orbiting the source in each direction until the wave reaches it.
	 */
	public static double[] range(double srcX, double srcY, double targetX, double targetY,
			double heading, double velocity, double bulletSpeed, int direction,
			double fieldWidth, double fieldHeight)
	{
		double absBearing = RoboMath.absoluteBearing(srcX, srcY, targetX, targetY);
		double maxEscape = RoboMath.maxEscapeAngle(bulletSpeed);
		double orbitClockwise = escapeGf(srcX, srcY, targetX, targetY, heading, velocity,
				bulletSpeed, direction, 1, absBearing, maxEscape, fieldWidth, fieldHeight);
		double orbitCounterClockwise = escapeGf(srcX, srcY, targetX, targetY, heading, velocity,
				bulletSpeed, direction, -1, absBearing, maxEscape, fieldWidth, fieldHeight);
		// The two results are sorted, because which orbit gives the larger guess factor depends on
		// direction.
		return new double[] { Math.min(orbitClockwise, orbitCounterClockwise),
				Math.max(orbitClockwise, orbitCounterClockwise) };
	}

	/** Simulate the orbit until the wave front reaches it; return the escape gf. */
	private static double escapeGf(double srcX, double srcY, double targetX, double targetY,
			double heading, double velocity, double bulletSpeed, int direction, int sign,
			double absBearing, double maxEscape, double fieldWidth, double fieldHeight)
	{
		double wallLeft = 18.0;
		double wallBottom = 18.0;
		double wallRight = fieldWidth - 18.0;
		double wallTop = fieldHeight - 18.0;

		double x = RoboMath.clamp(targetX, wallLeft, wallRight);
		double y = RoboMath.clamp(targetY, wallBottom, wallTop);
		for (int step = 1; step < 150; step++)
		{
			// The target heading is perpendicular to the source bearing, turned sign*direction
			// quarter circles off it.
			double turn = Utils.normalRelativeAngle(RoboMath.absoluteBearing(srcX, srcY, x, y)
					+ sign * direction * Math.PI / 2.0 - heading);
			double desiredVelocity = 8.0;
			if (Math.abs(turn) > Math.PI / 2.0)
			{
				// Back up instead of turning more than a quarter circle
				turn = Utils.normalRelativeAngle(turn + Math.PI);
				desiredVelocity = -8.0;
			}
			// Turn rate falls with speed, from 10 degrees at rest to 4 at full speed.
			double maxTurnRate = Math.toRadians(10.0 - 0.75 * Math.abs(velocity));
			heading += RoboMath.clamp(turn, -maxTurnRate, maxTurnRate);
			// Moving against the desired direction brakes by 2 per tick, otherwise speed changes
			// by up to 1 toward ±8; e.g. from 8 the velocity goes 6, 4, 2, 0, -1, -2.
			if (velocity * desiredVelocity < 0.0)
			{
				velocity += desiredVelocity > 0.0 ? 2.0 : -2.0;
			}
			else
			{
				velocity += desiredVelocity > 0.0 ? Math.min(1.0, 8.0 - velocity)
						: Math.max(-1.0, -8.0 - velocity);
			}
			velocity = RoboMath.clamp(velocity, -8.0, 8.0);

			Point2D.Double next = RoboMath.project(x, y, heading, velocity);
			x = RoboMath.clamp(next.x, wallLeft, wallRight);
			y = RoboMath.clamp(next.y, wallBottom, wallTop);
			// The loop stops once the wave radius, step × bulletSpeed, covers the target's
			// distance, or after 149 steps.
			if (step * bulletSpeed >= Point2D.distance(srcX, srcY, x, y))
			{
				break;
			}
		}
		double angle = Utils.normalRelativeAngle(
				RoboMath.absoluteBearing(srcX, srcY, x, y) - absBearing);
		return RoboMath.clamp(angle / maxEscape * direction, -1.0, 1.0);
	}
}
