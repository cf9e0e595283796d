package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.util.Hashtable;

/**
 * Stands in for the Sterling card gateway (gateway kind "Sterling"), reached at the card engine's
 * gateway host: form posts (s_securenetid, s_securekey, s_type, s_card_num, s_amount, s_trans_id,
 * ...) answered by one |-separated line: field 0 is 1 when approved, 3 the message, 4 the
 * authorization code, 8 the transaction id.
 */
public class SterlingStandIn extends HttpStandIn {

	@Override
	String contentType() {
		return "text/plain; charset=utf-8";
	}

	@Override
	String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		Hashtable<String, String> fields = parseForm(body);
		String transId = field(fields, "s_trans_id");
		if (transId.isEmpty()) {
			transId = nextReference();
		}
		if (isDeclined(field(fields, "s_amount"), field(fields, "s_card_num"))) {
			return "2|2|2|DECLINED||P|||" + transId + "|" + field(fields, "s_amount") + "|";
		}
		return "1|1|1|APPROVED|" + authCode(body) + "|Y|||" + transId + "|" + field(fields, "s_amount") + "|";
	}
}
