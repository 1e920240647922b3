/*
 * Adds a fixed opponent critic, built from given layers or loaded with Easy.load from two XML
 * files, and used for every opponent score. It predicts the opponent going for waypoint 1 when the
 * opponent's bearing to it is smaller than to waypoint 0, flipped by π when the opponent moves
 * backwards, and this car is nearer waypoint 0.
 */
package Talveto;

import wox.serial.Easy;

public class Controller_D1 extends Controller_D
    {
    protected final critic_type m_critic_the_opponent;

    protected critic_type select_opponent_critic() { return m_critic_the_opponent; }
    protected boolean opponent_headed_to_WP1()
        {
        double opponent_angle_to_WP0 = m_state_opponent.m_relative_WP_positions[0].m_angle;
        double opponent_angle_to_WP1 = m_state_opponent.m_relative_WP_positions[1].m_angle;
        if (m_state_opponent.m_going_backwards)
            {
            opponent_angle_to_WP0 = normalize_angle(opponent_angle_to_WP0 + Math.PI);
            opponent_angle_to_WP1 = normalize_angle(opponent_angle_to_WP1 + Math.PI);
            };

        // Bearings of 0.2 to waypoint 1 and 1.0 to waypoint 0, with distances 0.3 for this car and
        // 0.4 for the opponent, give true.
        return Math.abs(opponent_angle_to_WP1) < Math.abs(opponent_angle_to_WP0) && m_state_mine.distance_to_WP(0) < m_state_opponent.distance_to_WP(0);
        }

    public Controller_D1(FFNN.Layer[] layers_critic_mine, FFNN.Layer[] layers_critic_opponent)
        {
        super(layers_critic_mine);
        m_critic_the_opponent = new critic_type(layers_critic_opponent);
        }

    public Controller_D1(String filename_mine, String filename_opponent)
        {this ((FFNN.Layer[])Easy.load(filename_mine), (FFNN.Layer[])Easy.load(filename_opponent));}

    /**
     * Loads both files from data_files under home_path().
     */
    public Controller_D1() //default
        {this(home_path() + "/data_files/agent50.xml", home_path() + "/data_files/SensibleController_VF.xml");}
    };
