package SetupData;

import MilaRa.Utility;

/**
 * One user group, from a UserGroup element of the setup wizard's GetSetupUserGroups reply. The
 * standard groups (ADMIN, MANAGER, CLERK, SERVER) get their permissions from SetupDataReceiver.
 */
public class UserGroupData {
    public String groupName = "";
    public long permissions = 0L;

    public UserGroupData(String xml) {
        groupName = Utility.getElement("GroupName", xml);
        permissions = Utility.getLongElement("Permissions", xml);
    }
}
