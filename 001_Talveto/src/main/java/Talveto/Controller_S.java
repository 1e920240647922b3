/*
 * Drives a simplerace car from its own readings only, choosing each step between a neural-network
 * critic and a hand-written heuristic. Each call builds an interpreted state from the waypoint
 * angle and distance, velocity and orientation, and feeds the distance into a deviation tracker.
 * The critic route advances the simulation one step for each of the nine action codes, with the
 * opponent at code 4, and keeps the code the network scores lowest. The heuristic maps the same
 * state straight to an action code.
 */
package Talveto;

import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Vector2d;

import wox.serial.Easy;


public class Controller_S implements Controller {

    // ------------------------------------------------------------ InterpretedState ---
    private static class InterpretedState{
        static final double s_velocity_scale_factor = 100.;
        double m_WP_angle;
        double m_WP_distance;
        double m_angular_velocity;
        boolean    m_going_backwards;
        double m_LE_slip_angle;
        double m_signed_velocity_magnitude;

        public InterpretedState(SensorModel sensor_model) {
            // The sign is flipped here, and the heuristic flips it back.
            m_WP_angle = -sensor_model.getAngleToNextWaypoint();
            m_WP_distance = sensor_model.getDistanceToNextWaypoint();
            m_angular_velocity = sensor_model.getAngularVelocity();

            final Vector2d velocity = sensor_model.getVelocity();
            final double velocity_magnitude = velocity.mag();
            // A speed of exactly 0 counts as going backwards, which critic_usable requires.
            m_going_backwards = sensor_model.getSpeed() <= 0;
            // This slip angle is not normalized; when going backwards it is shifted by pi to be
            // measured from the rear.
            m_LE_slip_angle =  Math.atan2(velocity.y,velocity.x) - sensor_model.getOrientation();
            if(m_going_backwards) {
                m_LE_slip_angle -= Math.PI;
            }
            // Negated when going backwards and scaled by 100; at zero speed this gives -0.0.
            m_signed_velocity_magnitude = velocity_magnitude;
            if(m_going_backwards) {
                m_signed_velocity_magnitude = -m_signed_velocity_magnitude;
            }
            m_signed_velocity_magnitude *= s_velocity_scale_factor;
        }

        /**
         * Writes seven values into the caller's array and returns 7; the array needs at least
         * seven slots.
         */
        public int build_observation_vector(double[] observation_vector) {
            //
            //  The Observation Vector: [ signed speed, distance, sin(WP_angle), cos(WP_angle), sin(slip), cos(slip), angular velocity ]
            //
            int element_index=0;
            observation_vector[element_index++] = m_signed_velocity_magnitude / s_diagonal;
            observation_vector[element_index++] = m_WP_distance;
            observation_vector[element_index++] = Math.sin(m_WP_angle);
            observation_vector[element_index++] = Math.cos(m_WP_angle);
            observation_vector[element_index++] = Math.sin(m_LE_slip_angle);
            observation_vector[element_index++] = Math.cos(m_LE_slip_angle);
            observation_vector[element_index++] = m_angular_velocity;
            return element_index;
        }
    }

    //
    //                                Action
    //
    // ------------------------------------------------------------------------------------ Action ---
    private static class Action {

        /**
         * Both default to 0, so an untouched Action encodes as code 4.
         */
        public int steering, driving;

        private static final int[][] s_action_code_matrix = {
                {6, 7, 8}
                ,{3, 4, 5}
                ,{0, 1, 2}
        };

        /**
         * Driving +1 with steering -1 gives row 0, column 0, code 6.
         */
        public int as_simplerace_action_code() { return s_action_code_matrix[1 - driving][1 + steering]; }
    }


    private static class HeuristicControler {

        // ------------------------------------------------------------- Parameters.

        final static double s_maximum_speed_back = 1.6;
        final static double s_steerable_speed_back = 0.6;

        final static double s_factor_backward = 1.0;

        final static double s_angle_limit_divider_backward = 10.;

        final static double s_speed_threshold_for_switch_back = 0.6;

        /**
         * Twenty track units in the s_diagonal scale, about 0.035.
         */
        static final double s_waypoint_radius = 20.0 / s_diagonal; // simplerace

        // ------------------------------------------------------------- Utils.

        private static int sign(double x) { return x>0 ? +1 : x!=0 ? -1 : 0; }

        // ------------------------------------------------------------- Controller

