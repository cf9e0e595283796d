package MilaRa;

/**
 * The link to the cloud host: sends one message.
 */
public interface ZenveRelHostConnectorBase {
    void send(String data);
}
