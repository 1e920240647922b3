package Talveto;

import simplerace.BasicSimulator;
import simplerace.BasicTrack;
import simplerace.Car;
import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Track;
import simplerace.Utils;
import simplerace.Vector2d;

/**
 * A car in a set state for the rule tests. Each getSimulation() call, one per look-ahead of a
 * critic, is counted, so a step that made none was driven by the heuristic.
 */
class FixedSensorModel implements SensorModel {
    Vector2d position = new Vector2d(200, 200);
    Vector2d velocity = new Vector2d(0, 0);
    double orientation;
    /** null: no other car. */
    Vector2d otherPosition;
    Vector2d otherVelocity = new Vector2d(0, 0);
    double otherOrientation;
    boolean otherPassed;
    Vector2d next = new Vector2d(100, 100);
    Vector2d nextNext = new Vector2d(300, 300);
    int simulations;

    /** Resets the controller, then counts the leading steps (up to limit) that used the critic. */
    int criticSteps(Controller controller, int limit) {
        controller.reset();
        for (int step = 0; step < limit; step++) {
            int before = simulations;
            controller.control(this);
            if (simulations == before) {
                return step;
            }
        }
        return limit;
    }

    /**
     * Codes the heuristic gives a car reversing with its rear toward a waypoint 40 units off: too
     * fast, slow, cruising, badly aimed, and aimed 57 degrees off near the waypoint. Warms the
     * controller up first, so that the heuristic has taken over.
     */
    static int[] reversingCodes(Controller controller) {
        FixedSensorModel sensors = new FixedSensorModel();
        double[][] speedAndAngle = {{9.5, 0}, {2, 0}, {5, 0.2}, {5, 0.5}, {2, 1.0}};
        int[] codes = new int[speedAndAngle.length];
        sensors.reverse(2, 0);
        controller.reset();
        for (int step = 0; step < 60; step++) {
            controller.control(sensors);
        }
        for (int i = 0; i < codes.length; i++) {
            sensors.reverse(speedAndAngle[i][0], speedAndAngle[i][1]);
            int before = sensors.simulations;
            codes[i] = controller.control(sensors);
            if (sensors.simulations != before) {
                throw new AssertionError("the critic drove case " + i);
            }
        }
        return codes;
    }

    /** Heading 0, reversing at speed, the next waypoint 40 units off at angleFromRear. */
    void reverse(double speed, double angleFromRear) {
        orientation = 0;
        velocity = new Vector2d(-speed, 0);
        next = new Vector2d(position.x - 40 * Math.cos(angleFromRear), position.y - 40 * Math.sin(angleFromRear));
    }

    private Vector2d toNext() {
        Vector2d offset = next.copy();
        offset.subtract(position);
        return offset;
    }

    public Vector2d getPosition() { return position.copy(); }
    public Vector2d getVelocity() { return velocity.copy(); }
    public double getOrientation() { return orientation; }
    public double getAngularVelocity() { return 0; }
    public double getSpeed() { return velocity.x * Math.cos(orientation) + velocity.y * Math.sin(orientation); }
    public boolean justPassedAWaypoint() { return false; }
    public boolean otherVehicleIsPresent() { return otherPosition != null; }
    public Vector2d getOtherVehiclePosition() { return otherPosition.copy(); }
    public Vector2d getOtherVehicleVelocity() { return otherVelocity.copy(); }
    public double getOtherVehicleOrientation() { return otherOrientation; }
    public double getOtherVehicleAngularVelocity() { return 0; }
    public boolean otherVehicleJustPassedAWaypoint() { return otherPassed; }
    public Vector2d getNextWaypointPosition() { return next.copy(); }
    public Vector2d getNextNextWaypointPosition() { return nextNext.copy(); }
    public double getDistanceToNextWaypoint() { return toNext().mag() / (400 * Math.sqrt(2)); }
    public double getAngleToNextWaypoint() { return Utils.correctAngle(orientation - Math.atan2(toNext().y, toNext().x)); }

    /** A real race alone, enough for a critic to rate its look-ahead. */
    public Simulation getSimulation() {
        simulations++;
        Track track = new BasicTrack();
        Car car = new Car();
        track.setFirstVehicle(car, true);
        return new BasicSimulator(track, car, null);
    }
}
