package Talveto;

import java.util.ArrayList;

import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Vector2d;

import wox.serial.Easy;

public class Controller_D1 extends Controller_D
{


/**
 * Qualified because the nested critic_type declared in this class hides the inherited one. The
 * inherited fields and abstract methods use Controller_D's type.
 */
protected final Controller_D.critic_type m_critic_the_opponent;


/** The opponent is metrized with its own critic. */
@Override
protected Controller_D.critic_type select_opponent_critic()
{
	return m_critic_the_opponent;
}

	
@Override
protected boolean opponent_headed_to_WP1() // be careful about calling this method. It reads m_state_opponent.
{
	// Reads m_state_mine as well, so call it only in duo mode after both states are built.
	double opponent_angle_to_WP0 = m_state_opponent.m_relative_WP_positions[0].m_angle;
	double opponent_angle_to_WP1 = m_state_opponent.m_relative_WP_positions[1].m_angle;
	// Shifts both angles by pi so they are measured from the rear, the direction of travel.
	if(m_state_opponent.m_going_backwards)
		{
		opponent_angle_to_WP0 = normalize_angle(opponent_angle_to_WP0+Math.PI);
		opponent_angle_to_WP1 = normalize_angle(opponent_angle_to_WP1+Math.PI);
		}
	// True when waypoint 1 lies more nearly along the opponent's direction of travel than waypoint
	// 0, and this car is closer to waypoint 0.
	return (Math.abs(opponent_angle_to_WP1) < Math.abs(opponent_angle_to_WP0))&&(m_state_mine.distance_to_WP(0) < m_state_opponent.distance_to_WP(0));
}


	
	

/**
 * Within this class, car_state_type, interpreted_car_state_type, action_type, critic_type and the
 * other nested names refer to these declarations, not Controller_D's.
 */
private static class car_state_type // car state as reported by a sensor model, no interpretation yet.
{
Vector2d m_position;
Vector2d m_velocity;
double m_orientation;
double m_angular_velocity;
relative_WP_position_type[] m_relative_WP_positions;
static final int s_WP_count = 2; // How many waypoints? Valid indexes: 0 .. (s_WP_count-1)
	
	
public static class relative_WP_position_type
{
double m_angle; // relative to the hood's heading of the driver
double m_distance; // in units of "diagonal"

relative_WP_position_type(car_state_type car_state,Vector2d WP_position)
{
Vector2d vector_to_WP = WP_position.copy(); // begin as waypoint position (allocentric)
vector_to_WP.subtract(car_state.m_position); // vector from driver to waypoint (allocentric)
m_angle =  Math.atan2(vector_to_WP.y,vector_to_WP.x) - car_state.m_orientation; // straightforward
m_angle = normalize_angle(m_angle); // normalized
// diagonal() gives the same 400√2 ≈ 565.7 as Controller_D's private s_diagonal, so units match
// across both classes.
m_distance = vector_to_WP.mag() / diagonal(); // straightforward
}
}		
	
	
car_state_type(SensorModel sensor_model,boolean for_other_car)
{
if(!for_other_car)
	{
	m_position = sensor_model.getPosition();
	m_velocity = sensor_model.getVelocity();
	m_orientation = sensor_model.getOrientation();
	m_angular_velocity = sensor_model.getAngularVelocity();
	}
else
	{
	m_position = sensor_model.getOtherVehiclePosition();
	m_velocity = sensor_model.getOtherVehicleVelocity();
	m_orientation = sensor_model.getOtherVehicleOrientation();
	m_angular_velocity = sensor_model.getOtherVehicleAngularVelocity();
	}
// Filled after position and orientation, which the relative positions read.
m_relative_WP_positions = new relative_WP_position_type[s_WP_count];
m_relative_WP_positions[0] = new relative_WP_position_type(this,sensor_model.getNextWaypointPosition());
m_relative_WP_positions[1] = new relative_WP_position_type(this,sensor_model.getNextNextWaypointPosition());
}
	
public double distance_to_WP(int WP_index_destination) // in units of "diagonal"
{
// The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
return m_relative_WP_positions[WP_index_destination].m_distance; 
}
	
public double distance_to_WP() // shorthand for getting distance to next waypoint.
{
return distance_to_WP(0);
}
	
}

	
	
	
	
/** Builds own and opponent critics from the given network layers. */
public Controller_D1(FFNN.Layer[] layers_critic_mine,FFNN.Layer[] layers_critic_opponent)
{
super(layers_critic_mine);
m_critic_the_opponent = new Controller_D.critic_type(layers_critic_opponent);
}

/**
 * Each file must deserialize to FFNN.Layer[]; anything else fails the cast with
 * ClassCastException.
 */
public Controller_D1(String filename_mine,String filename_opponent)
{
this( (FFNN.Layer[]) Easy.load( filename_mine ) , (FFNN.Layer[]) Easy.load( filename_opponent )  );
}

public Controller_D1() // Reads the critic files from the home path.
{
// Both paths follow the TALVETO variable through home_path.
this( Controller_D.home_path() + "/data_files/agent50.xml" , Controller_D.home_path() + "/data_files/SensibleController_VF.xml"  );
}

	
	
	

private static class interpreted_car_state_type extends car_state_type // car state as reported by a sensor model, with interpretation.
{
static final double s_velocity_scale_factor = 100.0; // scale applied to the velocity magnitude
boolean m_going_backwards;
double m_LE_slip_angle; // Angle between driver heading and velocity vector
double m_signed_velocity_magnitude; // scaled to be divided by the diagonal of the race space
	

public interpreted_car_state_type(SensorModel sensor_model, boolean for_other_car)
{
super(sensor_model,for_other_car);
double velocity_magnitude = m_velocity.mag();
double angle_of_velocity = Math.atan2(m_velocity.y,m_velocity.x);
m_LE_slip_angle = normalize_angle(angle_of_velocity - m_orientation);
// A velocity more than 90 degrees off the heading counts as reversing.
m_going_backwards = Math.abs(m_LE_slip_angle) >= Math.PI/2.0;
if(m_going_backwards)
	{
	// Makes the slip relative to the rear, so reversing straight gives slip near 0.
	m_LE_slip_angle -= Math.PI;
	}
m_signed_velocity_magnitude = (m_going_backwards ? -velocity_magnitude : velocity_magnitude) * s_velocity_scale_factor;
}
}

	
	
	
	
	
	


private static class action_type
{
/** An action coded for simplerace runs from 0 to 8, inclusive. This class simplifies things. */
public final int m_steering;
public final int m_driving;
	
public action_type(int steering,int driving) { m_steering = steering; m_driving = driving; }
public int steering() { return m_steering; }
public int driving() { return m_driving; }
	
/*
driving\steering -1 0 1
               -1 0 1 2
                0 3 4 5
                1 6 7 8
*/
	
private static final int s_simplerace_action_code_matrix[][] = { {6,7,8} , {3,4,5} , {0,1,2} };
	
private static action_type [] enumerate_actions()
	{
	ArrayList<action_type> action_array_list = new ArrayList(9); // "this" is not valid here during construction.
	for(int action_code=0; action_code<9; action_code++)
		{
		int steering;
		switch(action_code)
			{
			case 0: case 3: case 6: steering=-1; break;
			case 2: case 5: case 8: steering=1; break;
			default: steering=0; break;
			}
		int driving;
		switch(action_code)
			{
			case 0: case 1: case 2: driving=-1; break;
			case 6: case 7: case 8: driving=1; break;
			default: driving=0; break;
			}
		action_array_list.add(new action_type(steering,driving));
		}
	action_type action_array[] = new action_type[9];
	return action_array_list.toArray(action_array);
	}
	
/**  The following array lets you look up the state structure, given the action code */
private static final action_type s_action_for_simplerace_action_code[] = enumerate_actions(); // for giving action to simplerace
	

	
public int simplerace_action_code()
	{
	// Example: driving 1, steering -1 gives row 0, column 0, code 6.
	return s_simplerace_action_code_matrix[1-m_driving][1+m_steering];
	}
	
public static action_type from_simplerace_action_code(int action_code)
	{
	// Valid codes are 0 to 8; anything else throws ArrayIndexOutOfBoundsException.
	return s_action_for_simplerace_action_code[action_code];
	}
	

} // ### private static class action_type

	
	
	
	
private static class whatif_state_factory_type
{
/** A tool for making state objects for hypothetical futures as result of action codes */
private SensorModel m_source; // The sensor model from which to depart
	
public SensorModel whatif(int action_mine, int action_opponent)
	{
	// set_source must already hold this step's sensor model.
	Simulation simulation_whatif =  m_source.getSimulation(); // copy the sim and seek the sensor model
	simulation_whatif.update(action_mine,action_opponent); // carry the sim forward
	return simulation_whatif.getTrack().getFirstSensorModel(); 
	}
	
public void set_source(SensorModel sensor_model)
	{
	m_source = sensor_model;
	}

} // ### private static class whatif_state_factory_type


	

	
	
	
/** Special controler for when critics are out of their depth (such as when recovering from a slide) */
private static class heuristic_controler_type
{
static final double s_maximum_speed_back = 1.6; // If going faster than this in reverse, only hold.
static final double s_steerable_speed_back = 0.6; // Minimum speed for rear-wheel steering
static final double s_factor_backward = 1.0; // scaling value for backwards movement
static final double s_angle_limit_divider_backward = 10.0; // divide limit by this for backwards movement
static final double s_speed_threshold_for_switch_back = 0.6; // Speed below which to go forward, regardless of WP.
/**
 * 20 units, about 0.035 diagonals.
 */
static final double s_waypoint_radius = 20.0 / diagonal();


private static int sign(double x)
	{
	// NaN falls through to -1, since NaN != 0 is true.
	return x>0?1:((x!=0)?-1:0);
	}
	
	
public static action_type control(interpreted_car_state_type state,int WP_index_destination)
	{
	final double pi = Math.PI;
	car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];		
	double distance = WP.m_distance; // in units of diagonal of race space
	double angle = -WP.m_angle;
	double speed = state.m_signed_velocity_magnitude / diagonal(); // How far to go in one second at current heading and velocity.
	int driving,steering;
	if(speed >= 0.0)
		{
		// going forward
		driving = -1;
		steering = sign(angle);
		}
	else
		{
		// going backward
		speed = -speed;
		// Measures from the rear. Example: 3.0 becomes about 0.14.
		angle = -(angle<0.0?(angle+pi):(angle-pi));
		double angle_magnitude = Math.abs(angle);
		if(speed > s_maximum_speed_back)
			{
			// going too fast in reverse
			driving = 0;
			}
		else if(speed < s_speed_threshold_for_switch_back)
			{
			// too slow going in reverse; switch to keep going forward
			driving = -1;
			}
		else if((angle_magnitude < pi/10*1.000) && (distance > s_waypoint_radius*s_factor_backward))
			{
			// excellent approach; keep on cruising
			driving = -1;
			}
		else
			{
			// approach needs improvement
			driving = 1;
			}
		// Driving is settled above because the abort test may override it.
		if(angle_magnitude > pi/(s_angle_limit_divider_backward*2.000)) // about 9 degrees (if divisor is 20)
			{
			// The bounds are 90 and 50 degrees. The distance limit is about 0.088 diagonals.
			if(( angle_magnitude < pi/2)&&( angle_magnitude > pi*5/18)&&( distance < ((s_waypoint_radius*s_factor_backward*2.5)*1.000)))
				{
				// steering does not help; abort approach
				driving = 1;
				}
			steering = -sign(angle);
			}
		else
			{
			// aiming is good enough
			steering = 0;
			}
		}
	return new action_type(steering,driving);
	}
}






	

