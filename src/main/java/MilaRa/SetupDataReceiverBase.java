/*
 * Server object that is started, reports a setup data message and creates setup entries as
 * key-value pairs.
 */
package MilaRa;

public interface SetupDataReceiverBase extends ServerObject {
    void start();
    String getSetupDataMessage();
    void createSetupData(String key, String value);
}
