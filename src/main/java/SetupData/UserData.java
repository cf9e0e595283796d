package SetupData;

import MilaRa.Utility;

/**
 * One user, from a User element of the setup wizard's GetSetupUsers reply. A till ending in
 * " Only" ties the user to that till; idleTimeout is the log-out time.
 */
public class UserData {
    public String name = "";
    public String password = "";
    public String userGroup = "";
    public String till = "";
    public boolean isServer = false;
    public boolean isDriver = false;
    public int idleTimeout = 0;

    public UserData(String xml) {
        name = Utility.getElement("Name", xml);
        password = Utility.getElement("Password", xml);
        userGroup = Utility.getElement("UserGroup", xml);
        till = Utility.getElement("Till", xml);
        isServer = Utility.getBooleanElement("IsServer", xml);
        isDriver = Utility.getBooleanElement("IsDriver", xml);
        idleTimeout = Utility.getIntElement("IdleTimeout", xml);
    }
}
