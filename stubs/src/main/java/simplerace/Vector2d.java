// Stand-in for the simplerace game (the host), written for the Talveto controllers.
package simplerace;

public class Vector2d {
    public double x;
    public double y;

    public Vector2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vector2d copy() {
        return new Vector2d(x, y);
    }

    /** Subtracts other from this vector, in place. */
    public void subtract(Vector2d other) {
        x -= other.x;
        y -= other.y;
    }

    public double mag() {
        return Math.hypot(x, y);
    }
}
