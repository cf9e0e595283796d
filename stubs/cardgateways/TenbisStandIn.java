package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Stands in for the 10bis meal card service (DalneNia.TenbisCardHandler, setting HostUrl, which
 * ends with '/'): Login/<user>/<password>/<resId>/.. gives a Token; DebitMoneycard/<vendor>/<resId>/<card>/../<amount>/<token>/Auto
 * charges, RefundMoneycard/<vendor>/<resId>/<card>/../<amount>/<token>/Auto refunds and
 * GetMoneycardDebitLimit/<card>/<resId>/<token> tells the balance (a:Limit). Answers carry
 * Success true with Data, or Success false with a:ErrorCode and a:ErrorDesc (704 for an unknown
 * token). Each card has a limit here (setLimit, 100.00 when not set); a charge above it, or a
 * declined card or amount, is refused.
 */
public class TenbisStandIn extends HttpStandIn {
	Hashtable<String, Double> limits = new Hashtable<String, Double>();
	String token = "";
	DecimalFormat money = new DecimalFormat("0.00");

	public synchronized void setLimit(String card, double limit) {
		limits.put(card, Double.valueOf(limit));
	}

	public synchronized double getLimit(String card) {
		Double limit = limits.get(card);
		return limit == null ? 100.0 : limit.doubleValue();
	}

	@Override
	String contentType() {
		return "application/xml; charset=utf-8";
	}

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		String[] parts = path.split("/");
		int call = 0;
		while (call < parts.length && !parts[call].equals("Login") && !parts[call].endsWith("Moneycard") && !parts[call].equals("GetMoneycardDebitLimit")) {
			call++;
		}
		if (call >= parts.length) {
			return error("404", "Unknown call");
		}
		String name = parts[call];
		if (name.equals("Login")) {
			token = "T" + authCode(path);
			return success("<Token>" + token + "</Token>");
		}
		if (name.equals("GetMoneycardDebitLimit")) {
			if (!parts[call + 3].equals(token)) {
				return error("704", "Token expired");
			}
			return success("<a:Limit>" + money.format(getLimit(parts[call + 1])) + "</a:Limit>");
		}
		String card = parts[call + 3];
		String amount = name.equals("DebitMoneycard") ? parts[call + 7] : parts[call + 5];
		String sentToken = name.equals("DebitMoneycard") ? parts[call + 8] : parts[call + 6];
		if (!sentToken.equals(token)) {
			return error("704", "Token expired");
		}
		double limit = getLimit(card);
		if (name.equals("DebitMoneycard")) {
			if (isDeclined(amount, card) || Double.parseDouble(amount) > limit + 0.001) {
				return error("1", "Declined");
			}
			setLimit(card, limit - Double.parseDouble(amount));
			return success("<DebitLimitSum>" + money.format(limit) + "</DebitLimitSum><TransactionId>" + nextReference() + "</TransactionId>");
		}
		if (name.equals("RefundMoneycard")) {
			setLimit(card, limit + Double.parseDouble(amount));
			return success("<TransactionId>" + nextReference() + "</TransactionId>");
		}
		return error("404", "Unknown call");
	}

	static String success(String data) {
		return "<Response xmlns:a=\"http://schemas.datacontract.org/2004/07/\"><Success>true</Success><Data>" + data + "</Data></Response>";
	}

	static String error(String code, String description) {
		return "<Response xmlns:a=\"http://schemas.datacontract.org/2004/07/\"><Success>false</Success><a:ErrorCode>" + code
				+ "</a:ErrorCode><a:ErrorDesc>" + description + "</a:ErrorDesc></Response>";
	}
}
