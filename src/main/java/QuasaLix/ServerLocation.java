/*
 * Holds a named server address and port, and converts it to and from a flat <ServerLocation> XML
 * fragment using the Utility element readers.
 */
package QuasaLix;

import MilaRa.Utility;

public class ServerLocation {
    public String locationName;
    public String serverAddress;
    public int serverPort;

    /**
     * Leaves both strings null and serverPort at 0 until the fields are set directly.
     */
    public ServerLocation() {
    }

    public ServerLocation(String locationName, String serverAddress, int serverPort) {
        this.locationName = locationName;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public ServerLocation(String sXML) {
        this.locationName = Utility.getElement("LocationName", sXML);
        this.serverAddress = Utility.getElement("ServerAddress", sXML);
        this.serverPort = Utility.getIntElement("ServerPort", sXML);
    }

    public String toXml() {
        // Values are appended without change, so a null locationName or serverAddress is written
        // as the text null; the tag names match those the string constructor reads.
        StringBuffer sb = new StringBuffer("<ServerLocation>");
        sb.append("<LocationName>" + this.locationName + "</LocationName>");
        sb.append("<ServerAddress>" + this.serverAddress + "</ServerAddress>");
        sb.append("<ServerPort>" + this.serverPort + "</ServerPort>");
        sb.append("</ServerLocation>");

        return sb.toString();
    }
}
