/*
 * Answers each SOAP call by the last segment of its SOAPAction header and keeps a budget per card:
 * AddOrder lowers it, and CancelOrder restores it from the stored "card|price" order.
 * QueryPolicyPrice reports the budget, and an unrecognised action gets result 1.
 */
package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Stands in for the Cibus (Pluxee) meal card service (DalneNia.CibusCardHandler, setting HostUrl):
 * the SOAP calls named by SOAPAction www.cibusnet.co.il/<call>: LoadCompanies1255, AddOrder (a
 * charge), CancelOrder and QueryPolicyPrice (the balance). Each card has a budget here
 * (setBudget, 100.00 when not set); a charge above it, or a declined card or amount, is answered
 * with a result other than 0 and an errorMessage.
 */
public class CibusStandIn extends HttpStandIn {
	Hashtable<String, Double> budgets = new Hashtable<String, Double>();
	Hashtable<String, String> orders = new Hashtable<String, String>();
	DecimalFormat money = new DecimalFormat("0.00");

	public synchronized void setBudget(String card, double budget) {
		budgets.put(card, Double.valueOf(budget));
	}

	public synchronized double getBudget(String card) {
		Double budget = budgets.get(card);
		return budget == null ? 100.0 : budget.doubleValue();
	}

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		action = action == null ? "" : action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
		String card = element("companyCard", body);
		if (action.equals("LoadCompanies1255")) {
			return envelope(action, "<LoadCompanies1255Result>0</LoadCompanies1255Result><listItemsCount>1</listItemsCount>"
					+ "<companyCodeList>1</companyCodeList><companyNameList>Stand-in company</companyNameList>");
		}
		if (action.equals("AddOrder")) {
			String price = element("price", body);
			double budget = getBudget(card);
			// The 0.001 slack lets a charge equal to the remaining budget pass despite double
			// rounding.
			if (isDeclined(price, card) || Double.parseDouble(price) > budget + 0.001) {
				return envelope(action, "<AddOrderResult>1</AddOrderResult><errorMessage>Declined</errorMessage>");
			}
			budget -= Double.parseDouble(price);
			setBudget(card, budget);
			String orderId = nextReference();
			orders.put(orderId, card + "|" + price);
			return envelope(action, "<AddOrderResult>0</AddOrderResult><orderID>" + orderId + "</orderID><budget>" + money.format(budget) + "</budget>");
		}
		if (action.equals("CancelOrder")) {
			String order = orders.remove(element("orderID", body));
			if (order == null) {
				return envelope(action, "<CancelOrderResult>1</CancelOrderResult><errorMessage>Unknown order</errorMessage>");
			}
			String orderCard = order.substring(0, order.indexOf('|'));
			double budget = getBudget(orderCard) + Double.parseDouble(order.substring(order.indexOf('|') + 1));
			setBudget(orderCard, budget);
			return envelope(action, "<CancelOrderResult>0</CancelOrderResult><budget>" + money.format(budget) + "</budget>");
		}
		if (action.equals("QueryPolicyPrice")) {
			if (isDeclined("", card)) {
				return envelope(action, "<QueryPolicyPriceResult>1</QueryPolicyPriceResult><errorMessage>Declined</errorMessage>");
			}
			return envelope(action, "<QueryPolicyPriceResult>0</QueryPolicyPriceResult><approvedPrice>" + money.format(getBudget(card)) + "</approvedPrice>");
		}
		return envelope(action, "<" + action + "Result>1</" + action + "Result><errorMessage>Unknown call</errorMessage>");
	}

	static String envelope(String action, String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n"
				+ "  <soap:Body>\r\n"
				+ "    <" + action + "Response xmlns=\"www.cibusnet.co.il\">" + content + "</" + action + "Response>\r\n"
				+ "  </soap:Body>\r\n"
				+ "</soap:Envelope>\r\n";
	}
}
