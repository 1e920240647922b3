/*
 * Races each controller through RaceRunner.race, which resets it and runs 1000 steps on a new
 * random track, alone or against HeuristicSensibleController. A race passes if the controller
 * takes at least one waypoint. The last two tests check that sertest's main finishes, and that the
 * layer file sertest saves loads back with the expected sizes and output.
 */
package Talveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simplerace.Controller;
import simplerace.RaceRunner;
import wox.serial.Easy;

/** One test a job of 001_Talveto: each controller made as the host makes it, from the shipped critics. */
class RacesTest {
    /** Races the controller as the host does; an action code outside 0..8 throws. */
    static int waypoints(Controller controller, boolean duo) {
        // Index 0 is this controller's count; index 1 holds the opponent's, and is filled only in
        // a duo race.
        return RaceRunner.race(controller, duo)[0];
    }

    @Test
    void controllerSRaces() {
        assertTrue(waypoints(new Controller_S(), false) > 0);
    }

    @Test
    void controllerRRacesAloneAndAgainstTheOpponent() {
        Controller_R controller = new Controller_R();
        assertTrue(waypoints(controller, false) > 0);
        assertTrue(waypoints(controller, true) > 0);
    }

    @Test
    void controllerD1RacesAndScoresTheOpponentWithItsOwnCritic() {
        Controller_D1 controller = new Controller_D1();
        assertTrue(waypoints(controller, false) > 0);
        assertTrue(waypoints(controller, true) > 0);
        // After a duo race m_critic_opponent must be the very object held in
        // m_critic_the_opponent, not merely an equal critic.
        assertSame(controller.m_critic_the_opponent, controller.m_critic_opponent);
    }

    @Test
    void controllerD2RacesAgainstTheOpponent() {
        assertTrue(waypoints(new Controller_D2(), true) > 0);
    }

    @Test
    void controllerD3RacesAgainstTheOpponent() {
        assertTrue(waypoints(new Controller_D3(), true) > 0);
    }

    @Test
    void sertestMainRunsThrough() {
        // Passes as long as main returns without throwing.
        sertest.main(new String[0]);
    }

    @Test
    void sertestLoadsBackWhatItSaved(@TempDir Path folder) {
        String file = folder.resolve("layers.xml").toString();
        sertest.save(file);
        FFNN.Layer[] layers = (FFNN.Layer[]) Easy.load(file);
        // A Random seeded with 300 is replayed here: its first draw is taken as the input count
        // and its second as the first layer's width, which is what the assertions below expect of
        // the saved layers.
        Random sizes = new Random(300);
        int inputs = sizes.nextInt(5);
        assertEquals(2, layers.length);
        assertEquals(sizes.nextInt(5), layers[0].output_count());
        assertEquals(1, layers[1].output_count());
        FFNN network = sertest.load(file);
        network.propagate(new double[inputs]);
        assertEquals(0.0, network.output_activations()[0]);
    }
}
