/*
 * Describes one scheduled synchronisation entry: an id, the location and server it targets, a
 * type, a scheduled time and a status. It converts to and from a <SyncControl> XML fragment and
 * stores the schedule as epoch milliseconds.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class SyncControl {
    public int id;
    public String locationName;
    public String syncType;
    public Timestamp scheduledSync;
    public String serverAddress;
    public int serverPort;
    public String syncStatus;

    /**
     * All fields keep Java defaults: the strings and scheduledSync are null, and id and serverPort
     * are 0.
     */
    public SyncControl() {
    }

    public SyncControl(int id, String locationName, String serverAddress, int serverPort,
                       String syncType, Timestamp scheduledSync, String syncStatus) {
        this.id = id;
        this.locationName = locationName;
        this.syncType = syncType;
        this.scheduledSync = scheduledSync;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.syncStatus = syncStatus;
    }

    public SyncControl(String sXML) {
        this.id = Utility.getIntElement("Id", sXML);
        this.locationName = Utility.getElement("LocationName", sXML);

        this.serverAddress = Utility.getElement("ServerAddress", sXML);
        this.serverPort = Utility.getIntElement("ServerPort", sXML);

        this.syncType = Utility.getElement("SyncType", sXML);

        // The schedule is carried as milliseconds since the epoch. Both zero and negative values
        // leave scheduledSync null, so they read as no schedule.
        long syncTime = Utility.getLongElement("ScheduledSync", sXML);
        if (syncTime > 0)
            this.scheduledSync = new Timestamp(syncTime);

        this.syncStatus = Utility.getElement("SyncStatus", sXML);
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer("<SyncControl>");
        sb.append("<Id>" + this.id + "</Id>");
        sb.append("<LocationName>" + this.locationName + "</LocationName>");

        sb.append("<ServerAddress>" + this.serverAddress + "</ServerAddress>");
        sb.append("<ServerPort>" + this.serverPort + "</ServerPort>");

        sb.append("<SyncType>" + this.syncType + "</SyncType>");

        // This element is left out when no time is set. It is also the only element here followed
        // by a CRLF line break.
        if (this.scheduledSync != null) {
            // getTime keeps whole milliseconds and drops any finer nanos. For example, a Timestamp
            // one second after the epoch is written as <ScheduledSync>1000</ScheduledSync>.
            sb.append("<ScheduledSync>" + this.scheduledSync.getTime() + "</ScheduledSync>\r\n");
        }

        sb.append("<SyncStatus>" + this.syncStatus + "</SyncStatus>");

        sb.append("</SyncControl>");
        return sb.toString();
    }
}
