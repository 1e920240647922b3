/*
 * Reuses the 001_Talveto scenarios to show where D4, D5 and D6 differ from D1. D4 follows the
 * ratings to waypoint 1 in a state where D1 declines, yet it keeps the idle-step limit. Near
 * waypoint 1, D5 and D6 hand over to the heuristic after 30 and 40 critic steps, while D1 keeps
 * its critic for all 60. D1's reversing codes and waiting rule are then rechecked.
 */
package Talveto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import simplerace.Vector2d;

/**
 * The rules the jobs of 002_Talveto rest on. The helpers come from 001_Talveto's tests; here they
 * reach this part's Controller_D, whose members bear the same names.
 */
class Rules002Test {
    @Test
    void destinationInD4IgnoresWhereTheOpponentHeadsButNotTheIdleSteps() {
        FixedSensorModel sensors = RulesTest.opponentBetweenTheWaypoints();
        // Next to waypoint 0 the ratings of 0.4 against 0.3 lead D1 to waypoint 0, while D4 is
        // expected to follow them to waypoint 1.
        sensors.position = new Vector2d(110, 300);
        Controller_D1 base = new Controller_D1();
        RulesTest.metrics(base, sensors, 0.4, 0.3);
        assertEquals(0, base.select_destination_WP());
        Controller_D4 controller = new Controller_D4();
        RulesTest.metrics(controller, sensors, 0.4, 0.3);
        assertEquals(1, controller.select_destination_WP());
        // D4 keeps the idle-step limit: after 101 steps without a waypoint taken, waypoint 0 comes
        // back.
        controller.m_step_count_since_someone_took_a_WP = 101;
        assertEquals(0, controller.select_destination_WP());
    }

    /** Reversing toward waypoint 1, 30 units behind; waypoint 0 is far, the opponent next to it. */
    static FixedSensorModel nearWaypointOneBehind() {
        FixedSensorModel sensors = new FixedSensorModel();
        sensors.reverse(2, 0);
        // reverse had put next 40 units behind; here nextNext takes the spot 30 units straight
        // behind, and waypoint 0 moves to (100, 380), about 206 units off.
        sensors.nextNext = new Vector2d(170, 200);
        sensors.next = new Vector2d(100, 380);
        // The opponent sits 10 units from waypoint 0.
        sensors.otherPosition = new Vector2d(110, 380);
        return sensors;
    }

    @Test
    void criticGivesWayAfterTheIdleStepsNearTheWaypoint() {
        FixedSensorModel nearWaypointZero = RulesTest.nearWaypointBehind(true);
        FixedSensorModel nearWaypointOne = nearWaypointOneBehind();
        assertEquals(30, RulesTest.nearWaypointBehind(false).criticSteps(new Controller_D1(), 60));
        assertEquals(30, nearWaypointZero.criticSteps(new Controller_D1(), 60));
        // D1 reaches the limit of 60 here, so it never hands over within the test's window.
        assertEquals(60, nearWaypointOne.criticSteps(new Controller_D1(), 60));
        assertEquals(30, nearWaypointOne.criticSteps(new Controller_D5(), 60));
        assertEquals(40, nearWaypointOne.criticSteps(new Controller_D6(), 60));
    }

    @Test
    void heuristicReversesTowardTheWaypoint() {
        assertArrayEquals(new int[] {4, 1, 0, 6, 6}, FixedSensorModel.reversingCodes(new Controller_D1()));
    }

    @Test
    void waitsAtWaypointOneWhileAheadOfTheOpponent() {
        assertEquals(0, RulesTest.drivingNearWaypointOne(new Controller_D1(), new Vector2d(150, 100)));
        assertEquals(-1, RulesTest.drivingNearWaypointOne(new Controller_D1(), new Vector2d(390, 10)));
    }
}
