/*
 * Chooses bullet power by scoring each fixed candidate with a simple duel model. Both robots fire
 * at steady rates, energy changes linearly, hits are independent, and a normal approximation gives
 * the chance of outlasting the enemy. The candidate with the highest expected share of points
 * wins. Each candidate's hit rate is the measured base rate scaled by a ratio of escape angles.
 */
package cyvotia.gun;

public class PowerChooser
{
	static final double[] CANDIDATES = { 0.1, 0.45, 0.95, 1.45, 1.95, 2.45, 2.95 };
	static final double WIN_POINTS = 60.0;
	static final double KILL_BONUS = 0.2;
	static final double MAX_TICKS = 5000.0;

	static int cooldown(double power, double gunCoolingRate)
	{
		// Gun heat per shot is 1 + power/5, and the 1e-9 keeps rounding noise from raising an
		// exact whole tick count by one; e.g. power 2.95 at rate 0.1 gives 15.9, which becomes 16
		// ticks.
		return (int) Math.ceil((1.0 + power / 5.0) / gunCoolingRate - 1e-9);
	}

	static double damage(double power)
	{
		return 4.0 * power + (power > 1.0 ? 2.0 * (power - 1.0) : 0.0);
	}

	static double maxEscapeAngle(double power)
	{
		return Math.asin(8.0 / (20.0 - 3.0 * power));
	}

	static double hitRateAt(double power, double baseRate, double basePower)
	{
		// A smaller escape angle makes hits easier, so the rate is scaled by
		// MEA(basePower)/MEA(power) and held within [0.001, 0.95].
		return Math.max(0.001, Math.min(0.95, baseRate * maxEscapeAngle(basePower) / maxEscapeAngle(power)));
	}

	static boolean isCandidate(double power)
	{
		for (double p : CANDIDATES)
		{
			if (Math.abs(p - power) < 1e-9)
			{
				return true;
			}
		}
		return false;
	}

	public static double choose(double myEnergy, double enemyEnergy, double baseRate, double basePower,
			double otherRate, double otherFirePower, double gunCoolingRate)
	{
		double best = CANDIDATES[0];
		double bestScore = Double.NEGATIVE_INFINITY;
		for (double candidate : CANDIDATES)
		{
			double s = score(candidate, myEnergy, enemyEnergy, hitRateAt(candidate, baseRate, basePower),
					otherRate, otherFirePower, gunCoolingRate);
			// A strict gain is required, so on ties the earlier, lower power is kept.
			if (s > bestScore + 1e-9)
			{
				bestScore = s;
				best = candidate;
			}
		}
		return best;
	}

	static double score(double candidate, double myEnergy, double enemyEnergy, double hitRate, double otherRate,
			double otherFirePower, double gunCoolingRate)
	{
		double myCooldown = cooldown(candidate, gunCoolingRate);
		double otherCooldown = cooldown(otherFirePower, gunCoolingRate);
		double myDpt = (hitRate * damage(candidate)) / myCooldown;
		double otherDpt = (otherRate * damage(otherFirePower)) / otherCooldown;
		// The drain per tick is the energy spent firing, minus the 3×power returned on a hit, plus
		// the damage taken.
		double myDrainPerTick = (candidate / myCooldown) - (hitRate * 3.0 * candidate / myCooldown) + otherDpt;
		double otherDrainPerTick = (otherFirePower / otherCooldown)
				- (otherRate * 3.0 * otherFirePower / otherCooldown) + myDpt;
		double myTurnsToDeath = myDrainPerTick > 1e-6 ? myEnergy / myDrainPerTick : MAX_TICKS;
		double enemyTurnsToDeath = otherDrainPerTick > 1e-6 ? enemyEnergy / otherDrainPerTick : MAX_TICKS;
		double T = Math.min(MAX_TICKS, Math.min(myTurnsToDeath, enemyTurnsToDeath));
		double meanDiff = myEnergy - (myDrainPerTick * T) - (enemyEnergy - (otherDrainPerTick * T));
		// The variance treats each shot fired within T ticks as a hit-or-miss swing of damage plus
		// energy refund.
		double varDiff = (T / myCooldown) * hitRate * (1.0 - hitRate)
					* Math.pow(damage(candidate) + 3.0 * candidate, 2.0)
				+ (T / otherCooldown) * otherRate * (1.0 - otherRate)
						* Math.pow(damage(otherFirePower) + 3.0 * otherFirePower, 2.0)
				+ 1e-9;
		double pWin = phi(meanDiff / Math.sqrt(varDiff));
		double myDamage = myDpt * T;
		double otherDamage = otherDpt * T;
		double points = myDamage + (pWin * (WIN_POINTS + KILL_BONUS * myDamage));
		double enemyPoints = otherDamage + ((1.0 - pWin) * (WIN_POINTS + KILL_BONUS * otherDamage));
		return points + enemyPoints > 1e-9 ? points / (points + enemyPoints) : 0.5;
	}

	static double phi(double x)
	{
		// Computes the normal CDF from a polynomial approximation of the error function at
		// |x|/sqrt(2), mirrored for negative x.
		double ax = Math.abs(x) / Math.sqrt(2.0);
		double t = 1.0 / (1.0 + 0.3275911 * ax);
		double y = 1.0 - (t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
				+ t * (-1.453152027 + t * 1.061405429))))) * Math.exp(-ax * ax);
		return x >= 0.0 ? 0.5 * (1.0 + y) : 0.5 * (1.0 - y);
	}
}
