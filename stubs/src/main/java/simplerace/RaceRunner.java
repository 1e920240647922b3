// Stand-in for the simplerace game (the host), written for the Talveto controllers: does the host's
// part for a controller named by its class, alone or against HeuristicSensibleController.
package simplerace;

public class RaceRunner {
    static final int STEPS = 1000;

    /** Arguments: controller class name, solo or duo, number of races. */
    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length != 3 || !args[1].matches("solo|duo")) {
            System.err.println("usage: RaceRunner <controller class> solo|duo <races>");
            System.exit(2);
        }
        Controller controller;
        try {
            controller = (Controller) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println("Unknown controller class: " + args[0]);
            System.exit(1);
            return;
        }
        boolean duo = args[1].equals("duo");
        for (int race = 1; race <= Integer.parseInt(args[2]); race++) {
            int[] taken = race(controller, duo);
            System.out.println("race " + race + ": " + args[0] + " took " + taken[0] + " waypoints"
                    + (duo ? ", HeuristicSensibleController took " + taken[1] : ""));
        }
    }

    /** Resets the controller and runs one race on a new track; returns the waypoints each car took. */
    public static int[] race(Controller controller, boolean duo) {
        controller.reset();
        Track track = new BasicTrack();
        Vehicle first = new Car();
        track.setFirstVehicle(first, true);
        Vehicle second = null;
        Controller opponent = null;
        if (duo) {
            second = new Car();
            track.setSecondVehicle(second, true);
            opponent = new HeuristicSensibleController();
            opponent.reset();
        }
        Simulation simulation = new BasicSimulator(track, first, second);
        int[] taken = new int[2];
        for (int step = 0; step < STEPS; step++) {
            int firstAction = controller.control(track.getFirstSensorModel());
            simulation.update(firstAction, duo ? opponent.control(track.getSecondSensorModel()) : 4);
            if (track.getFirstSensorModel().justPassedAWaypoint()) {
                taken[0]++;
            }
            if (duo && track.getSecondSensorModel().justPassedAWaypoint()) {
                taken[1]++;
            }
        }
        return taken;
    }
}
