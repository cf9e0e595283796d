package SetupData;

import MilaRa.Utility;

/**
 * One table of the floor plan, from a RoomTable element of the setup wizard's
 * GetSetupRoomTableData reply.
 */
public class RoomTableData {
    public String roomName = "";
    public String tableName = "";
    public String tableType = "";
    public int xPosition = 0;
    public int yPosition = 0;

    public RoomTableData(String xml) {
        roomName = Utility.getElement("RoomName", xml);
        tableName = Utility.getElement("TableName", xml);
        tableType = Utility.getElement("TableType", xml);
        xPosition = Utility.getIntElement("XPosition", xml);
        yPosition = Utility.getIntElement("YPosition", xml);
    }
}
