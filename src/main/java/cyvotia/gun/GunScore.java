/*
 * Keeps a decaying average score per gun and picks a gun, leaving the current one only when
 * another is clearly better; the static helpers grade an aim error at a given distance.
 */
package cyvotia.gun;

import robocode.util.Utils;

public class GunScore
{
	static final double DECAY = 0.99;
	static final double REL_MARGIN = 0.1;
	static final double ABS_MARGIN = 0.01;

	private final double[] sum;
	private final double[] weight;

	public GunScore(int gunCount)
	{
		sum = new double[gunCount];
		weight = new double[gunCount];
	}

	public void record(int gun, double score)
	{
		// Sum and weight decay together, so rate is a weighted mean and a sample 100 records old
		// counts about 0.37 as much as a new one.
		sum[gun] = DECAY * sum[gun] + score;
		weight[gun] = DECAY * weight[gun] + 1.0;
	}

	public void record(int gun, boolean hit)
	{
		record(gun, hit ? 1.0 : 0.0);
	}

	public double rate(int gun)
	{
		return weight[gun] == 0.0 ? 0.0 : sum[gun] / weight[gun];
	}

	public int best(boolean[] usable, int currentGun)
	{
		int best = -1;
		for (int g = 0; g < sum.length; g++)
		{
			if (usable[g] && (best < 0 || rate(g) > rate(best)))
			{
				best = g;
			}
		}
		if (best < 0 || currentGun < 0 || currentGun >= sum.length || !usable[currentGun] || best == currentGun)
		{
			return best;
		}
		// With the current gun at 0.30, another gun is chosen only above 0.30*1.1 + 0.01 = 0.34.
		return rate(best) > rate(currentGun) * (1.0 + REL_MARGIN) + ABS_MARGIN ? best : currentGun;
	}

	public static double closeness(double myAngle, double trueAngle, double distance)
	{
		if (Double.isNaN(myAngle))
		{
			return 0.0;
		}
		// An error of one width, the angle 18 px subtends at that distance, scores exp(-0.5),
		// about 0.61.
		final double HALF_WIDTH = Math.atan(18.0 / distance);
		double z = Utils.normalRelativeAngle(myAngle - trueAngle) / HALF_WIDTH;
		return Math.exp(-0.5 * z * z);
	}

	public static boolean isHit(double myAngle, double trueAngle, double distance)
	{
		if (Double.isNaN(myAngle))
		{
			return false;
		}
		return Math.abs(Utils.normalRelativeAngle(myAngle - trueAngle)) < Math.atan(18.0 / distance);
	}
}
