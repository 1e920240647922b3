/*
 * Checks two rules against hand-worked values: FFNN layers chain with a bias input of 1 after the
 * real inputs, and DeviationTracker updates its average before its deviation.
 */
package Talveto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NetworkTest {
    @Test
    void layersChainWithTheBiasAfterTheInputsAndTanhOnlyWhereSquashed() {
        FFNN network = new FFNN(new FFNN.Layer[] {
                new FFNN.Layer(new double[][] {{1, 0, 0.5}, {0, 1, -1}}, true, true),
                new FFNN.Layer(new double[][] {{1, 2, 3}}, false, true)});
        // The hidden sums are 1*1 + 0.5*1 = 1.5 and 2 - 1*1 = 1, both through tanh; the output
        // layer adds 3 * 1 for the bias, without tanh.
        network.propagate(new double[] {1, 2});
        assertEquals(Math.tanh(1.5) + 2 * Math.tanh(1) + 3, network.output_activations()[0], 1e-12);
    }

    @Test
    void deviationFollowsTheAverageAlreadyDecayed() {
        DeviationTracker tracker = new DeviationTracker();
        tracker.reset(0, 0);
        tracker.track(10);
        // average 0.15 * 10 = 1.5 first, then deviation 0.15 * |10 - 1.5|
        assertEquals(1.275, tracker.get_deviation(), 1e-12);
    }
}
