/*
 * Checks MovePredictor's one-tick step against Robocode's movement rules: speeding up by 1,
 * braking by 2, a turn capped at 10 - 0.75·|velocity| degrees, reversing toward a goal behind, and
 * stopping at a wall. It also checks angle normalisation. States are built field by field with at,
 * and step changes them in place.
 */
package cyvotia.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovePredictorTest {
    static MovePredictor.State at(double x, double y, double heading, double velocity) {
        MovePredictor.State s = new MovePredictor.State();
        s.x = x;
        s.y = y;
        s.heading = heading;
        s.velocity = velocity;
        return s;
    }

    @Test
    void acceleratesByOneBrakesByTwoAndCapsTheTurn() {
        MovePredictor.State s = at(400, 300, 0, 0);
        // The goal is 1 rad away, but at velocity 0 the turn is capped at 10 degrees, and speed
        // rises by only 1.
        MovePredictor.step(s, 1.0, 8, 800, 600);
        assertEquals(Math.toRadians(10), s.heading, 1e-12);
        assertEquals(1, s.velocity);
        assertEquals(1, s.time);
        s = at(400, 300, 0, 6);
        // Still rolling forward at 6 while driving backwards, the robot brakes by 2 to 4 and moves
        // 4 px north along its unchanged heading.
        MovePredictor.step(s, Math.PI, 8, 800, 600); // behind us: drive backwards
        assertEquals(0, s.heading);
        assertEquals(4, s.velocity);
        assertEquals(304, s.y, 1e-12);
        MovePredictor.step(s, 0, 0, 800, 600);
        assertEquals(2, s.velocity);
    }

    @Test
    void aWallStopsTheRobotAtItsEdge() {
        // Moving west at 8 from x = 24 would end at 16, past the 18 px half-width margin, so x is
        // clamped to 18 and velocity drops to 0.
        MovePredictor.State s = at(24, 300, -Math.PI / 2, 8);
        MovePredictor.step(s, -Math.PI / 2, 8, 800, 600);
        assertEquals(18, s.x, 1e-12);
        assertEquals(0, s.velocity);
    }

    @Test
    void anglesNormaliseIntoMinusPiToPi() {
        assertEquals(-Math.PI / 2, MovePredictor.normalRelativeAngle(3 * Math.PI / 2), 1e-12);
        // π maps to -π, so the range is closed at -π and open at π.
        assertEquals(-Math.PI, MovePredictor.normalRelativeAngle(Math.PI), 1e-12);
        assertEquals(Math.PI / 2, MovePredictor.normalRelativeAngle(-3 * Math.PI / 2), 1e-12);
    }
}
