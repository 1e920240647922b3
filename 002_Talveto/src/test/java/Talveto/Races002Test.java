/*
 * Smoke tests for 002_Talveto: each controller is raced once alone and once against
 * HeuristicSensibleController, and must take a waypoint both times.
 */
package Talveto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import simplerace.Controller;

/** One test a job of 002_Talveto, on this part's Controller_D and Controller_D1. */
class Races002Test {
    static void racesAloneAndAgainstTheOpponent(Controller controller) {
        // Each call gets a new random track and a reset controller, so the two races share no
        // state.
        assertTrue(RacesTest.waypoints(controller, false) > 0);
        assertTrue(RacesTest.waypoints(controller, true) > 0);
    }

    @Test
    void controllerD1Races() {
        racesAloneAndAgainstTheOpponent(new Controller_D1());
    }

    @Test
    void controllerD4Races() {
        racesAloneAndAgainstTheOpponent(new Controller_D4());
    }

    @Test
    void controllerD5Races() {
        racesAloneAndAgainstTheOpponent(new Controller_D5());
    }

    @Test
    void controllerD6Races() {
        racesAloneAndAgainstTheOpponent(new Controller_D6());
    }
}
