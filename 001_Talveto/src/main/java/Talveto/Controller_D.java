package Talveto;

import java.util.ArrayList;

import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Simulation;
import simplerace.Utils;
import simplerace.Vector2d;

/** Controller for SimpleRace. Drives alone, or against another vehicle when one is present.
*/

public abstract class Controller_D implements Controller
{

protected critic_type m_critic_mine;
/**
 * Assigned only in duo mode, on every step, by select_opponent_critic; it stays unset while
 * driving alone.
 */
protected critic_type m_critic_opponent;
protected interpreted_car_state_type m_state_mine;
protected interpreted_car_state_type m_state_opponent;
/**
 * Restarts at 0 when either car passes a waypoint. The 30-step and 100-step limits below gate the
 * critic and the choice of waypoint 1.
 */
protected int m_step_count_since_someone_took_a_WP;
/**
 * Index into m_relative_WP_positions: 0 is the next waypoint, 1 the one after. Set on every step
 * before the critic reads it.
 */
private int m_WP_index_destination;
private DeviationTracker m_deviation_tracker_for_distance = new DeviationTracker();
private whatif_state_factory_type m_whatif_state_factory = new whatif_state_factory_type();


protected static double normalize_angle(double angle)
{
  return Utils.correctAngle(angle);
}



	
protected static class car_state_type // car state as reported by a sensor model, no interpretation yet.
{
Vector2d m_position;
Vector2d m_velocity;
double m_orientation;
double m_angular_velocity;
boolean m_at_WP;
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
// Example: a waypoint 400 units away gives 400 / 565.7 ≈ 0.707.
m_distance = vector_to_WP.mag() / s_diagonal; // straightforward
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
	m_at_WP = sensor_model.justPassedAWaypoint();
	}
else
	{
	m_position = sensor_model.getOtherVehiclePosition();
	m_velocity = sensor_model.getOtherVehicleVelocity();
	m_orientation = sensor_model.getOtherVehicleOrientation();
	m_angular_velocity = sensor_model.getOtherVehicleAngularVelocity();
	m_at_WP = sensor_model.otherVehicleJustPassedAWaypoint();
	}
// Filled last because the relative positions read m_position and m_orientation set above. Both
// cars are measured against the same next and next-next waypoints.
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

	
	
	
	
	
protected static class interpreted_car_state_type extends car_state_type // car state as reported by a sensor model, with interpretation.
{
static final double s_velocity_scale_factor = 100.0; // scale applied to the velocity magnitude
boolean m_going_backwards;
double m_LE_slip_angle; // Angle between driver heading and velocity vector
double m_signed_velocity_magnitude; // scaled to be divided by the diagonal of the race space
final double[] m_metric_to_WP; // metric w.r.t. the classifier the driver uses to metrize distance to a waypoint
	

public interpreted_car_state_type(SensorModel sensor_model, boolean for_other_car)
{
super(sensor_model,for_other_car);
double velocity_magnitude = m_velocity.mag();
double angle_of_velocity = Math.atan2(m_velocity.y,m_velocity.x);
m_LE_slip_angle = normalize_angle(angle_of_velocity - m_orientation);
// A velocity more than 90 degrees off the heading counts as reversing. A stopped car has
// atan2(0,0) = 0, so its orientation alone decides this.
m_going_backwards = Math.abs(m_LE_slip_angle) >= Math.PI/2.0;
if(m_going_backwards)
	{
	// Makes the slip relative to the rear, so a car reversing straight has slip near 0 instead of
	// near ±pi.
	m_LE_slip_angle -= Math.PI;
	}
// Example: speed 3 while reversing gives -300, which is about -0.53 once divided by the diagonal.
m_signed_velocity_magnitude = (m_going_backwards ? -velocity_magnitude : velocity_magnitude) * s_velocity_scale_factor;
this.m_metric_to_WP = new double[s_WP_count];
// NaN marks a metric not yet computed; every < comparison with NaN is false.
for(int i=0;i<s_WP_count; i++) m_metric_to_WP[i] = Double.NaN;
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
	
/**
 * Inverse of simplerace_action_code: code c has steering (c mod 3) - 1 and driving (c / 3) - 1.
 */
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
	// toArray fills the pre-sized array, so index i holds the action for code i.
	return action_array_list.toArray(action_array);
	}
	
/**  The following array lets you look up the state structure, given the action code */
private static final action_type s_action_for_simplerace_action_code[] = enumerate_actions(); // for giving action to simplerace
	

	
/**
 * Steering and driving must each be -1, 0 or 1. Example: driving -1, steering 0 gives row 2,
 * column 1, code 1.
 */
public int simplerace_action_code()
	{
	return s_simplerace_action_code_matrix[1-m_driving][1+m_steering];
	}
	
public static action_type from_simplerace_action_code(int action_code)
	{
	// Valid codes are 0 to 8; -1 or 9 throws ArrayIndexOutOfBoundsException.
	return s_action_for_simplerace_action_code[action_code];
	}
	

} // ### private static class action_type

	
	
	
	
private static class whatif_state_factory_type
{
/** A tool for making state objects for hypothetical futures as result of action codes */
private SensorModel m_source; // The sensor model from which to depart
	
/**
 * set_source must already hold this step's sensor model; after reset it is null.
 */
public SensorModel whatif(int action_mine, int action_opponent)
	{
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
 * 20 units over the 565.7 diagonal, about 0.035.
 */
static final double s_waypoint_radius = 20.0 / s_diagonal;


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
	// In raw units, the 1.6 limit below is about 9.05 and the 0.6 limit about 3.39.
	double speed = state.m_signed_velocity_magnitude / s_diagonal; // How far to go in one second at current heading and velocity.
	int driving,steering;
	// A signed magnitude of -0.0 also takes this branch, since -0.0 >= 0.0 is true.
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
		// Measures the angle from the rear. Example: 3.0 becomes -(3.0 - pi) ≈ 0.14, a waypoint
		// almost straight behind.
		angle = -(angle<0.0?(angle+pi):(angle-pi));
		double angle_magnitude = Math.abs(angle);
		// Checked in order, so the overspeed test wins over the slow and aiming tests.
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
		// Driving is settled first because the abort test inside may override it with 1.
		if(angle_magnitude > pi/(s_angle_limit_divider_backward*2.000)) // about 9 degrees (if divisor is 20)
			{
			// The bounds are 90 and 50 degrees. The distance limit is 2.5 waypoint radii, about
			// 0.088 diagonals.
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
protected static class critic_type
{
private FFNN m_FFNN;
/**
 * One buffer is refilled on every metric call, so a critic must not serve two calls at once.
 */
private double m_observation_vector[];
static final int s_observation_vector_element_count = 7;

	
	
/**
 * Seven inputs in this order: speed in diagonals, distance, sin and cos of the waypoint angle, sin
 * and cos of the slip, and angular velocity. The loaded layers receive exactly this count and
 * order.
 */
private int build_observation_vector(interpreted_car_state_type state,int WP_index_destination)
	{
	car_state_type.relative_WP_position_type WP = state.m_relative_WP_positions[WP_index_destination];
	int element_index = 0;
	m_observation_vector[element_index++] = state.m_signed_velocity_magnitude/s_diagonal;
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
	// Only the first output is used. Callers treat a lower value as better.
	return m_FFNN.output_activations()[0];
	}
	
public critic_type(FFNN.Layer[] FFNN_layers)
	{
	m_FFNN = new FFNN(FFNN_layers);
	m_observation_vector = new double[s_observation_vector_element_count];
	}
	
}
	

	

	
/** Unit of distance; distances and speeds are expressed relative to this diagonal.
	*/

private static final double s_diagonal = 400.0 * Math.sqrt(2.0);
/** Deviation tracker parameters, for tracking change in distance to WP. */
private static final double s_deviation_initial = 10.0;
/**
 * Below this, the heuristic may take over; see critic_usable_Solo and critic_usable_Duo.
 */
private static final double s_deviation_threshold = 0.009;

	

/**
 * After reset, control must run before any what-if, because the simulation source is null.
 */
public void reset()
{
	m_state_opponent = null;
	m_state_mine = null;
	m_whatif_state_factory.set_source(null);
	m_deviation_tracker_for_distance.reset(s_deviation_initial,0.0);
	m_step_count_since_someone_took_a_WP = 0;
}



/**
 * Tries all nine codes one step ahead, with the opponent held at code 4 (no steering, no driving),
 * and keeps the lowest metric. Ties go to the lower code. If every metric is NaN or +infinity, -1
 * is looked up and throws.
 */
private action_type action_from_critic()
{
	int action_code_selected = -1;
	double metric_selected = Double.POSITIVE_INFINITY;
	for(int action_code_current=0; action_code_current<9; action_code_current++)
		{
		interpreted_car_state_type state_whatif = new interpreted_car_state_type(m_whatif_state_factory.whatif(action_code_current,4),false);
		double metric_current = m_critic_mine.metric(state_whatif,m_WP_index_destination);
		if(metric_current < metric_selected)
			{
			metric_selected = metric_current;
			action_code_selected = action_code_current;
			}
		}
	return action_type.from_simplerace_action_code(action_code_selected);
}


private action_type action_from_heuristic()
{
	return heuristic_controler_type.control(m_state_mine,m_WP_index_destination);
}



/** Decide if critic is usable in solo mode. */
private boolean critic_usable_Solo()
{
	double distance_to_WP0 = m_state_mine.distance_to_WP(0);
	// The heuristic takes over only after more than 30 steps with no waypoint taken. It then needs
	// stalled progress, or waypoint 0 farther than 0.85 (about 481 units) or nearer than 0.10
	// (about 57 units).
	boolean protect = (m_step_count_since_someone_took_a_WP > 30)&&((m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold)||(distance_to_WP0>(0.85))||(distance_to_WP0<(0.10)));
	return !protect;
}


/** Decide if critic is usable in duo mode.
	Distance tracker only tracks progress to WP 0 */
private boolean critic_usable_Duo()
{
	double distance_to_WP0 = m_state_mine.distance_to_WP(0);
	// Forward motion always hands control to the heuristic. When reversing, the stall and far
	// tests apply only when headed for waypoint 0, which is the one the tracker follows. The near
	// test applies to either waypoint.
	boolean protect = (!m_state_mine.m_going_backwards)||
		((m_step_count_since_someone_took_a_WP > 30) &&
		(((m_WP_index_destination==0) && (m_deviation_tracker_for_distance.get_deviation() < s_deviation_threshold))||
		((m_WP_index_destination==0) && (distance_to_WP0>(0.85)))||
		(distance_to_WP0<(0.10))));
	return !protect;
}


/** Selects the critic used to metrize the opponent's state. */
protected abstract critic_type select_opponent_critic();

/** Whether the opponent is taken to be headed for waypoint 1. */
protected abstract boolean opponent_headed_to_WP1();


	
	
protected int select_destination_WP()
{
	// Waypoint 1 is chosen only within 100 steps of the last take, when the opponent's metric to
	// waypoint 0 is at or below ours and it is not taken to head for waypoint 1. A NaN metric
	// makes the comparison false, which favours waypoint 1.
	boolean select_WP_index_one = (m_step_count_since_someone_took_a_WP <= 100)&&
																!((m_state_mine.m_metric_to_WP[0] < m_state_opponent.m_metric_to_WP[0]) ||
																(opponent_headed_to_WP1()));
	return select_WP_index_one ? 1 : 0;
}



	


/** This same method is used with and without another vehicle on the track */
@Override
public int control(SensorModel sensor_model)
{
	// Must come first, so that the what-ifs start from this step's sensor model.
	m_whatif_state_factory.set_source(sensor_model);

	m_step_count_since_someone_took_a_WP = ((sensor_model.justPassedAWaypoint())||(sensor_model.otherVehicleJustPassedAWaypoint()))?0:(m_step_count_since_someone_took_a_WP+1);
	m_state_mine = new interpreted_car_state_type(sensor_model,false);
	// Tracked every step in both modes, so the deviation always follows the distance to waypoint
	// 0.
	m_deviation_tracker_for_distance.track(m_state_mine.distance_to_WP(0));
	
	action_type action_selected;
	// The following if clause covers solo mode.
	if(!sensor_model.otherVehicleIsPresent())
		{
		m_WP_index_destination = 0;
		action_selected = critic_usable_Solo()? action_from_critic() : action_from_heuristic();
		}
	else // This clause implies "duo" mode.
		{
		m_state_opponent = new interpreted_car_state_type(sensor_model,true);
		// Called after m_state_opponent is set, because overrides read it.
		m_critic_opponent = select_opponent_critic();

		// Both metrics to waypoint 0 are needed before select_destination_WP.
		m_state_mine.m_metric_to_WP[0] = m_critic_mine.metric(m_state_mine,0);
		m_state_opponent.m_metric_to_WP[0] = m_critic_opponent.metric(m_state_opponent,0);
		m_WP_index_destination = select_destination_WP();

		action_selected = critic_usable_Duo()? action_from_critic() : action_from_heuristic();
		if(m_WP_index_destination != 0) // Has a second waypoint. Is it better in some way?
			{
			m_state_mine.m_metric_to_WP[1] = m_critic_mine.metric(m_state_mine,1);
			// Compares outputs of two different critics. When ours wins, driving drops to 0 and
			// steering is kept; for example, steering 1 becomes code 5.
			if(m_state_mine.m_metric_to_WP[1] < m_state_opponent.m_metric_to_WP[0])
				{
				action_selected = new action_type(action_selected.steering(),0);
				}
			}
		}
	
	return action_selected.simplerace_action_code();
}



/** Builds the own critic from the given network layers. */
public Controller_D(FFNN.Layer[] layers_critic_mine)
{
	m_critic_mine = new critic_type(layers_critic_mine);
}











	
protected static String home_path()
{
	// The relative default resolves against the working directory.
	String path_from_environment = System.getenv("TALVETO");
	return (path_from_environment == null) ? "controllers/Talveto" : path_from_environment;
}
	
} // ### public abstract class Controller_D
