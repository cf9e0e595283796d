package cardgateways;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the TSYS card gateway (gateway kind "TSYS"), reached at the card engine's gateway
 * host by the engine and the post-auth: an InfoNox_Interface CardRQ (SubServiceCode SALE, AUTH,
 * REFUND, VOID, MODIFY; Amount in cents; Card_Number; Transaction_ID) answered by a CardRS whose
 * Message is Approved or Declined, with Auth_Code, Transaction_ID and Approved_Amount (cents).
 */
public class TsysStandIn extends HttpStandIn {

	@Override
	String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		String cents = element("Amount", body);
		String amount = "";
		if (!cents.isEmpty()) {
			amount = "" + (Long.parseLong(cents) / 100.0);
		}
		String transactionId = element("Transaction_ID", body);
		if (transactionId.isEmpty()) {
			transactionId = nextReference();
		}
		String message = "Approved";
		String authCode = authCode(body);
		if (isDeclined(amount, element("Card_Number", body))) {
			message = "Declined";
			authCode = "";
		}
		return "<?xml version=\"1.0\"?>\r\n"
				+ "<InfoNox_Interface>\r\n"
				+ "  <TransNox_API_Interface>\r\n"
				+ "    <CardRS>\r\n"
				+ "      <Message>" + message + "</Message>\r\n"
				+ "      <Auth_Code>" + authCode + "</Auth_Code>\r\n"
				+ "      <Transaction_ID>" + transactionId + "</Transaction_ID>\r\n"
				+ "      <Approved_Amount>" + (message.equals("Approved") ? cents : "0") + "</Approved_Amount>\r\n"
				+ "    </CardRS>\r\n"
				+ "  </TransNox_API_Interface>\r\n"
				+ "</InfoNox_Interface>\r\n";
	}
}
