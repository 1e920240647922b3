// Stand-in for the simplerace game (the host), written for the Talveto controllers.
package simplerace;

public interface Simulation {
    /** Moves both cars one step with their action codes; the second code is unused in a race alone. */
    void update(int firstAction, int secondAction);

    Track getTrack();
}
