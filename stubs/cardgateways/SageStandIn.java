package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.util.Hashtable;

/**
 * Stands in for the Sage card gateway (gateway kind "Sage"), reached at the card engine's gateway
 * host with "?Retail_Transaction": form posts (M_id, M_key, T_amt, T_code, C_cardnumber,
 * T_reference, T_auth, ...) answered by the fixed-position line Cards.SageResponse reads:
 * position 1 'A' approved or 'X' declined, 2-7 the code, 8-39 the message, 46-55 the reference,
 * then the order number and two closing characters.
 */
public class SageStandIn extends HttpStandIn {

	@Override
	String contentType() {
		return "text/plain; charset=utf-8";
	}

	@Override
	String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		Hashtable<String, String> fields = parseForm(body);
		String reference = field(fields, "T_reference");
		if (reference.isEmpty()) {
			reference = nextReference();
		}
		String order = field(fields, "T_ordernum");
		if (isDeclined(field(fields, "T_amt"), field(fields, "C_cardnumber"))) {
			return line('X', "000000", "DECLINED", reference, order);
		}
		return line('A', authCode(body), "APPROVED", reference, order);
	}

	static String line(char indicator, String code, String message, String reference, String order) {
		return "\u0002" + indicator + pad(code, 6) + pad(message, 32) + pad("", 6) + pad(reference, 10) + order + "\u001c\u0003";
	}

	static String pad(String text, int length) {
		StringBuffer padded = new StringBuffer(text.length() > length ? text.substring(0, length) : text);
		while (padded.length() < length) {
			padded.append(' ');
		}
		return padded.toString();
	}
}
