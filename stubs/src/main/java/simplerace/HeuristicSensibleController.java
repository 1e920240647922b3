// Stand-in for the simplerace game (the host), written for the Talveto controllers: the host's own
// plain opponent, which drives forward and steers toward the next waypoint.
package simplerace;

public class HeuristicSensibleController implements Controller {
    private static final double AIMED = 0.1;

    @Override
    public void reset() {
    }

    @Override
    public int control(SensorModel sensorModel) {
        double angle = sensorModel.getAngleToNextWaypoint();
        // rolling forward, steering -1 turns the heading the negative way, which lowers a positive angle
        int steering = Math.abs(angle) < AIMED ? 0 : (angle > 0 ? -1 : 1);
        int driving = 1;
        return 3 * (driving + 1) + steering + 1;
    }
}
