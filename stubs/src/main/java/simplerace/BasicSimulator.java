// Stand-in for the simplerace game (the host), written for the Talveto controllers.
package simplerace;

public class BasicSimulator implements Simulation {
    private final Track track;
    private final Vehicle first;
    private final Vehicle second;

    /** second is null in a race alone. */
    public BasicSimulator(Track track, Vehicle first, Vehicle second) {
        this.track = track;
        this.first = first;
        this.second = second;
    }

    @Override
    public void update(int firstAction, int secondAction) {
        first.step(firstAction);
        if (second != null) {
            second.step(secondAction);
        }
        track.takeWaypoints();
    }

    @Override
    public Track getTrack() {
        return track;
    }
}
