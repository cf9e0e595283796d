/*
 * Turns an Order into printer-ready XML by filling one XML template string, read from external
 * storage, for full receipts with a VAT summary, card and account slips, payment receipts, refund
 * receipts, gift receipts and per-guest split receipts. Every printOrder overload reaches the
 * seven-argument printOrder, which can hand off to printRefundReceipt; printOrderOld is a separate
 * full build over the same template tags. Each builder takes named blocks out with getXmlBlock,
 * fills their tags and writes them back with replaceXmlBlock, so some blocks (the heading above
 * all) are held aside until later steps decide their content. initialize must run first, since it
 * sets core, the template name, the tip percentages and the flags that every builder reads. An ad
 * can be requested on a background thread when a build starts and is collected, checked and
 * inserted at the end.
 */
package Outputs;

import MilaRa.OrderPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.AdInfo;
import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Item;
import QuasaLix.ItemChoice;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ClientOrderPrinterVat implements ServerObject, OrderPrinter {

	/**
	 * The server core that supplies settings, literals and data.
	 */
	ServerCore core = null;
	
	/**
	 * The name of the XML template to use when generating the
	 * printed order/receipt
	 */
	String templateName = "";
	
	/**
	 * Set from the "Name" setting in initialize and returned by getName.
	 */
	public String name = "";
	/**
	 * Set from the "Printer" setting in initialize.
	 */
	public String printerName = "";
	int ypos = 0;
	Order thisOrder = null;
	/**
	 * These defaults equal the fallbacks in initialize: pageWidth becomes 8.5 when "PageWidth" is
	 * missing or not a number, and pageLength becomes 11 in the same case or 1200 when the setting
	 * is negative.
	 */
	float pageWidth = 8.5F;
	float pageLength = 11.0F;
		
	/**
	 * Filled from the "POSType" setting; initialize stores "PC" when the setting is missing or
	 * empty, and getPOSType returns the value.
	 */
	String posType = "";
	
	/**
	 * Milliseconds to wait between checks for an ad
	 */
	int adDelay = 100;
	/**
	 * Holds Double values from the settings TipPercent1 to TipPercent10, positive values only, in
	 * key order. Each slip builder turns them into a list such as "15%=6.00" worked out against
	 * order.subTotal.
	 */
	ArrayList tipPercentages = null;
	/**
	 * The "##" pattern prints a tip percentage with no decimals, so 15.0 prints as "15" and 17.5
	 * as "18" under DecimalFormat's default half-even rounding.
	 */
	DecimalFormat numberFormat = new DecimalFormat("##");
	/**
	 * When true, getSummarizedLineItems merges matching line items before they are printed; when
	 * false it returns the list unchanged.
	 */
	boolean summarizeItems = false;
	/**
	 * When false, the full receipt builders and printRefundReceipt remove the template's
	 * "PoweredByAccuPOS" block; initialize clears it only when the setting is present and not
	 * "TRUE".
	 */
	boolean poweredByAccuPOS = true;
	/**
	 * When true, the receipt title gets the "Copy of" literal as a prefix, and the loyalty total
	 * leaves out the points of the current order. It defaults to true and is changed through
	 * setPrintCopy.
	 */
	boolean copy = true;
	/**
	 * When false, an order whose user name contains any of three fixed strings keeps the "Order"
	 * title even with a receipt number. initialize sets it to true unless the setting is present
	 * and not "TRUE".
	 */
	boolean onlineOrderIsReceipt = false;
	/**
	 * Printed after the discount percent on a line item's original-price line, e.g. "10.00  25% -"
	 * with the default label.
	 */
	String percentOffLabel = "-";
	/**
	 * When false, the seven-argument printOrder treats every call as not payment-only and skips
	 * the payment counting, and printRefundReceipt returns the NOPRINT marker when doCut is set.
	 */
	boolean printPaymentReceipt = true;

	/**
	 * Changes how the next receipts are titled and how their loyalty totals are worked out; the
	 * flag stays set until it is changed again.
	 */
	@Override
	public void setPrintCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * Fetches one ad on its own thread so the network call overlaps template filling. The builder
	 * starts it early, then polls getAd up to 30 times with adDelay between polls; the thread has
	 * no timeout of its own.
	 */
	class GetAdThread extends Thread {
		
		/**
		 * Volatile, so the building thread that polls getAd sees the value as soon as run assigns
		 * it; null means the ad has not arrived yet or core returned none.
		 */
		public volatile AdInfo ad = null;
		String adType;
		String reference;
		
		public GetAdThread (String adType, String reference) {
			this.adType = adType;
			this.reference = reference;
		}
		
		/**
		 * A single call to core.getNextAd with the ad type and reference given at construction;
		 * the result is only stored, never checked here.
		 */
		public void run () {
			ad = core.getNextAd(adType, reference);
		}
		
		public AdInfo getAd () {
			return ad;
		}
	}
	

	/**
	 * Get a print template from a file.
	 * @param templateFile The name of the template file to retrieve.
	 * @return The template XML.
	 */
	public String getTemplate (String templateFile) {
		// Templates are read from the zenverel folder on external storage. A result shorter than
		// 10 characters counts as missing and is reported through core.
		String template = "";
		
		// get template from file
		template = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + templateFile);
		// A null result or one shorter than 10 characters is reported through core.raiseException;
		// every caller repeats the same length test on the returned value.
		if (template == null || template.length() < 10) {
			core.raiseException(new RuntimeException("Printer template " + templateFile + " not found"));
		}
		
		return template;
	}


	/**
	 * No tender, no payment split and no ad, so the seven-argument build produces a full receipt,
	 * or a payment check result if printPaymentReceipt applies.
	 */
	@Override
	public String printOrder (Order order) {
		return printOrder (order, null, 0, 0.0d, 0.0d);
	}
	
	/**
	 * Goes through the four-argument overload with noPrint false, so the only effect of withAd is
	 * whether an ad thread is started.
	 */
	@Override
	public String printOrder (Order order, boolean withAd) {
		return printOrder (order, null, withAd, false);
	}

	/**
	 * A non-null tender with paymentOnly false makes the seven-argument build treat this as a
	 * tender slip: stored PrintData is returned as is, and tenders under the company's
	 * creditCardLimit yield an empty string.
	 */
	@Override
	public String printOrder (Order order, Tender tender) {
		return printOrder (order, tender, 0, 0.0d, 0.0d);
	}

	@Override
	public String printOrder (Order order, Tender tender, boolean isPreview) {
		// A preview is the receipt as it prints, not a payment receipt (the 7th argument).
		return printOrder (order, tender, 0, 0.0d, 0.0d, false, false);	
	}

	/**
	 * noPrint returns the status marker before any template or ad work; otherwise this is a full
	 * build with a possible ad and paymentOnly false.
	 */
	public String printOrder (Order order, Tender tender, boolean withAd, boolean noPrint) {
		if (noPrint) {
			// The caller gets this marker instead of receipt XML and has to recognise it as
			// "nothing to print".
			return "<PrintStatus>NOPRINT</PrintStatus>";
		}
		return printOrder (order, tender, 0, 0.0d, 0.0d, withAd, false);
	}

	/**
	 * Defaults the ad flag to false; paymentIndex, initialPayment and additionalPayment only
	 * matter on the card slip of a tender.
	 */
	@Override
	public String printOrder (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment) {
		return printOrder(order, tender, paymentIndex, initialPayment, additionalPayment, false);
	}

	/**
	 * Defaults paymentOnly to false, so a non-null tender here always means tender-slip printing.
	 */
	@Override
	public String printOrder (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean withAd) {
		return printOrder(order, tender, paymentIndex, initialPayment, additionalPayment, withAd, false);
	}
	
	/**
	 * Print an order receipt (description of Order)
	 * 
	 * @param order
	 *            The order to print
	 * @param tender
	 *            The tender used for the order
	 * @return The data to send to printer
	 */
	public String printOrderOld (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean withAd, boolean noPrint) {
		// if no print, return status print value
		if (noPrint) {
			// Same marker as the four-argument overload, returned before any template work.
			return "<PrintStatus>NOPRINT</PrintStatus>";
		}
		
		// check print data in tender
		if (tender != null)  {
			// A tender whose responseData already holds a PrintData element returns that text
			// unchanged, with no template, title or ad.
			String printData = Utility.getElement("PrintData", tender.responseData);

			// if data available return it
			if (printData != null && !printData.isEmpty()) {
				return printData;
			}
		}
		
		// The reference passed to the ad service uses the receipt number, which is 0 for an order
		// that has none yet.
		String receiptReference = "Invoice " + order.receiptNumber;
		GetAdThread adThread = null;
		
		// The ad thread starts here so the fetch runs while the template is filled; the result is
		// collected after the whole receipt is built.
		if (withAd) {
		 	adThread = new GetAdThread("paper_receipt", receiptReference);
			adThread.start();
		}
		
		// summary table for vat table
		Hashtable<String, VatSummary> vatSummaries = new Hashtable<String, VatSummary>();

		// get vat records
		POSDataContainer vatRecords = core.getVatRecords();
		// In this method a non-null tender means a tender-slip reprint: the heading, customer,
		// items, discount, totals, loyalty, tender lines, receipt number and footer are all
		// removed, leaving mainly the card slip.
		boolean isReprint = (tender != null);
		
		if (isReprint) {
			CompanySetupInfo setup = core.getCompanySetup();
			// A reprint for a tender under the company's creditCardLimit produces no slip at all,
			// shown by the empty string.
			if (setup != null && tender.amount < setup.creditCardLimit) {
				return "";
			}
		}
		
		// get xml template and make sure it exists
		String template = getTemplate(templateName);
		// Repeats the length test done inside getTemplate, so a missing template is reported a
		// second time before the build goes on.
		if (template == null || template.length() < 10) {
			core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
		}

		// Passes a status text to core before printing starts.
		core.input("printing order");

		ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();
		// The date pattern comes from the receipt setup, and this one formatter fills every
		// ReceiptDateTime tag in the receipt.
		SimpleDateFormat dateFormat = new SimpleDateFormat(receiptPrintSetup.receiptDateTimeFormat);
		DecimalFormat amountFormat = getCurrencyFormat(receiptPrintSetup);

		// determine title for receipt, order, receipt, refund
		String title = core.getLiteral("Order");
		String kabala = core.getLiteral("Kabala");
		boolean isReceipt = false;
		if (order.receiptNumber > 0) {
			title = core.getLiteral("Receipt");
			kabala = core.getLiteral("Kabala");
			isReceipt = true;
		}
		
		// get the company
		Company company = core.getCompany();
		
		// apply company to heading
		String heading = Utility.getXmlBlock("Heading", template);
		// A reprint drops the heading and subtotal from the template, so the later write-back of
		// the filled heading has no effect on the slip.
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "Heading", "");
			template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
		} else {
			heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
			heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1",	company.address1);
			heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2",	company.address2);
			heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
			heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
			heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
			heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

			// An order that has not been invoiced shows the current time instead of an invoice
			// date.
			if (order.dateInvoiced != null) {
				heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime",	dateFormat.format(order.dateInvoiced));
			} else {
				heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime",	dateFormat.format(new Timestamp(new Date().getTime())));
			}
			heading = Utility.replaceXmlDataTag(heading, "TransactionNumber",	order.orderNumber + "");

			// The invoice number tag is blanked for orders that have no receipt number yet (0 or
			// less).
			if (order.receiptNumber > 0) {
				heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", order.receiptNumber + "");
			} else {
				heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "");
			}

			heading = Utility.replaceXmlDataTag(heading, "Server", order.user);
			heading = Utility.replaceXmlDataTag(heading, "Till", order.shift);
			
			// With no order id the whole OrderIdBlock is removed, not only its tag, so its label
			// does not print either.
			if (order.orderId == null || order.orderId.isEmpty()) {
				heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
			} else {
				heading = Utility.replaceXmlDataTag(heading, "OrderId",	order.orderId);
			}

			// When core says to remove food service, the guest count and table block are dropped
			// together; otherwise the table block goes only when the order has no table.
			if (core.getRemoveFoodService()) {
				heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
			} else {
				String foodServiceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
				foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "GuestCount",
						order.guestCount + "");

				if (order.table == null || order.table.isEmpty()) {
					foodServiceBlock = Utility.replaceXmlBlock(foodServiceBlock, "TableBlock", "");
				} else {
					foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "TableName",
							order.table);
				}
				heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", foodServiceBlock);
			}
		}
		
		// customerName is kept outside the customer section because the customer account slips
		// near the end print it; it stays empty on reprints and orders without a customer.
		String customerName = "";
		String customerBlock = Utility.getXmlBlock("CustomerBlock", template);
		// Reprints and orders without a customer lose the whole CustomerBlock;
		// DeliveryAddressBlock is only filled or removed inside the other branch.
		if (isReprint || order.customer == null) {
			template = Utility.replaceXmlBlock(template, "CustomerBlock", "");
		} else {
			String customerCompany = order.customer.companyName.trim();
			customerName = order.customer.first + " "
						 + order.customer.middle + " "
						 + order.customer.last;
			
			// The name joins first, middle and last with single spaces, so an empty middle name
			// gives two spaces, e.g. "Ann  Lee". When all three are empty the trimmed text is
			// empty and the company name is used instead.
			if (customerName.trim().isEmpty()) {
				customerName = customerCompany;
			}

			if (!receiptPrintSetup.printCompanyName || customerCompany.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", customerCompany);
			}
			 
			if (!receiptPrintSetup.printCustomerCode) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCode", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCode", order.customer.code);
			}
			
			// The name is also left out when it equals the company name, which happens after the
			// fallback above, so the company does not print twice.
			if (!receiptPrintSetup.printCustomerName || customerName.trim().isEmpty() || customerName.equals(customerCompany)) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", customerName);
			}
			
			// Contact, address and phone are each printed only when the setup allows it and the
			// customer's value is not blank after trimming; the address check looks only at
			// address1.
			if (!receiptPrintSetup.printCustomerContact || order.customer.contact.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
			}
			
			if (!receiptPrintSetup.printCustomerAddress || order.customer.address1.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
			}

			if (!receiptPrintSetup.printCustomerPhone || order.customer.phone.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
			}
			
			// The customer balance uses the same currency format as every amount on the receipt.
			if (receiptPrintSetup.printCustomerBalance) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", amountFormat.format(order.customer.balance));
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", "");
			}
			
			template = Utility.replaceXmlBlock(template, "CustomerBlock", customerBlock);
			
			// Unlike the customer details, the delivery address block is read from the template
			// itself rather than from the customer block.
			if (order.deliveryAddress != null) {
				String deliveryAddressBlock = Utility.getXmlBlock("DeliveryAddressBlock", template);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryAddress1", order.deliveryAddress.address1);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryAddress2", order.deliveryAddress.address2);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryCity", order.deliveryAddress.city);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryState", order.deliveryAddress.state);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryZip", order.deliveryAddress.zip);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryCountry", order.deliveryAddress.country);
				template = Utility.replaceXmlBlock(template, "DeliveryAddressBlock" ,deliveryAddressBlock);				
			} else {
				template = Utility.replaceXmlBlock(template, "DeliveryAddressBlock", "");
			}
		}
		
		// for each order line item
		String lineItemBlock = Utility.getXmlBlock("LineItemBlock", template);
		// Quantities and weights use the setup's quantity decimals, e.g. three decimals print 1.25
		// as "1.250".
		DecimalFormat quantityFormat = getQuantityFormat(receiptPrintSetup);
		double totalCompAmount = 0.0d;
		double discountItemTotal = 0.0d;
		int numberOfItems = 0;
		
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "LineItemSkuBlock", "");
			template = Utility.replaceXmlBlock(template, "LineItemBlock", "");
		} else {			
			// The summarized list replaces order.lineItems, so the caller's order object is
			// changed by printing; isGroupItem then searches that same list for master items.
			Vector<LineItem> items = getSummarizedLineItems(new Vector<LineItem>(order.lineItems));
			if (items != null && items.size() != 0)
				order.lineItems  = items;
			else
				items = order.lineItems;
			
			StringBuffer lineItems = new StringBuffer();
			
			for (int i = 0, size = items.size(); i < size; i++) {
				LineItem item = items.get(i);
				// A group item is a component whose master line is a bundle; it prints indented
				// and without amounts.
				boolean isGroupItem = isGroupItem(item, order.lineItems);
				// changedPrice carries marker strings here; FlexGroup and PizzaChoice lines never
				// show an original-price discount.
				boolean isFlexGroup = item.changedPrice.equalsIgnoreCase("FlexGroup");
				boolean isPizzaChoice = item.changedPrice.equalsIgnoreCase("PizzaChoice");
				
				// skip items flagged not to print, except the discount item; grouped ones still count
				if (item.doNotPrint) {
					if ((order.discountItem != null && order.discountItem.equalsIgnoreCase(item.itemId)))
						;
					else {
						// numberOfItems is an int, so adding a fractional quantity truncates the
						// sum: 3 plus 2.5 gives 5. Scale items count as one each whatever their
						// weight.
						if (item.quantity > 0.0001 && isGroupItem && !item.status.equalsIgnoreCase("V")) {
							if (item.isScale)
								numberOfItems++;
							else
								numberOfItems += item.quantity;
						}
						continue;
					}
				}
				
				// determine if including SKU and re-initialize line item
				// block if SKU or not
				String block = Utility.getElement("LineItemSkuBlock", template);
				if (!receiptPrintSetup.printSKU || block == null || block.isEmpty()) {
					block = lineItemBlock;
				}
				
				if (!receiptPrintSetup.printSKU) {
					block = Utility.replaceXmlDataTag(block, "LineItemCode", "");
				} else {
					block = Utility.replaceXmlDataTag(block, "LineItemCode", item.itemId);					
				}

				String quantityBlock = Utility.getXmlBlock("LineItemQuantityBlock", block);
				String tareBlock = Utility.getXmlBlock("LineItemTareBlock", block);
				String serialBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", block);
				
				// Bundle components print an indented description and no total, VAT total or tax
				// code, because their amounts belong to the bundle line.
				if (isGroupItem) {
					block = Utility.replaceXmlDataTag(block, "LineItemDescription", "   " + item.itemDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemAltDescription", "   " + item.altDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemTotal", "");
					block = Utility.replaceXmlDataTag(block, "LineItemTotalIncludingVat", "");
					block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", "");
				} else {
					block = Utility.replaceXmlDataTag(block, "LineItemDescription", item.itemDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemAltDescription", item.altDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemTotal", amountFormat.format(item.total));
					block = Utility.replaceXmlDataTag(block, "LineItemTotalIncludingVat", amountFormat.format(item.vatGross));
					// A bundle header prints its totals but no tax code, since its components can
					// carry different codes.
					if (item.isBundle) {
						block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", "");
					} else {
						block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", item.taxCode);
					}
				}
				// Bundle headers are left out of the count so that their components are not
				// counted twice; zero and negative quantities add nothing.
				if (item.quantity > 0.0001 && !item.isBundle) {
					if (item.isScale)
						numberOfItems++;
					else
						numberOfItems += item.quantity;
				} 
				
				// A single unit, a single returned unit and any group item print without the "n @
				// price" part; scale items always keep it so the weight shows.
				if (!item.isScale && (item.quantity == 1 || item.quantity == -1 || isGroupItem)) {
					// remove price and qty block
					block = Utility.replaceXmlBlock(block, "LineItemQuantityBlock", "");
				} else {
					String quantityValue = "";
					if (item.isScale) {
						// The " {WeightType}" placeholder is left in the text for a later step to
						// replace.
						quantityValue =  quantityFormat.format(item.quantity) + " {WeightType}";
						quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityValue);
					} else {
						quantityValue = quantityFormat.format(item.quantity);
						quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityValue);
					}
					// The unit price shown is the VAT-inclusive gross divided by the quantity,
					// e.g. 11.70 over 3 gives 3.90; a zero quantity prints an empty price.
					quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemPrice", item.quantity != 0 ? amountFormat.format(item.vatGross/item.quantity) : "");
					block = Utility.replaceXmlBlock(block, "LineItemQuantityBlock", quantityBlock);
				}
				
				// A tare line appears only for scale items with a non-zero tare.
				if (item.isScale && item.tare != 0) {
					tareBlock = Utility.replaceXmlDataTag(tareBlock, "LineItemTare", quantityFormat.format(item.tare) + " {WeightType}");
					block = Utility.replaceXmlBlock(block, "LineItemTareBlock", tareBlock);
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemTareBlock", "");
				}

				block = Utility.replaceXmlBlock(block, "LineItemTareBlock", tareBlock);

				// if item has discount, show the discount percent
				if ((item.originalPrice - item.price) <= 0.0001 || item.isBundle || isGroupItem || isFlexGroup || isPizzaChoice) {
					block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", "");
				} else {
					String originalBlock = Utility.getXmlBlock("LineItemOriginalBlock", block);
					String originalPercent;
					if (item.originalPrice > 0.0001) {
						// A price of 7.50 against an original 10.00 gives 0.75 minus 1, which is
						// -0.25; turning the sign gives 0.25, which the percent pattern prints as
						// "25%".
						double percent = item.price / item.originalPrice - 1.0;
						percent = percent * -1.0;
						DecimalFormat percentFormat = new DecimalFormat("####0.#%;-####0.#%");
						originalPercent = percentFormat.format(percent);
						// The saving is (original minus price) times quantity, e.g. 2 times (10.00
						// minus 7.50) is 5.00; a non-zero total here is printed in place of the
						// order's own discount amount.
						discountItemTotal += ((item.originalPrice * item.quantity) - (item.price * item.quantity));
						originalBlock = Utility.replaceXmlDataTag(originalBlock, "LineItemOriginalPrice", amountFormat.format(item.originalPrice) + "  " + originalPercent + " " + percentOffLabel);
						block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", originalBlock);
					} else {
						block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", "");						
					}
				}
				
				// if choices, include them
				if (item.choices != null && item.choices.size() > 0) {
					String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", block);
					StringBuilder choices = new StringBuilder();
					for (int j = 0, chSize = item.choices.size(); j < chSize; j++) {
						ItemChoice choice = (ItemChoice) item.choices.get(j);						
						choices.append(Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", choice.text));
					}
					
					block = Utility.replaceXmlBlock(block, "LineItemChoiceBlock", choices.toString());
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemChoiceBlock", "");
				}
				
				// The serial number block is removed when the item has none, and filled from the
				// block read before the description was set.
				if (item.serialNumber.isEmpty()) {
					block = Utility.replaceXmlBlock(block, "LineItemSerialNumberBlock", "");
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemSerialNumberBlock", Utility.replaceXmlDataTag(serialBlock, "LineItemSerialNumber", item.serialNumber));
				}
				
				lineItems.append(block);
				
				// Only comp amounts beyond the 0.0001 tolerance are added, and the sum prints in
				// the footer as the comped amount.
				if (item.compAmount < -0.0001 || item.compAmount > 0.0001) {
					totalCompAmount += item.compAmount;
				}
				
				// VAT totals are grouped by the line's tax code. The description is looked up only
				// when a code is first seen, using indexOf with a probe record that carries just
				// the code.
				VatSummary summary = vatSummaries.get(item.taxCode);
				if (summary == null) {
					summary = new VatSummary();
					if (vatRecords != null) {
						int index = vatRecords.indexOf(new ValueAddedTax(0, item.taxCode, "", 0, 0, false));
						if (index >= 0) {
							ValueAddedTax vat = (ValueAddedTax)vatRecords.get(index);
							if (vat != null) {
								summary.vatDescription = vat.description;
							}
						}
					}
				}
				
				// vatAmount adds both VAT components, and the net taxable is gross minus those
				// taxes, e.g. a gross of 11.70 with taxes of 1.70 adds 10.00 net.
				summary.vatCode = item.taxCode;
				summary.vatAmount += item.vatTax1 + item.vatTax2;
				summary.vatNetTaxable += (item.vatGross - (item.vatTax1 + item.vatTax2));
				vatSummaries.put(item.taxCode, summary);
			}
			
			// add the auto gratuity tax to the vat summary
			if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001) {
				Item item = core.getGratuityItem();
				if (item.taxable && item.vatCode != null && !item.vatCode.trim().isEmpty()) {
					double taxAmount = core.getAutoGratuityTax(order);
					if (taxAmount < -0.0001 || taxAmount > 0.0001) {
						VatSummary summary = vatSummaries.get(item.vatCode);
						if (summary == null) {
							summary = new VatSummary();
							if (vatRecords != null) {
								int index = vatRecords.indexOf(new ValueAddedTax(0, item.vatCode, "", 0, 0, false));
								if (index >= 0) {
									ValueAddedTax vat = (ValueAddedTax) vatRecords.get(index);
									if (vat != null) {
										summary.vatDescription = vat.description;
									}
								}
							}
						}
						
						summary.vatCode = item.vatCode;
						summary.vatAmount += taxAmount;
						vatSummaries.put(item.vatCode, summary);
					}
				}
			}
			
			// place line items into template
			template = Utility.replaceXmlBlock(template, "LineItemSkuBlock", "");
			template = Utility.replaceXmlBlock(template, "LineItemBlock", lineItems.toString());
			template = Utility.replaceXmlDataTag(template, "ItemCount", Integer.toString(numberOfItems));
		}

		String discountBlock = Utility.getXmlBlock("DiscountBlock", template);
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "DiscountBlock", "");
		} else {
			// The discount line prints when the order has its own discount or line savings exist.
			// The line savings win over order.discountAmount whenever they are not zero, and the
			// amount shows negated, e.g. 5.00 prints as -5.00.
			if (order.discountAmount < -0.0001 || order.discountAmount > 0.0001 || discountItemTotal > 0.0001) {
				discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", amountFormat.format((discountItemTotal == 0 ? order.discountAmount :discountItemTotal) * -1.0d));
				template = Utility.replaceXmlBlock(template, "DiscountBlock", discountBlock);				
			} else {
				template = Utility.replaceXmlBlock(template, "DiscountBlock", "");				
			}
		}

		// add the receipt date, transaction number and server
		if (order.dateInvoiced != null) {
			template = Utility.replaceXmlDataTag(template, "ReceiptDateTime", dateFormat.format(order.dateInvoiced));
		} else {
			template = Utility.replaceXmlDataTag(template, "ReceiptDateTime", dateFormat.format(new Timestamp(new Date().getTime())));
		}

		template = Utility.replaceXmlDataTag(template, "TransactionNumber", Integer.toString(order.orderNumber));
		
		template = Utility.replaceXmlDataTag(template, "Server", order.user);
				
		// prepare vat total
		StringBuilder vatDetail = new StringBuilder();
	
		// Each VAT code gets its own copy of the whole TaxBlock with the VatTaxBlock part removed,
		// and the copies replace the original TaxBlock.
		String vatBlock = Utility.getXmlBlock("TaxBlock", template);
		String vatDetailBlock = Utility.getXmlBlock("VatDetailBlock", vatBlock);
		// The per-code detail needs a receipt number and a VatDetailBlock in the template;
		// otherwise the receipt shows a single total, with Vat1Amount set to the order's total tax
		// and Vat2Amount set to zero.
		if (isReceipt && vatDetailBlock != null && !vatDetailBlock.isEmpty()) {
			ArrayList<VatSummary> summaries = new ArrayList<VatSummary>(vatSummaries.values());
			for (int i = 0, size = summaries.size(); i < size; i++) {
				String block = vatBlock;
				block = Utility.replaceXmlBlock(block, "VatTaxBlock", "");
				VatSummary summary = summaries.get(i);
				block = Utility.replaceXmlDataTag(block, "VatCode", summary.vatCode);
				block = Utility.replaceXmlDataTag(block, "VatDescription", summary.vatDescription);
				block = Utility.replaceXmlDataTag(block, "VatAmount", amountFormat.format(summary.vatAmount));
				block = Utility.replaceXmlDataTag(block, "VatNetTaxable", amountFormat.format(summary.vatNetTaxable));

				vatDetail.append(block);
			}
			template = Utility.replaceXmlBlock(template, "TaxBlock", vatDetail.toString());			
		} else {
			template = Utility.replaceXmlBlock(template, "VatDetailBlock", "");
			template = Utility.replaceXmlDataTag(template, "Vat1Amount", amountFormat.format(order.totalTax));
			template = Utility.replaceXmlDataTag(template, "Vat2Amount", amountFormat.format(0.0d));
		}

		if (isReceipt) {
			// The subtotal is rounded to cents before formatting, e.g. 12.345 times 100 rounds to
			// 1235 and prints as 12.35; orders without a receipt number lose the subtotal block.
			template = Utility.replaceXmlDataTag(template, "Subtotal", amountFormat.format(Math.round(order.subTotal * 100.0) / 100.0d));
		} else {
			template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
		}
		
		// Auto gratuity prints only on full receipts and only when it is outside the ±0.0001
		// tolerance.
		if (!isReprint && (order.autoGratuityAmount > 0.0001 || order.autoGratuityAmount < -0.0001)) {
			String autoGratuityBlock = Utility.getXmlBlock("AutoGratuityBlock", template);
			autoGratuityBlock = Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", amountFormat.format(order.autoGratuityAmount));
			template = Utility.replaceXmlBlock(template, "AutoGratuityBlock", autoGratuityBlock);				
		} else {
			template = Utility.replaceXmlBlock(template, "AutoGratuityBlock", "");
		}
		
		String gratuityBlock = "";
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "TotalBlock", "");
		} else {
			double manualGratuityTotal = 0;
			// Manual gratuity adds status "G" tenders that are not PreTip and subtracts status "T"
			// PreTip tenders, e.g. a 5.00 gratuity with a 2.00 PreTip tender gives 3.00.
			if (order.tenderings != null) {
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender tendering = (Tender) order.tenderings.get(i);
					if (tendering.status.equalsIgnoreCase("G") && !tendering.origin.equalsIgnoreCase("PreTip")) {
						manualGratuityTotal += tendering.amount;
					} else if (tendering.status.equalsIgnoreCase("T") && tendering.origin.equalsIgnoreCase("PreTip")) {
						manualGratuityTotal -= tendering.amount;
					}
				}
			}
			
			if (manualGratuityTotal > 0.0001) {
				gratuityBlock = Utility.getXmlBlock("GratuityBlock", template);
				gratuityBlock = Utility.replaceXmlDataTag(gratuityBlock, "GratuityAmount", amountFormat.format(manualGratuityTotal));
				template = Utility.replaceXmlBlock(template, "GratuityBlock", gratuityBlock);			
			} else {
				template = Utility.replaceXmlBlock(template, "GratuityBlock", "");
			}
			
			// The printed total includes the manual gratuity, so 40.00 with 3.00 gratuity prints
			// 43.00.
			template = Utility.replaceXmlDataTag(template, "Total", amountFormat.format(order.total + manualGratuityTotal));

			// A cash discount total is shown only for orders without a receipt number and only
			// when the company setup has a positive cash discount percent and core returns a
			// non-zero discount.
			if (order.receiptNumber == 0) {
				CompanySetupInfo setup = core.getCompanySetup();
				if (setup.cashDiscountPercent > 0) {
					double cashDiscountTotal = core.calculateCashDiscount(order);
					if (cashDiscountTotal != 0) {
						// The printed figure is the order total minus what was already tendered
						// minus the cash discount, e.g. 50.00 minus 10.00 minus 1.50 gives 38.50.
						cashDiscountTotal = order.total - order.tenderedTotal - cashDiscountTotal;
						String block = Utility.getXmlBlock("CashDiscountTotalBlock", template);
						block = Utility.replaceXmlDataTag(block, "CashDiscountTotal", amountFormat.format(cashDiscountTotal));
						template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", block);
					} else {
						template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
					}
				} else {
					template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
				}
			} else {
				template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
			}			
		}
		
		String loyaltyBlock = "";
		// Loyalty prints only on full receipts for a customer whose order has a receipt number.
		if (isReprint || order.customer == null || order.receiptNumber <= 0) {
			template = Utility.replaceXmlBlock(template, "LoyaltyBlock", "");
		} else {
			// This call has to come first because it refreshes customer.loyaltyBalance, which is
			// read next.
			core.getLoyaltyPlanBalances(order.customer);
			double loyaltyCurrentPoints = order.customer.loyaltyBalance;
			double loyaltyOrderPoints = core.getLoyaltyOrderPoints(order);
			// A copy shows the stored balance; an original adds this order's points, e.g. 120 plus
			// 15 prints 135. A total of zero removes the block.
			double loyaltyTotal = (copy) ? loyaltyCurrentPoints : loyaltyCurrentPoints + loyaltyOrderPoints;
			if ((loyaltyTotal > 0.0001) || (loyaltyTotal < -0.0001)) { //0 points is not shown
				DecimalFormat loyaltyFormat = new DecimalFormat("####0.##;-####0.##");
				loyaltyBlock = Utility.getXmlBlock("LoyaltyBlock", template);
				loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyTotal", loyaltyFormat.format(loyaltyTotal));
				loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyDate", dateFormat.format(new Date()));
				
				if (loyaltyOrderPoints > 0.0001 || loyaltyOrderPoints < -0.0001) {
					loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", loyaltyFormat.format(loyaltyOrderPoints));
				} else {
					loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", "");
				}
				
				template = Utility.replaceXmlBlock(template, "LoyaltyBlock", loyaltyBlock);
			} else {
				template = Utility.replaceXmlBlock(template, "LoyaltyBlock", "");
			}
		}
		
		// for each order tender, print a tender line
		String tenderBlock = Utility.getXmlBlock("TenderBlock", template);
		// Approved tenders use the credit card tender block, and a template without one falls back
		// to the plain tender block.
		String creditCardTenderBlock = Utility.getXmlBlock("CreditCardTenderBlock", template);
		boolean cash = false;
		boolean account = false;
		boolean yPayments = false;
		boolean transact = false;
		double paid = 0.0d;
		StringBuffer tenderings = new StringBuffer();
		if (creditCardTenderBlock.isEmpty()) {
			creditCardTenderBlock = tenderBlock;
		}
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "TenderBlock", "");
			template = Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
		} else {
			// Sums status "G" tenders per masterId so each master tender can show its amount with
			// its gratuities, e.g. gratuities 1.00 and 2.00 on master 7 add 3.00 to tender 7.
			Hashtable<Integer, Double> masterAmount = new Hashtable<Integer, Double>();
			if (order.tenderings != null) {
				POSDataContainer tenderCodes = core.getTenderCodesList();
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender orderTender = (Tender) order.tenderings.get(i);
					if (orderTender.status.equalsIgnoreCase("G") && orderTender.masterId != 0) {
						double amount = 0;

						try {
							// A masterId not yet in the table returns null, which fails when
							// unboxed to double; the catch starts the sum at zero.
							amount = masterAmount.get(orderTender.masterId);
						} catch (Exception e) {
							amount = 0;
						}

						amount += orderTender.amount;

						masterAmount.put(orderTender.masterId, amount);
					}
				}

				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					String tenderData[] = new String[5];
					Tender orderTender = (Tender) order.tenderings.get(i);
					// Voided tenders, auto-gratuity tenders and status "T" tenders print no line
					// and set no title flags.
					if (orderTender.status.equalsIgnoreCase("V") || orderTender.isAutoGratuity)
						continue;
				
					if (orderTender.status.equalsIgnoreCase("T"))
						continue;
					 
					// The account, Y-payment and cash flags are set before gratuity and PreTip
					// lines are skipped, so those tenders, other than status "T", still affect the
					// receipt title even though they print no line.
					if (orderTender.type.equalsIgnoreCase("A")) {
						account = true;
					} else if (orderTender.type.equalsIgnoreCase("Y")) {
 						yPayments = true;
					} else {
						cash = true;
					}

					if (orderTender.status.equalsIgnoreCase("G") || orderTender.origin.contains("PreTip"))
						continue;

					String ebtBalance = "";
					String giftBalance = "";
					String moneyCardBalance = "";
					boolean isEBT = false;
					boolean isGift = false;
					boolean isTransact = false;
					// Types "M" and "E" read a balance MESSAGE as EBT, "G" as gift card and "T",
					// "U" and "W" as money card; a money card tender also makes the title "Order".
					if (orderTender.type.equals("M") || orderTender.type.equals("E")) {
						isEBT = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							ebtBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
					} else if (orderTender.type.equals("G")) {
						isGift = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							giftBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
					} else if (orderTender.type.equals("T") || orderTender.type.equals("U") || orderTender.type.equals("W")) {
						isTransact = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							moneyCardBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
						transact = true;
					} else if (orderTender.type.equals("$")) {
						// A "$" tender may carry up to five TenderField elements, each printed as
						// its field name and data joined by one space; missing fields become empty
						// strings.
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							for (int j = 0; j < 5; j++) {
								String tenderField = Utility.getElement("TenderField" + (j + 1), orderTender.responseData);
								if (tenderField != null && !tenderField.isEmpty()) {
									String fieldName = Utility.getElement("FieldName", tenderField);
									String fieldData = Utility.getElement("FieldData", tenderField);
									tenderData[j] = fieldName + " " + fieldData;
								} else {
									tenderData[j] = "";
								}
							}
						}
					}

					String block = tenderBlock;
					if (!orderTender.approval.trim().isEmpty()) {
						// The credit card block is renamed to TenderBlock so later TenderBlock
						// replacements inside the copy find it.
						block = creditCardTenderBlock.replaceAll("CreditCardTenderBlock", "TenderBlock");
					} else {
						block = tenderBlock;
					}

					int numberCodes = tenderCodes.size();
					String tenderCode = "";
					// The description comes from the tender code list; with duplicate codes the
					// last match wins, and an unknown code leaves it empty.
					for (int j = 0; j < numberCodes; j++) {
						TenderCode tc = (TenderCode) tenderCodes.get(j);
						if (tc.code.compareToIgnoreCase(orderTender.code) == 0) {
							tenderCode = tc.description;
						}
					}

					// Change lines print the "Change" literal and the raw amount, without any
					// gratuity added.
					if (orderTender.isChange) {
						block = Utility.replaceXmlDataTag(block, "TenderDescription", core.getLiteral("Change"));
						block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(orderTender.amount));						
					} else {
						double displayAmount = orderTender.amount;
						try {
							// A tender with no gratuities has no entry, the unboxing fails and the
							// catch falls back to the tender's own amount.
							displayAmount += (masterAmount.get(orderTender.id));
						} catch (Exception e) {
							displayAmount = orderTender.amount;
						}

						block = Utility.replaceXmlDataTag(block, "TenderDescription", tenderCode);	
						// A type "N" tender also shows the amount times its conversion rate in
						// parentheses, e.g. 10.00 at a rate of 3.5 prints "10.00 (35.00)" with the
						// currency prefix.
						if (orderTender.type.equals("N")) {
							DecimalFormat nis = new DecimalFormat("#####0.00;-#####0.00");
							double nisAmount = orderTender.conversionRate * displayAmount;
							block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(displayAmount) + " (" + nis.format(nisAmount) + ")");
						} else {
							block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(displayAmount));							
						}
					}
					
					// Tenders with status "A" are not counted as paid; the raw amount is used, so
					// gratuities added to the display do not change the amount due.
					if (!orderTender.status.equalsIgnoreCase("A")) {
						paid += orderTender.amount;
					}
					
					String cardNumber = orderTender.cardNumber;
					// Only the last four characters of a card number are printed, e.g. "123456789"
					// prints "6789"; room charges ("R") keep the full number.
					if (orderTender.cardNumber.length() > 4 && !orderTender.type.equalsIgnoreCase("R")) { 
						cardNumber = orderTender.cardNumber.substring(orderTender.cardNumber.length() - 4);
					}
					
					block = Utility.replaceXmlDataTag(block, "TenderCardNumber", cardNumber);
					block = Utility.replaceXmlDataTag(block, "TenderCardHolder", orderTender.cardHolder.trim());
					// The approval code is passed through core.getLiteral, so known codes can be
					// printed as literals.
					block = Utility.replaceXmlDataTag(block, "TenderCardAuthorization", core.getLiteral(orderTender.approval));
					block = Utility.replaceXmlDataTag(block, "TenderReference", orderTender.reference);
					
					// A payments count is shown only for card tenders with response data whose
					// NumberPayments is present and not "1".
					if (!orderTender.cardNumber.trim().isEmpty() && !orderTender.responseData.isEmpty()) {
						String numberPayments = Utility.getElement("NumberPayments", orderTender.responseData);
						if (!numberPayments.isEmpty() && numberPayments.compareToIgnoreCase("1") != 0) {						
							String tenderPaymentsBlock = Utility.getXmlBlock("TenderPaymentsBlock", block);
							tenderPaymentsBlock = Utility.replaceXmlDataTag(tenderPaymentsBlock, "NumberPayments", numberPayments);
							block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", tenderPaymentsBlock);
						} else {
							block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", "");
						}
					} else {
						block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", "");		
					}
					
					if (isEBT && !ebtBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "EBTBalance", ebtBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "EBTBalance", "");
					}

					if (isGift && !giftBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "GiftCardBalance", giftBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "GiftCardBalance", "");
					}
					
					if (isTransact && !moneyCardBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "MoneyCardBalance", moneyCardBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "MoneyCardBalance", "");
					}
					
					// The line step defaults to 10 and can be set by a TenderLineHeight element in
					// the template; a value that is not a number makes Integer.valueOf throw.
					int lineHeight = 10;
					String lineHeightString = Utility.getElement("TenderLineHeight", template);
					if (lineHeightString != null && !lineHeightString.isEmpty()) {
						lineHeight = Integer.valueOf(lineHeightString);
					}
					
					int heightNumber = lineHeight;
					StringBuilder tenderDataLines = new StringBuilder();
					String tenderDataBlock = Utility.getXmlBlock("TenderDataBlock", block);
					if (tenderDataBlock != null && !tenderDataBlock.isEmpty()) {
						heightNumber = lineHeight;
						int tenderBlockHeight = 0;
						// Each custom field line is placed one step lower than the last, and the
						// block height is the lines plus one step, e.g. three fields with step 10
						// have tops 10, 20 and 30 and a height of 40.
						for (int j = 0; j < 5; j++) {
							if (tenderData[j] != null && !tenderData[j].isEmpty()) {
								String tenderDataLine = Utility.replaceXmlDataTag(tenderDataBlock, "TenderDataTop", heightNumber + "");
								tenderDataLine = Utility.replaceXmlDataTag(tenderDataLine, "TenderData", tenderData[j]);
								tenderDataLines.append(tenderDataLine);
								tenderBlockHeight += lineHeight;
								heightNumber += lineHeight;
							}
						}
						block = Utility.replaceXmlBlock(block, "TenderDataBlock", tenderDataLines.toString());
						block = Utility.replaceXmlDataTag(block, "TenderBlockHeight", (tenderBlockHeight + lineHeight) + "");
					}
					
					tenderings.append(block);
				}
			}
			
			// place tenderings into template
			template = Utility.replaceXmlBlock(template, "TenderBlock", tenderings.toString());
			template = Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
			template = Utility.replaceXmlDataTag(template, "Message", receiptPrintSetup.invoiceMessage);
			
			// The savings message uses the same choice as the discount line, line savings first
			// and the order discount otherwise, but printed positive.
			if (order.discountAmount > 0.0001 || discountItemTotal > 0.0001) {
				double savings = discountItemTotal == 0 ? order.discountAmount :discountItemTotal;
				template = Utility.replaceXmlDataTag(template, "SavingsMessage", receiptPrintSetup.savingsMessage + " " + amountFormat.format(savings));
			} else {
				template = Utility.replaceXmlDataTag(template, "SavingsMessage", "");				
			}
		}
		
		String receiptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", template);
		// Reprints and orders without a receipt number lose the whole receipt number block and
		// keep the early title.
		if (isReprint || order.receiptNumber <= 0) {
			template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", "");
		} else {
			// add the receipt number
			if (account && cash) {
				receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
				receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", " " + core.getLiteral("Receipt"));
				title = core.getLiteral("Invoice") + "/" + core.getLiteral("Receipt");
				kabala = core.getLiteral("Kabala");
			} else {
				if (account) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
					title = core.getLiteral("Invoice");
					kabala = core.getLiteral("Kabala");
				} else {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", "");
				}
			
				// A "Y" tender switches to the payment receipt wording, and the receipt label
				// check that follows leaves cash alone when a "Y" tender exists.
				if (yPayments) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Payment Receipt"));
					title = core.getLiteral("Payment Receipt");
					kabala = core.getLiteral("Kabala");
				}
				
				if  (cash && !yPayments) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt"));
					title = core.getLiteral("Receipt");
					kabala = core.getLiteral("Kabala");
				} else {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", "");
				}
				
				// Orders whose user name contains one of these strings are titled "Order" unless
				// onlineOrderIsReceipt is set.
				if (!onlineOrderIsReceipt && order.user != null && (order.user.contains("Mishloha") || (order.user.contains("TenBis")) || (order.user.contains("Cibus")))) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");
				}
				
				if (transact) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");				
				}
			}
			
			receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
			template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", receiptNumberBlock);
			
			// A negative total overrides every title above with the return and refund literals.
			if (order.total < -0.0001) {
				title = core.getLiteral("Return");
				kabala = core.getLiteral("Refund Receipt");
			}
			
			String country = core.getCountry();
			// For country "IL", a zero total without a "Y" tender is titled "Order".
			if (country != null && (country.compareToIgnoreCase("IL") == 0)) {
				if (order.total == 0 && !yPayments) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");
				}
			}
			
			// prefix the title when printing a copy
			title = (copy) ? core.getLiteral("Copy of") + " " + title : title;
		}
		
		// The heading taken out at the start goes back into the template only now, once the title
		// and kabala text are final.
		heading = Utility.replaceXmlDataTag(heading, "Title", title);
		heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", kabala);
		template = Utility.replaceXmlBlock(template, "Heading", heading);
		
		// add the footer block
		String customerNumber = Integer.toString(order.orderNumber);
		int idLength = customerNumber.length();
		String callNumber = "";
		if (idLength  > 1) {
			callNumber = customerNumber.substring(idLength - 2);
		} else {
			callNumber = customerNumber;
		}
		
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "Footer", "");
		} else {
			// The amount due is total minus paid, never below zero, e.g. 50.00 with 20.00 paid
			// gives 30.00. When nothing was paid the due equals the total and both the label and
			// value are blanked.
			double due = order.total - paid;
			if (due < 0) {
				due = 0;
			}
			
			if (due == order.total) {
				template = Utility.replaceXmlDataTag(template, "AmountDueLabel", "");
				template = Utility.replaceXmlDataTag(template, "Due", "");		
			} else {
				template = Utility.replaceXmlDataTag(template, "AmountDueLabel", core.getLiteral("Amount Due:"));
				template = Utility.replaceXmlDataTag(template, "Due", amountFormat.format(due));
			}
			
			// add call number
			template = Utility.replaceXmlDataTag(template, "CallNumber", callNumber);
			
			// A non-zero comp total prints with the "Comped Amount:" literal; otherwise the tag is
			// blanked.
			if (totalCompAmount < -0.0001 || totalCompAmount > 0.0001) {
				template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " "+ amountFormat.format(totalCompAmount));
			} else {
				template = Utility.replaceXmlDataTag(template, "CompAmount", "");
			}
			
			if (!poweredByAccuPOS) {
				template = Utility.replaceXmlBlock(template, "PoweredByAccuPOS", "");				
			}
		}
		
		// The gift footer belongs to gift receipts, so it is always removed here.
		template = Utility.replaceXmlBlock(template, "GiftFooter", "");

		StringBuffer tenderTotals = new StringBuffer();
		// The slip pieces are read from the template before any of them is filled, since the
		// template blocks are replaced only at the end.
		String cardTenderTotalBlock = Utility.getXmlBlock("CardSlipTotalBlock", template);
		String customerTenderTotalBlock = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", template);
		String storeCreditTenderTotalBlock = Utility.getXmlBlock("StoreCreditSlipTotalBlock", template);
		String cardSlipHeading = Utility.getXmlBlock("CardSlipHeading", template);
		String cardPaymentBlock = Utility.getXmlBlock("CardSlipNumberPaymentBlock", template);
		String cardAdditionalBlock = Utility.getXmlBlock("CardSlipPaymentBlock", template);
		String cardTotalAdditionalBlock = Utility.getXmlBlock("CardSlipTotalPaymentBlock", template);
		String tenderTitle = core.getLiteral("Credit Card");
		String tenderKabala = core.getLiteral("Kabala");
		
		// A room charge tender titles the slip "Room Charge"; a negative store credit tender in
		// the order then overrides that with "Store Credit".
		if (tender != null && tender.type.equalsIgnoreCase("R")) {
			tenderTitle = core.getLiteral("Room Charge"); 
			tenderKabala = core.getLiteral("Kabala");
		}
		
		if (order.tenderings != null) {
			for (int i = 0, size = order.tenderings.size(); i < size; i++) {
				Tender orderTender = (Tender) order.tenderings.get(i);
				if (orderTender.type.equalsIgnoreCase("S")) {
					if (orderTender.amount < -0.0001) {
						tenderTitle = core.getLiteral("Store Credit");
						tenderKabala = core.getLiteral("Kabala");						
					}
				}
			}
		}
		
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "Title", tenderTitle);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "KabalaTitle", tenderKabala);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyName", company.name);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyAddress1", company.address1);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyAddress2", company.address2);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyCity", company.city);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyState", company.state);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyZip", company.zip);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyPhone", company.phone);
		if (order.dateInvoiced != null) {
			cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "ReceiptDateTime", dateFormat.format(order.dateInvoiced));
		} else {
			cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "ReceiptDateTime", dateFormat.format(new Timestamp(new Date().getTime())));
		}

		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "TransactionNumber", order.orderNumber + "");
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "Server", order.user);
		
		// Card slips are printed only for amounts above this threshold or negative amounts.
		double maximumReceipts = core.getCreditCardReceiptThreshhold();
		if (tender != null) {
			POSDataContainer tenderCodes = core.getTenderCodesList();
			int numberCodes = tenderCodes.size();
			String tenderCode = "";
			boolean isCredit = false;
			for (int j = 0; j < numberCodes; j++) {
				TenderCode tc = (TenderCode) tenderCodes.get(j);
				if (tc.code.compareToIgnoreCase(tender.code) == 0) {
					tenderCode = tc.description;
					// A slip is needed for a non-voided tender of type "D" or "R" whose amount is
					// negative or above the threshold, e.g. a 0.00 threshold with a 25.00 debit
					// tender prints a slip.
					if ((tender.amount < -0.0001 || tender.amount > maximumReceipts) && (tc.tenderType.equalsIgnoreCase("D") || tc.tenderType.equalsIgnoreCase("R")) && !tender.status.equalsIgnoreCase("V")) {
						isCredit = true;
					}
				}
			}
			
			if (isCredit) {
				String cardNumber = tender.cardNumber;
				if (tender.cardNumber.length() > 4 && !tender.type.equalsIgnoreCase("R")) {
					cardNumber = tender.cardNumber.substring(tender.cardNumber.length() - 4);
				}
				
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardNumber", cardNumber);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardHolder", tender.cardHolder.trim());
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardAuthorization", tender.approval);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderReference", tender.reference);
				
				String tenderDescription = Utility.getElement("CARD_TYPE", tender.responseData);
				if (tenderDescription == null || tenderDescription.isEmpty()) {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderDescription", tenderCode);					
				} else {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderDescription", tenderDescription);
				}
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TransactionType", Utility.getElement("TRANSACTION_TYPE", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalNumber", Utility.getElement("TERMINAL_NUMBER", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalVersion", Utility.getElement("TERMINAL_VERSION", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalSapak", Utility.getElement("TERMINAL_SAPAK", tender.responseData));
				String chargeType = Utility.getElement("CHARGE_TYPE", tender.responseData);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "ChargeType", chargeType);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "CurrencyType", Utility.getElement("CURRENCY_TYPE", tender.responseData));
				// With a payment plan, charge type "6" prints the count as paymentIndex plus one,
				// e.g. 2 prints 3; other charge types print the first payment, paymentIndex and
				// each further payment. A paymentIndex of 0 keeps only the total block.
				if (paymentIndex > 0) {
					if (chargeType.equalsIgnoreCase("6")) {
						cardPaymentBlock = Utility.replaceXmlDataTag(cardPaymentBlock, "NumberPayments", (paymentIndex + 1) + "");
						cardPaymentBlock = Utility.replaceXmlDataTag(cardPaymentBlock, "TenderAmount", amountFormat.format(tender.amount));
						cardAdditionalBlock = "";
						cardTotalAdditionalBlock = "";
					} else {
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "InitialPayment", amountFormat.format(initialPayment));
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "NumberPayments", (paymentIndex) + "");
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "AdditionalPayment", amountFormat.format(additionalPayment));
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "TenderAmount", amountFormat.format(tender.amount));
						cardPaymentBlock = "";
						cardTotalAdditionalBlock = "";
					}
				} else {
					cardTotalAdditionalBlock = Utility.replaceXmlDataTag(cardTotalAdditionalBlock, "TenderAmount", amountFormat.format(tender.amount));
					cardPaymentBlock = "";
					cardAdditionalBlock = "";
				}

				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderAmount", amountFormat.format(tender.amount));
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipNumberPaymentBlock", cardPaymentBlock);
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipPaymentBlock", cardAdditionalBlock);
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipTotalPaymentBlock", cardTotalAdditionalBlock);
				
				if (tipPercentages != null && !tipPercentages.isEmpty()) {
					StringBuilder percentages = new StringBuilder();
					for (int i = 0, size = tipPercentages.size(); i < size; i++) {
						double percentValue = (Double)tipPercentages.get(i);
						// Each suggested tip is the order subtotal times the percent over 100,
						// e.g. 40.00 at 15 prints "15%=6.00", with entries separated by a comma
						// and three spaces.
						double percentAmount = (order.subTotal * percentValue) / 100.0;
						percentages.append(numberFormat.format(percentValue) + "%=" + amountFormat.format(percentAmount));
						if (i < (size - 1)) {
							percentages.append(",   ");
						}
					}					
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TipPercentageAmounts", percentages.toString());
				} else {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TipPercentageAmounts", "");
				}
				
				tenderTotals.append(cardTenderTotalBlock);
			}
		} else {
			// Without a tender, customer account slips are printed for non-voided account ("A")
			// tenders that have no signature, and a slip for each negative store credit tender.
			if (order.tenderings != null) {
				POSDataContainer tenderCodes = core.getTenderCodesList();
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender orderTender = (Tender) order.tenderings.get(i);
					boolean isCustomer = false;
					boolean isStoreCredit = false;
					String tenderCode = "";
					int numberCodes = tenderCodes.size();
					if (orderTender.type.equalsIgnoreCase("S") && orderTender.amount < -0.0001) {
						tenderCode = core.getLiteral("Store Credit");
						tenderKabala = core.getLiteral("Kabala");
						isStoreCredit = true; 
					} else { 
						for (int j = 0; j < numberCodes; j++) {
							TenderCode tc = (TenderCode) tenderCodes.get(j);
							if (tc.code.compareToIgnoreCase(orderTender.code) == 0) {
								tenderCode = tc.description;
								if (tc.tenderType.equalsIgnoreCase("A") && !orderTender.status.equalsIgnoreCase("V")) {
									if (orderTender.signature == null || orderTender.signature.isEmpty()) {
										isCustomer = true;
									}							
								}
							}
						}
					}

					if (isCustomer) {
						String block = customerTenderTotalBlock;
						block = Utility.replaceXmlDataTag(block, "CustomerName", customerName);				
						if (order.customer == null) {
							block = Utility.replaceXmlDataTag(block, "CustomerCode", "");							
						} else {
							block = Utility.replaceXmlDataTag(block, "CustomerCode", order.customer.code);														
						}
						
						block = Utility.replaceXmlDataTag(block, "TenderDescription", tenderCode);
						block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(orderTender.amount));		
						
						if (tipPercentages != null && !tipPercentages.isEmpty()) {
							StringBuilder percentages = new StringBuilder();
							for (int j = 0, size1 = tipPercentages.size(); j < size1; j++) {
								double percentValue = (Double)tipPercentages.get(j);
								double percentAmount = (order.subTotal * percentValue) / 100.0;
								percentages.append(numberFormat.format(percentValue) + "%=" + amountFormat.format(percentAmount));
								if (j < (size1 - 1)) {
									percentages.append(",   ");
								}
							}										
							block = Utility.replaceXmlDataTag(block, "TipPercentageAmounts", percentages.toString());
						} else {							
							block = Utility.replaceXmlDataTag(block, "TipPercentageAmounts", "");
						}

						tenderTotals.append(block);	
					}
					
					if (isStoreCredit) {
						// Store credit tenders are stored negative, so the slip negates them, e.g.
						// -20.00 prints 20.00.
						tenderTotals.append(Utility.replaceXmlDataTag(storeCreditTenderTotalBlock, "TenderAmount", amountFormat.format(orderTender.amount * -1.0d)));						
					}
				}			
				
				// The barcode block is removed only in this no-tender branch when the order has
				// tenderings.
				template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
			}
		}
		
		// The unfilled account and store credit templates are removed before the built slips
		// replace CardSlipTotalBlock.
		template = Utility.replaceXmlBlock(template, "CustomerAccountSlipTotalBlock", "");
		template = Utility.replaceXmlBlock(template, "StoreCreditSlipTotalBlock", "");
		
		template = Utility.replaceXmlBlock(template, "CardSlipHeading", cardSlipHeading);
		template = Utility.replaceXmlBlock(template, "CardSlipTotalBlock", tenderTotals.toString());

		// The order and receipt numbers are appended after the template as two extra elements.
		template = template + "<OrderNumber>" + order.orderNumber + "</OrderNumber><ReceiptNumber>" + order.receiptNumber + "</ReceiptNumber>";

		AdInfo ad = null;

		System.out.println("checking for ad ... delay set at " + adDelay);
		// The ad is polled up to 30 times with adDelay milliseconds between polls, so the default
		// 100 waits about three seconds; an interrupted sleep does not use up a try.
		if (adThread != null) {
			ad = adThread.getAd();
			// wait for the ad thread, up to 30 tries
			int tries =  30;
			while (tries > 0 && ad == null) {
				try {
					Thread.sleep(adDelay);
					tries--;
				} catch (InterruptedException e) {
				}

				ad = adThread.getAd();
			}

			// if ad is valid url, open connection to test
			if (ad != null && ad.id > 0 && !ad.description.isEmpty()) {
				System.out.println("ad id = " + ad.id + "  description " + ad.description);
				try {
					URL url = new URL(ad.description);
					try {
						URLConnection conn = url.openConnection();
						System.out.println("attempting to check connection to ad " + ad.description );
						conn.connect();
					} catch (IOException e) {
						System.out.println("Exception while trying to connect to ad " + ad.description);
						ad = null;
					}
				} catch (MalformedURLException e1) {
					System.out.println("Exception while attempting to check connection to ad " + ad.description);
					ad = null;
				}
			}
		}

		if (ad == null) {
			template = Utility.replaceXmlBlock(template, "AdBlock", "");
			System.out.println("ad is null");
		} else {
			String block = Utility.getXmlBlock("AdBlock", template);
			block = Utility.replaceXmlDataTag(block, "AdLink", ad.description);
			template = Utility.replaceXmlBlock(template, "AdBlock", block);
			// The ad is reported back to core only when it is actually placed in the receipt.
			core.useAd(ad);
			System.out.println("Ad Block " + block);
		}
		return template;
	}
	
	/**
	 * Accumulates the VAT of one tax code across line items; builders create one per code and add
	 * to vatAmount and vatNetTaxable as lines are read.
	 */
	class VatSummary {
		public String vatCode = "";
		public String vatDescription = "";
		public double vatAmount = 0;
		public double vatNetTaxable = 0;
	}
	

    /**
     * Builds the printable XML of an order from the printer template: an invoice, a receipt,
     * a payment receipt or a tender slip.
     * @param order The order
     * @param tender The tender; when set and this is not a payment receipt, only the tender slip is printed
     * @param paymentIndex The number of payments of the tender
     * @param initialPayment The amount of the first payment
     * @param additionalPayment The amount of each additional payment
     * @param fetchAd Whether to fetch an ad for the receipt
     * @param paymentOnly Whether this is a payment receipt
     * @return The receipt XML
     */
    public String printOrder(Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean fetchAd, boolean paymentOnly) {
        // With payment receipts turned off, a call with a tender is printed as a tender slip
        // instead of a payment receipt.
        if (!printPaymentReceipt) paymentOnly = false;

        boolean isRefund;
        // A tender slip request is answered with the tender's stored PrintData when there is some;
        // payment receipts always rebuild.
        if (tender != null && !paymentOnly) {
            // if the printing data was already filled in, return it
            String tempRespData = Utility.getElement("PrintData", tender.responseData);
            if (tempRespData != null && !tempRespData.isEmpty()) {
                return tempRespData;
            }
        }
        // start fetching an ad now, it is picked up at the end
        String invoiceNumberString = "Invoice " + order.receiptNumber;
        GetAdThread getNextAdThread = null;
        // The ad fetch starts before the payment checks, so it can still run when the method
        // returns early.
        if (fetchAd) {
            getNextAdThread = new GetAdThread("paper_receipt", invoiceNumberString);
            getNextAdThread.start();
        }
        double totalTendered = 0.00;
        int nbPayments = 0;
        Hashtable vatSummaryLedger = new Hashtable(); // VatSummary mapped to vat code
        POSDataContainer vatList = core.getVatRecords();
        CompanySetupInfo coSetup = core.getCompanySetup();
        boolean paymentReceipt = false;
        // Payments are counted only with payment receipts on, a company setup, country "IL" and a
        // tender list. nbPayments skips statuses "V", "T", "X" and "G" and PreTip tenders, while
        // totalTendered adds every tender that is not a gratuity.
        if (printPaymentReceipt && coSetup != null && coSetup.country.contains("IL") && order.tenderings != null) {
            int nbTenders = order.tenderings.size();
            Tender oneTender;
            for (int i = 0; i < nbTenders; i++) {
                oneTender = (Tender)order.tenderings.get(i);
                if (! (oneTender.status.equalsIgnoreCase("V") || // voided payment
                       oneTender.status.equalsIgnoreCase("T") ||
                       oneTender.status.equalsIgnoreCase("X") ||
                       oneTender.status.equalsIgnoreCase("G") ||
                       oneTender.origin.equalsIgnoreCase("PreTip")) // pre tips
                   ) {
                    nbPayments ++;
                }
                if ((!oneTender.status.equalsIgnoreCase("G"))) {
                   totalTendered += oneTender.amount;
                }
                // Any "Y" tender marks the whole order as a payment receipt for the title logic.
                if (oneTender.type.equalsIgnoreCase("Y")) paymentReceipt = true;
            }
        }

        // The remainder is rounded to cents, e.g. a total of 100.00 with 120.00 tendered gives
        // -20.00. Without the counting above, totalTendered stays 0 and the remainder equals the
        // total.
        double amountRemaining = Math.round((order.total - totalTendered)*100)/100.00;

        if (order.total < -0.0001) isRefund = true; else isRefund = false;

        // nothing to print when a single payment settled the order
        if (paymentOnly && !isRefund && nbPayments == 1 && amountRemaining < 0.0001) {
            return "<PrintStatus>NOPRINT</PrintStatus>";
        }

        double changeToTenderPaymentOnly = 0.0; // overpayment deducted from the payment receipt amount
        // With several payments and nothing left, the overpayment becomes change that is taken off
        // the payment slip amount, e.g. a remainder of -20.00 gives 20.00.
        if (paymentOnly && !isRefund && nbPayments > 1 && amountRemaining < 0.0001) {
            changeToTenderPaymentOnly = amountRemaining * -1;
        }
        else if (paymentOnly && tender.amount < 0.0001 && !tender.status.contains("X")){
            return printRefundReceipt(order, tender, paymentOnly);
        }
        boolean printing = false; // printing a tender slip only
        // printing means a tender slip: a tender was given and this is not a payment receipt.
        if (!paymentOnly && tender != null) printing = true;
        // A tender slip for an amount under the company's creditCardLimit is not printed, shown by
        // an empty string.
        if (printing && coSetup != null && tender.amount < coSetup.creditCardLimit) {
            return "";
        }

        // The template is read on each call, and the length test repeats the one inside
        // getTemplate.
        String template = getTemplate(templateName);
        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }

        core.input("printing order");

        ReceiptPrintSetup reprintSetup = core.getReceiptPrintSetup();
        // The date pattern from the receipt setup formats every ReceiptDateTime tag in this build.
        SimpleDateFormat sdf = new SimpleDateFormat(reprintSetup.receiptDateTimeFormat);
        // fill in the currency and quantity formattings
        DecimalFormat cf = getCurrencyFormat(reprintSetup);
        DecimalFormat qf = getQuantityFormat(reprintSetup);
        String title, informalTitle;
        // Titles are set in order, so later cases win: "Order", then "Receipt" with a receipt
        // number, "Payment Received" for a payment receipt and the refund literals for a negative
        // total.
        title = core.getLiteral("Order");
        informalTitle = core.getLiteral("Kabala");
        boolean hasReceipt = false; // whether the order has a receipt number
        if (order.receiptNumber > 0) {
            title = core.getLiteral("Receipt");
            informalTitle = core.getLiteral("Kabala");
            hasReceipt = true;
        }
        if (paymentOnly) {
            title = core.getLiteral("Payment Received");
            informalTitle = core.getLiteral("Kabala");
        }
        if (isRefund) {
            title = core.getLiteral("Refund Invoice");
            informalTitle = core.getLiteral("Refund Receipt");
        }
        Company thisCompany = core.getCompany();

        // =====================================================================
        // start with the header section
        // - isolate heading section, it goes back into the template once the title is known
        String headingBlock = Utility.getXmlBlock("Heading", template);
        // A tender slip removes the heading and subtotal from the template; the filled heading
        // written back later then has nothing to replace.
        if (printing) { // no heading or subtotal on a tender slip
            template = Utility.replaceXmlBlock(template, "Heading", "");
            template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
        }
        else {
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyName", thisCompany.name);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyAddress1", thisCompany.address1);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyAddress2", thisCompany.address2);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyCity", thisCompany.city);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyState", thisCompany.state);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyZip", thisCompany.zip);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyPhone", thisCompany.phone);

            // use the invoice date if set, else the current time
            if (order.dateInvoiced != null) {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "ReceiptDateTime", sdf.format(order.dateInvoiced));
            }
            else {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
            }

            // a receipt number is printed as the invoice number, else the order number as the transaction number
            if (order.receiptNumber > 0) {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "InvoiceNumber", "" + order.receiptNumber);
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "TransactionNumber", "");
                // print the invoice approval number if one exists (its last 9 digits)
                if (order.invoiceApprovalNumber != null && !order.invoiceApprovalNumber.isEmpty() && !order.invoiceApprovalNumber.equalsIgnoreCase("0")) {
                    String infoAllocatedBlock = Utility.getXmlBlock("InvoiceAllocationBlock", headingBlock);
                    String fiscalApprovalNumber = order.invoiceApprovalNumber;
                    if (order.invoiceApprovalNumber.length() > 9) {
                        fiscalApprovalNumber = order.invoiceApprovalNumber.substring(order.invoiceApprovalNumber.length()-9);
                    }
                    infoAllocatedBlock= Utility.replaceXmlDataTag(infoAllocatedBlock, "InvoiceAllocationNumber", fiscalApprovalNumber);
                    headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", infoAllocatedBlock);
                }
                else { // no approval number
                    headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", "");
                }
            }
            else { // print order instead
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "InvoiceNumber", "");
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "TransactionNumber", "" + order.orderNumber);
                headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", "");
            }
            // OrderNumber is filled in both cases, so a template can show the order number next to
            // the invoice number.
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "OrderNumber", "" + order.orderNumber);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "Server", order.user);

            headingBlock= Utility.replaceXmlDataTag(headingBlock, "Till", order.shift);
            if (order.orderId != null && !order.orderId.isEmpty()) {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "OrderId", order.orderId);
            } else {
                headingBlock= Utility.replaceXmlBlock(headingBlock, "OrderIdBlock", "");
            }
            // option never to print the food service line
            if (core.getRemoveFoodService()) {
                headingBlock= Utility.replaceXmlBlock(headingBlock, "FoodServiceHeaderBlock", "");
            }
            else {
                // do food service stuff in this section
                String serviceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", headingBlock);
                serviceBlock= Utility.replaceXmlDataTag(serviceBlock, "GuestCount", order.guestCount + "");
                if (order.table != null && !order.table.isEmpty()) {
                    serviceBlock= Utility.replaceXmlDataTag(serviceBlock, "TableName", order.table);
                }
                else {
                    serviceBlock= Utility.replaceXmlBlock(serviceBlock, "TableBlock", "");
                }
                headingBlock= Utility.replaceXmlBlock(headingBlock, "FoodServiceHeaderBlock", serviceBlock);
            }
        }

        // =====================================================================
        // CUSTOMER is next
        String customerBlock = Utility.getXmlBlock("CustomerBlock", template);

        String customerName = "";
        // Tender slips and orders without a customer get an empty customer block.
        if (!printing && (order.customer != null)) { // no customer information on tender slips
            String customerCompanyName = order.customer.companyName.trim();
            customerName = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            // The name joins first, middle and last with single spaces; if that trims to nothing
            // the company name is used instead.
            if (customerName.trim().isEmpty()) {
                customerName = customerCompanyName;
            }

            // customer information is printed selectively
            if (reprintSetup.printCompanyName) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", customerCompanyName);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
            }
            if (reprintSetup.printCustomerCode) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCode", order.customer.code);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCode", "");
            }
            // The name is left out when it equals the company name, so the company name fallback
            // above does not print twice.
            if (reprintSetup.printCustomerName && !customerName.equals(customerCompanyName)) { // don't repeat the company name
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerName", customerName);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
            }
            if (reprintSetup.printCustomerContact) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
            }
            if (reprintSetup.printCustomerAddress) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
            }
            if (reprintSetup.printCustomerPhone) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
            }
            if (reprintSetup.printCustomerBalance) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", cf.format(order.customer.balance));
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", "");
            }
            if (order.deliveryAddress != null) {
                // The delivery address is taken from the customer block here, so it only prints
                // where the template nests it inside CustomerBlock.
                String deliveryBlock= Utility.getXmlBlock("DeliveryAddressBlock", customerBlock);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress1", order.deliveryAddress.address1);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress2", order.deliveryAddress.address2);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCity", order.deliveryAddress.city);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryState", order.deliveryAddress.state);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryZip", order.deliveryAddress.zip);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCountry", order.deliveryAddress.country);
                customerBlock= Utility.replaceXmlBlock(customerBlock, "DeliveryAddressBlock", deliveryBlock);
            }
            else {
                customerBlock= Utility.replaceXmlBlock(customerBlock, "DeliveryAddressBlock", "");
            }
        }
        else { // remove the customer block
            customerBlock= "";
        }
        // replace the customer block back into the template
        template = Utility.replaceXmlBlock(template, "CustomerBlock", customerBlock);

        // =====================================================================
        // LINE ITEMS section
        double totalSavings = 0,
               totalComped = 0;
        String lineItemTemplate = Utility.getXmlBlock("LineItemBlock", template);
        // Line items, discount, totals and tender lines are built only for full receipts, not for
        // tender slips or payment receipts.
        if (!printing && !paymentOnly) {
            // The summarized list replaces order.lineItems, so printing changes the caller's
            // order, and isGroupItem searches that list.
            Vector summarizedLineItems = getSummarizedLineItems( new Vector(order.lineItems) );
            if (summarizedLineItems != null && summarizedLineItems.size() != 0) {
                order.lineItems = summarizedLineItems;
            }
            else {
                summarizedLineItems = order.lineItems;
            }
            // the global or the customer discount item, whichever has the higher price
            Item globalDiscountItem = null;
            // The discount item used for percent display is the global or the customer one,
            // whichever has the higher price; with equal prices the customer item is used.
            if (!order.discountItem.isEmpty()) globalDiscountItem = core.findItemByCode(order.discountItem);
            Item customerDiscountItem = null;
            if (order.customer != null && !order.customer.discountItemId.isEmpty()) customerDiscountItem = core.findItemByCode(order.customer.discountItemId);
            Item discountItemForSummary = null;
            if (globalDiscountItem != null && customerDiscountItem == null) {
                discountItemForSummary = globalDiscountItem;
            } else if (globalDiscountItem == null && customerDiscountItem != null) {
                discountItemForSummary = customerDiscountItem;
            } else if (globalDiscountItem != null && customerDiscountItem != null) {
                if (globalDiscountItem.price > customerDiscountItem.price) { discountItemForSummary = globalDiscountItem; } else { discountItemForSummary = customerDiscountItem; }
            }
            StringBuffer lineItemOutput = new StringBuffer();
            String lineItemBlock, savedItem;
            int itemCount = 0;
            int nLineItems = summarizedLineItems.size();
            LineItem oneItem;
            for (int i = 0; i < nLineItems; i++) {
                oneItem = (LineItem)summarizedLineItems.get(i);
                boolean isGroupItem = isGroupItem(oneItem, order.lineItems);
                // FlexGroup and PizzaChoice main line items are treated like group items
                boolean isFlexGroupItem = oneItem.changedPrice.equalsIgnoreCase("FlexGroup");
                boolean isPizzaChoiceItem = oneItem.changedPrice.equalsIgnoreCase("PizzaChoice");
                // hidden items are only counted, the global discount item is still printed
                if (oneItem.doNotPrint && !(order.discountItem != null && order.discountItem.equalsIgnoreCase(oneItem.itemId))) {
                    if (oneItem.quantity > 0.0001 && isGroupItem && !oneItem.status.equalsIgnoreCase("V")) {
                        if (oneItem.isScale) {
                            itemCount += 1;
                        } else {
                            // The quantity is cast to int before adding, so 2.5 adds 2; scale
                            // items add one each.
                            itemCount += (int)oneItem.quantity;
                        }
                    }
                    continue;
                }
                // use the SKU version of the line item block if it exists
                savedItem= Utility.getElement("LineItemSkuBlock", template);
                // The SKU variant is read from the template on each pass and used only when SKU
                // printing is on and the template has it.
                if (reprintSetup.printSKU && savedItem != null && !savedItem.isEmpty()) {
                    lineItemBlock = savedItem;
                }
                else {
                    lineItemBlock = lineItemTemplate;
                }
                if (reprintSetup.printSKU) {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemCode", oneItem.itemId);
                }
                else {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemCode", "");
                }
                // get quantity, price and totals on whole
                String qtyBlock = Utility.getXmlBlock("LineItemQuantityBlock", lineItemBlock);
                String tareBlock = Utility.getXmlBlock("LineItemTareBlock", lineItemBlock);
                String serialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", lineItemBlock);
                // Bundle components print an indented description and no amounts, since their
                // amounts belong to the bundle line.
                if (isGroupItem) { // group line items only print an indented description
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemDescription", "   " + oneItem.itemDescription );
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemAltDescription", "   " + oneItem.altDescription );
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", "");
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", "");
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", "");
                }
                else {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemDescription", oneItem.itemDescription);
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemAltDescription", oneItem.altDescription);
                    // Refund lines carry negative values, so non-zero totals are negated to print
                    // positive, e.g. -12.00 prints 12.00.
                    if (isRefund && oneItem.total != 0.0) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", cf.format(oneItem.total * -1));
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", cf.format(oneItem.total));
                    }
                    if (isRefund && oneItem.vatGross != 0.0) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", cf.format(oneItem.vatGross * -1));
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", cf.format(oneItem.vatGross));
                    }
                    // Bundle headers print no tax code since their components may differ.
                    if (oneItem.isBundle) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", "");
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", oneItem.taxCode);
                    }
                }
                // bundles are not counted
                if (oneItem.quantity > 0.0001 && !oneItem.isBundle) {
                    if (oneItem.isScale) {
                        itemCount += 1;
                    } else {
                        itemCount += (int)oneItem.quantity;
                    }
                }
                // add quantity and price per unit
                if (oneItem.isScale || ! (oneItem.quantity == 1 || oneItem.quantity == -1 || isGroupItem) ) {
                    if (isRefund && oneItem.quantity != 0.0) {
                        if (oneItem.isScale) {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity * -1)+" {WeightType}");
                        }
                        else {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity * -1));
                        }
                        qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemPrice", cf.format((oneItem.vatGross / oneItem.quantity) * -1));
                    }
                    else {
                        if (oneItem.isScale) {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity)+" {WeightType}");
                        }
                        else {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity));
                        }
                        // The unit price is the VAT-inclusive gross over the quantity, e.g. 11.70
                        // over 3 gives 3.90.
                        qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemPrice", cf.format(oneItem.vatGross / oneItem.quantity));
                    }
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemQuantityBlock", qtyBlock);
                }
                else { // remove the quantity and price (n @ n.nn)
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemQuantityBlock", "");
                }

                // tare of scale items
                if (oneItem.isScale && oneItem.tare != 0.0) {
                    String tareVal = qf.format(oneItem.tare) + " {WeightType}";
                    tareBlock= Utility.replaceXmlDataTag(tareBlock, "LineItemTare", tareVal);
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemTareBlock", tareBlock);
                } else {
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemTareBlock", "");
                }

                // print the original price and the discount percent if discounted
                if ((oneItem.originalPrice - oneItem.price) > 0.0001 && !oneItem.isBundle && !isGroupItem && !isFlexGroupItem && !isPizzaChoiceItem) {
                    String origPriceBlock = Utility.getXmlBlock("LineItemOriginalBlock", lineItemBlock);
                    if (oneItem.originalPrice > 0.0001) {
                        double discount;

                        // With a discount item whose price exceeds the order's discount percent,
                        // the percent is that price minus 1 with the sign turned, e.g. 0.85 gives
                        // 0.15, printed "15%"; a price of exactly 1 gives 0.
                        if (discountItemForSummary != null && (discountItemForSummary.price > order.discountPercent)) {
                            if (discountItemForSummary.price != 1.0) discount = discountItemForSummary.price - 1.0; else discount = 0.0;
                            discount *= -1;
                        }
                        else if (discountItemForSummary == null && order.discountPercent != 0.0) {
                            // compare the order discount with the item's actual discount, both in tenths of a percent
                            long presetPct = Math.round(order.discountPercent*100 * 10);
                            presetPct /= 10;
                            long actualPct = Math.round(((oneItem.price / oneItem.originalPrice) - 1.0) * 1000);
                            actualPct /= 10;
                            if (actualPct != presetPct) {
                                // When the whole percents differ, the order's percent is still
                                // used unless the item's own exceeds it by more than 0.5, e.g.
                                // item -25 against order -10 gives -15 and keeps the order's
                                // percent.
                                if ((actualPct - presetPct) <= 0.5) {
                                    discount = order.discountPercent;
                                } else {
                                    discount = (oneItem.price / oneItem.originalPrice) - 1.0;
                                }
                            }
                            else discount = order.discountPercent;
                            discount *= -1;
                        }
                        else discount = ((oneItem.price / oneItem.originalPrice) - 1.0) * -1;
                        // On refunds the stored values are negative, so a non-zero percent is
                        // negated again to keep the printed sign as on a sale.
                        if (isRefund && discount != 0.0) { // the original line item values are negative, if refund
                            discount *= -1;
                        }
                        // The percent pattern multiplies by 100 and keeps one decimal, e.g. 0.125
                        // prints "12.5%".
                        DecimalFormat df = new DecimalFormat("####0.#%;-####0.#%");
                        String discountString = df.format(discount);
                        double price = oneItem.quantity * oneItem.originalPrice;
                        // Savings are quantity times original price minus quantity times price,
                        // e.g. 2 at 10.00 reduced to 7.50 saves 5.00; the sum replaces the order
                        // discount on the discount line.
                        totalSavings += price - (oneItem.quantity * oneItem.price);

                        origPriceBlock= Utility.replaceXmlDataTag(origPriceBlock, "LineItemOriginalPrice", cf.format(oneItem.originalPrice) + "  " + discountString + " " + percentOffLabel);

                        lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", origPriceBlock);
                    }
                    else {
                        // remove the original price block
                        lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", "");
                    }
                }
                else { // remove the original price block
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", "");
                }

                // print the choices if they exist
                if (oneItem.choices != null && oneItem.choices.size() > 0) {
                    String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", lineItemBlock);
                    StringBuilder choiceLines = new StringBuilder();

                    int nChoices = oneItem.choices.size();
                    for (int j = 0; j < nChoices; j++) {
                        // Each choice becomes a copy of the choice block, in list order.
                        choiceLines.append(Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", ((ItemChoice)oneItem.choices.get(j)).text));
                    }
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemChoiceBlock", choiceLines.toString());
                }
                else {
                    // remove the choice from the line, no choices exist
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemChoiceBlock", "");
                }

                if (oneItem.serialNumber.isEmpty()) {
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemSerialNumberBlock", "");
                }
                else {
                    serialNumberBlock= Utility.replaceXmlDataTag(serialNumberBlock, "LineItemSerialNumber", oneItem.serialNumber);
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemSerialNumberBlock", serialNumberBlock);
                }
                lineItemOutput.append(lineItemBlock);

                // Only comp amounts beyond the ±0.0001 tolerance are added to the footer's comped
                // total.
                if (oneItem.compAmount < -0.0001 || oneItem.compAmount > 0.0001) {
                    totalComped += oneItem.compAmount;
                }
                // add to the summary of the VAT taxes
                VatSummary vatTaxSummary = (VatSummary) vatSummaryLedger.get(oneItem.taxCode);
                if (vatTaxSummary == null) {
                    vatTaxSummary = new VatSummary();
                    // set vat description if setup
                    if (vatList != null) {
                        ValueAddedTax vatRecord = new ValueAddedTax(0, oneItem.taxCode, "", 0.00, 0.00, false);
                        int vatIndex = vatList.indexOf(vatRecord);
                        if (vatIndex >= 0) {
                            vatRecord = (ValueAddedTax) vatList.get(vatIndex);
                            if (vatRecord != null) {
                                vatTaxSummary.vatDescription = vatRecord.description;
                            }
                        }
                    }
                }
                vatTaxSummary.vatCode = oneItem.taxCode;
                // The net taxable is gross minus both VAT parts, e.g. 11.70 gross with 1.70 tax
                // adds 10.00.
                vatTaxSummary.vatAmount += (oneItem.vatTax1 + oneItem.vatTax2);
                vatTaxSummary.vatNetTaxable += (oneItem.vatGross - (oneItem.vatTax1 + oneItem.vatTax2));
                vatSummaryLedger.put(oneItem.taxCode, vatTaxSummary);

            }
            // add the auto gratuity tax to the summary
            if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001) {
                Item autoGratuityItem = core.getGratuityItem();
                if (autoGratuityItem.taxable && autoGratuityItem.vatCode != null && !autoGratuityItem.vatCode.trim().isEmpty()) {
                    double autoGratuityTax = core.getAutoGratuityTax(order);
                    if (autoGratuityTax < -0.0001 || autoGratuityTax > 0.0001) {
                        VatSummary autoGratuitySummary = (VatSummary) vatSummaryLedger.get(autoGratuityItem.vatCode);
                        if (autoGratuitySummary == null) {
                            autoGratuitySummary = new VatSummary();
                            ValueAddedTax gratuityTax;
                            // set vat description if setup
                            if (vatList != null) {
                                gratuityTax = new ValueAddedTax(0, autoGratuityItem.vatCode, "", 0.00, 0.00, false);
                                int vatIndex = vatList.indexOf(gratuityTax);
                                if (vatIndex >= 0) {
                                    gratuityTax= (ValueAddedTax)vatList.get(vatIndex);
                                    if (gratuityTax != null) {
                                        autoGratuitySummary.vatDescription = gratuityTax.description;
                                    }
                                }
                            }
                        }
                        autoGratuitySummary.vatCode = autoGratuityItem.vatCode;
                        autoGratuitySummary.vatAmount += autoGratuityTax;
                        vatSummaryLedger.put(autoGratuityItem.vatCode, autoGratuitySummary);

                    }
                }
            }

            // The SKU variant must be removed as its own block, since the built lines replace only
            // LineItemBlock.
            template= Utility.replaceXmlBlock(template, "LineItemSkuBlock", ""); // remove the separate SKU block
            template= Utility.replaceXmlBlock(template, "LineItemBlock", lineItemOutput.toString());
            template= Utility.replaceXmlDataTag(template, "ItemCount", itemCount+"");

        }
        else {
            template= Utility.replaceXmlBlock(template, "LineItemSkuBlock", ""); // remove the separate SKU block, if it exists
            // Tender slips and payment receipts keep neither line items nor the item count's
            // surrounding block.
            template= Utility.replaceXmlBlock(template, "LineItemBlock", "");
        }

        // =====================================================================
        // Discount next
        String discountBlock = Utility.getXmlBlock("DiscountBlock", template);
        if (!printing && !paymentOnly) {
            // add total discount information
            if ( (order.discountAmount < -0.0001) || (order.discountAmount > 0.0001) || (totalSavings > 0.0001) ) {
                double discountAmount = totalSavings;
                if (totalSavings == 0.0) discountAmount = order.discountAmount;
                // A refund's discount is already negative, so it prints unnegated; a sale's 5.00
                // prints as -5.00.
                if (isRefund && discountAmount != 0.0) {
                    discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", cf.format(discountAmount));
                }
                else {
                    discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", cf.format(discountAmount * -1));
                }
                template = Utility.replaceXmlBlock(template, "DiscountBlock", discountBlock);
            }
            else {
                template= Utility.replaceXmlBlock(template, "DiscountBlock", "");
            }
        }
        else {
            template= Utility.replaceXmlBlock(template, "DiscountBlock", "");
        }

        // =====================================================================
        // replace the remaining basic information
        if (order.dateInvoiced != null) {
            template= Utility.replaceXmlDataTag(template, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else {
            template= Utility.replaceXmlDataTag(template, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
        }
        template= Utility.replaceXmlDataTag(template, "TransactionNumber", Integer.toString(order.orderNumber));
        template= Utility.replaceXmlDataTag(template, "Server", order.user);

        // =====================================================================
        // TAX
        if (paymentOnly) {
            // remove the taxTotals block
            template= Utility.replaceXmlBlock(template, "TaxBlock", "");
        }
        else {
            // The per-code VAT table needs a receipt number and a VatDetailBlock in the template;
            // otherwise one total is printed.
            String taxBlock = Utility.getXmlBlock("TaxBlock", template);
            String vatDetailsBlock = Utility.getXmlBlock("VatDetailBlock", taxBlock);
            if (hasReceipt && vatDetailsBlock != null && !vatDetailsBlock.isEmpty()) {
                // one tax block per VAT code
                StringBuilder vatDetailsOutputBuilder = new StringBuilder();
                ArrayList vatTaxSummaryLedger = new ArrayList(vatSummaryLedger.values());
                int nbVatRates = vatTaxSummaryLedger.size();
                for (int i = 0; i < nbVatRates; i++) {
                    // Each VAT code gets a full copy of TaxBlock with VatTaxBlock removed, and the
                    // copies replace the original block.
                    String totalTaxesAmountsBlock = Utility.replaceXmlBlock(taxBlock, "VatTaxBlock", "");
                    VatSummary vatTaxSummary = (VatSummary) vatTaxSummaryLedger.get(i);
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatCode", vatTaxSummary.vatCode);
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatDescription", vatTaxSummary.vatDescription);
                    // Refund summaries are negated in place so they print positive; the ledger is
                    // not read after this loop.
                    if (isRefund && vatTaxSummary.vatAmount != 0.0) { // the original line item values are negative, if refund
                        vatTaxSummary.vatAmount *= -1;
                        vatTaxSummary.vatNetTaxable *= -1;
                    }
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatAmount", cf.format(vatTaxSummary.vatAmount));
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatNetTaxable", cf.format(vatTaxSummary.vatNetTaxable));
                    vatDetailsOutputBuilder.append(totalTaxesAmountsBlock);
                }
                template=Utility.replaceXmlBlock(template, "TaxBlock", vatDetailsOutputBuilder.toString());
            }
            else {
                // only the order's total tax
                template= Utility.replaceXmlBlock(template, "VatDetailBlock", "");
                // Vat1Amount carries the whole order tax, negated on refunds, and Vat2Amount is
                // always zero.
                template= Utility.replaceXmlDataTag(template, "Vat1Amount", (isRefund && order.totalTax != 0.0) ? cf.format(order.totalTax * -1) : cf.format(order.totalTax));
                template= Utility.replaceXmlDataTag(template, "Vat2Amount", cf.format(0.0));
            }
        }

        // =====================================================================
        // SubTotal
        double subTotal = (Math.round(order.subTotal*100)/100.00);
        if (hasReceipt) {
            if (isRefund && order.subTotal != 0.0) {
               template= Utility.replaceXmlDataTag(template, "Subtotal", cf.format(subTotal * -1));
            }
            else {
               template= Utility.replaceXmlDataTag(template, "Subtotal", cf.format(subTotal));
            }
        }
        else { // remove the subtotal block for an order without a receipt
            template= Utility.replaceXmlBlock(template, "SubtotalBlock", "");
        }

        // =====================================================================
        // Auto gratuity block
        String autoGratuityBlock;
        String gratuityBlock;
        autoGratuityBlock = Utility.getXmlBlock("AutoGratuityBlock", template);
        // Auto gratuity shows only on full receipts with an amount outside the ±0.0001 tolerance;
        // otherwise the block is emptied.
        if (!printing && !paymentOnly && (order.autoGratuityAmount > 0.0001 || order.autoGratuityAmount < -0.0001)) {
            if (isRefund && order.autoGratuityAmount != 0.0) {
                autoGratuityBlock= Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", cf.format(order.autoGratuityAmount * -1)); // the original line item values are negative, if refund
            }
            else {
                autoGratuityBlock= Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", cf.format(order.autoGratuityAmount));
            }
        }
        else {
            autoGratuityBlock= "";
        }
        template= Utility.replaceXmlBlock(template, "AutoGratuityBlock", autoGratuityBlock);

        // =====================================================================
        // Total
        double totalGratuity=0.00;
        if (!printing && !paymentOnly) {
            if (order.tenderings != null) {
                int nbTenders = order.tenderings.size();
                Tender oneTender;
                for (int i = 0; i < nbTenders; i++) {
                    oneTender = (Tender)order.tenderings.get(i);
                    // Gratuity adds status "G" tenders that are not PreTip and subtracts status
                    // "T" PreTip tenders, e.g. 5.00 and a 2.00 PreTip give 3.00.
                    if (oneTender.status.equalsIgnoreCase("G") && !oneTender.origin.equalsIgnoreCase("PreTip")) {
                        totalGratuity += oneTender.amount;
                    }
                    else if (oneTender.status.equalsIgnoreCase("T") && oneTender.origin.equalsIgnoreCase("PreTip")) {
                        totalGratuity += (oneTender.amount * -1);
                    }
                }
            }
            // print the gratuity and the total including it
            String gbBlock = Utility.getXmlBlock("GratuityBlock", template);
            if (totalGratuity > 0.0001) {
                gbBlock= Utility.replaceXmlDataTag(gbBlock, "GratuityAmount", cf.format(totalGratuity));
                gratuityBlock= gbBlock;
            }
            else { // remove the gratuity block
                gratuityBlock= "";
            }
            template= Utility.replaceXmlBlock(template, "GratuityBlock", gratuityBlock);
            // The printed total includes the gratuity, e.g. 40.00 plus 3.00 is 43.00, and is
            // negated on refunds.
            if (isRefund && (order.total + totalGratuity) != 0.0) { // the original line item values are negative, if refund
                template= Utility.replaceXmlDataTag(template, "Total", cf.format((order.total + totalGratuity) * -1));
            }
            else {
                template= Utility.replaceXmlDataTag(template, "Total", cf.format(order.total + totalGratuity));
            }
        } else { // remove the TOTAL block contents
            // Slips drop the total block; payment receipts also drop the gratuity block, which
            // tender slips keep unfilled.
            template= Utility.replaceXmlBlock(template, "TotalBlock", "");
            if (paymentOnly) template= Utility.replaceXmlBlock(template, "GratuityBlock", "");
        }

        // =====================================================================
        // Loyalty Information - the balance is retrieved from the loyalty plans
        String loyaltyString = Utility.getXmlBlock("LoyaltyBlock", template);
        // Loyalty shows only on full receipts for a customer whose order has a receipt number.
        if (!(printing || paymentOnly) && (order.customer != null) && (order.receiptNumber > 0)) {
            // This must run before the balance is read, because it refreshes
            // customer.loyaltyBalance.
            core.getLoyaltyPlanBalances(order.customer);
            double loyaltyBalance = order.customer.loyaltyBalance;
            double orderPoints = core.getLoyaltyOrderPoints(order);
            // An original adds this order's points, e.g. 120 plus 15 prints 135; a copy shows the
            // stored balance. A zero balance removes the block.
            if (!copy) loyaltyBalance += orderPoints;
            if (loyaltyBalance > 0.0001 || loyaltyBalance < -0.0001) {
                DecimalFormat decimalFormat = new DecimalFormat("####0.##;-####0.##");
                loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyTotal", decimalFormat.format(loyaltyBalance));
                loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyDate", sdf.format(new Date()));
                if (orderPoints > 0.0001 || orderPoints < -0.0001) {
                    loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyOrderPoints", decimalFormat.format(orderPoints));
                }
                else { // remove order points entry information
                    loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyOrderPoints", "");
                }
                template= Utility.replaceXmlBlock(template, "LoyaltyBlock", loyaltyString);
            }
            else template= Utility.replaceXmlBlock(template, "LoyaltyBlock", ""); // no loyalty balance
        }
        else template= Utility.replaceXmlBlock(template, "LoyaltyBlock", "");

        // =====================================================================
        // Print the tenders used
        String tenderBlock = Utility.getXmlBlock("TenderBlock", template);
        String cardTenderBlock = Utility.getXmlBlock("CreditCardTenderBlock", template);
        // A template without a credit card tender block uses the plain tender block for approved
        // tenders too.
        if (cardTenderBlock.isEmpty()) cardTenderBlock = tenderBlock;

        boolean hasBillToCustomer = false;
        boolean hasOrder = false;
        boolean hasTenderReceipt = false;
        double totalPaid = 0;
        if (!printing && !paymentOnly) {
            // pre tip gratuities mapped to the id of their master tender
            Hashtable gratuities = new Hashtable();
            StringBuffer tenderOutput = new StringBuffer();
            if (order.tenderings != null) {
                POSDataContainer tenderCodeList = core.getTenderCodesList();
                int nbTenders = order.tenderings.size();
                Tender oneTender;
                for (int i = 0; i < nbTenders; i++) {
                    oneTender = (Tender)order.tenderings.get(i);
                    if (oneTender.status.equalsIgnoreCase("G")) {
                        if (oneTender.masterId != 0) {
                            double prev = 0.0;
                            // The id is boxed so it matches the boxed keys stored by put.
                            if (gratuities.get((Object)oneTender.masterId) != null) {
                                prev = ((Double)gratuities.get((Object)oneTender.masterId)).doubleValue();
                            }
                            prev += oneTender.amount;
                            gratuities.put((Object)oneTender.masterId, Double.valueOf(prev));
                        }
                    }
                }

                // print tenderings
                for (int i = 0; i < nbTenders; i++) {
                    String[] tenderDataBlocks = new String[5];
                    String currentTenderingString;
                    boolean onEBT = false, onGiftCard = false, onMoneyCard = false;
                    String balance = "", balance2 = "", balance3 = ""; // money card, EBT and gift card balances
                    oneTender = (Tender)order.tenderings.get(i);
                    // Voided, auto-gratuity and status "T" tenders print nothing and leave the
                    // title flags alone.
                    if (!oneTender.status.equalsIgnoreCase("V") && !oneTender.isAutoGratuity &&
                        !oneTender.status.equalsIgnoreCase("T")) {
                        // These flags are set before gratuity and PreTip tenders are skipped, so
                        // those tenders still affect the receipt title.
                        if (oneTender.type.equalsIgnoreCase("A")) {
                            hasBillToCustomer = true;
                        }
                        else if (oneTender.type.equalsIgnoreCase("Y")) { // paying off account
                            paymentReceipt = true;
                        }
                        else {
                            hasTenderReceipt = true;
                        }

                        if ( !(oneTender.status.equalsIgnoreCase("G") || oneTender.origin.contains("PreTip")) ) {
                            if (oneTender.type.equals("M") || oneTender.type.equals("E")){
                                onEBT = true;
                                // EBT, gift and money card tenders take their balance from the
                                // MESSAGE element of the response; a money card tender also makes
                                // the title "Order".
                                balance2 = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("G")){
                                onGiftCard = true;
                                balance3 = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("T") || oneTender.type.equals("U") || oneTender.type.equals("W")) {
                                onMoneyCard = true;
                                hasOrder = true;
                                balance = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("$")) {
                                // A "$" tender may carry up to five TenderField elements, each
                                // printed as field name and data joined by a space.
                                if (oneTender.responseData != null && !oneTender.responseData.isEmpty()) {
                                    for (int z = 0; z < 5; z++) {
                                        String tenderField = Utility.getElement("TenderField"+(z+1), oneTender.responseData);
                                        if (tenderField != null && !tenderField.isEmpty()) {
                                            tenderField = Utility.getElement("FieldName", tenderField)+" "+Utility.getElement("FieldData", tenderField);
                                        } else {
                                            tenderField = "";
                                        }
                                        tenderDataBlocks[z] = tenderField;
                                    }
                                }
                            }

                            // approved tenders use the credit card tender block
                            if (!oneTender.approval.trim().isEmpty()) {
                                // The credit card block is renamed to TenderBlock so later
                                // TenderBlock replacements inside this copy find it.
                                currentTenderingString = cardTenderBlock.replaceAll("CreditCardTenderBlock", "TenderBlock");
                            } else {
                                currentTenderingString = tenderBlock;
                            }
                            int nCodes = tenderCodeList.size();
                            TenderCode tenderCode;
                            String description = "";
                            // get tender code description
                            for (int j = 0; j < nCodes; j++) {
                                tenderCode= (TenderCode)tenderCodeList.get(j);
                                if (tenderCode.code.compareToIgnoreCase(oneTender.code) == 0) {
                                    description = tenderCode.description;
                                }
                            }

                            // are we printing change out
                            if (oneTender.isChange) {
                                // Change lines print the "Change" literal and their raw amount,
                                // negated on refunds.
                                currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderDescription", core.getLiteral("Change"));
                                if (isRefund && oneTender.amount != 0.0) {
                                    currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(oneTender.amount * -1));
                                }
                                else {
                                    currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(oneTender.amount));
                                }

                            }
                            else {
                                // add the pre tip gratuity of this tender
                                double finalAmount = oneTender.amount;
                                try {
                                    // A tender with no gratuities has no entry, the cast of null
                                    // fails to unbox and the catch keeps the tender's own amount.
                                    finalAmount += ((Double)gratuities.get((Object)oneTender.id)).doubleValue();
                                }
                                catch (Exception e) { // do not add gratuity, not found
                                    finalAmount = oneTender.amount;
                                }
                                // add the tender information
                                currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderDescription", description);
                                // A type "N" tender also shows the amount times its conversion
                                // rate in parentheses, e.g. 10.00 at 3.5 prints "(35.00)".
                                if (oneTender.type.equals("N")) { // tendered in another currency, also show the converted amount
                                    DecimalFormat decimalFormat = new DecimalFormat("#####0.00;-#####0.00");
                                    double conversion = oneTender.conversionRate * finalAmount;
                                    if (isRefund && finalAmount != 0.0) {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount * -1) + " ("+decimalFormat.format(conversion * -1)+ ")");
                                    }
                                    else {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount) + " ("+decimalFormat.format(conversion)+ ")");
                                    }
                                }
                                else {
                                    if (isRefund && finalAmount != 0.0) {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount * -1));
                                    }
                                    else  {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount));
                                    }
                                }
                            }
                            // Status "A" tenders are not counted as paid, and gratuities added for
                            // display are left out of totalPaid.
                            if (!oneTender.status.equalsIgnoreCase("A")) {
                                totalPaid += oneTender.amount;
                            }
                            // only the last 4 digits of the card number, room charges keep the full room number
                            String cnum = oneTender.cardNumber;
                            // Only the last four characters of a card number are printed, e.g.
                            // "123456789" gives "6789"; room charges keep the full number.
                            if (oneTender.cardNumber.length() > 4 && !oneTender.type.equalsIgnoreCase("R")) {
                                cnum = oneTender.cardNumber.substring(oneTender.cardNumber.length() - 4);
                            }
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardNumber", cnum);
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardHolder", oneTender.cardHolder.trim());
                            // The approval code passes through core.getLiteral, so known codes can
                            // print as literals.
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardAuthorization", core.getLiteral(oneTender.approval));
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderReference", oneTender.reference);
                            // A payments count appears only for card tenders with response data
                            // whose NumberPayments is present and not "1".
                            if (!oneTender.cardNumber.trim().isEmpty() && !oneTender.responseData.isEmpty()) {
                                String numberPayments = Utility.getElement("NumberPayments", oneTender.responseData);
                                if (!numberPayments.isEmpty() && numberPayments.compareToIgnoreCase("1") != 0) {
                                    String cloneBlock = Utility.getXmlBlock("TenderPaymentsBlock", currentTenderingString);
                                    cloneBlock = Utility.replaceXmlDataTag(cloneBlock, "NumberPayments", numberPayments);
                                    currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", cloneBlock);
                                } else {
                                    currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", "");
                                }
                            } else {
                                currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", ""); // clean up
                            }
                            // card balances returned in the response data
                            if (onEBT && !balance2.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "EBTBalance", balance2);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "EBTBalance", "");
                            }
                            if (onGiftCard && !balance3.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "GiftCardBalance", balance3);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "GiftCardBalance", "");
                            }
                            if (onMoneyCard && !balance.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "MoneyCardBalance", balance);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "MoneyCardBalance", "");
                            }

                            // Make room for tender data box
                            int lineHeight = 10;
                            // A TenderLineHeight element in the template overrides the step of 10;
                            // a value that is not a number makes Integer.valueOf throw.
                            String lineHeightSetting = Utility.getElement("TenderLineHeight", template);
                            if (lineHeightSetting != null && !lineHeightSetting.isEmpty()) {
                                lineHeight = Integer.valueOf(lineHeightSetting).intValue();
                            }
                            StringBuilder postTenderDataBuilder = new StringBuilder();
                            String postTenderData = Utility.getXmlBlock("TenderDataBlock", currentTenderingString);
                            if (postTenderData != null && !postTenderData.isEmpty()) {
                                // linePos is the height of one line, lineHeight the top of the next line
                                int linePos = lineHeight, curTenderHeight = 0;
                                for (int k = 0; k < 5; k++) {
                                    if (tenderDataBlocks[k] != null && !tenderDataBlocks[k].isEmpty()) {
                                        postTenderDataBuilder.append(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(postTenderData, "TenderDataTop", ""+lineHeight), "TenderData", tenderDataBlocks[k]));
                                        curTenderHeight += linePos;
                                        lineHeight += linePos;
                                    }
                                }
                                // Total tender height with boxes
                                currentTenderingString= Utility.replaceXmlDataTag(
                                        Utility.replaceXmlBlock(currentTenderingString, "TenderDataBlock", postTenderDataBuilder.toString()),
                                        "TenderBlockHeight", "" + (curTenderHeight + linePos));
                            }

                            tenderOutput.append(currentTenderingString);
                        }
                    }
                }
            }
            // replace the tender block with the text created
            template= Utility.replaceXmlBlock(template, "TenderBlock", tenderOutput.toString());
            template= Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
            // Message is filled here and again after the branch, so slips get the invoice message
            // too.
            template= Utility.replaceXmlDataTag(template, "Message", reprintSetup.invoiceMessage);

            // Savings use line savings when not exactly zero and the order discount otherwise,
            // printed positive on sales and negated on refunds.
            if ( (order.discountAmount > 0.0001) || (totalSavings > 0.0001) ) {
                if (totalSavings == 0.0) totalSavings = order.discountAmount;
                if (isRefund && totalSavings != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "SavingsMessage", reprintSetup.savingsMessage + " " + cf.format(totalSavings * -1));
                } else {
                    template = Utility.replaceXmlDataTag(template, "SavingsMessage", reprintSetup.savingsMessage + " " + cf.format(totalSavings));
                }
            }
            else {
                template= Utility.replaceXmlDataTag(template, "SavingsMessage", "");
            }
        } else {
            template= Utility.replaceXmlBlock(template, "TenderBlock", ""); // remove whole TenderBlock
            template= Utility.replaceXmlBlock(template, "CreditCardTenderBlock", ""); // remove whole CreditCardTenderBlock
        }
        // Fills Message for tender slips and payment receipts, whose branch above left the tag
        // alone.
        template= Utility.replaceXmlDataTag(template, "Message", reprintSetup.invoiceMessage);

        // =====================================================================
        // print the receipt number and the matching labels and titles if one has been assigned
        String rcptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", template);
        // Labels and titles are chosen only for invoiced orders that are not tender slips;
        // otherwise the receipt number block is removed.
        if(!printing && order.receiptNumber > 0) { // completed, invoiced order

            // Account and cash-like tenders together give the combined invoice and receipt label.
            if (hasBillToCustomer && hasTenderReceipt) {
                rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", " " + core.getLiteral("Receipt"));
                title = core.getLiteral("Invoice")+ "/" + core.getLiteral("Receipt");
                informalTitle = core.getLiteral("Kabala");
            }
            else {
                if (hasBillToCustomer) {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                    title = core.getLiteral("Invoice");
                    informalTitle = core.getLiteral("Kabala");
                } else {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", "");
                }

                // paymentReceipt is set by any "Y" tender, either in the payment count or in the
                // tender loop, and suppresses the plain receipt label.
                if (paymentReceipt) { // paying off account
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", core.getLiteral("Payment Receipt"));
                    title = core.getLiteral("Payment Receipt");
                    informalTitle = core.getLiteral("Kabala");
                }

                if (hasTenderReceipt && !paymentReceipt) {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt"));
                    title = core.getLiteral("Receipt");
                    informalTitle = core.getLiteral("Kabala");
                } else {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", "");
                }

                // orders from online services
                if (!onlineOrderIsReceipt && order.user != null && (order.user.contains("Mishloha") || order.user.contains("TenBis") || order.user.contains("Cibus"))) {
                    title = core.getLiteral("Order");
                    informalTitle = core.getLiteral("Kabala");
                }
                // Money card tenders ("T", "U" or "W") also make the title "Order".
                if (hasOrder) {
                    title = core.getLiteral("Order");
                    informalTitle = core.getLiteral("Kabala");
                }
            }

            // build up the receipt
            rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));

            template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", rcptNumberBlock);
            if (order.total < -0.0001) {
                title = core.getLiteral("Return");
                informalTitle = core.getLiteral("Refund Receipt");
            }
            String country = core.getCountry();
            // For country "IL", a zero total without a payment receipt is titled "Order".
            if (country != null && country.compareToIgnoreCase("IL") == 0 && order.total == 0 && !paymentReceipt) {
                title = core.getLiteral("Order");
                informalTitle = core.getLiteral("Kabala");
            }
            // These checks come last so that a payment receipt and then a refund override every
            // earlier title.
            if (paymentOnly) {
                title = core.getLiteral("Payment Received");
                informalTitle = core.getLiteral("Kabala");
            }
            if (isRefund) {
                title = core.getLiteral("Refund Invoice");
                informalTitle = core.getLiteral("Refund Receipt");
            }
            // Copies get the "Copy of" literal in front of the final title.
            title = (copy ? core.getLiteral("Copy of") + " " + title : title);
        }
        else {
            template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", "");
        }

        // =====================================================================
        // put the heading with the titles into the template
        headingBlock = Utility.replaceXmlDataTag(headingBlock, "Title", title);
        headingBlock = Utility.replaceXmlDataTag(headingBlock, "KabalaTitle", informalTitle);
        template = Utility.replaceXmlBlock(template, "Heading", headingBlock);

        // =====================================================================
        // the call number is the last two digits of the order number
        String orderString = Integer.toString(order.orderNumber);
        int orderFirstDigit = 0;
        if (orderString.length() > 1) {
            orderFirstDigit = orderString.length() - 2;
        }
        // Tender slips drop the footer and barcode, so no amount due or call number is printed on
        // them.
        if (printing) { // no amount due, footer or barcode on tender slips
            template = Utility.replaceXmlBlock(template, "Footer", "");
            template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
        }
        else { // add in footer etc
            // pay amount
            double totalDue = (order.total + totalGratuity) - totalPaid;
            if (totalDue < 0.0) {
                totalDue = 0.0;
            }
            // When nothing was paid the due equals the full sum, so the label and value are
            // blanked rather than repeating the total.
            if (totalDue == (order.total + totalGratuity)) { // nothing paid, don't repeat the order total
                template = Utility.replaceXmlDataTag(template, "AmountDueLabel", "");
                template = Utility.replaceXmlDataTag(template, "Due", "");
            }
            else {
                template = Utility.replaceXmlDataTag(template, "AmountDueLabel", core.getLiteral("Amount Due:"));
                if (isRefund && totalDue != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "Due", cf.format(totalDue * -1));
                }
                else {
                    template = Utility.replaceXmlDataTag(template, "Due", cf.format(totalDue));
                }
            }

            template = Utility.replaceXmlDataTag(template, "CallNumber", orderString.substring(orderFirstDigit));
            // A comp total outside the ±0.0001 tolerance prints with the "Comped Amount:" literal,
            // negated on refunds.
            if (totalComped < -0.0001 || totalComped > 0.0001) {
                if (isRefund && totalComped != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " " + cf.format(totalComped * -1));
                }
                else {
                    template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " " + cf.format(totalComped));
                }
            } else {
                template = Utility.replaceXmlDataTag(template, "CompAmount", "");
            }
            if (!poweredByAccuPOS) {
                template = Utility.replaceXmlBlock(template, "PoweredByAccuPOS",  "");
            }

            // The barcode encodes the receipt number, or "O" followed by the order id for an
            // unpaid order with an order number; otherwise the block is removed.
            if (order.receiptNumber > 0) {
                String barcodeBlock = Utility.getXmlBlock("BarcodeBlock", template);
                barcodeBlock = Utility.replaceXmlDataTag(barcodeBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", barcodeBlock);
            }
            else if (order.orderNumber > 0) { // is a unpaid order
                String barcodeBlock = Utility.getXmlBlock("BarcodeBlock", template);
                barcodeBlock = Utility.replaceXmlDataTag(barcodeBlock, "ReceiptNumber", "O" + order.orderId);
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", barcodeBlock);
            }
            else {
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
            }
        }

        // remove the gift footer block on every receipt
        template = Utility.replaceXmlBlock(template, "GiftFooter", "");

        // =====================================================================
        // Card, account, store credit and payment receipt slips
        StringBuffer postTenderSlipBlock = new StringBuffer();
        String cardSlipBlock, customerAccountSlipBlock, headingSlip, storeCreditSlipBlock, tenderBoxSlipNumPayBlock, tenderBoxSlipPayBlock, tenderBoxSlipTotalBlock, paymentReceiptSlipBlock;
        // Slip pieces are read from the template before any is filled, since the template blocks
        // are replaced together at the end.
        cardSlipBlock = Utility.getXmlBlock("CardSlipTotalBlock", template);
        customerAccountSlipBlock = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", template);
        headingSlip = Utility.getXmlBlock("CardSlipHeading", template);
        storeCreditSlipBlock = Utility.getXmlBlock("StoreCreditSlipTotalBlock", template);
        tenderBoxSlipNumPayBlock = Utility.getXmlBlock("CardSlipNumberPaymentBlock", template);
        tenderBoxSlipPayBlock = Utility.getXmlBlock("CardSlipPaymentBlock", template);
        tenderBoxSlipTotalBlock = Utility.getXmlBlock("CardSlipTotalPaymentBlock", template);
        paymentReceiptSlipBlock = Utility.getXmlBlock("PaymentReceiptTotalBlock", template);
        Tender cardTender = tender;
        // The slip title defaults to "Credit Card"; a room charge tender or a negative store
        // credit tender in the order changes it.
        String account = core.getLiteral("Credit Card");

        // first check if a room was charged
        if ( (cardTender != null) && (cardTender.type.equalsIgnoreCase("R")) ) {
            account = core.getLiteral("Room Charge");
            informalTitle = core.getLiteral("Kabala");
        }
        if (order.tenderings != null) { // a store credit issued to the customer
            int storeCreditTenderCount = order.tenderings.size();
            for(int i = 0; i < storeCreditTenderCount; i++) {
                Tender recToCheck = (Tender)order.tenderings.get(i);
                // A negative "S" tender is a store credit issued to the customer and titles the
                // slip "Store Credit", even over a room charge.
                if (recToCheck.type.equalsIgnoreCase("S") && (recToCheck.amount < -0.0001)) {
                    account = core.getLiteral("Store Credit");
                    informalTitle = core.getLiteral("Kabala");
                }
            }
        }

        // The slip heading repeats company, date, transaction and server independently of the main
        // heading, which slips remove.
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "Title", account);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "KabalaTitle", informalTitle);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyName", thisCompany.name);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyAddress1", thisCompany.address1);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyAddress2", thisCompany.address2);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyCity", thisCompany.city);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyState", thisCompany.state);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyZip", thisCompany.zip);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyPhone", thisCompany.phone);
        // use the invoice date if set, else the current time
        if (order.dateInvoiced != null) {
            headingSlip= Utility.replaceXmlDataTag(headingSlip, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else {
            headingSlip= Utility.replaceXmlDataTag(headingSlip, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
        }
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "TransactionNumber", order.orderNumber + "");
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "Server", order.user);

        boolean printAccountSlip = false;
        String tenderDescription = "";
        // Card slips are printed for amounts above this threshold and for negative amounts.
        double creditCardReceiptThreshhold = core.getCreditCardReceiptThreshhold();
        if (cardTender != null) { // check if this tender needs a card slip
            POSDataContainer tenderCodeList = core.getTenderCodesList();
            int nCodes = tenderCodeList.size();
            TenderCode tenderCode;
            for (int k = 0; k < nCodes; k++) {
                tenderCode= (TenderCode)tenderCodeList.get(k);
                if (tenderCode.code.compareToIgnoreCase(cardTender.code) == 0) {
                    tenderDescription = tenderCode.description;
                    // charge and card accounts above the threshold, or refunds, get a slip
                    if (((cardTender.amount < -0.0001) || (cardTender.amount > creditCardReceiptThreshhold)) && (tenderCode.tenderType.equalsIgnoreCase("D") || tenderCode.tenderType.equalsIgnoreCase("R")) && !cardTender.status.equalsIgnoreCase("V")) {
                        printAccountSlip = true;
                    }
                }
            }

            // check if account slip should be printed
            if (printAccountSlip && !paymentOnly) {
                String accountSlip = cardSlipBlock;
                // only the last 4 digits of the card number, room charges keep the full room number
                String cnum = cardTender.cardNumber;
                if (cardTender.cardNumber.length() > 4 && !cardTender.type.equalsIgnoreCase("R")) {
                    cnum = cardTender.cardNumber.substring(cardTender.cardNumber.length() - 4);
                }
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderCardNumber", cnum);
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderCardHolder", cardTender.cardHolder.trim());
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderCardAuthorization", cardTender.approval);
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderReference", cardTender.reference);
                // prefer the card type from the response as description
                String description = Utility.getElement("CARD_TYPE", cardTender.responseData);
                if (description != null && !description.isEmpty()) {
                    accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderDescription", description);
                }
                else {
                    accountSlip= Utility.replaceXmlDataTag(accountSlip, "TenderDescription", tenderDescription);
                }

                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TransactionType", Utility.getElement("TRANSACTION_TYPE", cardTender.responseData) );
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TerminalNumber", Utility.getElement("TERMINAL_NUMBER", cardTender.responseData));
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TerminalVersion", Utility.getElement("TERMINAL_VERSION", cardTender.responseData));
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "TerminalSapak", Utility.getElement("TERMINAL_SAPAK", cardTender.responseData));
                String chargeType = Utility.getElement("CHARGE_TYPE", cardTender.responseData);
                accountSlip= Utility.replaceXmlDataTag(accountSlip, "ChargeType", chargeType);
                accountSlip = Utility.replaceXmlDataTag(accountSlip, "CurrencyType", Utility.getElement("CURRENCY_TYPE", cardTender.responseData) );

                String paymentSlipBlock = "";
                String totalSlipBlockPayment = "";
                String numberOfPayments = "";
                // With a payment plan, charge type "6" prints paymentIndex plus one payments, e.g.
                // 2 prints 3; other types print the first payment, the count and each further
                // payment. Without a plan only the total block is filled.
                if (paymentIndex > 0) {
                    if (chargeType.equalsIgnoreCase("6")) {
                        numberOfPayments= Utility.replaceXmlDataTag(tenderBoxSlipNumPayBlock, "NumberPayments", (paymentIndex + 1) + "");
                        numberOfPayments= Utility.replaceXmlDataTag(numberOfPayments, "TenderAmount", cf.format(cardTender.amount));
                    }
                    else { // regular payments
                        paymentSlipBlock= Utility.replaceXmlDataTag(tenderBoxSlipPayBlock, "InitialPayment", cf.format(initialPayment));
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "NumberPayments", paymentIndex + "");
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "AdditionalPayment", cf.format(additionalPayment));
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "TenderAmount", cf.format(cardTender.amount));
                    }
                }
                else { // case where we only have one payment
                    totalSlipBlockPayment= Utility.replaceXmlDataTag(tenderBoxSlipTotalBlock, "TenderAmount", cf.format(cardTender.amount));
                }

                accountSlip = Utility.replaceXmlDataTag(accountSlip, "TenderAmount", cf.format(cardTender.amount));
                accountSlip = Utility.replaceXmlBlock(accountSlip, "CardSlipNumberPaymentBlock", numberOfPayments);
                accountSlip = Utility.replaceXmlBlock(accountSlip, "CardSlipPaymentBlock", paymentSlipBlock);
                accountSlip = Utility.replaceXmlBlock(accountSlip, "CardSlipTotalPaymentBlock", totalSlipBlockPayment);

                // suggested tip amounts
                if (tipPercentages != null && !tipPercentages.isEmpty()) {
                    StringBuilder tipsData = new StringBuilder();
                    int nTips = tipPercentages.size();
                    for (int i = 0; i < nTips; i++) {
                        double gratuityPercent = ((Double) tipPercentages.get(i)).doubleValue();
                        // Each suggested tip is subtotal times percent over 100, e.g. 40.00 at 15
                        // gives "15%=6.00", separated by a comma and three spaces.
                        double calculatedGratuity = (order.subTotal * gratuityPercent) / 100.00;
                        tipsData.append( numberFormat.format(gratuityPercent) + "%=" + cf.format(calculatedGratuity) );
                        if (i < (nTips - 1)) {  // only insert comma when there is more to add
                            tipsData.append(",   ");
                        }
                    }
                    accountSlip= Utility.replaceXmlDataTag(accountSlip, "TipPercentageAmounts", tipsData.toString());
                }
                else {
                    accountSlip= Utility.replaceXmlDataTag(accountSlip, "TipPercentageAmounts", "");
                }
                postTenderSlipBlock.append(accountSlip);
            }
            // the payment receipt slip
            if (paymentOnly) {
                String paymentSlip;
                paymentSlip = Utility.replaceXmlDataTag(paymentReceiptSlipBlock, "TenderCardNumber", cardTender.cardNumber.length() > 4 && !cardTender.type.equalsIgnoreCase("R") ? cardTender.cardNumber.substring(cardTender.cardNumber.length() - 4) : cardTender.cardNumber);
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderCardHolder", cardTender.cardHolder.trim());
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderCardAuthorization", cardTender.approval);
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderDescription", tenderDescription);
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderAmount", cf.format(cardTender.amount - changeToTenderPaymentOnly));
                paymentSlip = Utility.replaceXmlBlock(paymentSlip, "PaymentReceiptChangeBlock", "");
                postTenderSlipBlock.append(paymentSlip);
            }
        }
        else if (order.tenderings != null) {
            String slip;
            POSDataContainer tenderCodeList = core.getTenderCodesList();
            int nCodes, nbtenderings = order.tenderings.size();
            TenderCode tenderCode;
            Tender findCode;
            for (int f = 0; f < nbtenderings; f++) {
                findCode = (Tender)order.tenderings.get(f);
                nCodes = tenderCodeList.size();
                boolean printStoreCreditSlip;
                tenderDescription = "";
                printAccountSlip = false;
                if((findCode.type.equalsIgnoreCase("S")) && (findCode.amount < -0.0001)) { // a store credit was issued to the customer
                    core.getLiteral("Store Credit");
                    core.getLiteral("Kabala");
                    printStoreCreditSlip = true;
                }
                else {
                    for (int t = 0; t < nCodes; t++) {
                        tenderCode = (TenderCode)tenderCodeList.get(t);
                        if (tenderCode.code.compareToIgnoreCase(findCode.code) == 0) {
                            tenderDescription = tenderCode.description;
                            // a customer account without a signature
                            if ((tenderCode.tenderType.equalsIgnoreCase("A")) && (findCode.status.equalsIgnoreCase("V") == false) && ((findCode.signature == null || findCode.signature.isEmpty()))) {
                                printAccountSlip = true;
                            }
                        }
                    }
                    printStoreCreditSlip = false;
                }

                if(printAccountSlip) {
                    slip = Utility.replaceXmlDataTag(customerAccountSlipBlock, "CustomerName", customerName);
                    if (order.customer == null) {
                        slip = Utility.replaceXmlDataTag(slip, "CustomerCode", "");
                    }
                    else {
                        slip = Utility.replaceXmlDataTag(slip, "CustomerCode", order.customer.code);
                    }
                    slip= Utility.replaceXmlDataTag(slip, "TenderDescription", tenderDescription);
                    // The tender amount prints as stored, with the suggested tips under it.
                    slip = Utility.replaceXmlDataTag(slip, "TenderAmount", cf.format(findCode.amount));
                    // suggested tip amounts
                    if (tipPercentages != null && !tipPercentages.isEmpty()) {
                        StringBuilder tipsData = new StringBuilder();
                        int nTips = tipPercentages.size();
                        for (int i = 0; i < nTips; i++) {
                            double gratuityPercent = ((Double)tipPercentages.get(i)).doubleValue();
                            double calculatedGratuity = (order.subTotal * gratuityPercent) / 100.00;
                            tipsData.append(numberFormat.format(gratuityPercent) + "%=" + cf.format(calculatedGratuity));
                            if (i < (nTips - 1)) {  // only insert comma when there is more to add
                                tipsData.append(",   ");
                            }
                        }
                        slip = Utility.replaceXmlDataTag(slip, "TipPercentageAmounts", tipsData.toString());
                    }
                    else {
                        slip = Utility.replaceXmlDataTag(slip, "TipPercentageAmounts", "");
                    }
                    postTenderSlipBlock.append(slip);
                }

                // store credit slip
                if(printStoreCreditSlip) {
                    slip = storeCreditSlipBlock;
                    // Store credit tenders are stored negative, so the slip negates them, e.g.
                    // -20.00 prints 20.00.
                    slip = Utility.replaceXmlDataTag(slip, "TenderAmount", cf.format(findCode.amount * -1));
                    postTenderSlipBlock.append(slip);
                }
            } // end of for
        }

        // The unfilled slip templates are removed before the built slips replace
        // CardSlipTotalBlock.
        template= Utility.replaceXmlBlock(template, "CustomerAccountSlipTotalBlock", "");
        template= Utility.replaceXmlBlock(template, "StoreCreditSlipTotalBlock", "");
        template= Utility.replaceXmlBlock(template, "PaymentReceiptTotalBlock", "");
        // put the new heading block in the template
        template= Utility.replaceXmlBlock(template, "CardSlipHeading", headingSlip);
        template= Utility.replaceXmlBlock(template, "CardSlipTotalBlock", postTenderSlipBlock.toString());

        // append the order and receipt numbers
        template = template+"<OrderNumber>"+order.orderNumber+"</OrderNumber><ReceiptNumber>"+order.receiptNumber+"</ReceiptNumber>";

        // =====================================================================
        // wait for the ad fetched at the start
        System.out.println("checking for ad ... delay set at " + adDelay);
        AdInfo nextAd = null;
        if (getNextAdThread != null) {
            nextAd = getNextAdThread.getAd();
            // The update part re-reads the ad on each pass, and the counter drops only after a
            // sleep finishes, so an interrupted sleep does not use up one of the 30 tries.
            for (int t = 30; (t > 0) && (nextAd == null); nextAd = getNextAdThread.getAd()) {
                try {
                    Thread.sleep(adDelay);
                    t--;
                }
                catch (InterruptedException ie) {
                    // keep waiting
                }
            }
            // check that the ad can be reached
            if (nextAd != null && nextAd.id > 0 && !nextAd.description.isEmpty()) {
                System.out.println("ad id = " + nextAd.id + "  description " + nextAd.description);
                try {
                    URL testUrl = new URL(nextAd.description);
                    try {
                        URLConnection con = testUrl.openConnection();
                        System.out.println("attempting to check connection to ad " + nextAd.description);
                        con.connect();
                        if (con instanceof HttpURLConnection) {
                            ((HttpURLConnection) con).disconnect();
                        }
                    } catch (IOException ioe) {
                        System.out.println("Exception while trying to connect to ad "+nextAd.description);
                        nextAd = null;
                    }
                } catch (MalformedURLException murle) {
                    System.out.println("Exception while attempting to check connection to ad "+nextAd.description);
                    nextAd = null;
                }
            }
        }

        String receipt;
        if (nextAd == null) {
            receipt = Utility.replaceXmlBlock(template, "AdBlock", "");
            System.out.println("ad is null");
        }
        else {
            // add the link to the ad in the receipt
            String adBlock = Utility.getXmlBlock("AdBlock", template);
            adBlock = Utility.replaceXmlDataTag(adBlock, "AdLink", nextAd.description);
            receipt = Utility.replaceXmlBlock(template, "AdBlock", adBlock);
            // The ad is reported back to core only when it is placed in the receipt.
            core.useAd(nextAd);
            System.out.println("Ad Block "+adBlock);
        }

        return receipt;
    }

    // Builds a refund receipt from the printer template. With doCut set, the tax block is left out
    // and a payment slip is filled in for the given tender.
    public String printRefundReceipt(Order order, Tender tender, boolean doCut)
    {
        // With payment receipts turned off, a doCut call prints nothing and returns the NOPRINT
        // marker.
        if (!printPaymentReceipt && doCut)
        return "<PrintStatus>NOPRINT</PrintStatus>";
        Hashtable vatSummaries = new Hashtable();
        POSDataContainer vats = core.getVatRecords();
        CompanySetupInfo info = core.getCompanySetup();
        ValueAddedTax vat;
        VatSummary vatSummary;
        int j;
        int id;
        int i;
        double amountTendered = 0.0;
        int numClientOrders = 0;
        double autoGratuityTax;
        boolean orderTotlIsZero = false;
        double valueDue = 0;
        double totalPrinted;
        // Counts payments and sums tendered amounts with the same rules as printOrder; without the
        // "IL" setup both stay zero.
        if (printPaymentReceipt && info != null && info.country.contains("IL") && order.tenderings != null)
        {
            totalPrinted = 0;
            for (i = 0, j = order.tenderings.size(); i < j; i++)
            {
                Tender tendering = (Tender)order.tenderings.get(i);
                if (!tendering.status.equalsIgnoreCase("V") &&
                    !tendering.status.equalsIgnoreCase("T")&&
                    !tendering.status.equalsIgnoreCase("X") &&
                    !tendering.status.equalsIgnoreCase("G") &&
                    !tendering.origin.equalsIgnoreCase("PreTip"))
                    numClientOrders++;
                if (!tendering.status.equalsIgnoreCase("G"))
                    totalPrinted = totalPrinted + tendering.amount;
            }

            amountTendered =  totalPrinted;
        }
        else{
        	numClientOrders = 0;
        	valueDue = 0.0;
        }
        
        // The flag is set for any total under 0.0001, which includes every refund's negative
        // total.
        if (order.total < 0.0001) {
        	orderTotlIsZero = true;
        }
        // With doCut, a positive total settled by a single payment prints nothing; with several
        // payments the overpayment becomes valueDue, e.g. a remainder of -20.00 gives 20.00.
        if (doCut && !orderTotlIsZero && numClientOrders == 1  && ((Math.round(100.0 * (order.total - amountTendered)))/100. < 0.0001 ) )
            return "<PrintStatus>NOPRINT</PrintStatus>";

        // Amount paid beyond the order total across several tenders, printed as change
        valueDue = doCut && !orderTotlIsZero && numClientOrders > 1 && ((Math.round(100.0 * (order.total - amountTendered)))/100. < 0.0001 ) 
        		? -1 * ((Math.round(100.0 * (order.total - amountTendered)))/100.) : 0;
        
        // The template is read and checked the same way as in the other builders.
        String template = getTemplate(templateName);
        if (template == null || template.length() < 10)
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));

        core.input("printing order");

        ReceiptPrintSetup setup = core.getReceiptPrintSetup();
        SimpleDateFormat sdf =  new SimpleDateFormat(setup.receiptDateTimeFormat);
        DecimalFormat cf = getCurrencyFormat(setup);
        // Both titles start as the "Refund Receipt" literal; a negative store credit tender later
        // changes only the slip heading's titles.
        String title = core.getLiteral("Refund Receipt");
        String heTitle = core.getLiteral("Refund Receipt");
        Company company = core.getCompany();
        // The heading is filled here and written back after the rest of the template is processed.
        String heading = Utility.getXmlBlock("Heading", template);

        heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1", company.address1);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2", company.address2);
        heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
        heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
        heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
        heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

        if (order.dateInvoiced != null)
        {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else
        {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
               
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", "" + order.orderNumber);
        
        // The invoice number tag is blanked when the order has no receipt number.
        if (order.receiptNumber > 0)
            heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "" + order.receiptNumber);
        else
            heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "");    
        
        heading = Utility.replaceXmlDataTag(heading, "Server", order.user);   
        heading = Utility.replaceXmlDataTag(heading, "Till", order.shift);
        if(order.orderId != null && !order.orderId.isEmpty())
        {
            heading = Utility.replaceXmlDataTag(heading, "OrderId", order.orderId);
        }
        else
        {
            heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", ""); // To reset formatting for empty string
        }
        if (core.getRemoveFoodService())
        {
            heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
        }
        else
        {
            String foodServiceHeading = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
            foodServiceHeading = Utility.replaceXmlDataTag(foodServiceHeading, "GuestCount", ""+order.guestCount);
            if (order.table != null && !order.table.isEmpty())
            {
                foodServiceHeading = Utility.replaceXmlDataTag(foodServiceHeading, "TableName", order.table);
            }
            else
            {
                foodServiceHeading = Utility.replaceXmlBlock(foodServiceHeading, "TableBlock", "");
            }
            heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", foodServiceHeading);
        }

        // Customer block is not printed
        String customer = Utility.replaceXmlBlock(template, "CustomerBlock", "");
        // Every later step works on this template without its customer block.
        String lineItems = Utility.getXmlBlock("LineItemBlock", customer);

        getQuantityFormat(setup);
        if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001)
        {
            Item item = core.getGratuityItem();
            if (item.taxable && item.vatCode != null && !item.vatCode.trim().isEmpty())
            {
                autoGratuityTax = core.getAutoGratuityTax(order);
                if (autoGratuityTax < -0.0001 || autoGratuityTax > 0.0001)
                {
                    vatSummary = (VatSummary)vatSummaries.get(item.vatCode);
                    if (vatSummary == null)
                    {
                        vatSummary = new VatSummary();
                        if (vats != null)
                        {
                            ValueAddedTax key = new ValueAddedTax(0, item.vatCode, "", 0.0, 0.0, false);
                            id = vats.indexOf(key);
                            if (id >= 0)
                            {
                                vat = (ValueAddedTax)vats.get(id);
                                if (vat != null)
                                    vatSummary.vatDescription = vat.description;
                            }
                        }
                    }

                    vatSummary.vatCode = item.vatCode;
                    vatSummary.vatAmount += autoGratuityTax;
                    vatSummaries.put(item.vatCode, vatSummary);
                }
            }
        }

        // No item lines, item count or discount are printed on a refund receipt.
        lineItems = Utility.replaceXmlBlock(customer, "LineItemSkuBlock", "");
        lineItems = Utility.replaceXmlBlock(lineItems, "LineItemBlock", "");
        lineItems = Utility.replaceXmlDataTag(lineItems, "ItemCount", "");

        // Discount block is not printed
        lineItems = Utility.replaceXmlBlock(lineItems, "DiscountBlock", "");

        String receiptData = lineItems;
        if (order.dateInvoiced != null)
            receiptData = Utility.replaceXmlDataTag(receiptData, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        else
            receiptData = Utility.replaceXmlDataTag(receiptData, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        receiptData = Utility.replaceXmlDataTag(receiptData, "TransactionNumber", Integer.toString(order.orderNumber));
        receiptData =  Utility.replaceXmlDataTag(receiptData, "Server", order.user);

        // With doCut the tax block goes entirely; otherwise only the total tax prints, negated,
        // e.g. -5.00 prints 5.00, and Vat2Amount is zero.
        if (doCut)
        	receiptData = Utility.replaceXmlBlock(receiptData, "TaxBlock", "");
        else
        {
            lineItems = Utility.getXmlBlock("VatDetailBlock", Utility.getXmlBlock("TaxBlock", receiptData));
            receiptData = Utility.replaceXmlBlock(receiptData, "VatDetailBlock", "");
            receiptData = Utility.replaceXmlDataTag(receiptData, "Vat1Amount", cf.format(order.totalTax * -1.0));
            receiptData = Utility.replaceXmlDataTag(receiptData, "Vat2Amount", cf.format(0.0));
        }
        
        
        // Subtotal, auto gratuity and total blocks are always removed; the gratuity block is
        // removed only with doCut.
        receiptData =  Utility.replaceXmlBlock(receiptData, "SubtotalBlock", "");
        receiptData =  Utility.replaceXmlBlock(receiptData, "AutoGratuityBlock", "");
        receiptData =  Utility.replaceXmlBlock(receiptData, "TotalBlock", "");
        
        
        if (doCut)
        	receiptData = Utility.replaceXmlBlock(receiptData, "GratuityBlock", "");
        	
        // Loyalty block is not printed
        receiptData = Utility.replaceXmlBlock(receiptData, "LoyaltyBlock", "");

        int idx;
        lineItems = Utility.getXmlBlock("TenderBlock", receiptData);
        lineItems = Utility.getXmlBlock("CreditCardTenderBlock", receiptData);
        boolean creditSlip = !lineItems.isEmpty();
        // The refund receipt prints no tender lines.
        receiptData = Utility.replaceXmlBlock(receiptData, "TenderBlock", "");
        receiptData = Utility.replaceXmlBlock(receiptData, "CreditCardTenderBlock", "");

        receiptData = Utility.replaceXmlDataTag(receiptData, "Message", setup.invoiceMessage);

        // The receipt number block is always removed, and the heading with the refund titles goes
        // back into the template.
        receiptData = Utility.replaceXmlBlock(receiptData, "ReceiptNumberBlock", "");

        heading = Utility.replaceXmlDataTag(heading, "Title", title);
        heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", heTitle);
        receiptData = Utility.replaceXmlBlock(receiptData, "Heading", heading);


        // Takes the last two digits of the order number, e.g. 1234 gives "34".
        String callNumber = Integer.toString(order.orderNumber); // For QSR Receipts.
        idx = callNumber.length() > 1 ? callNumber.length() - 2 : 0;
        
        // Amount due and comp amount are always blank on a refund receipt.
        receiptData = Utility.replaceXmlDataTag(receiptData, "AmountDueLabel", "");
        receiptData = Utility.replaceXmlDataTag(receiptData, "Due", "");
        receiptData = Utility.replaceXmlDataTag(receiptData, "CallNumber", callNumber.substring(idx)); // For QSR Receipts.
        receiptData = Utility.replaceXmlDataTag(receiptData, "CompAmount", "");

        if (!poweredByAccuPOS)
            receiptData = Utility.replaceXmlBlock(receiptData, "PoweredByAccuPOS", "");
        receiptData = Utility.replaceXmlBlock(receiptData, "GiftFooter", "");

        StringBuffer sb = new StringBuffer();
        String cardSlipFooter = null;
        String slip = "";

        // Slip pieces are read before any is filled; PaymentReceiptTotalBlock is the one used for
        // the doCut slip.
        cardSlipFooter = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", receiptData);
        String cardSlip = Utility.getXmlBlock("CardSlipHeading", receiptData);
        String ssGrTotal = Utility.getXmlBlock("StoreCreditSlipTotalBlock", receiptData);  // To print store credit slip
        String baTotal = Utility.getXmlBlock("PaymentReceiptTotalBlock", receiptData);  // Reused for payment receipts.

        // A store credit tender switches the slip title
        if (order.tenderings != null)
        {
            // Any negative "S" tender switches the slip heading to the "Store Credit" title.
            for(int z = 0; z < order.tenderings.size();z++)
            {
                Tender tnd = (Tender) order.tenderings.get(z);
                if(tnd.type.equalsIgnoreCase("S") && tnd.amount < -.0001 )
                {
                    title = core.getLiteral("Store Credit");
                    heTitle = core.getLiteral("Kabala");
                }
            }
        }

        cardSlip = Utility.replaceXmlDataTag(cardSlip, "Title", title);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "KabalaTitle", heTitle);
        
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyName", company.name);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyAddress1", company.address1);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyAddress2", company.address2);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyCity", company.city);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyState", company.state);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyZip", company.zip);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyPhone", company.phone);
        
        
        if (order.dateInvoiced != null)
        {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else
        {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "TransactionNumber", "" + order.orderNumber);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "Server", order.user);
        
        if (tender != null)
        {
            POSDataContainer codes = core.getTenderCodesList();
            String description = "";
            for(int j1 = 0, j2 = codes.size(); j1 < j2; j1++)
            {
                TenderCode tenderCode = (TenderCode) codes.get(j1);
                if(tenderCode.code.compareToIgnoreCase(tender.code) == 0)
                    description = tenderCode.description;
            }
            
            // Only doCut builds a slip from the given tender; without doCut a given tender adds
            // nothing.
            if(doCut)
            {
                String cardNumber = tender.cardNumber;
                // Only the last four characters of the card number are printed, except for room
                // charges.
                if(tender.cardNumber.length() > 4 && !tender.type.equalsIgnoreCase("R"))
                {
                    cardNumber = tender.cardNumber.substring(tender.cardNumber.length()-4);
                }
                slip = baTotal;
                slip = Utility.replaceXmlDataTag(slip, "TenderCardNumber", cardNumber);
                slip = Utility.replaceXmlDataTag(slip, "TenderCardHolder", tender.cardHolder.trim());
                slip = Utility.replaceXmlDataTag(slip, "TenderCardAuthorization", tender.approval);
                slip = Utility.replaceXmlDataTag(slip, "TenderDescription", description);

                // The tender amount less any change from several payments is negated for printing,
                // e.g. a -50.00 tender with no change prints 50.00.
                double amtToApply = tender.amount;
                amtToApply -= valueDue;
             
                slip = Utility.replaceXmlDataTag(slip, "TenderAmount", cf.format(amtToApply * -1.0));
                
                String change = "";
                change = Utility.getXmlBlock("PaymentReceiptChangeBlock", slip);

                // The change block is filled only when there is change; otherwise it is removed.
                if(valueDue > 0.0)
                {
                    change = Utility.replaceXmlDataTag(change, "ChangeAmount", cf.format(valueDue * -1));
                    slip = Utility.replaceXmlBlock(slip, "PaymentReceiptChangeBlock",change);
                }
                else
                    slip = Utility.replaceXmlBlock(slip, "PaymentReceiptChangeBlock","");
                sb.append(slip);
            }
        }
        
        else if (order.tenderings != null)
        {
            POSDataContainer tndrContainer = core.getTenderCodesList();
        
            for (int j2 = 0, j3 = order.tenderings.size(); j2 < j3; j2++)
            {
                boolean isStoreCredit = false;
                boolean typeSlip = false;
                String description = "";
                Tender tendering = (Tender) order.tenderings.get(j2);
                int tenderCodeCount = tndrContainer.size();
                if(tendering.type.equalsIgnoreCase("S") && tendering.amount < -.0001)
                {
                    title = core.getLiteral("Store Credit");
                    heTitle = core.getLiteral("Kabala");
                    isStoreCredit = true;
                }
                else
                {
                    for (int id1 = 0; (id1 < tenderCodeCount); id1++)
                    {
                        TenderCode tenderCode = (TenderCode) tndrContainer.get(id1);
                        if (tenderCode.code.compareToIgnoreCase(tendering.code) == 0) 
                        {
                            description = tenderCode.description;
                            // Unsigned account tenders get a customer account slip
                            if (tenderCode.tenderType.equalsIgnoreCase("A") && !tendering.status.equalsIgnoreCase("V") && (tendering.signature == null || tendering.signature.isEmpty())) 
                                typeSlip = true;
                        }
                    }
                }
                 
                if (typeSlip)
                {
                    String newSlip = Utility.replaceXmlDataTag(cardSlipFooter, "CustomerName", "");
                    if (order.customer == null) 
                    {
                        newSlip = Utility.replaceXmlDataTag(newSlip, "CustomerCode", "");
                    } 
                    else 
                    {
                        newSlip = Utility.replaceXmlDataTag(newSlip, "CustomerCode", order.customer.code);
                    } 
                    newSlip = Utility.replaceXmlDataTag(newSlip, "TenderDescription", description);
                    // Refund tender amounts are stored negative and print negated, e.g. -30.00
                    // prints 30.00.
                    newSlip = Utility.replaceXmlDataTag(newSlip, "TenderAmount", cf.format(tendering.amount * -1.0));
                   
                    if(tipPercentages != null && !tipPercentages.isEmpty())
                    {
                        StringBuilder sbTips= new StringBuilder();
                        int tipCount = tipPercentages.size();
                        for(int l5 = 0; l5 < tipCount; l5++)
                        {
                            double tipAmount = (Double) tipPercentages.get(l5);
                            // Suggested tips are negated as well, e.g. a subtotal of -40.00 at 15
                            // prints "15%=6.00".
                            double tipsubTotlAmt = (order.subTotal * tipAmount) / 100.0;
                            sbTips.append((new StringBuilder()).append(numberFormat.format(tipAmount) + "%=" + cf.format(tipsubTotlAmt * -1.0)).toString());
                            if(l5 < tipCount - 1)
                                sbTips.append(",   ");
                        }
                        newSlip = Utility.replaceXmlDataTag(newSlip, "TipPercentageAmounts", sbTips.toString());
                    }
                    else
                        newSlip = Utility.replaceXmlDataTag(newSlip, "TipPercentageAmounts", "");                    

                    sb.append(newSlip);
                }
                if (isStoreCredit)
                {
                    String change = "";
                    // The store credit amount prints as stored, without the negation that the
                    // tender slip applies.
                    change = Utility.replaceXmlDataTag(ssGrTotal, "TenderAmount", cf.format(tendering.amount));
                    sb.append(change);
                }
            } 
        }
        
        // The unfilled slip templates are removed, then the slip heading and the built slips take
        // their places.
        cardSlipFooter = Utility.replaceXmlBlock(receiptData,"CustomerAccountSlipTotalBlock","");
        cardSlipFooter = Utility.replaceXmlBlock(cardSlipFooter,"StoreCreditSlipTotalBlock","");
        cardSlipFooter = Utility.replaceXmlBlock(cardSlipFooter,"PaymentReceiptTotalBlock","");
        receiptData = cardSlipFooter;
        receiptData = Utility.replaceXmlBlock(receiptData,"CardSlipHeading",cardSlip);
        
        receiptData = Utility.replaceXmlBlock(receiptData,"CardSlipTotalBlock",sb.toString());
        // Order and receipt numbers are appended after the template as two extra elements.
        receiptData = receiptData + "<OrderNumber>" + order.orderNumber + "</OrderNumber><ReceiptNumber>" + order.receiptNumber + "</ReceiptNumber>";
        return receiptData;
    }


    /**
     * Prints a gift receipt for order.
     */
    @Override
    public String printGiftReceipt(Order order) {
        // Builds a receipt that lists items without any prices, taxes, totals or tenders.
        String str;
        String template = getTemplate(templateName);
        String strTemplate;
        int i, j;

        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }

        // Passes a status text to core before the build.
        core.input("printing gift receipt");

        ReceiptPrintSetup rps = core.getReceiptPrintSetup();
        SimpleDateFormat sdf = new SimpleDateFormat(rps.receiptDateTimeFormat);

        String title = core.getLiteral("Gift Receipt");
        String kabalaTitle = core.getLiteral("Kabala");
        Company comp = core.getCompany();

        // The heading is taken out and given the title in one step, filled, and put back into the
        // full template.
        strTemplate = Utility.replaceXmlDataTag(Utility.getXmlBlock("Heading", template), "Title", title);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "KabalaTitle", kabalaTitle);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyName", comp.name);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyAddress1", comp.address1);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyAddress2", comp.address2);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyCity", comp.city);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyState", comp.state);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyZip", comp.zip);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyPhone", comp.phone);
        if (order.dateInvoiced != null) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "TransactionNumber", "" + order.orderNumber);
        if (order.receiptNumber > 0) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "InvoiceNumber", "" + order.receiptNumber);
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "InvoiceNumber", "");
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Server", order.user);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Till", order.shift);

        // With a table, the order id block is removed; without a table, the table block goes and
        // the order id shows when present.
        if (order.table != null && !order.table.isEmpty()) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "TableName", order.table);
            strTemplate = Utility.replaceXmlBlock(strTemplate, "OrderIdBlock", "");
        } else {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "TableBlock", "");
            if (order.orderId != null && !order.orderId.isEmpty()) {
                strTemplate = Utility.replaceXmlDataTag(strTemplate, "OrderId", order.orderId);
            } else {
                strTemplate = Utility.replaceXmlBlock(strTemplate, "OrderIdBlock", "");
            }
        }
        if (core.getRemoveFoodService()) {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "FoodServiceHeaderBlock", "");
        } else {
            String strTemplate2 = Utility.getXmlBlock("FoodServiceHeaderBlock", strTemplate);
            strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "GuestCount", order.guestCount + "");
            if (order.table != null && !order.table.isEmpty()) {
                strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "TableName", order.table);
                strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "OrderIdBlock", "");
            } else {
                strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "TableBlock", "");
                if (order.orderId != null && !order.orderId.isEmpty()) {
                    strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "OrderId", order.orderId);
                } else {
                    strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "OrderIdBlock", "");
                }
            }
            strTemplate = Utility.replaceXmlBlock(strTemplate, "FoodServiceHeaderBlock", strTemplate2);
        }
        // From here strTemplate holds the full template with the filled heading.
        strTemplate = Utility.replaceXmlBlock(template, "Heading", strTemplate);

        String customerBlock = Utility.getXmlBlock("CustomerBlock", strTemplate);
        if (order.customer == null) {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerBlock", "");
        } else {
            // Unlike the full receipt, the company name comes first and personal names are the
            // fallback.
            str = order.customer.companyName.trim(); // assume company name
            if (str.isEmpty()) {
                //use personal names if no company name
                str = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            }
            if (rps.printCompanyName) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", order.customer.companyName.trim());
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
            }
            if (rps.printCustomerName) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", str);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
            }
            if (rps.printCustomerContact) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
            }
            if (rps.printCustomerAddress) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
            }
            if (rps.printCustomerPhone) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
            }

            strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerBlock", customerBlock);
        }

        // These sub-blocks are read once from the whole template, not from each line copy.
        String lineItemBlock = Utility.getXmlBlock("LineItemBlock", strTemplate);
        String lineItemSkuBlock = Utility.getXmlBlock("LineItemSkuBlock", strTemplate);
        String lineItemQuantityBlock = Utility.getXmlBlock("LineItemQuantityBlock", strTemplate);
        String lineItemTareBlock = Utility.getXmlBlock("LineItemTareBlock", strTemplate);
        String lineItemChoiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", strTemplate);
        String lineItemSerialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", strTemplate);
        ItemChoice choice;
        LineItem item;
        int itemCount = 0;

        DecimalFormat decFormatWeight = getQuantityFormat(rps);

        int size = order.lineItems.size();
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < size; i++) {
            item = (LineItem) order.lineItems.get(i);
            // Hidden lines are skipped entirely here, including the discount item, and are not
            // counted.
            if (item.doNotPrint) {

                //do not print line item
            } else {

                if (rps.printSKU && lineItemSkuBlock != null && !lineItemSkuBlock.isEmpty()) {
                    str = lineItemSkuBlock;
                } else {
                    str = lineItemBlock;
                }
                if (rps.printSKU) {
                    str = Utility.replaceXmlDataTag(str, "LineItemCode", item.itemId);
                } else {
                    str = Utility.replaceXmlDataTag(str, "LineItemCode", "");
                }
                str = Utility.replaceXmlDataTag(str, "LineItemDescription", item.itemDescription);
                str = Utility.replaceXmlDataTag(str, "LineItemAltDescription", item.altDescription);
                // Amounts and tax codes are blanked so no prices appear.
                str = Utility.replaceXmlDataTag(str, "LineItemTotal", "");
                str = Utility.replaceXmlDataTag(str, "LineItemTotalIncludingVat", "");
                str = Utility.replaceXmlDataTag(str, "LineItemTaxCode", "");

                // int plus a fractional quantity truncates, e.g. 3 plus 2.5 gives 5; scale items
                // add one each.
                if (item.quantity > .0001) {
                    if (item.isScale) {
                        itemCount++;
                    } else {
                        itemCount += item.quantity;
                    }
                }
                // Only quantities of exactly 1 or -1 lose the quantity block, with no exception
                // for scale items; other lines show the quantity but a blank price.
                if (item.quantity == 1 || item.quantity == -1) {
                    str = Utility.replaceXmlBlock(str, "LineItemQuantityBlock", "");
                } else {
                    String quantityBlock = lineItemQuantityBlock;
                    if (item.isScale) {
                        quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", decFormatWeight.format(item.quantity) + " {WeightType}");
                    } else {
                        quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", decFormatWeight.format(item.quantity));
                    }
                    quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemPrice", "");
                    str = Utility.replaceXmlBlock(str, "LineItemQuantityBlock", quantityBlock);
                }

                String tareText;
                // A tare line appears only for scale items with a non-zero tare.
                if (item.isScale && item.tare != 0) {
                    tareText = Utility.replaceXmlDataTag(lineItemTareBlock, "LineItemTare", decFormatWeight.format(item.tare) + " {WeightType}");
                    str = Utility.replaceXmlBlock(str, "LineItemTareBlock", tareText);
                } else {
                    str = Utility.replaceXmlBlock(str, "LineItemTareBlock", "");
                    tareText = lineItemTareBlock;
                }
                str = Utility.replaceXmlBlock(str, "LineItemTareBlock", tareText);

                // No original-price or discount line is shown on a gift receipt.
                str = Utility.replaceXmlBlock(str, "LineItemOriginalBlock", "");

                // Each choice becomes a copy of the choice block, in list order.
                if (item.choices != null && item.choices.size() > 0) {
                    StringBuilder choiceLines = new StringBuilder();
                    int choiceSize = item.choices.size();
                    for (j = 0; j < choiceSize; j++) {
                        choice = (ItemChoice) item.choices.get(j);
                        choiceLines.append(Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", choice.text));
                    }
                    str = Utility.replaceXmlBlock(str, "LineItemChoiceBlock", choiceLines.toString());
                } else {
                    str = Utility.replaceXmlBlock(str, "LineItemChoiceBlock", "");
                }
                // The serial number shows when the item has one.
                if (item.serialNumber.isEmpty()) {
                    str = Utility.replaceXmlBlock(str, "LineItemSerialNumberBlock", "");
                } else {
                    String serialNumberBlock = lineItemSerialNumberBlock;
                    serialNumberBlock = Utility.replaceXmlDataTag(serialNumberBlock, "LineItemSerialNumber", item.serialNumber);
                    str = Utility.replaceXmlBlock(str, "LineItemSerialNumberBlock", serialNumberBlock);
                }
                sb.append(str);
            }
        }
        // The SKU variant is removed first, then the built lines replace the item block.
        str = Utility.replaceXmlBlock(strTemplate, "LineItemSkuBlock", "");
        str = Utility.replaceXmlBlock(str, "LineItemBlock", sb.toString());

        strTemplate = Utility.replaceXmlDataTag(str, "ItemCount", Integer.toString(itemCount));

        // Subtotal, VAT, totals, loyalty and tender blocks are all emptied so no money amounts
        // print.
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Subtotal", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "DiscountBlock", "");

        if (order.dateInvoiced != null) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "TransactionNumber", Integer.toString(order.orderNumber));
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Server", order.user);

        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Vat1Amount", "");
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Vat2Amount", "");

        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Subtotal", "");

        strTemplate = Utility.replaceXmlBlock(strTemplate, "TaxBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "AutoGratuityBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "GratuityBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "TotalBlock", "");

        strTemplate = Utility.replaceXmlBlock(strTemplate, "LoyaltyBlock", "");

        strTemplate = Utility.replaceXmlBlock(strTemplate, "TenderBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "SubtotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CreditCardTenderBlock", "");
        str = Utility.getXmlBlock("ReceiptNumberBlock", strTemplate);
        // With a receipt number the block shows the "Receipt Number" literal as its label and no
        // invoice label.
        if (order.receiptNumber > 0) {
            str = Utility.replaceXmlDataTag(str, "InvoiceLabel", "");
            str = Utility.replaceXmlDataTag(str, "ReceiptLabel", core.getLiteral("Receipt Number"));
            str = Utility.replaceXmlDataTag(str, "ReceiptNumber", Integer.toString(order.receiptNumber));
            strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptNumberBlock", str);
        } else {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptNumberBlock", "");
        }

        // The barcode is built only when the template has a barcode block, from the receipt
        // number, or "O" and the order id for an unpaid order.
        str = Utility.getXmlBlock("BarcodeBlock", strTemplate);
        if (str != null && !str.isEmpty()) {
            //build barcode: the receipt number if there is one, otherwise the order id
            if (order.receiptNumber > 0) {
                str = Utility.replaceXmlDataTag(str, "ReceiptNumber", Integer.toString(order.receiptNumber));
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", str);
            } else if (order.orderNumber > 0) {
                str = Utility.replaceXmlDataTag(str, "ReceiptNumber", "O" + order.orderId);
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", str);
            } else {
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", "");
            }
        }

        // The receipt footer and every slip block are removed; unlike other builders, no order and
        // receipt number elements are appended.
        strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptFooter", "");
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Message", rps.invoiceMessage);
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerAccountSlipTotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "StoreCreditSlipTotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CardSlipHeading", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CardSlipTotalBlock", "");

        return strTemplate;

    }

    /**
     * Reads the printer's settings into the fields that every builder uses and registers this
     * printer with core, so it must run before any print call.
     */
    public void initialize(ServerCore serverCore, Hashtable settings) {

        core = serverCore;
        // Each setting is cast to String, so the table must hold String values for the keys read
        // here.
        printerName = (String) settings.get("Printer");
        name = (String) settings.get("Name");

        String pageWidthSetting = (String) settings.get("PageWidth");
        String pageLengthSetting = "";
        

        // A missing width becomes an empty string, which fails to parse and falls back to the
        // default.
        if (pageWidthSetting == null) {
            pageWidthSetting = "";
        }
        String pageLengthValue = (String) settings.get("PageLength");
        if (pageLengthValue != null) {
            pageLengthSetting = pageLengthValue;
        }

        // Width falls back to 8.5 and length to 11 when their settings are missing or not numbers.
        try {

            pageWidth = Float.parseFloat(pageWidthSetting);
        } catch (NumberFormatException ex) {
            pageWidth = 8.5f;
        }

        try {
            pageLength = Float.parseFloat(pageLengthSetting);
        } catch (NumberFormatException ex) {
            pageLength = 11;
        }

        // A negative page length becomes 1200.
        if (pageLength < 0) {
            pageLength = 1200;
        }

        // AdDelay sets the pause between ad polls in milliseconds; a missing or non-numeric value
        // keeps 100.
        String sAdDelay = (String) settings.get("AdDelay");
        if (sAdDelay != null && !sAdDelay.isEmpty()) {
            try {
                adDelay = Integer.parseInt(sAdDelay);
            } catch (Exception ex) {
                adDelay = 100;
            }
        }

        templateName = (String)settings.get("Template");
        
        String percentString; 
        // TipPercent1 to TipPercent10 are read in order, and gaps are allowed, e.g. 15 under key 1
        // and 20 under key 3 give [15.0, 20.0]; non-numbers and values of zero or less are
        // skipped.
        tipPercentages = new ArrayList();
        for (int i=1; i <= 10; i++) {
            percentString = (String)settings.get("TipPercent" + i);
            if (percentString != null && percentString.length() > 0) {
                double percent = 0;
                try {
                    percent = Double.valueOf(percentString);
                } catch (NumberFormatException nfe) {
                }
                if (percent > 0) {
                    tipPercentages.add(percent);    
                }
            }
        }
        
        String setting =  (String)settings.get("SummarizeItems");
        // Only a value of "TRUE", in any case, turns summarizing on.
        if (setting != null && setting.equalsIgnoreCase("TRUE")) {
            summarizeItems = true;
        } else {
            summarizeItems = false;
        }

        // A missing setting keeps the block; only a value other than "TRUE" removes it.
        setting =  (String)settings.get("PoweredByAccuPOS");
        if (setting != null && !setting.equalsIgnoreCase("TRUE")) {
            poweredByAccuPOS = false;
        } else {
            poweredByAccuPOS = true;
        }
        
        // A missing setting or "TRUE" makes online orders print as receipts; any other value keeps
        // the "Order" title for them.
        setting =  (String)settings.get("OnlineOrderIsReceipt");
        if (setting != null && !setting.equalsIgnoreCase("TRUE")) {
            onlineOrderIsReceipt = false;
        } else {
            onlineOrderIsReceipt = true;
        }

        // An empty or missing label keeps the default "-".
        setting =  (String)settings.get("PercentOffLabel");
        if (setting != null && !setting.isEmpty()) {
            percentOffLabel = setting;
        }
        
        // Boolean.parseBoolean gives true only for "true" in any case, so e.g. "yes" turns payment
        // receipts off; a missing or empty setting keeps true.
        setting = (String) settings.get("PrintPaymentReceipt");
        if (setting != null && !setting.isEmpty()) {
            try {
                printPaymentReceipt = Boolean.parseBoolean(setting);
            } catch (Exception ex) {
                printPaymentReceipt = false;
            }
        }
        
        // A missing or empty POS type becomes "PC".
        posType = (String) settings.get("POSType");
        if (posType == null || posType.isEmpty()) {
            posType = "PC";
        }

        // Registration comes last, after every field is set.
        core.addToOrderPrinters(this);

    }

    /**
     * Forwards the message to core.input.
     */
    public void output(String message) {

        core.input(message);

    }

    public String getName() {

        return name;

    }

    public String getPOSType() {

        return posType;
    }

    private boolean isGroupItem(LineItem it, Vector allItems) {

        if (it.masterItem > 0) {
            int sz1 = allItems.size();
            LineItem item1;
            for (int i=0; i < sz1; i++) {
                item1 = (LineItem)allItems.get(i);
                if (item1.id == it.masterItem) {
                    return item1.isBundle;
                }
            }
        }

        return false;

    }

    /**
     * Returns the same vector when summarizing is off. Otherwise voided lines are removed from the
     * vector passed in, and plain lines with the same item code and price are merged into one.
     */
    private Vector getSummarizedLineItems(Vector items) {

        if (summarizeItems == false) {

            return items;

        }

        int i;
        LineItem item1, item2;

        // Remove any voided items from the vector.

        for (i=items.size()-1; i >= 0; i--) {

            item1 = (LineItem)items.get(i);
            if (item1.status.compareToIgnoreCase("V") == 0) {
                items.remove(item1);
            }
        }

        // Merging works on a copy; the LineItem objects are still the order's own, so merged
        // quantities change them in place.
        Vector tempItems = new Vector(items);

        int sz1 = tempItems.size();
        int j;
        // The bound is re-read after each pass because merging removes entries.
        for (i=0; i < sz1; sz1 = tempItems.size(), i++) {

            item1 = (LineItem)tempItems.get(i);
            // Only plain lines are merged into: not bundles, not bundle components, with no choice
            // group and no choices.
            if (!item1.isBundle && item1.masterItem == 0 && (item1.choiceGroup == null || item1.choiceGroup.length() == 0) && (item1.choices == null || item1.choices.size() == 0)) {

                sz1 = tempItems.size() - 1;
                for (j=sz1; j >= 0; j--) {
                    item2 = (LineItem)tempItems.get(j);
                    // Two lines match when their ids differ, their item codes are equal ignoring
                    // case and their prices are exactly equal.
                    if ((item1.id > item2.id || item1.id < item2.id) && item1.itemId.equalsIgnoreCase(item2.itemId) && (item1.price == item2.price)) {

                        // Quantities and both VAT parts are summed, then total and gross are
                        // recomputed from the price rounded to cents, e.g. 2.499 times 3 becomes
                        // 2.50 times 3, which is 7.50.
                        item1.quantity += item2.quantity;
                        item1.vatTax1 += item2.vatTax1;
                        item1.vatTax2 += item2.vatTax2;

                        item1.total = (Math.round((item1.price * 100)) / 100D) * item1.quantity;
                        item1.vatGross = (Math.round((item1.price * 100)) / 100D) * item1.quantity;

                        tempItems.remove(item2);
                    }
                }

            }

        }

        return tempItems;

    }


    /**
     * Prints one line per guest, each named itemName and carrying a share of the order total,
     * under the gift receipt title; taxes, tenders and totals are removed.
     */
    public String printSummarizeReceipt(Order order, String itemName) {

        String templateString = getTemplate(templateName);
        if (templateString == null || templateString.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        
        // Passes a status text to core before the build.
        core.input("printing gift receipt");

        ReceiptPrintSetup rps;
        SimpleDateFormat dateFormatter;
        rps = core.getReceiptPrintSetup();
        dateFormatter = new SimpleDateFormat(rps.receiptDateTimeFormat);

        String title = core.getLiteral("Gift Receipt");
        String kabalaTitle = core.getLiteral("Kabala");

        Company company = core.getCompany();

        String heading = Utility.getXmlBlock("Heading", templateString);
        heading = Utility.replaceXmlDataTag(heading, "Title", title);
        heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", kabalaTitle);
        heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1", company.address1);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2", company.address2);
        heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
        heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
        heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
        heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

        if (order.dateInvoiced != null) {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter.format(order.dateInvoiced));
        } else {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter.format(new Timestamp((new Date()).getTime())));
        }
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", order.orderNumber + "");

        heading = Utility.replaceXmlDataTag(heading, "Server", order.user);
        heading = Utility.replaceXmlDataTag(heading, "Till", order.shift);

        // With a table, the order id block is removed; without one, the table block goes and the
        // order id shows when present.
        if (order.table == null || order.table.isEmpty()) {
            heading = Utility.replaceXmlBlock(heading, "TableBlock", "");
            if (order.orderId != null && !order.orderId.isEmpty()) {
                heading = Utility.replaceXmlDataTag(heading, "OrderId", order.orderId);
            } else {
                heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
            }
        } else {
            heading = Utility.replaceXmlDataTag(heading, "TableName", order.table);
            heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
        }

        // The guest count is at least one, so the split below always prints a line.
        int guests = 1;
        if (order.guestCount > 0) {
            guests = order.guestCount;
        }

        String sFoodService = null;

        if (core.getRemoveFoodService()) {
            sFoodService = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
        } else {
            String tempString = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
            tempString = Utility.replaceXmlDataTag(tempString, "GuestCount", guests + "");
            if (order.table != null && !order.table.isEmpty()) {
                tempString = Utility.replaceXmlDataTag(tempString, "TableName", order.table);
            } else {
                tempString = Utility.replaceXmlBlock(tempString, "TableBlock", "");
            }
            sFoodService = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", tempString);
        }
        // From here heading holds the whole template with the filled heading inside.
        heading = Utility.replaceXmlBlock(templateString, "Heading", sFoodService);

        String customerBlock;
        customerBlock = Utility.getXmlBlock("CustomerBlock", heading);
        if (order.customer == null) {
            heading = Utility.replaceXmlBlock(heading, "CustomerBlock", "");
        } else {
            String customerName;
            // The company name comes first, and personal names are the fallback.
            customerName = order.customer.companyName.trim();
            if (customerName.isEmpty()) {
                customerName = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            }
            if (rps.printCompanyName) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", order.customer.companyName.trim());
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
            }
            if (rps.printCustomerName) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", customerName);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
            }
            if (rps.printCustomerContact) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
            }
            if (rps.printCustomerAddress) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
            } else {

                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");

            }

            if (rps.printCustomerPhone) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
            }

            heading = Utility.replaceXmlBlock(heading, "CustomerBlock", customerBlock);

        }

        // The split starts from the order total, not the subtotal.
        double subtotal_number = order.total;

        DecimalFormat df = getCurrencyFormat(rps);

        // One line per guest, each taking an even share of the remaining order total
        StringBuilder lineItemString = new StringBuilder();
        String lineItem = Utility.getXmlBlock("LineItemBlock", heading);
        String tempXml;
        for (int i=0; i < guests; i++) {
            tempXml = Utility.replaceXmlDataTag(lineItem, "LineItemCode", "");
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemDescription", itemName);
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemAltDescription", itemName);
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTotal", "");
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTaxCode", "");

            // Each guest gets the rounded share of what is left, e.g. 10.00 over 3 gives 3.33
            // first, leaving 6.67 for two guests; the last guest takes the exact rest, so the
            // lines add up to the total.
            double dValue = Math.round(((subtotal_number/(guests-i)) * 100)) / 100D;
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTotalIncludingVat", df.format(dValue));
            subtotal_number = subtotal_number - dValue;
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemQuantityBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemOriginalBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemChoiceBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemSerialNumberBlock", "");

            lineItemString.append(tempXml);
        }

        heading = Utility.replaceXmlBlock(heading, "LineItemSkuBlock", "");
        heading = Utility.replaceXmlBlock(heading, "LineItemBlock", lineItemString.toString());
        // The item count is the number of guests, not the order's items.
        heading = Utility.replaceXmlDataTag(heading, "ItemCount", guests + "");

        heading = Utility.replaceXmlDataTag(heading, "Subtotal", "");
        heading = Utility.replaceXmlBlock(heading, "DiscountBlock", "");

        if (order.dateInvoiced != null) {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter.format(order.dateInvoiced));
        } else {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter.format(new Timestamp((new Date()).getTime())));
        }
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", order.orderNumber + "");

        heading = Utility.replaceXmlDataTag(heading, "Server", order.user);
        heading = Utility.replaceXmlDataTag(heading, "Vat1Amount", "");
        heading = Utility.replaceXmlDataTag(heading, "Vat2Amount", "");

        heading = Utility.replaceXmlDataTag(heading, "Subtotal", "");

        heading = Utility.replaceXmlBlock(heading, "TaxBlock", "");

        heading = Utility.replaceXmlBlock(heading, "AutoGratuityBlock", "");

        heading = Utility.replaceXmlBlock(heading, "TotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "LoyaltyBlock", "");

        heading = Utility.replaceXmlBlock(heading, "TenderBlock", "");

        heading = Utility.replaceXmlBlock(heading, "SubtotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "CreditCardTenderBlock", "");

        // The receipt number block, filled with the "Receipt Number" label when the order has a
        // receipt number and removed otherwise.
        String cardSlip = Utility.getXmlBlock("ReceiptNumberBlock", heading);
        if (order.receiptNumber > 0) {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "InvoiceLabel", "");
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptLabel", core.getLiteral("Receipt Number"));
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptNumber", order.receiptNumber + "");
            heading = Utility.replaceXmlBlock(heading, "ReceiptNumberBlock", cardSlip);
        } else {
            heading = Utility.replaceXmlBlock(heading, "ReceiptNumberBlock", "");
        }

        // The footer and every slip block are removed, and the invoice message fills Message.
        heading = Utility.replaceXmlBlock(heading, "ReceiptFooter", "");

        heading = Utility.replaceXmlDataTag(heading, "Message", rps.invoiceMessage);
        heading = Utility.replaceXmlBlock(heading, "CustomerAccountSlipTotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "CardSlipHeading", "");
        heading = Utility.replaceXmlBlock(heading, "CardSlipTotalBlock", "");
        heading = Utility.replaceXmlBlock(heading, "StoreCreditSlipTotalBlock", "");

        return heading;
    }

    /**
     * The prefix is core's literal for "$", so the symbol can change, and 1 to 4 decimals follow
     * the setup; any other value keeps 2, e.g. 3 prints 12.5 as the symbol and "12.500". Negatives
     * use the second pattern, which prints a minus and no symbol, e.g. "-5.00".
     */
    private DecimalFormat getCurrencyFormat(ReceiptPrintSetup rps) {
        DecimalFormat df = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");

        switch (rps.receiptCurrencyDecimalNumber) {

            case 1:
                df = new DecimalFormat(core.getLiteral("$") + "#0.0;-#0.0");
                break;
            case 2:
                df = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
                break;
            case 3:
                df = new DecimalFormat(core.getLiteral("$") + "#0.000;-#0.000");
                break;
            case 4:
                df = new DecimalFormat(core.getLiteral("$") + "#0.0000;-#0.0000");
                break;
        }

        return df;

    }

    /**
     * Quantities use 1 to 4 decimals from the setup and 1 for any other value, e.g. 3 prints 2.5
     * as "2.500".
     */
    private DecimalFormat getQuantityFormat(ReceiptPrintSetup rps) {
        DecimalFormat df = new DecimalFormat("#0.0;-#0.0");

        switch (rps.receiptQuantityDecimalNumber) {

            case 1:
                df = new DecimalFormat("#0.0;-#0.0");
                break;
            case 2:
                df = new DecimalFormat("#0.00;-#0.00");
                break;
            case 3:
                df = new DecimalFormat("#0.000;-#0.000");
                break;
            case 4:
                df = new DecimalFormat("#0.0000;-#0.0000");
                break;
        }

        return df;

    }

    /**
     * Returns the ORDER_PRINTER type code so core can tell this object is an order printer.
     */
    public int getType() {
        return ORDER_PRINTER;
    }

}
