/*
 * Drives a simplerace car by choosing, each step, a destination waypoint and then an action,
 * either from a neural-network critic or from a hand-written heuristic. Sensor readings become
 * interpreted states for our car and, when present, the opponent: waypoint angles and normalized
 * distances, slip angle and signed speed. The critic route simulates each of the nine action codes
 * one step ahead, with the opponent held at code 4, and keeps the lowest-scoring one. A counter of
 * steps since any car took a waypoint and a deviation tracker on the distance to waypoint 0 decide
 * when the critic is switched off.
 */
package Talveto;

import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Utils;
import simplerace.Vector2d;

import wox.serial.Easy;

public class Controller_R implements Controller {

    public static double normalize_angle(double angle) { return Utils.correctAngle(angle); }

    //                       car_state_type and its utils
    //
    // --------------------------------------------------------------- car_state_type ---
    private static class car_state_type {
        /**
         * Waypoint as seen from one car: the angle is measured from the car's orientation and
         * normalized, and the distance is divided by s_diagonal, so a waypoint 400 units away
         * gives about 0.707.
         */
        public static class relative_WP_position_type {
            double m_angle;		// angle to waypoint
            double m_distance;
            relative_WP_position_type(car_state_type car_state,Vector2d WP_position) {
                Vector2d vector_to_WP = WP_position.copy();    // copy ONLY because we want to modify it.
                vector_to_WP.subtract(car_state.m_position);
                m_angle = Math.atan2(vector_to_WP.y, vector_to_WP.x) - car_state.m_orientation;
                m_angle = Controller_R.normalize_angle(m_angle);
                m_distance = vector_to_WP.mag() / s_diagonal;
            }
        };
        Vector2d m_position;
        Vector2d m_velocity;
        double m_orientation;
        double m_angular_velocity;
        /**
         * Index 0 is the next waypoint and index 1 the one after; for the other car, the same two
         * waypoints are measured from its own position and orientation.
         */
        relative_WP_position_type[] m_relative_WP_positions;
        static final int s_WP_count = 2;

        /**
         * The flag picks whose kinematics are read; the waypoint positions always come from the
         * sensor model's next and next-next waypoints.
         */
        car_state_type(SensorModel sensor_model,boolean for_other_car) {
            if(!for_other_car) {
                m_position =  sensor_model.getPosition();
                m_velocity = sensor_model.getVelocity();
                m_orientation = sensor_model.getOrientation();
                m_angular_velocity = sensor_model.getAngularVelocity();
            } else {
                m_position =  sensor_model.getOtherVehiclePosition();
                m_velocity = sensor_model.getOtherVehicleVelocity();
                m_orientation = sensor_model.getOtherVehicleOrientation();
                m_angular_velocity = sensor_model.getOtherVehicleAngularVelocity();
            }
            m_relative_WP_positions= new relative_WP_position_type[s_WP_count];
            m_relative_WP_positions[0] = new relative_WP_position_type(this,sensor_model.getNextWaypointPosition());
            m_relative_WP_positions[1] = new relative_WP_position_type(this,sensor_model.getNextNextWaypointPosition());
        }

        public double distance_to_WP(int WP_index_destination) { return m_relative_WP_positions[WP_index_destination].m_distance; }
        public double distance_to_WP() { return distance_to_WP(0); }
    }


    // ------------------------------------------------------------ interpreted_car_state_type ---
    private static class interpreted_car_state_type extends car_state_type{
        /**
         * The critic later divides the scaled speed by s_diagonal.
         */
        static final double s_velocity_scale_factor = 100.;
        boolean    m_going_backwards;
        double m_LE_slip_angle;
        double m_signed_velocity_magnitude;

        public interpreted_car_state_type(SensorModel sensor_model,boolean for_other_car) {
            super(sensor_model,for_other_car);
            final double velocity_magnitude = m_velocity.mag();
            final double angle_of_velocity= Math.atan2(m_velocity.y,m_velocity.x);
            // If the velocity heading is at least pi/2 off the facing, the car counts as going
            // backwards and the angle is shifted by pi to be measured from the rear. For example,
            // a heading of 3.0 with orientation 0 is backwards and becomes about -0.14.
            m_LE_slip_angle = Controller_R.normalize_angle(angle_of_velocity - m_orientation);
            m_going_backwards = Math.abs(m_LE_slip_angle) >= Math.PI/2.;
            if(m_going_backwards) {
                m_LE_slip_angle -= Math.PI;
            }
            // Negative when going backwards, then scaled by 100, so a magnitude of 2 backwards
            // gives -200.
            m_signed_velocity_magnitude = velocity_magnitude;
            if(m_going_backwards) {
                m_signed_velocity_magnitude = -m_signed_velocity_magnitude;
            }
            m_signed_velocity_magnitude *= s_velocity_scale_factor;
        }
    }

