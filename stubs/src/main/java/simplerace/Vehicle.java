// Stand-in for the simplerace game (the host), written for the Talveto controllers: a vehicle's
// state, which the track's sensor models read.
package simplerace;

public abstract class Vehicle {
    Vector2d position = new Vector2d(0, 0);
    Vector2d velocity = new Vector2d(0, 0);
    double orientation;
    /** Change of orientation in the last step. */
    double angularVelocity;

    /** Moves the vehicle one step under an action code 0..8. */
    abstract void step(int action);

    abstract Vehicle copy();
}
