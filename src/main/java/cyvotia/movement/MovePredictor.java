package cyvotia.movement;

/**
 * Step-by-step model of the way Robocode moves us: each turn caps at
 * 10 - 0.75|v| degrees, acceleration is 1/tick and braking 2/tick
 * (also when flipping direction), we drive backwards when the target
 * heading is more than 90° away, and walls zero velocity.
 */
public final class MovePredictor {

    private MovePredictor() {}

    public static final class State {
        public double x, y, heading, velocity;
        public long time;

        public State copy() {
            State s = new State();
            s.x = x; s.y = y; s.heading = heading; s.velocity = velocity;
            s.time = time;
            return s;
        }
    }

    /**
     * Advance one tick driving toward {@code desiredHeading} at {@code maxSpeed}
     * (absolute velocity cap, ≤ 8). Positions are clamped to the battlefield
     * inset by a margin; hitting a wall zeroes velocity like the engine does.
     */
    public static void step(State s, double desiredHeading, double maxSpeed,
                            double fieldW, double fieldH) {
        // Drive forward when the heading error is below 90°, otherwise back
        // up along the opposite heading.
        double fwdErr = normalRelativeAngle(
                desiredHeading - s.heading);
        int dir = 1;
        if (Math.abs(fwdErr) > Math.PI / 2) {
            fwdErr = normalRelativeAngle(fwdErr + Math.PI);
            dir = -1;
        }

        // Turn toward the heading we're driving at.
        double maxTurn = Math.toRadians(10 - 0.75 * Math.abs(s.velocity));
        double turn = Math.max(-maxTurn, Math.min(maxTurn, fwdErr));
        s.heading = normalRelativeAngle(s.heading + turn);

        // Accelerate toward target speed; braking is quicker than speeding up.
        double target = dir * Math.max(0, Math.min(8, maxSpeed));
        // Accel is 2 when reversing or slowing. For example, v = 6 with target -8 steps to 4.
        double accel = (s.velocity * target < 0
                || Math.abs(target) < Math.abs(s.velocity)) ? 2.0 : 1.0;
        if (s.velocity > target) s.velocity = Math.max(target, s.velocity - accel);
        else s.velocity = Math.min(target, s.velocity + accel);

        // Heading 0 points up the y axis, so x uses sin and y uses cos.
        double nx = s.x + Math.sin(s.heading) * s.velocity;
        double ny = s.y + Math.cos(s.heading) * s.velocity;
        double cx = Math.max(PreciseHit.HALF, Math.min(fieldW - PreciseHit.HALF, nx));
        double cy = Math.max(PreciseHit.HALF, Math.min(fieldH - PreciseHit.HALF, ny));
        if (cx != nx || cy != ny) s.velocity = 0; // wall hit
        s.x = cx; s.y = cy; s.time++;
    }

    public static double normalRelativeAngle(double a) {
        // Java's % keeps the sign of a, so the result is shifted into [-π, π).
        a = a % (2 * Math.PI);
        if (a >= Math.PI) a -= 2 * Math.PI;
        else if (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }
}
