// Stand-in for the simplerace game (the host), written for the Talveto controllers: a live view of
// one car in a race. Distances are in arena units unless said otherwise; angles in radians.
package simplerace;

public interface SensorModel {
    Vector2d getPosition();
    Vector2d getVelocity();
    double getOrientation();
    /** Change of orientation in the last step. */
    double getAngularVelocity();
    /** Velocity along the heading; negative when reversing. */
    double getSpeed();
    /** True until the next update after this car took a waypoint. */
    boolean justPassedAWaypoint();

    /** False in a race alone; the other car's values are then not to be read. */
    boolean otherVehicleIsPresent();
    Vector2d getOtherVehiclePosition();
    Vector2d getOtherVehicleVelocity();
    double getOtherVehicleOrientation();
    double getOtherVehicleAngularVelocity();
    boolean otherVehicleJustPassedAWaypoint();

    Vector2d getNextWaypointPosition();
    Vector2d getNextNextWaypointPosition();
    /** Distance to the next waypoint divided by the arena's diagonal. */
    double getDistanceToNextWaypoint();
    /** Orientation minus the bearing of the next waypoint, wrapped into [-pi, pi]. */
    double getAngleToNextWaypoint();

    /** A new, independent copy of the race in which this car is the first car. */
    Simulation getSimulation();
}
