/*
 * Shows one invoiced order of a customer as an HTML page filled from a template. handle checks the
 * decrypted password, loads the customer's invoiced orders and finds the order named by
 * selectedTransaction. It can then step one order forward or back, wrapping at the ends, and
 * passes that order to getViewTransactionHtml. That method fills the line-item, tax, VAT, tender
 * and customer sections. The password is encrypted again into the page so the next request can
 * carry it. When no order is found, the template goes out with only the tags filled in handle.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.TaxAuthority;
import QuasaLix.Tender;

import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class ViewTransaction {
	
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	
	POSDataContainer orderList = null;
	Customer customer = null;
	

	/**
	 * Invoice dates print as abbreviated month, day, year and 12-hour time with an AM/PM marker,
	 * using the default locale.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
	/**
	 * Neither subpattern has a sign, so an order number prints without grouping and without a
	 * minus sign; 1234 prints as "1234".
	 */
	DecimalFormat longFormat = new DecimalFormat("###0;###0");
	/**
	 * Money and quantity format: two decimals, no grouping, minus sign kept; 12.5 prints as
	 * "12.50" and -3 as "-3.00".
	 */
	DecimalFormat decimal = new DecimalFormat("###0.00;-###0.00");
	
	public ViewTransaction(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;		
	}
	
	public void handle() {
		
		// The password arrives encrypted; if the check fails, only the invalid-login page is sent.
		String encryptedPassword = (String)parameters.get("password");
		String password = webServer.decryptData(encryptedPassword);
		
		if (webServer.validPassword(password)) {
			
			String nextTransaction = (String)parameters.get("nextTransaction");
			String previousTransaction = (String)parameters.get("previousTransaction");
			String selectedTransaction = (String)parameters.get("selectedTransaction");
			String selectedCustomer = (String)parameters.get("selectedCustomer");
		
			if (selectedCustomer != null && !selectedCustomer.isEmpty()) {

				// orderList stays null unless the code resolves to a customer, so the lookup below
				// is skipped and the page renders without an order.
				customer = core.getCustomerByCode(selectedCustomer);

				if (customer != null)
					orderList = core.getCustomerOrdersInvoiced(customer.code);
			}
						
			Order order = null;

			if (orderList != null && selectedTransaction != null && !selectedTransaction.isEmpty()) {

				// A non-numeric selectedTransaction makes Long.valueOf throw
				// NumberFormatException.
				long selectedOrderNumber = Long.valueOf(selectedTransaction);

				int count = orderList.size();
				int position = -1;

				// Linear search by order number; position stays -1 when the selected order is not
				// in this customer's list, and then no order is shown.
				for (int i = 0; i < count; i++) {

					if (((Order)orderList.get(i)).orderNumber == selectedOrderNumber) {
						position = i;
						break;
					}
				}

				if (position != -1) {

					// step to the next or previous order, wrapping around the list
					if (nextTransaction != null) {

						// count is decremented inside the test, so the check compares against the
						// last index: with 3 orders and position 2, position becomes 3, 3 > 2, and
						// it wraps to 0.
						position++;

						if (position > --count)
							position = 0;

					} else if (previousTransaction != null) {

						// Going back from 0 gives -1, which wraps to the last index, for example 2
						// in a 3-order list. With neither flag set, the selected order itself is
						// shown.
						if (--position < 0)
							position = --count;
					}

					order = (Order)orderList.get(position);
				}
			}
			
			String html = getViewTransactionHtml(order);
			
	        // These tags are filled even when no order was found, so login and customer selection
	        // carry over to the next request; the transaction tag is blank in that case.
	        html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
			html = Utility.replaceDataTag(html, "ErrorMessage", "");
			html = Utility.replaceDataTag(html, "selectedTransaction", order != null ? "" + order.orderNumber : "");
			html = Utility.replaceDataTag(html, "selectedCustomer", escapeHtml(selectedCustomer));
				        
	        webServer.sendResponse(socket, html);
			
		} else {
			webServer.sendInvalidLoginPage(socket);

		}		
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns null for null. For
	 * example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {

		if (value == null)
			return null;

		StringBuilder escaped = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}

		return escaped.toString();
	}
		
	private String getViewTransactionHtml(Order order) {
	
		// The template is read from the ZenveRelHtml directory under userDir, with the request
		// path appended as is.
		String cacheDir = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml";
	
		String html = webServer.getHtml(cacheDir + path);
		
		if (order != null) {

			html = Utility.replaceDataTag(html, "invoiceDate", dateFormat.format(order.dateInvoiced));
			html = Utility.replaceDataTag(html, "transactionNumber", longFormat.format(order.orderNumber));
			html = Utility.replaceDataTag(html, "server", order.user);

			StringBuilder lineItems = new StringBuilder();
			
			// The LineItemBlock template is copied once and filled per item, then replaceBlock
			// swaps the whole block for the joined lines; the subtotal and both VAT sums build up
			// in the same pass.
			String block = Utility.getDataBlockContents("LineItemBlock", html);

			LineItem item;
			
			double subTotal = 0;
			double vat1 = 0;
			double vat2 = 0;
			
			int count = order.lineItems.size();
			
			for (int i = 0; i < count; i++) {
				
				item = (LineItem)order.lineItems.get(i);
				
				subTotal += item.total;
				vat1 += item.vatTax1;
				vat2 += item.vatTax2;
				
				String line = Utility.replaceDataTag(block, "lineDescription", item.itemDescription);
				
				line = Utility.replaceDataTag(line, "lineTotal", decimal.format(item.total));
				line = Utility.replaceDataTag(line, "lineSKU", item.itemId);
			
				// The quantity/price sub-block appears only when quantity is above 1.0001 or below
				// -1.001. Quantities of 1, -1 or 0.5 print just the line total, while 2 prints
				// "2.00" with its price. QuantityBlock is taken from the unfilled block template
				// and then replaced inside the filled line.
				if (item.quantity > 1.0001 || item.quantity < -1.001) {
					
					String block2 = Utility.getDataBlockContents("QuantityBlock", block);
					
					block2 = Utility.replaceDataTag(block2, "quantity", decimal.format(item.quantity));
					block2 = Utility.replaceDataTag(block2, "price", decimal.format(item.price));

					line = Utility.replaceBlock(line, "QuantityBlock", block2);
					
				} else {
					line = Utility.replaceBlock(line, "QuantityBlock", "");
				}
				
				
				lineItems.append(line);
			}
			
			html = Utility.replaceBlock(html, "LineItemBlock", lineItems.toString());
			
			StringBuilder taxes = new StringBuilder();
			block = Utility.getDataBlockContents("TaxBlock", html);
			// Emits one copy of TaxBlock per tax authority, holding its id and its tax amount.
			count = order.taxAuthorities.size();
			TaxAuthority tax;
			
			for (int i = 0; i < count; i++) {
				
				tax = (TaxAuthority)order.taxAuthorities.get(i);
				
				String line = Utility.replaceDataTag(block, "taxAuthority", tax.id);
				line = Utility.replaceDataTag(line, "taxAmount", decimal.format(tax.tax));
				
				taxes.append(line);
			}
			
			html = Utility.replaceBlock(html, "TaxBlock", taxes.toString());
			
			// A VAT section shows only when its summed amount is more than 0.0001 away from zero;
			// otherwise the whole block is removed.
			if (vat1 < -0.0001 || vat1 > 0.0001) {

				block = Utility.getDataBlockContents("Vat1Block", html);
			
				block = Utility.replaceDataTag(block, "vat1Amount", decimal.format(vat1));

				html = Utility.replaceBlock(html, "Vat1Block", block);
				
			} else {
				html = Utility.replaceBlock(html, "Vat1Block", "");
			}
			
			if (vat2 < -0.0001 || vat2 > 0.0001) {
				
				block = Utility.getDataBlockContents("Vat2Block", html);
				block = Utility.replaceDataTag(block, "vat2Amount", decimal.format(vat2));
				
				html = Utility.replaceBlock(html, "Vat2Block", block);
				
			} else {
				html = Utility.replaceBlock(html, "Vat2Block", "");
			}
			
			// The printed subtotal is the sum of line totals from the loop, whereas the total
			// below starts from the order's own subTotal field.
			html = Utility.replaceDataTag(html, "subTotal", decimal.format(subTotal));
			
			// Example: subTotal 20.00, gratuity 3.00, totalTax 1.60 and no VAT give 24.60.
			double finalTotal = order.subTotal + order.autoGratuityAmount + order.totalTax + vat1 + vat2;
			
			html = Utility.replaceDataTag(html, "total", decimal.format(finalTotal));
			
			html = Utility.replaceDataTag(html, "invoiceNumber", "" + order.orderNumber);
			
			StringBuilder tenderings = new StringBuilder();
			
			block = Utility.getDataBlockContents("TenderBlock", html);
			Tender tender;
			count = order.tenderings.size();
			for (int i = 0; i < count; i++) {
				tender = (Tender)order.tenderings.get(i);				
				String line = Utility.replaceDataTag(block, "tenderType", tender.description);
				line = Utility.replaceDataTag(line, "tenderAmount", decimal.format(tender.amount));
				
				tenderings.append(line);
			}
			
			html = Utility.replaceBlock(html, "TenderBlock", tenderings.toString());
			// Customer tags become empty when the order has no customer; contact, company and the
			// first two address lines also become empty when null or empty.
			if (order.customer != null)
				html = Utility.replaceDataTag(html, "customerCode", order.customer.code);
			else
				html = Utility.replaceDataTag(html, "customerCode", "");
			
			if (order.customer != null && order.customer.contact != null && order.customer.contact.length() > 0)
				html = Utility.replaceDataTag(html, "customerContact", order.customer.contact);
			else
				html = Utility.replaceDataTag(html, "customerContact", "");

			if (order.customer != null && order.customer.companyName != null && order.customer.companyName.length() > 0) {
				html = Utility.replaceDataTag(html, "companyName", order.customer.companyName);
			} else {
				html = Utility.replaceDataTag(html, "companyName", "");
			}

			if (order.customer != null && order.customer.address1 != null && order.customer.address1.length() > 0)
				html = Utility.replaceDataTag(html, "address1", order.customer.address1);
			else
				html = Utility.replaceDataTag(html, "address1", "");

			if (order.customer != null && order.customer.address2 != null && order.customer.address2.length() > 0)
				html = Utility.replaceDataTag(html, "address2", order.customer.address2);
			else
				html = Utility.replaceDataTag(html, "address2", "");

			// address3 is always blank; address4 joins city, state and zip in the form "city,
			// state zip".
			html = Utility.replaceDataTag(html, "address3", "");
			if (order.customer != null)
				html = Utility.replaceDataTag(html, "address4", order.customer.city + ", " + order.customer.state + " " + order.customer.zip);
			else
				html = Utility.replaceDataTag(html, "address4", "");
		}

		return html;
	}
}
