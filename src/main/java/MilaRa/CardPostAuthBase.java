package MilaRa;

/**
 * A post-authorization handler run as a ServerObject and selected by payment method id.
 */
public interface CardPostAuthBase extends ServerObject {

    public void loadCards();

    public void processPostAuth(int paymentMethodID);
}
