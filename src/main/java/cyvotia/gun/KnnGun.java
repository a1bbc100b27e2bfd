package cyvotia.gun;

import cyvotia.core.EnemyState;
import cyvotia.core.RoboMath;

import robocode.AdvancedRobot;

public class KnnGun implements WaveGun
{
	private final String name;
	private final KnnModel model;
	private final boolean realOnly;
	private final int maxK;
	private final double bandwidthMult;
	private final int kDiv;

	/** Upper bound on the small-pool floor of k. */
	static final int K_FLOOR_CAP = 10;


	KnnModel model()
	{
		return model;
	}

	public KnnGun(String name, KnnModel model, boolean realOnly, int maxK)
	{
		this(name, model, realOnly, maxK, 1.0);
	}

	public KnnGun(String name, KnnModel model, boolean realOnly, int maxK, double bandwidthMult)
	{
		this(name, model, realOnly, maxK, bandwidthMult, 0);
	}

	public KnnGun(String name, KnnModel model, boolean realOnly, int maxK, double bandwidthMult, int kDiv)
	{
		this.kDiv = kDiv;
		this.name = name;
		this.model = model;
		this.realOnly = realOnly;
		this.maxK = maxK;
		this.bandwidthMult = bandwidthMult;
	}

	/**
	 * k for a corpus of the given size: size/divisor, floored at
	 * min(ceil(sqrt(size)), K_FLOOR_CAP), or ceil(sqrt(size)) without a divisor;
	 * then capped at maxK and at least 1.
	 */
	public static int kFor(int size, int divisor, int maxK)
	{
		int root = (int) Math.ceil(Math.sqrt(size));
		int k = divisor > 0 ? Math.max(size / divisor, Math.min(root, K_FLOOR_CAP)) : root;
		return Math.max(1, Math.min(maxK, k));
	}

	/** Kernel width for one query, in guess-factor units. */
	static double bandwidth(double bandwidthMult, double distance, double maxEscapeAngle)
	{
		// Angle of the 18 px half-width at this distance, expressed as a fraction of the escape
		// angle.
		return bandwidthMult * Math.atan(18.0 / distance) / maxEscapeAngle;
	}

	@Override
	public String name()
	{
		return name;
	}

	@Override
	public double aim(AdvancedRobot me, EnemyState enemy, GunWave wave)
	{
		int searchK = kFor(model.size(), kDiv, maxK);
		double gf = model.bestGf(wave.features, searchK, bandwidth(bandwidthMult, wave.distance, wave.maxEscapeAngle()));
		// NaN while the model holds fewer than its minimum points.
		if (Double.isNaN(gf))
		{
			return Double.NaN;
		}
		// Clamped into this wave's escape range.
		return wave.angleForGuessFactor(RoboMath.clamp(gf, wave.gfMin, wave.gfMax));
	}

	@Override
	public void learn(GunWave wave, double observedGf)
	{
		// With realOnly set, virtual waves are not learned.
		if (realOnly && !wave.real)
		{
			return;
		}
		model.add(wave.features, observedGf);
	}
}
