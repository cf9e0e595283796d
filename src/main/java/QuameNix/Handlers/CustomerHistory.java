/*
 * Shows the invoiced orders of one customer. Once the decrypted password checks out, handle looks
 * up the customer named by selectedCustomer, fetches that customer's invoiced orders from the
 * core, and passes both to getCustomerHistoryHtml. With no selection, or no customer with that
 * code, the page renders with blank name and code, zero totals and no rows. The page offers no
 * actions, so ErrorMessage is always emptied.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class CustomerHistory
{
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;

	/**
	 * Dates print as an abbreviated month, a two-digit day and a four-digit year. Times use a
	 * 12-hour clock with an AM/PM marker. Amounts always show two decimals, so 12.5 prints as
	 * 12.50.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
	DecimalFormat amountFormat = new DecimalFormat("#0.00");

	public CustomerHistory(ZenveRelWebServerNew webserver, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer = webserver;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle()
	{
		String passwordParm = (String)parameters.get("password");

		String checkPassword = webServer.decryptData(passwordParm);

		// Check the password
		if (webServer.validPassword(checkPassword))
		{
			Customer customer = null;
			POSDataContainer orders = null;

			String selectedCustomerCode = (String)parameters.get("selectedCustomer");
			if (selectedCustomerCode != null && !selectedCustomerCode.isEmpty())
			{
				customer = core.getCustomerByCode(selectedCustomerCode);
				if (customer != null)
				{
					// Get the customer orders invoiced
					orders = core.getCustomerOrdersInvoiced(customer.code);
				}
			}

			String customerHTML = getCustomerHistoryHtml(customer, orders );

			customerHTML = Utility.replaceDataTag(customerHTML,"Password",webServer.encryptData(checkPassword));
			customerHTML = Utility.replaceDataTag(customerHTML,"ErrorMessage","");

			webServer.sendResponse(socket, customerHTML);
		}
		else
		{
			webServer.sendInvalidLoginPage(socket);
		}
	}

	public String getCustomerHistoryHtml(Customer customer, POSDataContainer orders)
	{
		String inputHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
		String outputHtml = inputHtml;

		if (customer != null)
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "companyName", escapeHtml(customer.companyName));
			outputHtml = Utility.replaceDataTag(outputHtml, "selectedCustomer", escapeHtml(customer.code));
		}
		else
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "companyName", "");
			outputHtml = Utility.replaceDataTag(outputHtml, "selectedCustomer", "");
		}

		StringBuilder replaceBlock = new StringBuilder();

		// The row template is taken from the raw template, before any tag above was replaced.
		String block = Utility.getDataBlockContents("HistoryBlock", inputHtml);

		double totalAmount = 0.0;
		int totalInvoices = 0;

		if (orders != null && !orders.isEmpty())
		{
			int size = orders.size();
			for (int i = 0; i < size; i++)
			{
				Order order = (Order)orders.get(i);

				// Row ids follow the list position, so the first order gets transaction0.
				String blk = Utility.replaceDataTag(block, "transactionId", "transaction"+i);
				blk = Utility.replaceDataTag(blk, "transaction", "" + order.orderNumber);
				blk = Utility.replaceDataTag(blk, "invoiceDate", dateFormat.format(order.dateInvoiced));
				blk = Utility.replaceDataTag(blk, "invoiceTime", timeFormat.format(order.dateInvoiced));

				// Each invoice amount is subtotal plus tax plus automatic gratuity. For 20.00,
				// 1.60 and 3.00 the row shows 24.60, and the running total grows by the same sum.
				totalAmount += order.subTotal + order.totalTax + order.autoGratuityAmount;

				blk = Utility.replaceDataTag(blk, "invoiceAmount", amountFormat.format(order.subTotal + order.totalTax + order.autoGratuityAmount));
				replaceBlock.append(blk);
			}

			// The count is the number of orders listed; it stays 0 when orders is null or empty.
			totalInvoices = size;
		}

		// Update the totals
		outputHtml = Utility.replaceDataTag(outputHtml, "totalCount", "" + totalInvoices);
		outputHtml = Utility.replaceDataTag(outputHtml, "totalAmount", amountFormat.format(totalAmount));

		outputHtml = Utility.replaceBlock(outputHtml, "HistoryBlock", replaceBlock.toString());

		return outputHtml;
	}

	/**
	 * Replaces &, <, >, " and ' with HTML entities, keeps all other characters, and returns null
	 * for null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return text;
		}

		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
