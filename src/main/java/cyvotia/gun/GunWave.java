/*
 * Adds to the base wave what guns need at fire time and when the wave is resolved: the feature
 * vector, whether a real bullet was fired, each gun's pre-fire guess, and the reachable
 * guess-factor range that KnnGun clamps its aim to.
 */
package cyvotia.gun;

import java.util.Arrays;

import cyvotia.core.Wave;

public class GunWave extends Wave
{
	public final double[] features;
	public final boolean real;

	/** Pre-fire guess per Gun, NaN when that Gun abstains. */
	public final double[] predicted;

	public final double distance;
	public double gfMin = -1.0;
	public double gfMax = 1.0;

	public GunWave(double ox, double oy, long time, double bulletPower, double absBearing,
			int direction, double distance, double[] features, boolean real,
			int gunCount)
	{
		super(ox, oy, time, bulletPower, absBearing, direction);
		this.distance = distance;
		this.features = features;
		this.real = real;
		predicted = new double[gunCount];
		Arrays.fill(predicted, Double.NaN);
	}
}
