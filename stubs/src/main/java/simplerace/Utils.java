// Stand-in for the simplerace game (the host), written for the Talveto controllers.
package simplerace;

public final class Utils {
    private Utils() {
    }

    /** Wraps an angle into [-pi, pi]. */
    public static double correctAngle(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }
}
