/*
 * Runs a feed-forward network made of dense layers. Each layer's output array becomes the next
 * layer's input. The constructor allocates one reusable activation buffer per layer, and every
 * propagate call overwrites those buffers in layer order. output_activations returns the last
 * layer's buffer itself, so its contents change on the next propagate.
 */
package Talveto;

class FFNN {
	static class Layer {
		/**
		 * Each weight row needs one entry per input, plus a trailing bias entry when the layer is
		 * biased. The outputs array must hold at least output_count() values.
		 */
		public void propagate(final double[]inputs,double outputs[]) {
			for(int output_index=0;output_index<m_weights.length;++output_index) {
				double[]weights_to_produce_output=m_weights[output_index];
				double sum=0;
				int input_index;
				for(input_index=0;input_index<inputs.length;++input_index) {
					sum += weights_to_produce_output[input_index]*inputs[input_index];
				}
				// After the loop, input_index equals inputs.length, so this picks the extra last
				// column as the bias weight.
				if(m_biased) sum += weights_to_produce_output[input_index];
				outputs[output_index]=m_squash?Math.tanh(sum):sum;

			}
		}
		int output_count() {return m_weights.length;}
		Layer(double weights[][],boolean squash,boolean biased) {
			m_weights=weights;m_squash=squash;m_biased=biased;
		}
		private double[][] m_weights;
		private boolean m_biased;
		private boolean m_squash;
	}

	public FFNN(Layer[] layers) {
		m_layers = layers;
		m_activations=new double[layers.length][];
		for(int layer_index=0;layer_index<layers.length;++layer_index) {
			m_activations[layer_index]=new double[layers[layer_index].output_count()];
		}
	}
	public void propagate(double[] inputs) {
		for(int layer_index=0;layer_index<m_layers.length;++layer_index) {
			m_layers[layer_index].propagate(
					layer_index==0?inputs:m_activations[layer_index-1],
					m_activations[layer_index]);
		}
	}
	public double[] output_activations() {return m_activations[m_layers.length-1];}
	private Layer[] m_layers;
	private double[][] m_activations;
}
