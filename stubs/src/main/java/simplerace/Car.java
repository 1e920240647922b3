// Stand-in for the simplerace game (the host), written for the Talveto controllers: plain car
// physics in a walled 400 x 400 arena, not the game's own.
package simplerace;

public class Car extends Vehicle {
    static final double ACCELERATION = 1.0;
    /** Share of the speed lost each step; speed tops out near ACCELERATION * (1 - DRAG) / DRAG, about 10. */
    static final double DRAG = 0.09;
    /** Share of the sideways velocity lost each step. */
    static final double GRIP = 0.8;
    static final double TURN_RATE = 0.1;

    /**
     * Driving +1 pushes along the heading, -1 against it, 0 coasts. Steering turns the heading as a
     * car's wheels do: rolling forward, +1 turns it the positive way and -1 the negative way;
     * rolling backward the other way round; at rest not at all. Both branches of the controllers'
     * heuristic rest on this: each turns the rear toward the waypoint.
     */
    @Override
    void step(int action) {
        if (action < 0 || action > 8) {
            throw new IllegalArgumentException("action code not in 0..8: " + action);
        }
        int driving = action / 3 - 1;
        int steering = action % 3 - 1;
        double before = orientation;
        double rolling = velocity.x * Math.cos(orientation) + velocity.y * Math.sin(orientation);
        orientation = Utils.correctAngle(orientation + steering * TURN_RATE * Math.signum(rolling));
        angularVelocity = Utils.correctAngle(orientation - before);
        double cos = Math.cos(orientation);
        double sin = Math.sin(orientation);
        double along = (velocity.x * cos + velocity.y * sin + driving * ACCELERATION) * (1 - DRAG);
        double across = (velocity.y * cos - velocity.x * sin) * (1 - GRIP);
        velocity = new Vector2d(along * cos - across * sin, along * sin + across * cos);
        position.x += velocity.x;
        position.y += velocity.y;
        if (position.x < 0 || position.x > Track.ARENA_SIZE) {
            position.x = Math.max(0, Math.min(Track.ARENA_SIZE, position.x));
            velocity.x = 0;
        }
        if (position.y < 0 || position.y > Track.ARENA_SIZE) {
            position.y = Math.max(0, Math.min(Track.ARENA_SIZE, position.y));
            velocity.y = 0;
        }
    }

    @Override
    Vehicle copy() {
        Car car = new Car();
        car.position = position.copy();
        car.velocity = velocity.copy();
        car.orientation = orientation;
        car.angularVelocity = angularVelocity;
        return car;
    }
}
