/*
 * Stores up to maxPoints pairs of feature vector and guess factor in a ring buffer that overwrites
 * the oldest pair. To predict, it finds the query's k nearest stored points under a weighted
 * Euclidean distance and returns the neighbour guess factor with the highest kernel density among
 * those neighbours. Feature arrays are stored by reference, so they must not be changed after add.
 */
package cyvotia.gun;

import java.util.Arrays;
import java.util.List;

public class KnnModel
{
	private static final int MIN_POINTS = 10;

	private final double[] weights;
	private final int maxPoints;
	private final double[][] feats;
	private final double[] gfs;
	private int size = 0;
	private int next = 0;

	private final double softmaxTau;

	public KnnModel(double[] weights, int maxPoints)
	{
		this(weights, maxPoints, 0.0);
	}

	public KnnModel(double[] weights, int maxPoints, double softmaxTau)
	{
		this.softmaxTau = softmaxTau;
		this.weights = weights.clone();
		this.maxPoints = maxPoints;
		this.feats = new double[maxPoints][];
		this.gfs = new double[maxPoints];
	}

	public void add(double[] features, double gf)
	{
		feats[next] = features;
		gfs[next] = gf;
		next = (next + 1) % maxPoints;
		if (size < maxPoints)
		{
			size++;
		}
	}

	public int size()
	{
		return size;
	}

	/** Pick count evenly spaced (oldest first) (features, gf) pairs into out. */
	public void sample(int count, List<double[]> out)
	{
		int n = Math.min(count, size);
		// Once the buffer is full, next is the oldest slot; e.g. with size 100, next 40 and count
		// 4, slots 40, 65, 90 and 15 are picked.
		int start = size < maxPoints ? 0 : next;
		for (int i = 0; i < n; i++)
		{
			int idx = (start + (int) ((long) i * size / n)) % maxPoints;
			double[] p = Arrays.copyOf(feats[idx], feats[idx].length + 1);
			p[feats[idx].length] = gfs[idx];
			out.add(p);
		}
	}

	public double bestGf(double[] query, int k, double bandwidth)
	{
		// Below 10 points the result is NaN, and KnnGun then declines to aim.
		if (size < MIN_POINTS)
		{
			return Double.NaN;
		}
		int keep = Math.max(1, Math.min(k, size));
		int[] topIdx = new int[keep];
		double[] topDist = new double[keep];
		int found = 0;
		int worst = 0;
		for (int i = 0; i < size; i++)
		{
			double d = distance(query, feats[i]);
			if (found < keep)
			{
				topIdx[found] = i;
				topDist[found] = d;
				if (d > topDist[worst] || found == 0)
				{
					worst = found;
				}
				found++;
			}
			else if (d < topDist[worst])
			{
				// A closer point replaces the farthest kept one, and a rescan of all kept slots
				// then finds the new farthest.
				topIdx[worst] = i;
				topDist[worst] = d;
				for (int j = 0; j < keep; j++)
				{
					if (topDist[j] > topDist[worst])
					{
						worst = j;
					}
				}
			}
		}
		double h = Math.max(bandwidth, 0.001);
		double[] kw = new double[found];
		double dbar = 0.0;
		for (int i = 0; i < found; i++)
		{
			dbar += topDist[i] / found;
		}
		for (int i = 0; i < found; i++)
		{
			// Neighbour weights either fall off exponentially with distance measured against the
			// mean neighbour distance (tau > 0), or fall off as 1/(1+d).
			kw[i] = softmaxTau > 0.0
					? Math.exp(-topDist[i] / (softmaxTau * Math.max(dbar, 1e-9)))
					: 1.0 / (1.0 + topDist[i]);
		}
		double best = gfs[topIdx[0]];
		double bestScore = -1.0;
		for (int i = 0; i < found; i++)
		{
			double candidate = gfs[topIdx[i]];
			double score = 0.0;
			for (int j = 0; j < found; j++)
			{
				double z = (candidate - gfs[topIdx[j]]) / h;
				score += Math.exp(-0.5 * z * z) * kw[j];
			}
			if (score > bestScore)
			{
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	private double distance(double[] a, double[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < weights.length; i++)
		{
			double dw = (a[i] - b[i]) * weights[i];
			sum += dw * dw;
		}
		return Math.sqrt(sum);
	}
}
