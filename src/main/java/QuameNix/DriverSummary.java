/*
 * Builds a delivery-driver summary report as HTML, or as XML when exporting. The caller runs
 * initialize, then setByReset or setByDates, any optional setters, then loadData and finally
 * getReportHtml; all of these share the instance fields. loadData asks core for transactions in
 * the range, keeps delivery orders that have a driver, and lists the driver ids to report on.
 * getReportHtml fills a template: it totals each driver's orders into item-type, void, tender and
 * tax summaries, writes one server block per driver, adds optional bar-chart data and report-wide
 * totals, sends the page to the socket unless exporting, and writes the report file.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.UserReportObject;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.User;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DriverSummary implements UserReportObject {
	/**
	 * Base name for the template (".tml" for export, ".tmpl" for viewing) and for the output file
	 * (".xml" or ".html").
	 */
	static final String template = "driver_summary";
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Raw Vector returned by core; its elements are cast to Transaction in loadData.
	 */
	Vector transactions = null;
	/**
	 * Delivery orders with a non-empty driver, filled by loadData and filtered per driver in
	 * getReportHtml; nothing here clears it, so it only grows.
	 */
	Vector<Order> orders = new Vector<Order>();
	/**
	 * Picks the range heading: true after setByReset, false after setByDates, so whichever setter
	 * ran last decides.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	/**
	 * Read in initialize. The item loop calls countryCode.equals, so initialize must run before
	 * getReportHtml.
	 */
	private String countryCode;
	String userName = "";
	boolean showGraphs = false;
	/**
	 * Driver ids in output order, one server block each; a repeated id gives a repeated block and
	 * a summed chart bar.
	 */
	Vector<String> driversList = new Vector<String>();

	public DriverSummary() {
	}

	/**
	 * core is used by both loadData and getReportHtml, and socket is needed for the non-export
	 * response, so this must run first.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
		countryCode = core.getCountry();
	}

	public String getReportFileName() {
		return reportFileName;
	}

	/**
	 * Only records the reset; fromDate and thruDate keep earlier values, and loadData passes all
	 * three to core.
	 */
	public void setByReset(Reset reset) {
		this.reset = reset;
		byReset = true;
	}

	/**
	 * reset keeps any earlier value and is still passed to core by loadData.
	 */
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setShowGraphs(boolean showGraphs) {
		this.showGraphs = showGraphs;
	}

	/**
	 * The options carry both range forms plus userName; core picks which to apply.
	 */
	public void loadData() {
		companyInfo = core.getReceiptPrintSetup();
		TransactionReportOptions reportOptions = new TransactionReportOptions();
		reportOptions.fromDate = fromDate;
		reportOptions.thruDate = thruDate;
		reportOptions.reset = reset;
		reportOptions.userName = userName;
		transactions = core.getTransactionData(reportOptions);

		// A null result becomes an empty container, so the loop below runs zero times.
		if (transactions == null)
			transactions = new POSDataContainer();

		int transCount = transactions.size();
		for (int i = 0; i < transCount; i++) {
			Transaction trans = (Transaction) transactions.get(i);
			// Only delivery transactions are used. The order is fetched by the transaction number
			// cast to int, and its line items are replaced by a new Vector holding the
			// transaction's items.
			if (trans.delivery) {
				Order order = core.getOrder((int) trans.transaction, true);
				order.lineItems = new Vector<LineItem>(trans.lineItems);
				// Orders with an empty driver are dropped; a null driver would throw here.
				if (!order.driver.isEmpty()) {
					orders.add(order);
				}
			}
		}

		// With no user filter, every user flagged isDriver is listed; otherwise only the given
		// name. An empty user list returns early, leaving driversList empty, so getReportHtml
		// emits no server blocks and zero totals.
		if (userName == null || userName.isEmpty()) {
			// Get a list of delivery drivers
			POSDataContainer allUsers = core.getUserList();
			if (allUsers == null || allUsers.isEmpty()) {
				return;
			}
			int userCount = allUsers.size();
			for (int i = 0; i < userCount; i++) {
				User user = (User) allUsers.get(i);
				if (user.isDriver) {
					driversList.add(user.id);
				}
			}
		} else {
			driversList.add(userName);
		}
	}

	/**
	 * Returns false only when the template cannot be loaded. A failed file write goes to
	 * core.raiseException and still returns true.
	 */
	public boolean getReportHtml() {
		if (transactions == null || transactions.isEmpty()) {
			transactions = new Vector<Transaction>();
		}

		if (export)
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		else
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		if (html == null)
			return false;
		// Only export templates get the shared report styles inserted.
		if (export) {
			String reportStyles = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock",
					reportStyles);
		}

		SimpleDateFormat dateTimeStringFormatter;
		String dateString = new SimpleDateFormat(core.getWebServer()
				.getDateFormat()).format(new java.util.Date());
		html = Utility.replaceDataTag(html, "DateRun", dateString);

		dateTimeStringFormatter = new SimpleDateFormat(core.getWebServer()
				.getDateTimeFormat());

		String rangeString;
		// A reset range shows its till and sequence. A date range formats both timestamps with the
		// web server's date-time pattern, so both must be set.
		if (byReset) {
			rangeString = "For Till " + reset.till + " Sequence "
					+ reset.sequence;
		} else {
			rangeString = "From "
					+ dateTimeStringFormatter.format(fromDate)
					+ " Through "
					+ dateTimeStringFormatter.format(thruDate);
		}
		html = Utility.replaceDataTag(html, "Range", rangeString);

		// Now, split the layout into sections and save the blocks we need
		// for the detail section
		String html1 = html;
		// Repeating blocks are captured as raw templates; each is later filled once per driver or
		// per summary row.
		String serverBlock = Utility.getDataBlockContents("ServerBlock", html1);

		String tenderBlock = Utility.getDataBlockContents("TenderBlock", html1);

		String itemBlock = Utility.getDataBlockContents("ItemTypeBlock", html1);

		String taxBlock = Utility.getDataBlockContents("TaxBlock", html1);

		String voidBlock = Utility.getDataBlockContents("VoidBlock", html1);

		// Format patterns and text snippets come from the template itself. Each block is removed
		// after reading so its pattern text does not show in the output.
		String dateTimeFormat = Utility.getDataBlockContents("DateFormat",
				html1);
		html1 = Utility.replaceBlock(html1, "DateFormat", "");
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat",
				html1);
		html1 = Utility.replaceBlock(html1, "CurrencyFormat", "");
		String priceFormat = Utility.getDataBlockContents("PriceFormat", html1);
		html1 = Utility.replaceBlock(html1, "PriceFormat", "");
		String quantityFormat = Utility.getDataBlockContents("QuantityFormat",
				html1);
		html1 = Utility.replaceBlock(html1, "QuantityFormat", "");

		String taxableText = Utility
				.getDataBlockContents("TaxableText", html1);
		html1 = Utility.replaceBlock(html1, "TaxableText", "");
		String nontaxableText = Utility.getDataBlockContents("NontaxableText",
				html1);
		html1 = Utility.replaceBlock(html1, "NontaxableText", "");

		// Extract any data we can put in the heading
		ReceiptPrintSetup companyInfo = this.companyInfo;
		if (companyInfo != null) {
			html1 = Utility.replaceDataTag(html1, "CompanyName",
					companyInfo.companyName);
			html1 = Utility.replaceDataTag(html1, "CompanyAddress1",
					this.companyInfo.companyAddress1);
			html1 = Utility.replaceDataTag(html1, "CompanyAddress2",
					this.companyInfo.companyAddress2);
			html1 = Utility.replaceDataTag(html1, "CompanyCity",
					this.companyInfo.companyCity);
			html1 = Utility.replaceDataTag(html1, "CompanyState",
					this.companyInfo.companyState);
			html1 = Utility.replaceDataTag(html1, "CompanyZip",
					this.companyInfo.companyZip);
		} else {
			html1 = Utility.replaceDataTag(html1, "CompanyName", "");
			html1 = Utility.replaceDataTag(html1, "CompanyAddress1", "");
			html1 = Utility.replaceDataTag(html1, "CompanyAddress2", "");
			html1 = Utility.replaceDataTag(html1, "CompanyCity", "");
			html1 = Utility.replaceDataTag(html1, "CompanyState", "");
			html1 = Utility.replaceDataTag(html1, "CompanyZip", "");
		}
		// html now holds the heading values; its ServerBlock is still present and is replaced at
		// the end.
		html = html1;

		// The patterns come from the template; an invalid pattern makes these constructors throw
		// IllegalArgumentException.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				dateTimeFormat);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormat);

		int orderCount = orders.size();
		// Maps driver id to a Double item total; it is used only for the chart.
		Hashtable driverList = new Hashtable();
		int serverCount = driversList.size();
		StringBuilder serverSummaries = new StringBuilder();
		// Reset for each driver below; the report* variables accumulate across all drivers.
		double autoGratuityAmt = 0.00d;
		double reportTaxTotal = 0d;
		double reportAutoGratuity = 0d;
		double reportTaxable = 0d;
		double reportNontaxable = 0d;
		// Each driver scans every order, so the work grows with drivers times orders.
		for (int n = 0; n < serverCount; n++) {
			String serverId = driversList.get(n);
			Hashtable itemSummary = new Hashtable();
			Hashtable tenderSummary = new Hashtable();
			Hashtable taxSummary = new Hashtable();
			Hashtable voidSummary = new Hashtable();
			autoGratuityAmt = 0.00d;
			double tendersTotal = 0.00d;
			double itemTotal = 0.00d;
			double creditTipsTotal = 0.00d;
			double tipsTotal = 0.00d;
			double cashTendered = 0.00d;
			double itemQuantityTotal = 0.00d;
			double voidItemQuantityTotal = 0.00d;
			double voidItemTotal = 0.00d;
			double taxTotal = 0.00d;

			int guestCount = 0;
			int checkCount = 0;
			for (int i = 0; i < orderCount; i++) {
				Order order = orders.get(i);
				// Order driver and listed id are matched without regard to case.
				if (order.driver.compareToIgnoreCase(serverId) != 0)
					continue;

				guestCount += order.guestCount;

				int itemCount = order.lineItems.size();

				int tenderCount = order.tenderings.size();

				int taxCount = order.taxAuthorities.size();

				// Next, the line items
				for (int j = 0; j < itemCount; j++) {
					LineItem item = (LineItem) order.lineItems.get(j);

					// Get-or-create summary per item type; the put below is what stores a newly
					// created one.
					Summary summary = (Summary) itemSummary.get(item.itemType);
					if (summary == null)
						summary = new Summary();
					summary.name = item.itemType;

					summary.quantity += item.quantity;
					summary.total += item.total;
					itemTotal += item.total;
					itemQuantityTotal += item.quantity;
					// Taxable sales accumulate report-wide here. For country "IL" the item's tax
					// code literal decides; elsewhere the taxable flag does, e.g. a taxable item
					// of 10.00 adds 10.00 to reportTaxable.
					if (countryCode.equals("IL")) {
						if (item.taxCode.equals("מעמ"))
							reportTaxable += item.total;
						else
							reportNontaxable += item.total;
					} else {
						if (item.taxable) {
							reportTaxable += item.total;
						} else {
							reportNontaxable += item.total;
						}
					}

					itemSummary.put(item.itemType, summary);

					// A vatGross beyond ±0.0001 gives tax as vatGross minus total, e.g. 11.70 -
					// 10.00 = 1.70; otherwise vatTax1 + vatTax2 is used.
					if (item.vatGross < -0.0001 || item.vatGross > 0.0001)
						taxTotal += item.vatGross - item.total;
					else
						taxTotal += item.vatTax1 + item.vatTax2;
					// Negative-quantity rows, except item ids Discount or Disc, also go to the
					// void summary; e.g. quantity -1 and total -5.00 add -1 and -5.00 there, on
					// top of the item summary above.
					if (item.quantity < -0.0001
							&& !item.itemId.equalsIgnoreCase("Discount")
							&& !item.itemId.equalsIgnoreCase("Disc")) {
						summary = (Summary) voidSummary.get(item.itemType);
						if (summary == null)
							summary = new Summary();
						summary.name = item.itemType;
						summary.quantity += item.quantity;
						summary.total += item.total;
						voidItemTotal += item.total;
						voidItemQuantityTotal += item.quantity;
						voidSummary.put(item.itemType, summary);
					}
				}

				// Add in the tenders
				for (int j = 0; j < tenderCount; j++) {
					Tender tender = (Tender) order.tenderings.get(j);
					if (tender.type.equals("Y")) { // Type Y tenders are not counted
					} else {
						// Cash counts types "$" and "P" unless the status is "A".
						if ((tender.type.compareToIgnoreCase("$") == 0 || tender.type
								.compareToIgnoreCase("P") == 0)
								&& (tender.status.compareToIgnoreCase("A") != 0)) {
							cashTendered += tender.amount;
						}
						if (tender.type.equals("C")) {
						}
						if (tender.type.equals("D")) {
						}
						if (tender.type.equals("B")) {
						}

						// Status G on types C or D adds the amount as-is to credit tips. Status T
						// and status A add the negated amount to tipsTotal, and A also goes to
						// auto gratuity; e.g. an A tender of -3.00 adds 3.00 to both.
						if ((tender.status.compareToIgnoreCase("G") == 0)
								&& (tender.type.equals("C") || tender.type
										.equals("D"))) // Credit
							// card
							// tips
							creditTipsTotal += tender.amount;
						else if (tender.status.compareToIgnoreCase("T") == 0) {
							tipsTotal += tender.amount * -1;
						} else if (tender.status.compareToIgnoreCase("A") == 0) {
							tipsTotal += tender.amount * -1;
							autoGratuityAmt = autoGratuityAmt
									+ (tender.amount * -1);
						}

						// Status A tenders are left out of the tender summary and total. Each
						// positive tender not in status V or G counts as a check, so an order
						// split over two positive tenders adds 2.
						if (tender.status.compareToIgnoreCase("A") != 0) {
							Summary summary = (Summary) tenderSummary
									.get(tender.description);
							if (summary == null)
								summary = new Summary();
							summary.name = tender.description;
							summary.total += tender.amount;
							tendersTotal += tender.amount;
							tenderSummary.put(tender.description, summary);
							if (tender.amount > 0.0001
									&& !tender.status.equalsIgnoreCase("V")
									&& !tender.status.equalsIgnoreCase("G")) {
								checkCount++;
							}
						}
					}
				}// for j

				// Tax-authority amounts are summarised by authority and added to taxTotal,
				// alongside the item tax above.
				for (int j = 0; j < taxCount; j++) {
					Taxes taxes = (Taxes) order.taxAuthorities.get(j);

					Summary summary = (Summary) taxSummary.get(taxes.authority);
					if (summary == null)
						summary = new Summary();
					summary.name = taxes.authority;
					summary.total += taxes.amount;
					taxTotal += taxes.amount;
					taxSummary.put(taxes.authority, summary);
				}
			}

			// Do the tenders
			ArrayList list1 = new ArrayList(tenderSummary.values());
			StringBuilder tenderList = new StringBuilder();
			int size = list1.size();
			for (int j = 0; j < size; j++) {
				Summary summary = (Summary) list1.get(j);
				String tenderString = Utility.replaceDataTag(tenderBlock,
						"TenderName", summary.name);
				tenderString = Utility.replaceDataTag(tenderString,
						"TenderAmount", currencyFormatter.format(summary.total));
				tenderList.append(tenderString);
			}
			// Tender rows replace TenderBlock inside this driver's copy of the server block.
			String block = Utility.replaceBlock(serverBlock, "TenderBlock",
					tenderList.toString());
			block = Utility.replaceDataTag(block, "TenderTotal",
					currencyFormatter.format(tendersTotal));
			// Average check is itemTotal over guestCount, e.g. 120.00 / 4 = 30.00; with no guests
			// it is blank, which avoids division by zero.
			if (guestCount > 0)
				block = Utility.replaceDataTag(block, "AverageCheck",
						currencyFormatter.format(itemTotal / guestCount));
			else
				block = Utility.replaceDataTag(block, "AverageCheck", "");
			block = Utility.replaceDataTag(block, "CreditCardTips",
					currencyFormatter.format(creditTipsTotal));
			block = Utility.replaceDataTag(block, "TotalCreditCardTips",
					currencyFormatter.format(tipsTotal));
			// Other tips are tipsTotal minus credit tips minus auto gratuity; e.g. T -5.00, A
			// -3.00 and G 4.00 on C give 8.00 - 4.00 - 3.00 = 1.00.
			block = Utility.replaceDataTag(
					block,
					"TotalOtherTips",
					currencyFormatter.format((((tipsTotal - creditTipsTotal) - autoGratuityAmt))));
			block = Utility.replaceDataTag(block, "AutoGratuity",
					currencyFormatter.format(autoGratuityAmt));
			block = Utility.replaceDataTag(block, "NetCash",
					currencyFormatter.format(cashTendered));

			// Do the item summary
			list1 = new ArrayList(itemSummary.values());
			StringBuilder itemList = new StringBuilder();
			size = list1.size();
			for (int j = 0; j < size; j++) {
				Summary summary = (Summary) list1.get(j);
				String itemString = Utility.replaceDataTag(itemBlock,
						"ItemType", summary.name);
				itemString = Utility.replaceDataTag(itemString,
						"ItemQuantity",
						quantityFormatter.format(summary.quantity));
				itemString = Utility.replaceDataTag(itemString,
						"ItemAmount", currencyFormatter.format(summary.total));

				itemList.append(itemString);
			}
			block = Utility.replaceBlock(block, "ItemTypeBlock",
					itemList.toString());
			block = Utility.replaceDataTag(block, "ItemTotal",
					currencyFormatter.format(itemTotal));
			block = Utility.replaceDataTag(block, "ItemQuantityTotal",
					quantityFormatter.format(itemQuantityTotal));

			// Do the voids
			list1 = new ArrayList(voidSummary.values());
			StringBuilder voidList = new StringBuilder();
			size = list1.size();
			for (int j = 0; j < size; j++) {
				Summary summary = (Summary) list1.get(j);
				String voidString = Utility.replaceDataTag(voidBlock,
						"VoidItemType", summary.name);
				voidString = Utility.replaceDataTag(voidString,
						"VoidItemQuantity",
						quantityFormatter.format(summary.quantity));
				voidString = Utility.replaceDataTag(voidString,
						"VoidItemAmount", currencyFormatter.format(summary.total));

				voidList.append(voidString);
			}
			block = Utility.replaceBlock(block, "VoidBlock",
					voidList.toString());
			block = Utility.replaceDataTag(block, "VoidItemTotal",
					currencyFormatter.format(voidItemTotal));
			block = Utility.replaceDataTag(block, "VoidItemQuantityTotal",
					quantityFormatter.format(voidItemQuantityTotal));

			// Do the taxes
			ArrayList list2 = new ArrayList(taxSummary.values());
			StringBuilder taxList = new StringBuilder();
			int taxSize = list2.size();
			for (int j = 0; j < taxSize; j++) {
				Summary taxSum = (Summary) list2.get(j);
				String taxString = Utility.replaceDataTag(taxBlock,
						"TaxAuthority", taxSum.name);
				taxString = Utility.replaceDataTag(taxString, "TaxAmount",
						currencyFormatter.format(taxSum.total));

				taxList.append(taxString);
			}
			block = Utility.replaceBlock(block, "TaxBlock", taxList.toString());
			block = Utility.replaceDataTag(block, "TaxTotal",
					currencyFormatter.format(taxTotal));
			reportTaxable += 0.00d;
			reportNontaxable += 0.00d;
			// Report-wide tax and auto gratuity sum over all drivers.
			reportTaxTotal += taxTotal;
			reportAutoGratuity += autoGratuityAmt;

			// Throw it on the list
			block = Utility.replaceDataTag(block, "GuestCount", "" + guestCount);
			block = Utility.replaceDataTag(block, "CheckCount", "" + checkCount);
			block = Utility.replaceDataTag(block, "ServerId", serverId);
			serverSummaries.append(block);

			// A repeated driver id adds its itemTotal to the existing chart value.
			if (driverList.containsKey(serverId)) {
				driverList.put(serverId,
						(Double) driverList.get(serverId) + itemTotal);
			} else {
				driverList.put(serverId, itemTotal);
			}
		}

		// *** If show graphs and have data, create data block for display
		DecimalFormat axisFormatter = new DecimalFormat("#0.00;-#0.00");
		// The chart is built only when requested and at least one driver was processed.
		if (showGraphs && !driverList.isEmpty()) {
			String[] fillColours = new String[]{"#6495ED", "#DAA520",
					"#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080",
					"#3CB371", "#FA8072", "#4B0082"};
			int numColours = fillColours.length;
			int colourIdx = 0;
			StringBuilder labelsData = new StringBuilder();
			StringBuilder fillColoursData = new StringBuilder();
			StringBuilder barData = new StringBuilder();
			Enumeration dItems = driverList.keys();
			while (dItems.hasMoreElements()) {
				// Labels, colours and values are appended in the same pass, so they stay aligned
				// even though Hashtable key order is unspecified.
				String key = (String) dItems.nextElement();
				double dval = (Double) driverList.get(key);
				if (labelsData.length() == 0) {
					labelsData.append("'" + key + "'");
				} else {
					labelsData.append(", '" + key + "'");
				}
				// Colours cycle through ten entries, so an eleventh driver reuses the first.
				String fillColour = fillColours[colourIdx];
				if (fillColoursData.length() == 0) {
					fillColoursData.append("'" + fillColour + "'");
				} else {
					fillColoursData.append(", '" + fillColour + "'");
				}
				if (barData.length() == 0) {
					barData.append(axisFormatter.format(Math.abs(dval)));
				} else {
					barData.append(", " + axisFormatter.format(Math.abs(dval)));
				}
				colourIdx++;
				if (colourIdx > (numColours - 1)) {
					colourIdx = 0;
				}
			}

			String labels = "labels: [" + labelsData + "],\r\n";
			String colours = "  fillColor: [" + fillColoursData + "],\r\n";
			String bars = "  data: [" + barData + "]\r\n";

			// Assembles a chart data fragment: a labels array, then one dataset with fill colours,
			// a white stroke and the bar values.
			String dataBlock = labels + "datasets:\r\n[{\r\n" + colours
					+ "  strokeColor: '#FFFFFF', \r\n" + bars + "}]";

			html = Utility.replaceDataTag(html, "BarChartData", dataBlock);
			html = Utility.replaceDataTag(html, "ShowChartData",
					"display: inline-block;");
		} else {
			// Without a chart, the chart area is hidden through a CSS display rule.
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData",
					"display: none;");
		}

		// All driver blocks together replace the single ServerBlock placeholder.
		html = Utility.replaceBlock(html, "ServerBlock",
				serverSummaries.toString());
		html = Utility.replaceDataTag(html, "ReportTaxableTotal",
				currencyFormatter.format(reportTaxable));
		html = Utility.replaceDataTag(html, "ReportNontaxableTotal",
				currencyFormatter.format(reportNontaxable));
		html = Utility.replaceDataTag(html, "ReportTaxTotal",
				currencyFormatter.format(reportTaxTotal));
		html = Utility.replaceDataTag(html, "AutoGratuity",
				currencyFormatter.format(reportAutoGratuity));

		// Report total is taxable + nontaxable + tax + auto gratuity, e.g. 100.00 + 20.00 + 9.00 +
		// 3.00 = 132.00.
		html = Utility.replaceDataTag(
				html,
				"ReportTotal",
				currencyFormatter.format(reportTaxable + reportNontaxable
						+ reportTaxTotal + reportAutoGratuity));
		html = Utility.replaceDataTag(html, "Errors", "");

		// When viewing, the page goes to the socket before the file is written.
		if (!export) {
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
		}

		// create the report, regardless of whether the user is viewing it or
		// not
		if (export)
			reportFileName = core.getWebServer().getReportPath()
					+ template + ".xml";
		else
			reportFileName = core.getWebServer().getReportPath()
					+ template + ".html";
		// The file is written in both modes, under the web server's report path; an IOException is
		// passed to core and does not change the return value.
		try {
			Utility.writeXml(reportFileName, html);
		} catch (IOException e) {
			core.raiseException(e);
		}
		return true;
	}

	/**
	 * Accumulator stored in the per-driver hashtables keyed by name; tender and tax summaries
	 * leave quantity at zero.
	 */
	class Summary {
		public String name = "";
		public double quantity = 0.00d;
		public double total = 0.00d;

		public Summary() {
		}
	}
}
