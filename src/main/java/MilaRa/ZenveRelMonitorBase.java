package MilaRa;

/**
 * A ServerObject monitor fed the serial number, byte in and out counts, the server port and memory
 * updates, and told when to show a wait dialog.
 */
public interface ZenveRelMonitorBase extends ServerObject{

    public void updateSerialNumber(String serialNumberString);

    public void updateBytesIn(int bytesInCount);

    public void updateBytesOut(int bytesOutCount);

    public void updateServerMemory();

    public void updateServerPort(int portValue);

    public void showWaitDialog(boolean show);

}