        public static int control(
            InterpretedState state
        ) {
            final double pi = Math.PI;

            final double distance = state.m_WP_distance;
            // At zero speed this is -0.0, and -0.0 >= 0 holds in Java, so a stopped car takes the
            // forward branch.
            double speed = state.m_signed_velocity_magnitude / s_diagonal;
            double angle = -state.m_WP_angle; // abs(angle) near 0 small cruise, near pi large.
            Action action = new Action();
            if(speed>=0) {
                action.driving = -1;
                action.steering = sign(angle);
            } else {
                // --- going backwards: work with the speed magnitude and the angle seen from the rear ---
                speed = -speed;
                // Folds the angle to the rear: 2.8 becomes about 0.34.
                angle = -(angle<0 ? angle + pi : angle - pi);

                final double angle_magnitude = Math.abs(angle);

                //---------------------------------------------------------------- braking
                if(speed > s_maximum_speed_back) {
                    // Above 1.6, driving is 0. Below 0.6 it is -1. In between, it is -1 only under
                    // pi/10 with the waypoint beyond one radius, otherwise +1.
                    action.driving = 0;
                } else if(speed < s_speed_threshold_for_switch_back) {
                    action.driving = -1;
                } else if(   angle_magnitude < pi/10.
                        && distance > s_waypoint_radius*s_factor_backward
                        ) {
                    // Low angle, no need to slow down.
                    action.driving = -1;
                } else {
                    action.driving= 1;
                }
                //---------------------------------------------------------------- steering
                if( angle_magnitude > pi/20. ) {
                    // Between 50 and 90 degrees, with the waypoint within 2.5 radii, driving is
                    // forced to +1.
                    if(  angle_magnitude < pi/2.
                            && angle_magnitude > pi*5./18.
                            && distance < s_waypoint_radius * 2.5*s_factor_backward )
                    {
                        action.driving = 1;
                    }
                    // Steers only beyond pi/20, with reversed sign.
                    action.steering = -sign(angle);
                } else {
                    action.steering = 0;
                }
            }
            return action.as_simplerace_action_code();
        }
    }



    // ------------------------------------------------------------------------------------------------ data
    //
    private FFNN m_FFNN_critic;

    //
    private InterpretedState m_interpreted_state_now;

    //                                  Global
    private final static double s_diagonal = 400.0 * Math.sqrt(2);

    private DeviationTracker m_deviation_tracker_for_distance;
    /**
     * Reset value for the tracker, far above the threshold.
     */
    private final static double s_deviation_initial = 10. ; // normalized units.
    /**
     * A deviation under 0.01 counts as the distance not changing, which hands control to the
     * heuristic.
     */
    private final static double s_deviation_threshold = 0.01 ; // normalized units.


    public void reset() {
        m_deviation_tracker_for_distance.reset(s_deviation_initial,0.);
    }



    private int action_code_from_critic(SensorModel sensor_model) {
        // Selection currently dictated by critic and critic only !
        //                                  Declarations
        int action_code_selected = -1;    // safety to prevent undefined result
        double metric_selected = Double.POSITIVE_INFINITY;        // Discriminant: the state with the lowest value is retained.
        // One buffer serves all nine trials, and each trial overwrites all seven slots before
        // propagating.
        double[] observation_vector=new double[7];

        // -------------------------------------------------------------------------------------------
        //                                   Action selection
        //   Selectionne une action a partir de l'etat present de la voiture.
        //   Critere de selection: minimise l'output du critic
        //

        final int opponent_straight_ahead_simplerace_action_code = 4;
        // Each trial asks the sensor model for its simulation and advances it with our code and
        // opponent code 4. The strict < keeps the lowest code on equal scores.
        for(int action_code_current=0; action_code_current<9; action_code_current++) {
            Simulation simulation_whatif = sensor_model.getSimulation();
            simulation_whatif.update(action_code_current, opponent_straight_ahead_simplerace_action_code);
            InterpretedState state_whatif = new InterpretedState(simulation_whatif.getTrack().getFirstSensorModel());
            state_whatif.build_observation_vector(observation_vector);
            m_FFNN_critic.propagate(observation_vector);
            double metric_current = m_FFNN_critic.output_activations()[0];
            if( metric_current < metric_selected ) {
                metric_selected  = metric_current;
                action_code_selected = action_code_current;
            }
        }

        return action_code_selected;
    }

    private int action_code_from_heuristic() {
        return HeuristicControler.control(m_interpreted_state_now);
    }


    /**
     * The critic runs only when the deviation is at least 0.01, the distance is at most 0.8 and
     * the car counts as going backwards; otherwise the heuristic drives.
     */
    private boolean critic_usable() {
        // Protected area concept: use the critic only while the distance to the waypoint keeps changing,
        // the waypoint is not too far away and the car counts as going backwards.
        return      m_deviation_tracker_for_distance.get_deviation() >= s_deviation_threshold
                        && m_interpreted_state_now.m_WP_distance <= 0.8
                && m_interpreted_state_now.m_going_backwards
        ;
    }

    /**
     * The state is rebuilt and tracked before critic_usable, which reads both, and the critic
     * route then simulates from the same sensor model.
     */
    public int control(SensorModel sensor_model) {
        // ----- Book Keeping ----
        m_interpreted_state_now = new InterpretedState(sensor_model);
        m_deviation_tracker_for_distance.track(m_interpreted_state_now.m_WP_distance);
        return critic_usable() ? action_code_from_critic(sensor_model) : action_code_from_heuristic();
    }

    /**
     * The tracker is created before reset, which uses it.
     */
    public Controller_S(FFNN.Layer[] layers_critic) {
        //
        m_FFNN_critic = new FFNN(layers_critic);
        m_deviation_tracker_for_distance = new DeviationTracker();
        reset();
    }

    private static String home_path() {
        String path;
        path = System.getenv("TALVETO");
        if(path == null) {
            path = "controllers/Talveto";
        }
        return path;
    }

    public Controller_S(String filename) {
        this(
                (FFNN.Layer[])Easy.load(filename)
        );
    }

    /**
     * Loads agent31.xml under home_path as the critic.
     */
    public Controller_S() {
        this(
            home_path() + "/data_files/agent31.xml"
        );
    }


}
