/*
 * Uses its own opponent critic file and never predicts the opponent heading for waypoint 1. Its
 * critic rule is Controller_D5's, but with a 40-step window after a waypoint instead of 30.
 */
package Talveto;

public class Controller_D6 extends Controller_D1
    {
    protected boolean opponent_headed_to_WP1() { return false; }
    protected boolean critic_usable_Duo()
        { 
        // While moving backwards at step 35 after a waypoint, the critic is still used whatever
        // the distance and deviation tests say.
        final int step_count_threshold = 40;
        final double min_allowed_distance_for_critic = 0.1; final double max_allowed_distance_for_critic = 0.85;

        double distance_to_WP0 = m_state_mine.distance_to_WP(0);

        boolean protect = !m_state_mine.m_going_backwards || m_step_count_since_someone_took_a_WP > step_count_threshold && ( (m_WP_index_destination == 0 && m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold) || (m_WP_index_destination == 0 && distance_to_WP0 > max_allowed_distance_for_critic) || m_state_mine.distance_to_WP(m_WP_index_destination) < min_allowed_distance_for_critic);

        return !protect;
        }

    public Controller_D6() //default
        {super(home_path() + "/data_files/agent50.xml", home_path() + "/data_files/D6_VF.xml");}
    };
