/*
 * Writes and reads network layers as files using the wox Easy serializer. It also compares two
 * controllers by driving one car with each over many simulated steps.
 */
package Talveto;

import java.util.Random;

import simplerace.BasicSimulator;
import simplerace.BasicTrack;
import simplerace.Car;
import simplerace.Controller;
import simplerace.HeuristicSensibleController;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Track;
import simplerace.Vehicle;

import wox.serial.Easy;

class sertest {

	/**
	 * This builds a two-layer network with all-zero weights and sizes drawn from a fixed seed, so
	 * every run produces the same shapes. The first layer has 0 to 4 inputs and the hidden layer
	 * has 0 to 4 outputs. The final layer has one linear output, while the hidden layer uses tanh.
	 * Every row is one column wider than its inputs to hold the bias weight.
	 */
	public static void save(String filename) {
		Random rgen=new Random(300);
		FFNN.Layer[] layers=new FFNN.Layer[2];
		for(int layer_index=0;layer_index<layers.length;++layer_index){
			boolean last_layer=layer_index==layers.length-1;

			int input_count=layer_index==0?rgen.nextInt(5):layers[layer_index-1].output_count();
			int output_count=(last_layer?1:rgen.nextInt(5));
			double weights[][]=new double[output_count][input_count+1];
			for(int i=0;i<weights.length;++i) {
				for(int j=0;j<weights[i].length;++j) weights[i][j]=0.0;
			}
			layers[layer_index]=new FFNN.Layer(weights,!last_layer,true);
		}
		try {
			Easy.save(layers, filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static FFNN load(String filename) {
		// The file must contain a serialized FFNN.Layer array; otherwise the cast throws.
		FFNN.Layer[] layers=(FFNN.Layer[])Easy.load(filename);
		return new FFNN(layers);
	}

	public static void main(String[] args) {
		// There are 100 independent races of 1000 steps each. Each race gets fresh controllers,
		// cars and track.
		for(int test_index=0;test_index<100;++test_index){
			Controller C_UUT= new Controller_D1();
			Controller C_REF= new Controller_R();
			Controller opponent= new HeuristicSensibleController();
			Vehicle firstVehicle = new Car();
			Vehicle secondVehicle = new Car();
			Track track = new BasicTrack();
			track.setFirstVehicle(firstVehicle, true);
			track.setSecondVehicle(secondVehicle, true);
			SensorModel firstSensors  = track.getFirstSensorModel();
			SensorModel secondSensors = track.getSecondSensorModel();
			Simulation simulation = new BasicSimulator(track, firstVehicle, secondVehicle);
			for(int i=0;i<1000;++i){
				// Both controllers read the same first-car sensors at each step, and any mismatch
				// is printed. Only the command from Controller_D1 actually moves the car, so both
				// controllers follow its trajectory.
				int refCommand=C_REF.control(firstSensors);
				int firstCommand = C_UUT.control(firstSensors);
				int secondCommand = opponent.control(secondSensors);
				if(firstCommand != refCommand) System.out.printf("Difference in test %d step %d: UUT:%d, REF %d\n",test_index,i,firstCommand,refCommand);
				simulation.update(firstCommand, secondCommand);
			}

		}
	}


}
