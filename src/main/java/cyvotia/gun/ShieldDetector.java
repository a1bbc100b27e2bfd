/*
 * Turns a per-event flag into an on/off state with hysteresis. It switches on when at least 10 of
 * the last 20 records are set, and off only after 40 unset records in a row.
 */
package cyvotia.gun;

public class ShieldDetector
{
	static final int WINDOW = 20;
	static final int ON_COUNT = 10;
	static final int OFF_CLEAN = 40;
	static final double OFFSET_PX = 10.0;

	static final double WALL_MARGIN = 25.0;

	private final boolean[] window = new boolean[WINDOW];
	private int next = 0;
	private int shotDownInWindow = 0;
	private int cleanStreak = 0;
	private boolean active = false;

	static boolean shotDown(double x, double y, double fieldW, double fieldH, boolean tookHit)
	{
		if (tookHit)
		{
			return false;
		}
		// The flag is set only with no hit taken and the point more than 25 px inside every wall.
		return x > WALL_MARGIN && x < fieldW - WALL_MARGIN
				&& y > WALL_MARGIN && y < fieldH - WALL_MARGIN;
	}

	public void record(boolean shotDown)
	{
		if (window[next])
		{
			shotDownInWindow--;
		}
		window[next] = shotDown;
		if (shotDown)
		{
			shotDownInWindow++;
		}
		next = (next + 1) % WINDOW;
		cleanStreak = shotDown ? 0 : cleanStreak + 1;
		if (shotDownInWindow >= ON_COUNT)
		{
			active = true;
		}
		else if (cleanStreak >= OFF_CLEAN)
		{
			active = false;
		}
	}

	public boolean active()
	{
		return active;
	}

	static double offset(double distance, int direction)
	{
		// Gives the angle 10 px subtends at that distance, signed by direction; e.g. at 400 px it
		// is about 0.025 rad.
		return direction * Math.atan(OFFSET_PX / Math.max(distance, 1.0));
	}
}
