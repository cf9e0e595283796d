/*
 * Reads card setup info as a String and saves card info and merchant ids from JSON strings.
 */
package MilaRa;

public interface CardsSetupHandlerBase {

	public String getCardsInfo();

	public void saveCardsInfo(String jsonString);

	public void saveCardsMerchantId(String jsonString);
}
