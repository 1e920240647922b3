// Stand-in for the simplerace game (the host), written for the Talveto controllers: the arena, its
// waypoints and the cars on it.
package simplerace;

public abstract class Track {
    static final double ARENA_SIZE = 400;
    static final double DIAGONAL = ARENA_SIZE * Math.sqrt(2);

    /** When atStart is true the vehicle is put at its start position, at rest. */
    public abstract void setFirstVehicle(Vehicle vehicle, boolean atStart);

    public abstract void setSecondVehicle(Vehicle vehicle, boolean atStart);

    public abstract SensorModel getFirstSensorModel();

    public abstract SensorModel getSecondSensorModel();

    /** Called by the simulator after the cars moved: a car near enough takes the next waypoint. */
    abstract void takeWaypoints();
}
