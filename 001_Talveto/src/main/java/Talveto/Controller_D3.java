/*
 * Picks which of several candidate opponent critics best explains the opponent's driving, and
 * returns that critic each step. Whenever the opponent reaches a waypoint, every candidate scores
 * the opponent's previous-step state against waypoint 0. The candidate with the lowest score gets
 * one vote, and the candidate with the most votes becomes current. The previous opponent state is
 * kept between calls, and reset clears it along with the votes.
 */
package Talveto;

import wox.serial.Easy;

public class Controller_D3 extends Controller_D {

	// Duo
	private critic_type[] m_critic_per_opponent;
	/**
	 * Index of the candidate with the most votes so far; starts at 0.
	 */
	private int m_opponent_index_current;
	private final int s_opponent_index_initial = 0;
	// opponent tracking
	private interpreted_car_state_type m_state_opponent_last_step; // model building for the driver
	private double[] m_metric_to_WP0_per_opponent; // used inside opponent select
	private int[] m_attributed_WP_count_per_opponent; // used inside opponent select

	/**
	 * Ties keep the earliest index.
	 */
	private static int argmin(double[] v) {
		int index_min= 0;
		double v_min = v[index_min];
		for(int index=1; index<v.length; index++) {
			if(v[index] < v_min) {
				v_min = v[index];
				index_min = index;
			}
		}
		return index_min;
	}

	/**
	 * Strict comparison keeps the earliest index on ties, so votes [2, 2] keep candidate 0 and
	 * only [2, 3] switch to 1.
	 */
	private static int argmax(int[] v) {
		int index_max= 0;
		int v_max = v[index_max];
		for(int index=1; index<v.length; index++) {
			if(v_max < v[index]) {
				v_max = v[index];
				index_max = index;
			}
		}
		return index_max;
	}


	/**
	 * The vote scores the state stored by the previous call; while the opponent is going
	 * backwards, m_critic_mine is returned instead of any candidate.
	 */
	@Override
	protected critic_type select_opponent_critic() {
		if(m_state_opponent.m_at_WP && m_state_opponent_last_step != null) {
			// Is hard to observe opponents with the sensormodel. So we are estimating them by observation:
			// the waypoint is attributed to the candidate critic that rated the previous step best.
			for(int opponent_index=0; opponent_index<m_metric_to_WP0_per_opponent.length; opponent_index++) {
				m_metric_to_WP0_per_opponent[opponent_index] = m_critic_per_opponent[opponent_index].metric(m_state_opponent_last_step, 0);
			}
			m_attributed_WP_count_per_opponent[argmin(m_metric_to_WP0_per_opponent)]++;
			m_opponent_index_current = argmax(m_attributed_WP_count_per_opponent);
		}
		m_state_opponent_last_step = m_state_opponent;
		return m_state_opponent.m_going_backwards? m_critic_mine : m_critic_per_opponent[m_opponent_index_current];
	}

	// ===========================   Interface   =============================

	@Override
	protected boolean opponent_headed_to_WP1() {
		return (m_state_mine.distance_to_WP(0) < m_state_opponent.distance_to_WP(0));
	}

	/**
	 * Returns one layer array per file name, in the same order, so candidate indices follow the
	 * file-name order.
	 */
	private static FFNN.Layer[][] load_multiple_critics(String[] filenames) {
		FFNN.Layer[][] returned_array = new FFNN.Layer[filenames.length][];
		for(int index=0; index<filenames.length; index++) {
			returned_array[index] = (FFNN.Layer[])Easy.load(filenames[index]);
		}
		return returned_array;
	}

	// -------------------------------------------------------------------------- Construction ---


	@Override
	public void reset() {
		super.reset();
		for(int opponent_index=0; opponent_index<m_attributed_WP_count_per_opponent.length; opponent_index++) {
			m_attributed_WP_count_per_opponent[opponent_index] = 0;
		}
		m_opponent_index_current = s_opponent_index_initial;
		m_state_opponent_last_step = null;
	}

	/**
	 * Builds one critic per candidate; the vote and metric arrays share that length, and at least
	 * one candidate is needed since index 0 is read.
	 */
	public Controller_D3(FFNN.Layer[] layers_critic_mine,FFNN.Layer[][] layers_critics_opponent_candidates) {
		super(layers_critic_mine);
		final int opponent_count = layers_critics_opponent_candidates.length;
		m_critic_per_opponent = new critic_type[opponent_count];
		for(int i=0; i<opponent_count; i++) {
			m_critic_per_opponent[i] = new critic_type(layers_critics_opponent_candidates[i]);
		}
		m_metric_to_WP0_per_opponent = new double[opponent_count];
		m_attributed_WP_count_per_opponent = new int[opponent_count];
	}


	public Controller_D3(String filename_mine,String[] filenames_opponents) {
		this(
				(FFNN.Layer[])Easy.load(filename_mine),
				load_multiple_critics(filenames_opponents)
		);
	}

	/**
	 * Candidate 0 stays current until the other wins more votes.
	 */
	public Controller_D3() {
		this(
				home_path() + "/data_files/agent50.xml",
				new String[] {
						home_path() + "/data_files/SensibleController_VF.xml"
						, home_path() + "/data_files/Ecu_VF.xml"
				}
		);
	}
}
