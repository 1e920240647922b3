/*
 * Pins the controllers' decision rules by putting a FixedSensorModel into hand-picked states. The
 * states cover which waypoint is chosen as destination, and when the critic's look-ahead gives way
 * to the heuristic, counted through getSimulation calls. They also cover the heuristic's reversing
 * codes, waiting near waypoint 1, and which critic D2 and D3 use for the opponent. The helpers
 * write the interpreted states and their metrics directly, so select_destination_WP runs without a
 * race.
 */
package Talveto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import simplerace.Controller;
import simplerace.Vector2d;

/** The rules the jobs of 001_Talveto rest on. */
class RulesTest {
    /** Reversing slowly, the next waypoint 40 units straight behind; an opponent far from it. */
    static FixedSensorModel nearWaypointBehind(boolean duo) {
        FixedSensorModel sensors = new FixedSensorModel();
        // The car sits at (200, 200) with heading 0 and velocity (-2, 0), so the waypoint lands at
        // (160, 200), straight behind it.
        sensors.reverse(2, 0);
        if (duo) {
            sensors.otherPosition = new Vector2d(350, 50);
        }
        return sensors;
    }

    static void metrics(Controller_D controller, FixedSensorModel sensors, double mine, double opponent) {
        // Both states are built from the same sensors, with false for this car and true for the
        // opponent; then only entry 0 of each m_metric_to_WP is overwritten.
        controller.m_state_mine = new Controller_D.interpreted_car_state_type(sensors, false);
        controller.m_state_opponent = new Controller_D.interpreted_car_state_type(sensors, true);
        controller.m_state_mine.m_metric_to_WP[0] = mine;
        controller.m_state_opponent.m_metric_to_WP[0] = opponent;
    }

    /** Waypoint 0 at (100, 300) and 1 at (300, 300); the opponent between them, facing waypoint 1. */
    static FixedSensorModel opponentBetweenTheWaypoints() {
        FixedSensorModel sensors = new FixedSensorModel();
        // nextNext keeps its default (300, 300), so the two waypoints lie 200 units apart on the
        // line y = 300.
        sensors.next = new Vector2d(100, 300);
        sensors.otherPosition = new Vector2d(200, 300);
        // Moving +x, the opponent rolls from (200, 300) toward waypoint 1.
        sensors.otherVelocity = new Vector2d(1, 0);
        // The car is about 255 units from waypoint 0 here.
        sensors.position = new Vector2d(50, 50);
        return sensors;
    }

    @Test
    void destinationIsWaypointOneOnlyWhenTheOpponentRatesBetterAndIsNotHeadedThere() {
        Controller_D1 controller = new Controller_D1();
        FixedSensorModel sensors = opponentBetweenTheWaypoints();
        metrics(controller, sensors, 0.2, 0.3);
        assertEquals(0, controller.select_destination_WP());
        // At 0.4 against the opponent's 0.3 the lower metric is the opponent's, and the expected
        // answer flips to waypoint 1.
        metrics(controller, sensors, 0.4, 0.3);
        assertEquals(1, controller.select_destination_WP());
        // With 101 steps since anyone took a waypoint, waypoint 0 is expected again for the same
        // metrics.
        controller.m_step_count_since_someone_took_a_WP = 101;
        assertEquals(0, controller.select_destination_WP());
        controller.m_step_count_since_someone_took_a_WP = 0;
        // Only the car's position changes, to 10 units from waypoint 0; the metrics stay 0.4
        // against 0.3.
        sensors.position = new Vector2d(110, 300);
        metrics(controller, sensors, 0.4, 0.3);
        assertEquals(0, controller.select_destination_WP());
    }

    @Test
    void criticGivesWayToTheHeuristicAfterThirtyIdleStepsNearTheWaypoint() {
        FixedSensorModel alone = nearWaypointBehind(false);
        FixedSensorModel duo = nearWaypointBehind(true);
        for (Controller controller : new Controller[] {new Controller_D1(), new Controller_R()}) {
            // criticSteps resets the controller on every call, so each count starts from a fresh
            // race state.
            assertEquals(30, alone.criticSteps(controller, 60));
            assertEquals(30, duo.criticSteps(controller, 60));
            // Rolling forward at 2 instead of backward, the heuristic is expected to drive from
            // the very first step.
            duo.velocity = new Vector2d(2, 0);
            assertEquals(0, duo.criticSteps(controller, 60));
            // The duo model is shared by both controllers in the loop, so the reversing velocity
            // must be restored for the next one.
            duo.velocity = new Vector2d(-2, 0);
        }
    }

