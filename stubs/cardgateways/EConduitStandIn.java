package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.util.Hashtable;

/**
 * Stands in for the eConduit payment service and its terminals (DalneNia.EConduitCardHandler,
 * setting Url): GET /services/api.asmx/runTransaction?command=sale|refund|void|auth|capture|tipadjust
 * &key&password&terminalID&amount&refID, pairTerminal, unPairTerminal, getUserSelection and
 * getUserInput, answered with the flat JSON the handler reads (ResultCode Approved or Decline,
 * AuthCode, RefID, AmountString, CardType, Last4, Name; Status for pairing). The card is the one
 * "presented" at the terminal (setCard).
 */
public class EConduitStandIn extends HttpStandIn {
	String card = "4111111111111111";
	String userInput = "1";

	/** The card the terminal reads for the next transactions. */
	public synchronized void setCard(String card) {
		this.card = card;
	}

	/** What the customer enters or selects at the terminal. */
	public synchronized void setUserInput(String userInput) {
		this.userInput = userInput;
	}

	@Override
	String contentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		Hashtable<String, String> fields = parseForm(query);
		String call = path.substring(path.lastIndexOf('/') + 1);
		if (call.equalsIgnoreCase("pairTerminal")) {
			return "{\"Status\":\"Success\",\"TerminalID\":\"T" + nextReference() + "\",\"ApiKey\":\"K" + authCode(query) + "\",\"ApiPassword\":\"P" + authCode(query) + "\"}";
		}
		if (call.equalsIgnoreCase("unPairTerminal")) {
			return "{\"Status\":\"Success\"}";
		}
		if (call.equalsIgnoreCase("getUserSelection") || call.equalsIgnoreCase("getUserInput")) {
			return "{\"ResultCode\":\"Success\",\"UserInput\":\"" + userInput + "\"}";
		}
		String amount = field(fields, "amount");
		String refId = field(fields, "refID");
		if (isDeclined(amount, card)) {
			return "{\"ResultCode\":\"Decline\",\"Message\":\"DECLINED\",\"RefID\":\"" + refId + "\"}";
		}
		return "{\"ResultCode\":\"Approved\",\"AuthCode\":\"" + authCode(query) + "\",\"AmountString\":\"" + amount
				+ "\",\"CardType\":\"VISA\",\"Last4\":\"" + card.substring(card.length() - 4) + "\",\"Name\":\"STAND IN\",\"RefID\":\"" + refId
				+ "\",\"SignatureData\":\"\",\"Message\":\"APPROVED\"}";
	}
}
