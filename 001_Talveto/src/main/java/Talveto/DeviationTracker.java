/*
 * Keeps exponentially decayed running estimates of a value's average and of its mean absolute
 * deviation; call reset to seed both before tracking, since the fields otherwise start at zero.
 */
package Talveto;

class DeviationTracker {
	public void reset(double initial_deviation, double initial_average) {
		m_average = initial_average;
		m_deviation = initial_deviation;

	}

	public void track(double value) {
		m_average = m_decay_weight * m_average + (1 - m_decay_weight) * value;
		// This uses the average already updated on the line above. For example, with weight 0.85,
		// average 0, deviation 0 and value 10, the average becomes 1.5 and the deviation becomes
		// 0.15*8.5=1.275.
		m_deviation = m_decay_weight * m_deviation + ((1 - m_decay_weight) * Math.abs(value - m_average));
	}

	double get_deviation() {
		return m_deviation;
	}


	private double m_average;
	private double m_deviation;
	private final double m_decay_weight;
	private static final double s_decay_weight_default=0.85;

	DeviationTracker(double decay_weight) {
		m_decay_weight=decay_weight;
	}
	DeviationTracker() {
		this(s_decay_weight_default);
	}

}
