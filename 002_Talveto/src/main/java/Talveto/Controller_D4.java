/*
 * Uses its own opponent critic file and never predicts the opponent heading for waypoint 1.
 */
package Talveto;

public class Controller_D4 extends Controller_D1
    {
    protected boolean opponent_headed_to_WP1() { return false; }

    public Controller_D4() //default
        {super(home_path() + "/data_files/agent50.xml", home_path() + "/data_files/D4_VF.xml");}
    };
