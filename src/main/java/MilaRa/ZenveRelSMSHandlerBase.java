package MilaRa;

/**
 * Sends a text message and answers with the result.
 */
public interface ZenveRelSMSHandlerBase {
    String sendSMS(String sendToNumber, String message);
}
