package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Stands in for the Cynergy card gateway (the gateway kind "Cynergy" of the card setup), reached
 * at the card engine's gateway host: form posts to /ProcessCreditCard, /ProcessDebitCard and
 * /ProcessGiftCard (UserName, Password, TransType, CardNum, MagData, Amount, InvNum, PNRef, ...)
 * answered by <Response><Result>0</Result><AuthCode/><PNRef/><Message/></Response>; a Result
 * other than 0 is a decline. Gift cards keep a balance here (setGiftBalance, Activate, Reload,
 * Redeem, Inquire); a redeem above the balance is declined.
 */
public class CynergyStandIn extends HttpStandIn {
	Hashtable<String, Double> giftBalances = new Hashtable<String, Double>();
	DecimalFormat money = new DecimalFormat("0.00");

	public synchronized void setGiftBalance(String card, double balance) {
		giftBalances.put(card, Double.valueOf(balance));
	}

	public synchronized double getGiftBalance(String card) {
		Double balance = giftBalances.get(card);
		return balance == null ? 0.0 : balance.doubleValue();
	}

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		Hashtable<String, String> fields = parseForm(body);
		String card = field(fields, "CardNum");
		if (card.isEmpty() && !field(fields, "MagData").isEmpty()) {
			card = trackCard(field(fields, "MagData"));
		}
		String amount = field(fields, "Amount");
		String transType = field(fields, "TransType");
		String reference = nextReference();
		if (isDeclined(amount, card)) {
			return reply("12", "", reference, "DECLINE", "");
		}
		String extData = "";
		if (path.endsWith("/ProcessGiftCard")) {
			double value = amount.isEmpty() ? 0.0 : Double.parseDouble(amount);
			double balance = getGiftBalance(card);
			if (transType.equalsIgnoreCase("Activate") || transType.equalsIgnoreCase("Reload")) {
				balance += value;
			} else if (transType.equalsIgnoreCase("Redeem")) {
				if (value > balance + 0.001) {
					return reply("12", "", reference, "INSUFFICIENT FUNDS", "&lt;Balance&gt;" + money.format(balance) + "&lt;/Balance&gt;");
				}
				balance -= value;
			}
			setGiftBalance(card, balance);
			extData = "&lt;Balance&gt;" + money.format(balance) + "&lt;/Balance&gt;";
		}
		return reply("0", authCode(body), reference, "APPROVAL", extData);
	}

	String reply(String result, String authCode, String reference, String message, String extData) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<Response xmlns=\"http://TPISoft.com/SmartPayments/\">\r\n"
				+ "  <Result>" + result + "</Result>\r\n"
				+ "  <RespMSG>" + (result.equals("0") ? "Approved" : "Declined") + "</RespMSG>\r\n"
				+ "  <Message>" + message + "</Message>\r\n"
				+ "  <AuthCode>" + authCode + "</AuthCode>\r\n"
				+ "  <PNRef>" + reference + "</PNRef>\r\n"
				+ "  <ExtData>" + extData + "</ExtData>\r\n"
				+ "</Response>\r\n";
	}
}