/** Neural-network critic that metrizes a car state with respect to a waypoint. */
private static class critic_type
{
private FFNN m_FFNN;
private double m_observation_vector[];
static final int s_observation_vector_element_count = 7;

	
	
/**
 * Seven inputs whose count and order the loaded layers receive unchanged.
 */
private int build_observation_vector(interpreted_car_state_type state,int WP_index_destination)
	{
	car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];
	int element_index = 0;
	m_observation_vector[element_index++] = state.m_signed_velocity_magnitude / diagonal();
	m_observation_vector[element_index++] = WP.m_distance;
	m_observation_vector[element_index++] = Math.sin(WP.m_angle);
	m_observation_vector[element_index++] = Math.cos(WP.m_angle);
	m_observation_vector[element_index++] = Math.sin(state.m_LE_slip_angle);
	m_observation_vector[element_index++] = Math.cos(state.m_LE_slip_angle);
	m_observation_vector[element_index++] = state.m_angular_velocity;
	return element_index;
	}
	
public double metric(interpreted_car_state_type state,int WP_index_destination)
	{
	build_observation_vector(state,WP_index_destination);
	m_FFNN.propagate(m_observation_vector);
	// Only the first output is used.
	return m_FFNN.output_activations()[0];
	}
	
public critic_type(FFNN.Layer[] FFNN_layers)
	{
	m_FFNN = new FFNN(FFNN_layers);
	m_observation_vector = new double[s_observation_vector_element_count];
	}
	
}
	
	








		
/**
 * The diagonal of a 400 by 400 square, equal to Controller_D's s_diagonal.
 */
private static final double diagonal()
	{
	return 400.0 * Math.sqrt(2.0);
	}





	
} // ### public class Controller_D1
