package MilaRa;

/**
 * A post-authorization handler run as a ServerObject for the card tenders of one reset (zNumber).
 */
public interface CardPostAuthBase extends ServerObject {

    public void loadCards();

    public void processPostAuth(int zNumber);
}
