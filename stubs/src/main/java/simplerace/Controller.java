// Stand-in for the simplerace game (the host), written for the Talveto controllers: what the host
// asks of a controller.
package simplerace;

public interface Controller {
    /** Called before each race. */
    void reset();

    /** Called on every step; returns an action code 0..8 (driving = code/3 - 1, steering = code%3 - 1). */
    int control(SensorModel sensorModel);
}
