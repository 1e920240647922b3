// Stand-in for the simplerace game (the host), written for the Talveto controllers: a random
// sequence of waypoints in a 400 x 400 arena, which both cars chase together.
package simplerace;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BasicTrack extends Track {
    static final double WAYPOINT_RADIUS = 20;
    static final double MARGIN = 20;

    /** Laid out as far as the cars have looked; copies share the list and its source. */
    private final List<Vector2d> waypoints;
    private final Random random;
    private int next;
    private Vehicle first;
    private Vehicle second;
    private boolean firstPassed;
    private boolean secondPassed;
    private final SensorModel firstSensors = new View(true);
    private final SensorModel secondSensors = new View(false);

    public BasicTrack() {
        this(new ArrayList<>(), new Random());
    }

    private BasicTrack(List<Vector2d> waypoints, Random random) {
        this.waypoints = waypoints;
        this.random = random;
    }

    @Override
    public void setFirstVehicle(Vehicle vehicle, boolean atStart) {
        first = vehicle;
        if (atStart) {
            place(vehicle, -10);
        }
    }

    @Override
    public void setSecondVehicle(Vehicle vehicle, boolean atStart) {
        second = vehicle;
        if (atStart) {
            place(vehicle, 10);
        }
    }

    private static void place(Vehicle vehicle, double offset) {
        vehicle.position = new Vector2d(ARENA_SIZE / 2 + offset, ARENA_SIZE / 2);
        vehicle.velocity = new Vector2d(0, 0);
        vehicle.orientation = 0;
        vehicle.angularVelocity = 0;
    }

    @Override
    public SensorModel getFirstSensorModel() {
        return firstSensors;
    }

    @Override
    public SensorModel getSecondSensorModel() {
        return secondSensors;
    }

    @Override
    void takeWaypoints() {
        firstPassed = takes(first);
        secondPassed = second != null && takes(second);
    }

    private boolean takes(Vehicle vehicle) {
        if (toNextWaypoint(vehicle).mag() > WAYPOINT_RADIUS) {
            return false;
        }
        next++;
        return true;
    }

    private Vector2d toNextWaypoint(Vehicle vehicle) {
        Vector2d offset = waypoint(next).copy();
        offset.subtract(vehicle.position);
        return offset;
    }

    private Vector2d waypoint(int index) {
        while (waypoints.size() <= index) {
            waypoints.add(new Vector2d(MARGIN + random.nextDouble() * (ARENA_SIZE - 2 * MARGIN),
                    MARGIN + random.nextDouble() * (ARENA_SIZE - 2 * MARGIN)));
        }
        return waypoints.get(index);
    }

    /** The sensor model of the first or the second car. */
    private class View implements SensorModel {
        private final boolean firstCar;

        View(boolean firstCar) {
            this.firstCar = firstCar;
        }

        private Vehicle mine() {
            return firstCar ? first : second;
        }

        private Vehicle other() {
            return firstCar ? second : first;
        }

        public Vector2d getPosition() {
            return mine().position.copy();
        }

        public Vector2d getVelocity() {
            return mine().velocity.copy();
        }

        public double getOrientation() {
            return mine().orientation;
        }

        public double getAngularVelocity() {
            return mine().angularVelocity;
        }

        public double getSpeed() {
            Vehicle vehicle = mine();
            return vehicle.velocity.x * Math.cos(vehicle.orientation) + vehicle.velocity.y * Math.sin(vehicle.orientation);
        }

        public boolean justPassedAWaypoint() {
            return firstCar ? firstPassed : secondPassed;
        }

        public boolean otherVehicleIsPresent() {
            return other() != null;
        }

        public Vector2d getOtherVehiclePosition() {
            return other().position.copy();
        }

        public Vector2d getOtherVehicleVelocity() {
            return other().velocity.copy();
        }

        public double getOtherVehicleOrientation() {
            return other().orientation;
        }

        public double getOtherVehicleAngularVelocity() {
            return other().angularVelocity;
        }

        public boolean otherVehicleJustPassedAWaypoint() {
            return firstCar ? secondPassed : firstPassed;
        }

        public Vector2d getNextWaypointPosition() {
            return waypoint(next).copy();
        }

        public Vector2d getNextNextWaypointPosition() {
            return waypoint(next + 1).copy();
        }

        public double getDistanceToNextWaypoint() {
            return toNextWaypoint(mine()).mag() / DIAGONAL;
        }

        public double getAngleToNextWaypoint() {
            Vector2d offset = toNextWaypoint(mine());
            return Utils.correctAngle(mine().orientation - Math.atan2(offset.y, offset.x));
        }

        public Simulation getSimulation() {
            BasicTrack copy = new BasicTrack(waypoints, random);
            copy.next = next;
            copy.first = mine().copy();
            copy.second = other() == null ? null : other().copy();
            copy.firstPassed = justPassedAWaypoint();
            copy.secondPassed = otherVehicleJustPassedAWaypoint();
            return new BasicSimulator(copy, copy.first, copy.second);
        }
    }
}
