package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the triPOS cloud service and its lanes (DalneNia.TriPOSCardHandler, settings
 * TransactionUrl, LaneUrl, ExpressReportingUrl, ExpressTransactionUrl; one stand-in can serve all
 * four, e.g. <url>/api/v1, <url>/cloudapi/v1, <url>/reporting, <url>/express). Lanes: GET .../lanes
 * lists the lanes (addLane), POST pairs one, DELETE removes one. Transactions (/sale, /refund,
 * /return/.., /reversal/.., /void/.., /authorization, /authorization/../completion, ...) are
 * answered with the JSON the handler reads: statusCode Approved or Declined, approvalNumber,
 * approvedAmount, transactionId, accountNumber, cardLogo, _type, _hasErrors. The card is the one
 * "presented" at the lane (setCard).
 */
public class TriPOSStandIn extends HttpStandIn {
	JSONArray lanes = new JSONArray();
	String card = "4111111111111111";

	/** A lane the service knows, e.g. addLane("Terminal 1", 1). */
	public synchronized void addLane(String terminalId, int laneId) throws Exception {
		lanes.put(new JSONObject().put("laneId", laneId).put("terminalId", terminalId));
	}

	/** The card the lane reads for the next transactions. */
	public synchronized void setCard(String card) {
		this.card = card;
	}

	@Override
	String contentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		if (path.contains("/lanes")) {
			if (method.equalsIgnoreCase("GET") && path.endsWith("/lanes")) {
				return lanes.toString();
			}
			if (method.equalsIgnoreCase("POST") && path.endsWith("/lanes")) {
				JSONObject lane = new JSONObject(body);
				lanes.put(new JSONObject().put("laneId", lane.optInt("laneId", lanes.length() + 1)).put("terminalId", lane.optString("terminalId")));
				return lane.toString();
			}
			return new JSONObject().put("laneId", path.substring(path.lastIndexOf('/') + 1)).put("statusCode", "Connected").toString();
		}
		if (body.trim().startsWith("<")) {
			return expressSale(body);
		}
		JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		String amount = request.optString("transactionAmount", "");
		String operation = path.substring(path.indexOf("/v1/") > -1 ? path.indexOf("/v1/") + 4 : 1);
		String type = operation.indexOf('/') > -1 ? operation.substring(0, operation.indexOf('/')) : operation;
		JSONObject reply = new JSONObject();
		reply.put("_type", type + "Response");
		reply.put("transactionId", nextReference());
		reply.put("accountNumber", "************" + card.substring(card.length() - 4));
		reply.put("cardLogo", "Visa");
		reply.put("paymentType", "Credit");
		reply.put("entryMode", "Chip");
		reply.put("expirationMonth", "12");
		reply.put("expirationYear", "30");
		if (isDeclined(amount, card)) {
			reply.put("statusCode", "Declined");
			reply.put("_hasErrors", false);
			reply.put("_processor", new JSONObject().put("expressResponseCode", 20).put("expressResponseMessage", "Declined")
					.put("processorResponseMessage", "Declined").put("hostResponseCode", "05"));
			return reply.toString();
		}
		reply.put("statusCode", "Approved");
		reply.put("approvalNumber", authCode(path + body));
		reply.put("approvedAmount", amount.isEmpty() ? 0.0 : Double.parseDouble(amount));
		reply.put("tipAmount", 0.0);
		reply.put("_hasErrors", false);
		reply.put("_processor", new JSONObject().put("expressResponseCode", 0).put("expressResponseMessage", "Approved")
				.put("processorResponseMessage", "Approved").put("hostResponseCode", "00"));
		return reply.toString();
	}

	/** The Express CreditCardSale of a stored token (XML), answered in the Express form. */
	String expressSale(String body) {
		String amount = element("TransactionAmount", body);
		String message = isDeclined(amount, card) ? "Declined" : "Approved";
		return "<CreditCardSaleResponse xmlns=\"https://transaction.elementexpress.com\"><Response>"
				+ "<ExpressResponseCode>" + (message.equals("Approved") ? "0" : "20") + "</ExpressResponseCode>"
				+ "<ExpressResponseMessage>" + message + "</ExpressResponseMessage>"
				+ "<Card><CardLogo>Visa</CardLogo><CardNumberMasked>xxxx-xxxx-xxxx-" + card.substring(card.length() - 4) + "</CardNumberMasked></Card>"
				+ "<Transaction><TransactionID>" + nextReference() + "</TransactionID>"
				+ "<ApprovalNumber>" + (message.equals("Approved") ? authCode(body) : "") + "</ApprovalNumber>"
				+ "<HostResponseCode>" + (message.equals("Approved") ? "00" : "05") + "</HostResponseCode>"
				+ "<ApprovedAmount>" + (message.equals("Approved") ? amount : "0.00") + "</ApprovedAmount>"
				+ "<TotalAmount>" + amount + "</TotalAmount></Transaction>"
				+ "</Response></CreditCardSaleResponse>";
	}
}
