package Talveto;

public class Controller_D2 extends Controller_D1
{

/** Uses the own critic for the opponent while the opponent goes backwards.
*/
@Override
protected Controller_D.critic_type select_opponent_critic()
{
	// Runs right after m_state_opponent is set for this step.
	if(m_state_opponent.m_going_backwards)
		{
		return m_critic_mine; // note the difference from parent class!
		}
	return m_critic_the_opponent;
}


	
@Override
protected boolean opponent_headed_to_WP1() // be careful about calling this method. It reads m_state_opponent.
{
	// Distance alone decides here, without the angle test in Controller_D1.
	return m_state_mine.distance_to_WP(0) < m_state_opponent.distance_to_WP(0);
		// If I have less distance to go to WP0 than you do, you are taken to head towards WP1.
}



public Controller_D2() // Reads the critic files from the home path.
{
  super( Controller_D.home_path() + "/data_files/agent50.xml" , Controller_D.home_path() + "/data_files/Ecu_VF.xml"  );
}

	

} // ### public class Controller_D2