    @Test
    void controllerSHandsOverToItsCriticWhileReversingNearAWaypointItStillClosesOn() {
        Controller_S controller = new Controller_S();
        FixedSensorModel sensors = nearWaypointBehind(false);
        int steps = sensors.criticSteps(controller, 100);
        assertTrue(steps > 0 && steps < 100, "critic steps: " + steps);
        // The waypoint is still straight behind, but now 500 units off.
        sensors.next = new Vector2d(-300, 200);
        assertEquals(0, sensors.criticSteps(controller, 100));
        // reverse puts the waypoint back 40 units behind, so the velocity set next is the only
        // thing that differs from the first case.
        sensors.reverse(2, 0);
        sensors.velocity = new Vector2d(2, 0);
        assertEquals(0, sensors.criticSteps(controller, 100));
    }

    @Test
    void heuristicReversesTowardTheWaypoint() {
        // Decoded as driving = code / 3 - 1 and steering = code % 3 - 1: 4 coasts straight, 1
        // reverses straight, 0 reverses with steering -1, and 6 pushes forward with steering -1.
        int[] expected = {4, 1, 0, 6, 6};
        assertArrayEquals(expected, FixedSensorModel.reversingCodes(new Controller_D1()));
        assertArrayEquals(expected, FixedSensorModel.reversingCodes(new Controller_R()));
        assertArrayEquals(expected, FixedSensorModel.reversingCodes(new Controller_S()));
    }

    /** Driving of the code for a car rolling forward 10 units short of waypoint 1. */
    static int drivingNearWaypointOne(Controller controller, Vector2d opponent) {
        FixedSensorModel sensors = new FixedSensorModel();
        // Waypoint 1 is the default nextNext at (300, 300), 10 units ahead of this position;
        // waypoint 0 is the default next at (100, 100).
        sensors.position = new Vector2d(290, 300);
        sensors.velocity = new Vector2d(1, 0);
        sensors.otherPosition = opponent;
        controller.reset();
        // Dividing by 3 drops the steering, which leaves the driving part: -1, 0 or +1.
        return controller.control(sensors) / 3 - 1;
    }

    @Test
    void waitsAtWaypointOneWhileAheadOfTheOpponent() {
        for (Controller controller : new Controller[] {new Controller_D1(), new Controller_R()}) {
            // An opponent at (150, 100), 50 units from waypoint 0, should make the car coast (0);
            // one at (390, 10), about 304 units from each waypoint, should make it push backward
            // (-1).
            assertEquals(0, drivingNearWaypointOne(controller, new Vector2d(150, 100)));
            assertEquals(-1, drivingNearWaypointOne(controller, new Vector2d(390, 10)));
        }
    }

    @Test
    void controllerD2UsesItsOwnCriticForAReversingOpponentAndGuessesByDistance() {
        Controller_D2 controller = new Controller_D2();
        FixedSensorModel sensors = opponentBetweenTheWaypoints();
        // With heading pi and velocity (1, 0) the opponent's speed is -1: it reverses toward
        // waypoint 1.
        sensors.otherOrientation = Math.PI;
        sensors.position = new Vector2d(110, 300);
        controller.reset();
        controller.control(sensors);
        assertSame(controller.m_critic_mine, controller.m_critic_opponent);
        assertTrue(controller.opponent_headed_to_WP1());
        // Now it rolls forward along heading pi toward waypoint 0, and its own critic is expected.
        sensors.otherVelocity = new Vector2d(-1, 0);
        controller.control(sensors);
        assertSame(controller.m_critic_the_opponent, controller.m_critic_opponent);
    }

    static FFNN.Layer[] distanceCritic(double weight) {
        // A single output, without tanh because the first flag is false, equal to weight times
        // input 1. Every other weight is 0, the last (bias) one included; the D3 test relies on
        // input 1 being the distance.
        return new FFNN.Layer[] {new FFNN.Layer(new double[][] {{0, weight, 0, 0, 0, 0, 0, 0}}, false, true)};
    }

    @Test
    void controllerD3VotesForTheCandidateThatRatedTheOpponentLowestUntilReset() {
        // Candidate 0 rates the opponent by +distance and candidate 1 by -distance; the first
        // control is expected to use candidate 0.
        Controller_D3 controller = new Controller_D3(distanceCritic(1), new FFNN.Layer[][] {distanceCritic(1), distanceCritic(-1)});
        FixedSensorModel sensors = opponentBetweenTheWaypoints();
        controller.reset();
        controller.control(sensors);
        double distance = controller.m_state_opponent.distance_to_WP(0);
        assertEquals(distance, controller.m_critic_opponent.metric(controller.m_state_opponent, 0), 1e-12);
        // Once the opponent takes a waypoint, the vote is expected to move to the candidate that
        // rates the same distance lower.
        sensors.otherPassed = true;
        controller.control(sensors);
        assertEquals(-distance, controller.m_critic_opponent.metric(controller.m_state_opponent, 0), 1e-12);
        sensors.otherPassed = false;
        // reset is expected to drop the vote, so that candidate 0 is used again.
        controller.reset();
        controller.control(sensors);
        assertEquals(distance, controller.m_critic_opponent.metric(controller.m_state_opponent, 0), 1e-12);
    }
}