    //
    //                                Action
    //
    // ------------------------------------------------------------------------------------ Action ---
    private static class action_type {

        /**
         * Each field takes -1, 0 or +1.
         */
        public final int m_steering, m_driving;

        public action_type(int steering,int driving) {
            m_steering = steering;
            m_driving = driving;
        }

        public int steering() { return m_steering; }

        public int driving() { return m_driving; }

        /**
         * The row is 1 minus driving and the column is 1 plus steering, so driving -1 with
         * steering +1 gives row 2, column 2, code 2.
         */
        private static final int[][] s_simplerace_action_code_matrix = {
                {6, 7, 8}
                ,{3, 4, 5}
                ,{0, 1, 2}
        };

        /**
         * Builds the inverse of the code matrix. Codes 0, 3 and 6 steer -1, and codes 2, 5 and 8
         * steer +1. Codes 0 to 2 drive -1, codes 6 to 8 drive +1, and code 4 is steering 0,
         * driving 0.
         */
        private static action_type[] enumerate_actions() {
            final action_type[] action_array = new action_type[9];
            for(int action_code=0; action_code<9; action_code++) {
                int steering=0;
                switch(action_code) {
                    case 0: case 3: case 6: steering = -1; break;
                    case 2: case 5: case 8:  steering = +1; break;
                    default:                  steering =  0; break;
                }
                int driving=0;
                switch(action_code) {
                    case 0: case 1: case 2: driving = -1; break;
                    case 6: case 7: case 8: driving =  1; break;
                    default:                                  driving =  0; break;
                }
                action_array[action_code] = new action_type(steering, driving);
            }
            return action_array;
        }
        private static final action_type[] s_action_for_simplerace_action_code = enumerate_actions();

        public int simplerace_action_code() { return s_simplerace_action_code_matrix[1 - m_driving][1 + m_steering]; }

        /**
         * Codes outside 0 to 8 throw.
         */
        public static action_type from_simplerace_action_code(int action_code) { return s_action_for_simplerace_action_code[action_code]; }

    }


    //
    // -------------------------------------------------------------------------------------------------- whatif
    //
    private static class whatif_state_factory_type {
        private SensorModel m_source;
        /**
         * Advances the source's simulation one step with both codes and reads the first car's
         * sensor model from its track. set_source needs a non-null sensor model first, which
         * control supplies at the start of every step.
         */
        public SensorModel				whatif( int action_mine, int action_opponent) {
            final Simulation simulation_whatif = m_source.getSimulation();
            simulation_whatif.update(action_mine, action_opponent);
            return simulation_whatif.getTrack().getFirstSensorModel();
        }
        public void set_source(SensorModel s) {
            m_source = s;
        }
    }


    //
    // ---------------------------------------------------------------------- The Critic
    //
    private static class critic_type {
        private FFNN m_FFNN;
        private double[] m_observation_vector;
        final static int s_observation_vector_element_count = 7;

        /**
         * Fills the shared buffer and returns the count written, always 7.
         */
        private int build_observation_vector(interpreted_car_state_type state,int WP_index_destination) {
            final car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];
            //
            //  The Observation Vector: [ signed speed, distance, sin(WP_angle), cos(WP_angle), sin(slip), cos(slip), angular velocity ]
            //
            int element_index=0;
            // A speed magnitude of 1 forward becomes 100 / 565.69, about 0.177.
            m_observation_vector[element_index++] = state.m_signed_velocity_magnitude / s_diagonal;
            m_observation_vector[element_index++] = WP.m_distance;
            m_observation_vector[element_index++] = Math.sin(WP.m_angle);
            m_observation_vector[element_index++] = Math.cos(WP.m_angle);
            m_observation_vector[element_index++] = Math.sin(state.m_LE_slip_angle);
            m_observation_vector[element_index++] = Math.cos(state.m_LE_slip_angle);
            m_observation_vector[element_index++] = state.m_angular_velocity;
            return element_index;
        }

