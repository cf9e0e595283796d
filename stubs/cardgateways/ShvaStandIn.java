package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.util.Vector;

/**
 * Stands in for the SHVA web service (gateway kind "SHVA (WS)"), reached at the card engine's
 * gateway host by the post-auth (DalneNia.CardPostAuthProcessor): the SOAP DepositTransactionsEx
 * with the transactions' references as <string> items, answered by
 * DepositTransactionsExResult 0 (deposited) with a ReferenceNumber. A deposit holding a declined
 * reference (declineCard names the reference) fails with result 3 and those references, separated
 * by ';', in TransErrRef.
 */
public class ShvaStandIn extends HttpStandIn {

	@Override
	String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		Vector<String> references = new Vector<String>();
		int position = body.indexOf("<string>");
		while (position > -1) {
			int end = body.indexOf("</string>", position);
			references.add(body.substring(position + "<string>".length(), end));
			position = body.indexOf("<string>", end);
		}
		String result = "0";
		String errors = "";
		for (String reference : references) {
			if (isDeclined("", reference)) {
				result = "3";
				errors += (errors.isEmpty() ? "" : ";") + reference;
			}
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n"
				+ "  <soap:Body>\r\n"
				+ "    <DepositTransactionsExResponse xmlns=\"http://shva.co.il/xmlwebservices/\">\r\n"
				+ "      <DepositTransactionsExResult>" + result + "</DepositTransactionsExResult>\r\n"
				+ "      <ReferenceNumber>" + (result.equals("0") ? nextReference() : "") + "</ReferenceNumber>\r\n"
				+ "      <TransErrRef>" + errors + "</TransErrRef>\r\n"
				+ "    </DepositTransactionsExResponse>\r\n"
				+ "  </soap:Body>\r\n"
				+ "</soap:Envelope>\r\n";
	}
}
