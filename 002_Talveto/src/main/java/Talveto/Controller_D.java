/*
 * Drives a car toward two waypoints by choosing, on each step, one of nine steering/driving
 * combinations, taken either from a learned critic or from a hand-written heuristic. Each control
 * call records waypoint events and builds an interpreted state of this car, and of the opponent
 * when one is present. It also feeds this car's distance to the next waypoint into the deviation
 * tracker. The critic path tries all nine actions through the what-if factory and keeps the one
 * whose outcome scores lowest; the factory's source must be set to the current sensor model first.
 * With an opponent, critic scores for both cars choose the target waypoint, and subclass hooks
 * supply the opponent's critic and may replace the action or force its driving.
 */
package Talveto;

import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Utils;
import simplerace.Vector2d;

public abstract class Controller_D implements Controller
    {
    protected static double normalize_angle(double angle) { return Utils.correctAngle(angle); }

    /**
     * Snapshot of one car's position, velocity, heading and angular velocity, read for this car
     * or, when for_other_car is set, for the other vehicle, together with its bearing and distance
     * to the next two waypoints.
     */
    protected static class car_state_type
        {
        Vector2d m_position; Vector2d m_velocity; double m_orientation, m_angular_velocity; boolean m_at_WP;

        public static class relative_WP_position_type
            {
            Vector2d m_vector; double m_angle, m_distance;
            /**
             * The angle is the bearing to the waypoint minus the car's heading, normalized. The
             * distance is divided by s_diagonal (about 565.7), so a waypoint 282.8 units away
             * gives 0.5.
             */
            relative_WP_position_type(car_state_type car_state, Vector2d WP_position)
                {
                m_vector = WP_position.copy(); m_vector.subtract(car_state.m_position);
                m_angle = Math.atan2(m_vector.y, m_vector.x) - car_state.m_orientation; m_angle = normalize_angle(m_angle);
                m_distance = m_vector.mag() / s_diagonal;
                }
            };

        /**
         * Index 0 is the next waypoint and index 1 the one after it; every waypoint index in this
         * class follows that order.
         */
        relative_WP_position_type[] m_relative_WP_positions;
        static final int s_WP_count = 2;

        car_state_type(SensorModel sensor_model, boolean for_other_car)
            {
            if (for_other_car == false)
                {
                m_position = sensor_model.getPosition();
                m_velocity = sensor_model.getVelocity();
                m_orientation = sensor_model.getOrientation();
                m_angular_velocity = sensor_model.getAngularVelocity();
                m_at_WP = sensor_model.justPassedAWaypoint();
                }
            else    {
                m_position = sensor_model.getOtherVehiclePosition();
                m_velocity = sensor_model.getOtherVehicleVelocity();
                m_orientation = sensor_model.getOtherVehicleOrientation();
                m_angular_velocity = sensor_model.getOtherVehicleAngularVelocity();
                m_at_WP = sensor_model.otherVehicleJustPassedAWaypoint();
                };
            // Both snapshots take the same two waypoint getters, so the opponent's state is
            // measured against this car's next two waypoints.
            m_relative_WP_positions = new relative_WP_position_type[s_WP_count];
            m_relative_WP_positions[0] = new relative_WP_position_type(this, sensor_model.getNextWaypointPosition());
            m_relative_WP_positions[1] = new relative_WP_position_type(this, sensor_model.getNextNextWaypointPosition());
            }

        public double distance_to_WP(int WP_index_destination) { return m_relative_WP_positions[WP_index_destination].m_distance; }
        /**
         * With no argument the distance is to the next waypoint.
         */
        public double distance_to_WP() { return distance_to_WP(0); }
        };

    /**
     * Adds a slip angle, a backwards flag and a signed, scaled speed to the snapshot. The
     * per-waypoint critic scores start as NaN and are filled in only by control's opponent branch.
     */
    protected static class interpreted_car_state_type extends car_state_type
        {
        static final double s_velocity_scale_factor = 100.0;
        boolean m_going_backwards; double m_LE_slip_angle, m_signed_velocity_magnitude; final double[] m_metric_to_WP;

        public interpreted_car_state_type(SensorModel sensor_model, boolean for_other_car)
            {
            super(sensor_model, for_other_car);

            double velocity_magnitude = m_velocity.mag(), angle_of_velocity = Math.atan2(m_velocity.y, m_velocity.x);

            // Slip is the direction of the velocity minus the heading; at π/2 or more either way
            // the car counts as moving backwards.
            m_LE_slip_angle = normalize_angle(angle_of_velocity - m_orientation);
            m_going_backwards = (Math.abs(m_LE_slip_angle) >= (Math.PI / 2.0));

			// Taking off π measures the slip from the rear, so a raw slip of 3.0 marks the car as
			// backwards and becomes about -0.14.
			if (m_going_backwards) m_LE_slip_angle -= Math.PI;

            // A velocity of magnitude 0.02 gives 2.0 going forwards and -2.0 going backwards.
            m_signed_velocity_magnitude = ((m_going_backwards) ? -velocity_magnitude : velocity_magnitude) * s_velocity_scale_factor;

            m_metric_to_WP = new double[s_WP_count];
            // NaN marks a score not yet computed; every < comparison against NaN is false.
            for (int i = 0; i < s_WP_count; i++) m_metric_to_WP[i] = Double.NaN;
            };
        };

    /**
     * One action as a steering sign and a driving sign, each -1, 0 or +1, convertible to and from
     * the simulator's action codes 0 to 8.
     */
    protected static class action_type
        {
        public final int m_steering, m_driving;
        public action_type(int steering, int driving) { m_steering = steering; m_driving = driving; }
        public int steering() { return m_steering; }
        public int driving() { return m_driving; }

        /**
         * The row is 1 - driving and the column is 1 + steering. Driving +1 gives codes 6 to 8,
         * driving 0 gives 3 to 5 and driving -1 gives 0 to 2, with steering -1, 0, +1 from left to
         * right.
         */
        private static final int[][] s_simplerace_action_code_matrix =
                                {
                                {6, 7, 8},
                                {3, 4, 5},
                                {0, 1, 2}
                                };

        private static action_type[] enumerate_actions()
            {
            final int action_count = 9; action_type[] action_array = new action_type[action_count];
            for (int action_code = 0; action_code < action_count; action_code++)
                {
                // Inverts the matrix: code 5 is at least 3 but below 6, so driving is 0, and it is
                // in the +1 steering group. Encoding that action again reads matrix[1][2], which
                // is 5.
                final int driving = (action_code >= 6) ? 1 : (action_code >= 3) ? 0 : -1;
                final int steering = (action_code == 6 || action_code == 3 || action_code == 0) ? -1 : (action_code == 8 || action_code == 5 || action_code == 2) ? +1 : 0;
                action_array[action_code] = new action_type(steering, driving);
                };

            return action_array;
            }

        /**
         * Built once when the class loads, so from_simplerace_action_code hands out shared
         * instances and throws for codes outside 0 to 8.
         */
        private static final action_type[] s_action_for_simplerace_action_code = enumerate_actions();

        /**
         * A steering or driving value outside -1 to +1 indexes past the matrix and throws.
         */
        public int simplerace_action_code() { return s_simplerace_action_code_matrix[1 - m_driving][1 + m_steering]; }
        public static action_type from_simplerace_action_code(int action_code) { return s_action_for_simplerace_action_code[action_code]; }
        };

    private static class whatif_state_factory_type
        {
        private SensorModel m_source;

        /**
         * Updates the simulation obtained from the current source with both action codes and
         * returns its track's first sensor model as the look-ahead state. set_source must first
         * have been given a non-null model.
         */
        public SensorModel whatif(int action_mine, int action_opponent)
            {
            Simulation simulation_whatif = m_source.getSimulation();
            simulation_whatif.update(action_mine, action_opponent);
            return simulation_whatif.getTrack().getFirstSensorModel();
            }

        public void set_source(SensorModel source) 
            { 
            m_source = source;
            }
        };
    private whatif_state_factory_type m_whatif_state_factory = new whatif_state_factory_type();

    /**
     * Fallback rule. While the signed speed is zero or positive it always outputs driving -1 and
     * steers by the sign of the negated bearing; the backwards case follows the thresholds below.
     */
    private static class heuristic_controler_type
        {
        static final double s_maximum_speed_back = 2.0 * 0.80;
        static final double s_steerable_speed_back = 0.6;
        static final double s_factor_backward = 1.0;

        static final double s_angle_limit_divider_backward = 10.0;

        static final double s_speed_threshold_for_switch_back = 0.6;

        /**
         * Twenty units as a fraction of s_diagonal, about 0.035.
         */
        static final double s_waypoint_radius = 20.0 / s_diagonal;

        /**
         * Positive input gives 1 and zero gives 0 (including -0.0). A negative input gives -1, and
         * so does NaN, because NaN != 0.0 is true.
         */
        private static int sign(double x) { return (x > 0.0) ? 1 : (x != 0.0) ? -1 : 0; }

        public static action_type control(interpreted_car_state_type state, int WP_index_destination)
            {
            car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];
            double distance = WP.m_distance, angle = -WP.m_angle;
            // Uses the same units as the critic's first input.
            double speed = state.m_signed_velocity_magnitude / s_diagonal;
            int driving, steering;
            if (speed >= 0.0)
                {
                driving = -1; steering = sign(angle);
                }
            else    {
                // going backwards: measure the angle from the rear of the car
                speed = -speed; angle = -((angle < 0.0) ? angle + Math.PI : angle - Math.PI);
                // For example, WP.m_angle = -2.8 first becomes 2.8, is shifted to about -0.34 and
                // negated to 0.34. That lies above 0.05π (about 0.157) but below 0.1π (about
                // 0.314).
                double angle_magnitude = Math.abs(angle), angle_threshold = Math.PI * 0.1;

                // Checked in order: above 1.6 gives 0 and below 0.6 gives -1. In between, the
                // result is -1 only when the rear lies within 0.1π of the waypoint and the
                // waypoint is farther than one radius; otherwise it is +1.
                driving = (speed > s_maximum_speed_back) ? 0 : (speed < s_speed_threshold_for_switch_back) ? -1 : (angle_magnitude < angle_threshold && distance > s_waypoint_radius * s_factor_backward) ? -1 : 1;
                if (angle_magnitude > angle_threshold * 0.5)
                    {
                    double drift_angle = 0.5 * Math.PI, nearness = s_waypoint_radius * 2.5 * s_factor_backward;
                    // Between 5π/18 and π/2 off, and within 2.5 radii (about 0.088), driving
                    // becomes +1 whatever the speed rule chose.
                    if (angle_magnitude < drift_angle && angle_magnitude > Math.PI * 5 / 18 && distance < nearness) driving = 1; 

                    // Within 0.05π there is no steering; beyond it the steering sign is opposite
                    // to the rear-based angle.
                    steering = -sign(angle);
                    }
                else steering = 0;
                };

            return new action_type(steering, driving);
            }
        };

    /**
     * All distances and speeds given to the critic and the heuristic are divided by this value,
     * which is about 565.7.
     */
    protected static final double s_diagonal = 400.0 * Math.sqrt(2.0);

    /**
     * Scores a car state against one waypoint with a feed-forward network. action_from_critic and
     * select_destination_WP both treat a lower score as better.
     */
    protected static class critic_type
        {
        private FFNN m_FFNN; private double[] m_observation_vector;
        static final int s_observation_vector_element_count = 7;

        /**
         * Fills the shared buffer in a fixed order, which must match the input order the network
         * layers expect. Angles enter as sine and cosine, so the inputs stay continuous where an
         * angle wraps. The returned count, 7, equals the buffer length.
         */
        private int build_observation_vector(interpreted_car_state_type state, int WP_index_destination)
            {
            car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];

            int element_index = 0;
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
         * The buffer is overwritten on every call, and the result is output neuron 0.
         */
        public double metric(interpreted_car_state_type state, int WP_index_destination)
            {
            build_observation_vector(state, WP_index_destination);
            m_FFNN.propagate(m_observation_vector);
            return m_FFNN.output_activations()[0];
            }

        public critic_type(FFNN.Layer[] FFNN_layers)
            { 
            m_FFNN = new FFNN(FFNN_layers); 
            m_observation_vector = new double[s_observation_vector_element_count]; 
            }
        };

    /**
     * The count of steps since someone took a waypoint goes back to zero when either car passes
     * one.
     */
    protected int m_WP_count_mine, m_WP_count_opponent, m_step_count_since_someone_took_a_WP, m_step_count_since_episode_start;
    protected interpreted_car_state_type m_state_mine, m_state_opponent;
    protected critic_type m_critic_mine, m_critic_opponent;
    protected int m_WP_index_destination;

    /**
     * Fed this car's distance to waypoint 0 on every step. A deviation below s_deviation_threshold
     * is one of the conditions that hand control to the heuristic.
     */
    protected DeviationTracker m_deviation_tracker_for_distance = new DeviationTracker();
    protected static final double s_deviation_initial = 10.0;
    protected static final double s_deviation_threshold = 0.009;

    /**
     * Because the what-if source is nulled, control must run before any look-ahead. The tracker
     * restarts at s_deviation_initial.
     */
    public void reset() 
        { 
        m_WP_count_opponent = 0; m_WP_count_mine = 0; 
        m_step_count_since_someone_took_a_WP = 0;
        m_step_count_since_episode_start = 0;
        m_state_opponent = null; m_state_mine = null; 
        m_whatif_state_factory.set_source(null); 
        m_deviation_tracker_for_distance.reset(s_deviation_initial, 0.0);
        }

    /**
     * Called on every step that has an opponent, to score the opponent's state.
     */
    abstract protected critic_type select_opponent_critic();
    /**
     * A true result forces the destination to waypoint 0.
     */
    abstract protected boolean opponent_headed_to_WP1();
    protected boolean stall() { return false; }
    /**
     * A non-null result replaces the critic or heuristic choice, but the hold and stall rules in
     * control still apply to it.
     */
    protected action_type action_override() { return null; }

    /**
     * For 30 steps after any waypoint is taken, the critic is always used. After that the
     * heuristic takes over when the tracked deviation is below 0.009 or waypoint 0 is nearer than
     * 0.1 or farther than 0.85. For example, step 31 at distance 0.05 uses the heuristic.
     */
    protected boolean critic_usable_Solo()
        { 
        final int step_count_threshold = 30;

        final double min_allowed_distance_for_critic = 0.1;     final double max_allowed_distance_for_critic = 0.85;

        double distance_to_WP0 = m_state_mine.distance_to_WP(0);
        boolean protect =  m_step_count_since_someone_took_a_WP > step_count_threshold && (m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold || distance_to_WP0 > max_allowed_distance_for_critic || distance_to_WP0 < min_allowed_distance_for_critic);
        return !protect;
        }

    protected boolean critic_usable_Duo()
        { 
        final int step_count_threshold = 30;

        final double min_allowed_distance_for_critic = 0.1; final double max_allowed_distance_for_critic = 0.85;

        double distance_to_WP0 = m_state_mine.distance_to_WP(0);

        // Because && binds tighter than ||, the critic is used only while this car goes backwards.
        // Then the 30-step rule applies, but the deviation and far-distance tests count only when
        // heading to waypoint 0, while the near test always measures waypoint 0.
        boolean protect = !m_state_mine.m_going_backwards || m_step_count_since_someone_took_a_WP > step_count_threshold && ( (m_WP_index_destination == 0 && m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold) || (m_WP_index_destination == 0 && distance_to_WP0 > max_allowed_distance_for_critic) || distance_to_WP0 < min_allowed_distance_for_critic);

        return !protect;
        }

    private action_type action_from_critic()
        {
        // try every own action against a neutral opponent action and keep the one the critic rates lowest
        int action_code_selected = -1; double metric_selected = Double.POSITIVE_INFINITY;
        // Code 4 decodes to steering 0 and driving 0.
        final int action_count = 9; final int opponent_action_code = 4;
        for (int action_code_current = 0; action_code_current < action_count; action_code_current++)
            {
            interpreted_car_state_type state_whatif = new interpreted_car_state_type(m_whatif_state_factory.whatif(action_code_current, opponent_action_code), false);
            double metric_current = m_critic_mine.metric(state_whatif, m_WP_index_destination);
            // The strict < keeps the lowest code on ties.
            if (metric_current < metric_selected)
                { metric_selected = metric_current; action_code_selected = action_code_current; }
            };

        return action_type.from_simplerace_action_code(action_code_selected);
        }

    private action_type action_from_heuristic()
        {
        return heuristic_controler_type.control(m_state_mine, m_WP_index_destination);
        }

    /**
     * Needs m_state_opponent and both index-0 scores, so only control's opponent branch calls it.
     * After more than 100 steps without a waypoint it returns 0. Otherwise, with this car at 0.4,
     * the opponent at 0.3 and the hook false, it returns 1.
     */
    protected int select_destination_WP()
        {
        return 
        (m_step_count_since_someone_took_a_WP > 100) ? 0 :
        (m_state_mine.m_metric_to_WP[0] < m_state_opponent.m_metric_to_WP[0] || opponent_headed_to_WP1()) ? 0 : 1;
        }

    public int control(SensorModel sensor_model)
        {
        // Has to come before any look-ahead made in this step.
        m_whatif_state_factory.set_source(sensor_model);

        m_step_count_since_episode_start++; m_step_count_since_someone_took_a_WP++;
        // The two checks are independent, so if both cars pass a waypoint in one step, both
        // counters go up.
        if (sensor_model.justPassedAWaypoint()) { m_WP_count_mine++; m_step_count_since_someone_took_a_WP = 0; };
        if (sensor_model.otherVehicleJustPassedAWaypoint()) { m_WP_count_opponent++; m_step_count_since_someone_took_a_WP = 0; };

        action_type action_selected;
        m_state_mine = new interpreted_car_state_type(sensor_model, false);
        // Tracked on every step, with or without an opponent.
        m_deviation_tracker_for_distance.track(m_state_mine.distance_to_WP(0));
        if (!sensor_model.otherVehicleIsPresent())
            {
            m_WP_index_destination = 0;
            action_selected =
                (critic_usable_Solo()) ?
                action_from_critic() :
                action_from_heuristic();
            }
        else    {
            m_state_opponent = new interpreted_car_state_type(sensor_model, true);
            m_critic_opponent = select_opponent_critic();

            // Only index 0 is filled for the opponent, and it is scored with the opponent critic
            // chosen above.
            m_state_mine.m_metric_to_WP[0] = m_critic_mine.metric(m_state_mine, 0);
            m_state_mine.m_metric_to_WP[1] = m_critic_mine.metric(m_state_mine, 1);
            m_state_opponent.m_metric_to_WP[0] = m_critic_opponent.metric(m_state_opponent, 0);
            m_WP_index_destination = select_destination_WP();

            action_selected = action_override();
            if (action_selected == null)
                action_selected = (critic_usable_Duo()) ?
                        action_from_critic() :
                        action_from_heuristic();

            // When aiming at waypoint 1 while this car's score there is below the opponent's score
            // for waypoint 0, driving is set to 0 and steering is kept.
            if (m_WP_index_destination != 0 && m_state_mine.m_metric_to_WP[1] < m_state_opponent.m_metric_to_WP[0])
                action_selected = new action_type(action_selected.steering(), 0);

            // Forces driving to +1 if this car goes backwards and to -1 otherwise.
            if (stall()) action_selected = new action_type(action_selected.steering(), m_state_mine.m_going_backwards ? 1 : -1);
            };

        return action_selected.simplerace_action_code();
        }

    /**
     * The opponent critic is not built here; subclasses supply it through select_opponent_critic.
     */
    public Controller_D(FFNN.Layer[] layers_critic_mine)
        {
        m_critic_mine = new critic_type(layers_critic_mine);
        }

    /**
     * Uses the TALVETO environment variable if set, else a path relative to the working directory.
     */
    protected static String home_path()
        {
        String path_from_environment = System.getenv("TALVETO");
        String path_hardcoded_for_netbeans = "controllers/Talveto";
        return (path_from_environment == null) ? path_hardcoded_for_netbeans : path_from_environment;
        }
    };