        /**
         * Lower is better: callers keep the action or destination with the smaller first output.
         * Each call overwrites the shared buffer.
         */
        public double metric(interpreted_car_state_type state,int WP_index_destination) {
            build_observation_vector(state,WP_index_destination);
            m_FFNN.propagate(m_observation_vector);
            return m_FFNN.output_activations()[0];
        }

        public critic_type(FFNN.Layer[] FFNN_layers) {
            m_FFNN = new FFNN(FFNN_layers);
            m_observation_vector = new double[s_observation_vector_element_count];
        }
    }


    //                            Controllers
    //
    // ------------------------------------------------------------------------ heuristic_controler_type ---
    //
    private static class heuristic_controler_type {

        // ------------------------------------------------------------- Parameters.

        final static double s_maximum_speed_back = 1.6;
        final static double s_steerable_speed_back = 0.6;

        final static double s_factor_backward = 1.0;

        final static double s_angle_limit_divider_backward = 10.;

        final static double s_speed_threshold_for_switch_back = 0.6;

        /**
         * Twenty track units in the normalized distance scale, about 0.035.
         */
        static final double s_waypoint_radius = 20.0 / s_diagonal; // simplerace

        // ------------------------------------------------------------- Utils.

        private static int sign(double x) { return x>0 ? +1 : x!=0 ? -1 : 0; }

        // ------------------------------------------------------------- Controller

        public static action_type control(
                interpreted_car_state_type state
                , int WP_index_destination
        ) {
            // A signed speed of at least 0 always gives driving -1 and steering by the sign of the
            // negated waypoint angle; the rules below apply only to negative speed.
            final double pi = Math.PI;

            final car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];
            final double distance = WP.m_distance;
            double angle = -WP.m_angle; // abs(angle) near 0 small cruise, near pi large.
            double speed = state.m_signed_velocity_magnitude / s_diagonal;
            int driving;
            final int steering;
            if(speed>=0) {
                driving = -1;
                steering = sign(angle);
            } else {
                // --- going backwards: work with the speed magnitude and the angle seen from the rear ---
                speed = -speed;
                // Folds the angle so it is measured from the rear: 2.8 becomes about 0.34, and
                // -2.8 about -0.34.
                angle = -(angle<0 ? angle + pi : angle - pi);

                final double angle_magnitude = Math.abs(angle);

                //---------------------------------------------------------------- braking
                if(speed > s_maximum_speed_back) {
                    // Above 1.6 (a raw speed magnitude near 9.05), driving is 0. Below 0.6 it is
                    // -1. In between, it is -1 only when the rear angle is under pi/10 and the
                    // waypoint is beyond one radius, otherwise +1.
                    driving = 0;
                } else if(speed < s_speed_threshold_for_switch_back) {
                    driving = -1;
                } else if(   angle_magnitude < pi/10.
                        && distance > s_waypoint_radius*s_factor_backward
                        ) {
                    // Low angle, no need to slow down.
                    driving = -1;
                } else {
                    driving= 1;
                }
                //---------------------------------------------------------------- steering
                if( angle_magnitude > pi/20. ) {
                    // Between 50 and 90 degrees off with the waypoint within 2.5 radii (about
                    // 0.088), driving is forced to +1 whatever the braking rule chose.
                    if(  angle_magnitude < pi/2.
                            && angle_magnitude > pi*5./18.
                            && distance < s_waypoint_radius * 2.5*s_factor_backward )
                    {
                        driving = 1;
                    }
                    // Steering is applied only beyond pi/20, with reversed sign; smaller angles
                    // steer 0.
                    steering = -sign(angle);
                } else {
                    steering = 0;
                }
            }
            return new action_type(steering,driving);
        }
    }



    // ------------------------------------------------------------------------------------------------ data
    //
    private critic_type m_critic_mine;
    /**
     * Used only to score the opponent toward waypoint 0 when picking the destination.
     */
    private critic_type m_critic_opponent;

    private interpreted_car_state_type m_state_mine;
    private interpreted_car_state_type m_state_opponent;
    /**
     * 0 for the next waypoint, 1 for the one after; control sets it every step before the
     * critic_usable checks read it.
     */
    int m_WP_index_destination;
    // One step outside of the controller
    //
    private whatif_state_factory_type m_whatif_state_factory;

    //                                  Global
    private final static double s_diagonal = 400.0 * Math.sqrt(2);

    // -------------------------------------------------------------------------- deviation tracking
    //
    private DeviationTracker m_deviation_tracker_for_distance;
    /**
     * Passed to the tracker on reset, far above the threshold.
     */
    private final static double s_deviation_initial = 10. ; // normalized units.
    /**
     * Below this deviation, the distance to waypoint 0 is treated as not changing.
     */
    private final static double s_deviation_threshold = 0.009 ; // normalized units.


    // -------------------------------------------------------------------------- Note taking ----
    private int m_step_count_since_someone_took_a_WP;

    // ------------------------------------------------------------------------------------------------------------------------------------------------------
    //                                                                      Functions
    // ------------------------------------------------------------------------------------------------------------------------------------------------------

    public void reset() {
        // The what-if source stays null until the next control call sets it.
        m_state_opponent = null;
        m_state_mine = null;
        m_whatif_state_factory.set_source(null);
        m_deviation_tracker_for_distance.reset(s_deviation_initial,0.);
        m_step_count_since_someone_took_a_WP = 0;
    }



    private action_type action_from_critic() {
        // Selection currently dictated by critic and critic only !
        //                                  Declarations
        int action_code_selected = -1;    // safety to prevent undefined result
        double metric_selected = Double.POSITIVE_INFINITY;        // Discriminant: the state with the lowest value is retained.

        // -------------------------------------------------------------------------------------------
        //                                   Action selection
        //   Selectionne une action a partir de l'etat present de la voiture.
        //   Critere de selection: minimise l'output du critic
        //

        final int opponent_straight_ahead_simplerace_action_code = 4;
        // Each trial steps from the current source with our code and opponent code 4, which is no
        // steering and no driving in the code table. The strict < keeps the lowest code among
        // equal scores.
        for( int action_code_current=0 ; action_code_current<9 ; action_code_current++) {
            final interpreted_car_state_type state_whatif = new interpreted_car_state_type(
                    m_whatif_state_factory.whatif(action_code_current, opponent_straight_ahead_simplerace_action_code)
                    ,false);
            double metric_current = m_critic_mine.metric(state_whatif, m_WP_index_destination);
            if( metric_current < metric_selected ) {
                metric_selected  = metric_current;
                action_code_selected = action_code_current;
            }
        }

        return  action_type.from_simplerace_action_code(action_code_selected);
    }

    private action_type action_from_heuristic() {
        return heuristic_controler_type.control(m_state_mine,m_WP_index_destination);
    }


    /**
     * The critic is switched off only after more than 30 steps without a waypoint taken, and then
     * only when the distance to waypoint 0 has stalled, exceeds 0.85 or is under 0.1. For example,
     * 31 steps in at distance 0.05, the heuristic drives.
     */
    private boolean critic_usable_Solo() {
        // Protected area concept: more than 30 steps after a waypoint was taken, switch off the critic
        // when the distance to the waypoint stops changing, or when the car is far from or very close to it.
        final double distance_to_WP0= m_state_mine.distance_to_WP(0);

        final boolean protect = m_step_count_since_someone_took_a_WP > 30
                && ( m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold
                || distance_to_WP0>0.85 || distance_to_WP0 < 0.1
        );
        return !protect;
    }

    private boolean critic_usable_Duo() {
        final double distance_to_WP0= m_state_mine.distance_to_WP(0);

        // Since && binds tighter than ||, this protects when not going backwards, or when more
        // than 30 steps have passed and [A], [B] or [C] holds. So the critic runs only while going
        // backwards. [A] and [B] count only when heading for waypoint 0, [C] always.
        final boolean protect = !m_state_mine.m_going_backwards
                || (m_step_count_since_someone_took_a_WP > 30)
                && ( (m_WP_index_destination == 0 && m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold )// [A] distance not changing
                || (m_WP_index_destination == 0 && distance_to_WP0>0.85) // [B] far away
                || distance_to_WP0 < 0.1) // [C] close to the waypoint
        ;
        return !protect;
    }

    /**
     * The what-if source is set first so every critic simulation this step starts from the current
     * sensor model.
     */
    public int control(SensorModel sensor_model) {
        // Objective: 1- determine the destination Waypoint
        //            2- choose between critic and heuristic, and get it done.
        //
        m_whatif_state_factory.set_source(sensor_model);
        // ----- Book Keeping ----
        if(sensor_model.justPassedAWaypoint() || sensor_model.otherVehicleJustPassedAWaypoint()) {
            // Either car taking a waypoint restarts the counter that gates the critic and the
            // destination choice.
            m_step_count_since_someone_took_a_WP = 0;
        } else {
            m_step_count_since_someone_took_a_WP = m_step_count_since_someone_took_a_WP +1;
        }


        m_state_mine = new interpreted_car_state_type(sensor_model,false);

        // Tracked every step on waypoint 0, even when heading for waypoint 1.
        m_deviation_tracker_for_distance.track(m_state_mine.distance_to_WP(0));
        // -------------------- Action Selection.
        action_type action_selected;

        if( !sensor_model.otherVehicleIsPresent() ) {
            m_WP_index_destination = 0;
            action_selected = critic_usable_Solo() ? action_from_critic() : action_from_heuristic();
        } else {
            m_state_opponent = new interpreted_car_state_type(sensor_model,true);

            double opponent_angle_to_WP0=
            m_state_opponent.m_relative_WP_positions[0].m_angle;
            double opponent_angle_to_WP1
                    = m_state_opponent.m_relative_WP_positions[1].m_angle;
            // angles relative to the opponent's direction of travel
            if(m_state_opponent.m_going_backwards) {
                // Adding pi makes the angles relative to the opponent's direction of travel rather
                // than its facing.
                opponent_angle_to_WP0 = normalize_angle(opponent_angle_to_WP0  + Math.PI);
                opponent_angle_to_WP1 = normalize_angle(opponent_angle_to_WP1+Math.PI);
            }
            // The opponent is assumed to head for waypoint 1 when that waypoint lies closer to its
            // direction of travel than waypoint 0 and we are nearer to waypoint 0.
            final boolean we_think_opponent_will_go_for_WP1 = Math.abs(opponent_angle_to_WP1) < Math.abs(opponent_angle_to_WP0)
                    && m_state_mine.distance_to_WP(0) < m_state_opponent.distance_to_WP(0);

            final double  metric_mine_to_WP0 = m_critic_mine.metric(m_state_mine,0);
            final double  metric_opponent_to_WP0 = m_critic_opponent.metric(m_state_opponent,0);
            // After more than 100 steps without a waypoint, aim at 0. Otherwise aim at 0 if our
            // critic scores us lower than the opponent, or the opponent seems bound for waypoint
            // 1, else aim at 1. For example, our 0.4 against the opponent's 0.3 gives 1.
            m_WP_index_destination = (
                    m_step_count_since_someone_took_a_WP > 100 ? 0
                                : metric_mine_to_WP0 < metric_opponent_to_WP0
                                || we_think_opponent_will_go_for_WP1 ? 0
                                    : 1
            );

            // This must follow the destination choice, since both the critic search and
            // critic_usable_Duo read m_WP_index_destination.
            action_selected = critic_usable_Duo() ? action_from_critic() : action_from_heuristic();


            if(m_WP_index_destination != 0) { // Target WP1

                double metric_mine_to_WP1 = m_critic_mine.metric(m_state_mine,1);
                // When our score toward waypoint 1 already beats the opponent's toward waypoint 0,
                // driving is set to 0 and the chosen steering is kept.
                if(metric_mine_to_WP1 < metric_opponent_to_WP0) {
                    // ahead of the opponent on WP1: stop driving and wait
                    action_selected = new action_type(action_selected.steering(),0);
                }

            }

        }
        return action_selected.simplerace_action_code();
    }

    /**
     * The factory and tracker must exist before reset, which uses both.
     */
    public Controller_R(FFNN.Layer[] layers_critic_mine,FFNN.Layer[] layers_critic_opponent) {
        m_whatif_state_factory = new whatif_state_factory_type();
        m_deviation_tracker_for_distance = new DeviationTracker();
        //
        m_critic_mine = new critic_type(layers_critic_mine);
        m_critic_opponent = new critic_type(layers_critic_opponent);
        reset();
    }

    private static String home_path() {
        String path;
        // Data files come from under TALVETO if it is set, otherwise from a path relative to the
        // working directory.
        path = System.getenv("TALVETO");
        if(path == null) {
            path = "controllers/Talveto";
        }
        return path;
    }

    public Controller_R(String filename_mine,String filename_opponent) {
        this(
                (FFNN.Layer[])Easy.load(filename_mine)
                ,(FFNN.Layer[])Easy.load(filename_opponent)
        );
    }

    /**
     * Our critic comes from agent50.xml and the opponent critic from SensibleController_VF.xml,
     * both under home_path.
     */
    public Controller_R() {
        this(
            home_path() + "/data_files/agent50.xml"
            ,home_path()  + "/data_files/SensibleController_VF.xml"
        );
    }


}
