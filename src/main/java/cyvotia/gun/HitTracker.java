/*
 * Holds hit flags for the last windowSize shots in a ring buffer with a running hit count; rate
 * reports 0.2 until minShots shots are in the window, and an old slot is dropped only once the
 * window is full.
 */
package cyvotia.gun;

public class HitTracker
{
	private final boolean[] window;
	private final int minShots;
	private int count = 0;
	private int next = 0;
	private int hits = 0;

	public HitTracker(int windowSize, int minShots)
	{
		this.window = new boolean[windowSize];
		this.minShots = minShots;
	}

	public void record(boolean hit)
	{
		if (count == window.length && window[next])
		{
			hits--;
		}
		window[next] = hit;
		if (hit)
		{
			hits++;
		}
		next = (next + 1) % window.length;
		if (count < window.length)
		{
			count++;
		}
	}

	public double rate()
	{
		return count < minShots ? 0.2 : (double) hits / count;
	}
}
