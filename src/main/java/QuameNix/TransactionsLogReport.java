/*
 * Builds a transaction log report from a template and writes it piece by piece to a report file,
 * either as an HTML page or as a spreadsheet XML export. The caller calls initialize first, then
 * setByReset or setByDates and any filter setters, then loadData or loadDataWithFilters, and
 * finally getReportHtml. getReportHtml writes the header, then for each transaction that passes
 * the till, employee, customer, tender and amount filters, a header row, one row per line item,
 * audit rows for moves, voids and data changes, payment rows, tax rows and a blank separator row,
 * then the footer. The formatters and colors that getReportHtml reads from the template are kept
 * in fields so that the addLine overloads and ReportLine can use them.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.DataChange;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class TransactionsLogReport implements ReportObject{
	
	/**
	 * Set by initialize and used for every template lookup, literal, data query and file write, so
	 * initialize must run before any other method.
	 */
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	Vector transactions = null;
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	/**
	 * An empty till, employee, customer or tender means that filter is off in the report loop;
	 * employee is set only by loadDataWithFilters.
	 */
	String till = "";
	String employee = "";
	String customer = "";
	String tender = "";
	/**
	 * The inclusive amount range for the filterByAmount check; both stay 0 unless
	 * loadDataWithFilters copies them from its options.
	 */
	double fromAmount = 0d;
	double toAmount = 0d;
	String template = "transaction_logs";
	boolean filterByAmount;
	
	/**
	 * Also caches the country code and the tip suffix, which is the localized "Tip" literal in
	 * parentheses and is added to tip tender descriptions.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
		countryCode = core.getCountry();
		tipString = " (" + core.getLiteral("Tip") + ")";
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
	public String getReportFileName() {
		return reportFileName;
	}

	/**
	 * Copies the reset's start and end into the date range, which loadData passes on and which
	 * also bounds the data change search for each line item.
	 */
	public void setByReset(Reset reset) {
		this.reset = reset;
		fromDate = reset.start;
		thruDate = reset.end;
		byReset = true;
	}
	
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}
	
	public void setTill(String till) {
		this.till = till;
	}
	
	public void setCustomer(String customer) {
		// Trims the value so a code with stray spaces still equals a transaction's customer code;
		// a null argument throws here.
		this.customer = customer.trim();
	}
	
	public void setTender(String tender) {
		this.tender = tender;		
	}
	
	public void setFilterByAmount(boolean filterByAmount) {
		this.filterByAmount = filterByAmount;
	}

	public void loadData() {
		companyInfo = core.getReceiptPrintSetup();
		// Only the date range and reset are passed, so this path applies no employee or amount
		// options at the query.
		TransactionReportOptions rOptions = new TransactionReportOptions();
		rOptions.fromDate = this.fromDate;
		rOptions.thruDate =this.thruDate;
		rOptions.reset = this.reset;
		transactions = core.getTransactionReportDataEnhanced(rOptions);
		// The sort puts the newest entry date first, which is the order in which getReportHtml
		// writes the transactions.
		if (transactions != null && !transactions.isEmpty()) Collections.sort(transactions, new TransactionDateInvoicedCompare());
	}
	
	public void loadDataWithFilters(TransactionReportOptions rOptions) {
		companyInfo = core.getReceiptPrintSetup();
		// Only the first listed employee is kept; the report loop then skips any transaction whose
		// server differs from it.
		if (rOptions.employees.size() > 0) employee = (String)rOptions.employees.get(0);
		fromAmount = rOptions.transactionFromAmount;
		toAmount = rOptions.transactionToAmount;
		rOptions.fromDate = this.fromDate;
		rOptions.thruDate =this.thruDate;
		rOptions.reset = this.reset;
		// Open sales are asked for on this path only, not in loadData.
		rOptions.includeOpenSales = true;

		// A failed query is printed and rethrown unchecked, so transactions stays as it was and
		// getReportHtml is not reached by a caller that lets it propagate.
		try {
			transactions = core.getTransactionReportDataEnhanced(rOptions);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		if (transactions != null && !transactions.isEmpty()) Collections.sort(transactions, new TransactionDateInvoicedCompare());
	}

	public boolean getReportHtml() {
		// With no data the loop below runs zero times, so the report holds only the header and
		// footer.
		if (transactions == null || transactions.isEmpty()) transactions = new Vector();
		// Export reads the ".tml" template and writes a ".xml" file; otherwise it reads ".tmpl"
		// and writes ".html".
		if (export) html = core.getWebServer().getTemplateHtml(template + ".tml");
		else html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		// Both early exits send an error text to the socket and return false before anything is
		// written to the report file.
		if (html == null) {
			core.getWebServer().sendResponse(socket, "Error: report template not found.");
			return false;
		}
		
		if (reset != null && reset.sequence < 0) {
			core.getWebServer().sendResponse(socket, "Error: Sequence number cannot be " + reset.sequence);
			return false;
		}
		if (export) reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		else reportFileName = core.getWebServer().getReportPath() + template + ".html";
		try {
			// Empty content is written to the report file before the header and every later row
			// are appended to it; an IOException goes to the core and the method carries on.
			Utility.writeXml(reportFileName, "");
		} catch (IOException e) {
			core.raiseException(e);
		}
	
		String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
		String footerBlock = Utility.getDataBlockContents("FooterBlock", html);
		String reportStyles = "";
		// Only the export header gets the shared report styles in its ReportStylesBlock tag.
		if (export) {
			reportStyles = core.getWebServer().getReportStylesXml();
			headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", reportStyles);
		}
		headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date()));
		// A reset report shows the reset's till and sequence; a date report shows both dates in
		// the server's date-time format, which needs fromDate and thruDate to be non-null.
		headerBlock = Utility.replaceDataTag(headerBlock, "Range", byReset ?  
				core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence : 
					core.getLiteral("From") + " " + new SimpleDateFormat(core.getWebServer().getDateTimeFormat()).format(fromDate) +	
					" " + core.getLiteral("Through") + " " + new SimpleDateFormat(core.getWebServer().getDateTimeFormat()).format(thruDate));
		String countryCode = core.getCountry();
		
		String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		String transactionHeaderBlock = Utility.getDataBlockContents("TransactionHeaderBlock", html);
		String tenderingSheetBlock = Utility.getDataBlockContents("TenderingSheetBlock", html);
		String tenderingBlock = Utility.getDataBlockContents("TenderingBlock", html);
		String tenderingSheetFooterBlock = Utility.getDataBlockContents("TenderingSheetFooterBlock", html);
		// The tax row template is found inside the line item block, not at the top level of the
		// template.
		String taxesBlock = Utility.getDataBlockContents("TaxesBlock", lineItemsBlock);
	
		// The footer carries settings rather than output: each format pattern, color and text is
		// read, then its tag is removed so it does not appear in the written footer.
		String dateFormatTag = Utility.getTag("DateFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "");
		
		String dayFormatTag = Utility.getTag("DayFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "DayFormat", "");

		String hourFormatTag = Utility.getTag("HourFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "HourFormat", "");

		String currencyFormatTag = Utility.getTag("CurrencyFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");

		String priceFormatTag = Utility.getTag("PriceFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "");

		String quantityFormatTag = Utility.getTag("QuantityFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "");

		negativeColor = Utility.getDataBlockContents("NegativeColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "NegativeColor", "");

		discountColor = Utility.getDataBlockContents("DiscountColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "DiscountColor", "");

		positiveColor = Utility.getDataBlockContents("PositiveColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "PositiveColor", "");
		
		increaseColor = Utility.getDataBlockContents("IncreaseColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "IncreaseColor", "");
		
		onTheHouseColor = Utility.getDataBlockContents("OnTheHouseColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "OnTheHouseColor", "");
		
		editedColor = Utility.getDataBlockContents("EditedColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "EditedColor", "");
		
		editedTextColor = Utility.getDataBlockContents("EditedTextColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "EditedTextColor", "");
		
		movedFromColor = Utility.getDataBlockContents("MovedFromColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "MovedFromColor", "");
		
		movedToColor = Utility.getDataBlockContents("MovedToColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "MovedToColor", "");
		
		userManager = Utility.getDataBlockContents("UserManager", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "UserManager", "");
		
		taxableString = Utility.getTag("TaxableText", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "TaxableText", "");
	
		nontaxableString = Utility.getTag("NontaxableText", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "NontaxableText", "");
		
		// Without receipt setup data the company tags are blanked rather than left in the header.
		if (companyInfo != null) {
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);			
		} else {
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");		
		}
		
		// For country code "IL" the spreadsheet header gets the right-to-left attribute; for any
		// other code the tag is emptied.
		if (countryCode.equals("IL")) headerBlock = Utility.replaceDataTag(headerBlock, "RightToLeftExcel", "ss:RightToLeft=\"1\"");
		else headerBlock = Utility.replaceDataTag(headerBlock, "RightToLeftExcel", "");
		
		// The header is written before any transaction row so the file reads in template order.
		core.getWebServer().writeFileAppend(reportFileName, headerBlock);
		String eol = "";
		String transHtml = "";
		Transaction transaction = null;
		dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
		// Day, hour, currency, quantity and price patterns come from the footer tags read above;
		// only the general date format comes from the server.
		dayFormat = new SimpleDateFormat(dayFormatTag);
		SimpleDateFormat hourFormat = new SimpleDateFormat(hourFormatTag);
		currencyFormat = new DecimalFormat(currencyFormatTag);
		quantityFormat = new DecimalFormat(quantityFormatTag);
		priceFormat = new DecimalFormat(priceFormatTag);
		
		int count = transactions.size();
		for (int i = 0; i < count; i++) {
			transaction = (Transaction)transactions.get(i);
			// Each filter ends this transaction with continue, so a skipped transaction writes
			// nothing and sends nothing.
			if (!employee.isEmpty() && !employee.equals(transaction.server)) continue;
			if (!till.isEmpty() && !till.equals(transaction.till)) continue;
			if (!customer.isEmpty() && !customer.equals(transaction.customerCode)) continue;
			// A tender value holding "allCredit" is split on ";" into a list of codes; for example
			// "allCredit;VI;MC" keeps a transaction with any tender coded "MC", while a value
			// without "allCredit" needs an exact code match.
			if (!tender.isEmpty()) {
				boolean found = false;
				Vector tenderCodes = new Vector();
				if (tender.contains("allCredit")) {
					eol = ";";
					Collections.addAll(tenderCodes, tender.split(eol));				
				}
				int count2 = transaction.tendering.size();
				for (int k = 0; k < count2; k++) {
					Tender tend = (Tender)transaction.tendering.get(k);
					if (tender.equals(tend.code) || tenderCodes.contains(tend.code)) {
						found = true;
						break;
					}
				}
				if (!found) continue;
			}
			// The amount is the sum of all tenders whose status is not "V"; for example tenders of
			// 10 and a voided 5 give 10, which is kept for a range of 5 to 20 and dropped for 12
			// to 20.
			if (filterByAmount) {
				double amount = 0d;
				int count2 = transaction.tendering.size();
				for (int k = 0; k < count2; k++) {
					Tender tend = (Tender)transaction.tendering.get(k);
					if (!tend.status.equals("V")) amount += tend.amount;
				}
				if (!(fromAmount <= amount && 
					toAmount >= amount)) continue;
			}
			// Text fields go through encodeText so characters such as & or < do not break the HTML
			// or XML output; DateCreated uses the fixed timestamp pattern.
			transHtml = Utility.replaceDataTag(transactionHeaderBlock, "TransactionNumber", transaction.transaction + "");
			transHtml = Utility.replaceDataTag(transHtml, "InvoiceNumber", transaction.invoice + "");
			transHtml = Utility.replaceDataTag(transHtml, "DateCreated", timestampFormat.format(transaction.dateEntered));
			// A transaction not yet invoiced gets blank invoice date, day and hour cells.
			if (transaction.dateInvoiced != null) {
				transHtml = Utility.replaceDataTag(transHtml, "DateInvoiced", timestampFormat.format(transaction.dateInvoiced));
				transHtml = Utility.replaceDataTag(transHtml, "InvoiceDay", dayFormat.format(transaction.dateInvoiced));
				transHtml = Utility.replaceDataTag(transHtml, "InvoiceHour", hourFormat.format(transaction.dateInvoiced));
			} else {
				transHtml = Utility.replaceDataTag(transHtml, "DateInvoiced", "");
				transHtml = Utility.replaceDataTag(transHtml, "InvoiceDay", "");
				transHtml = Utility.replaceDataTag(transHtml, "InvoiceHour", "");
			}
			transHtml = Utility.replaceDataTag(transHtml, "Till", encodeText(transaction.till));
			transHtml = Utility.replaceDataTag(transHtml, "Sequence", transaction.sequence + "");
			transHtml = Utility.replaceDataTag(transHtml, "CustomerCompanyName", encodeText(transaction.companyName));
			transHtml = Utility.replaceDataTag(transHtml, "CustomerCode", encodeText(transaction.customerCode));
			transHtml = Utility.replaceDataTag(transHtml, "FirstName", encodeText(transaction.first));
			transHtml = Utility.replaceDataTag(transHtml, "MiddleName", encodeText(transaction.middle));
			transHtml = Utility.replaceDataTag(transHtml, "LastName", encodeText(transaction.last));
			transHtml = Utility.replaceDataTag(transHtml, "ContactName", encodeText(transaction.contact));
			transHtml = Utility.replaceDataTag(transHtml, "Address1", encodeText(transaction.address1));
			transHtml = Utility.replaceDataTag(transHtml, "Address2", encodeText(transaction.address2));
			transHtml = Utility.replaceDataTag(transHtml, "Address3", encodeText(transaction.address3));
			transHtml = Utility.replaceDataTag(transHtml, "Phone", encodeText(transaction.phone));
			transHtml = Utility.replaceDataTag(transHtml, "Fax", encodeText(transaction.fax));
			transHtml = Utility.replaceDataTag(transHtml, "Email", encodeText(transaction.email));
			
			String tmpColor = positiveColor;
			// The small tolerance keeps a total like -0.00001 from rounding noise in the positive
			// color; -0.01 takes the negative color.
			if (transaction.total < -0.0001) tmpColor = negativeColor;
			transHtml = Utility.replaceDataTag(transHtml, "TransactionColor", tmpColor);
			core.getWebServer().writeFileAppend(reportFileName, transHtml);
			
			// add the moved line items to the transaction 
			int countMovedFrom = transaction.movedLineItems.size();
			// Negating movedFrom turns each moved line into a moved-to entry, for example 7
			// becomes -7, so the later movedFrom < 0 branch writes a "Moved To" row for it; the
			// transaction's own line list is extended in place.
			for (int j = 0; j < countMovedFrom; j++) {
				LineItem lineItem = (LineItem)transaction.movedLineItems.get(j);
				lineItem.movedFrom = (-1) * lineItem.movedFrom;
				transaction.lineItems.add(lineItem);
			}
			int countLines = transaction.lineItems.size();
			// The transaction's taxes go only on its first taxable line, as its tenders go on its
			// first line, so that the lines' totals add up to the transaction's.
			boolean taxesApplied = false;
			for (int j = 0; j < countLines; j++) {
				LineItem lineItem = (LineItem)transaction.lineItems.get(j);
				// Trims the changed price and quantity text of each line item in place; the rows
				// below do not print either field.
				lineItem.changedPrice = lineItem.changedPrice.trim();
				lineItem.changedQuantity = lineItem.changedQuantity.trim();
				int countTendered = transaction.tendering.size();
				double tendered = 0d;
				String tenderDesc = "";
				// Only the first line carries the tender data; every other line gets an empty
				// description and a tendered amount of 0.
				if (j == 0) {
					Tender tend = null;
					for (int k = 0; k < countTendered; k++) {
						tend = (Tender)transaction.tendering.get(k);
						// A description already in the text is not added again; for example Cash
						// then Visa with status "T" gives "Cash/Visa (Tip)", with the tendered
						// amount summing both tenders whatever their status.
						if (!tenderDesc.contains(tend.description)) {
							boolean inTip = tend.status.equalsIgnoreCase("T");
							if (tenderDesc.length() == 0) {
								tenderDesc = tend.description;
								if (inTip) tenderDesc += tipString;
							} else {
								tenderDesc += "/" + tend.description;
								if (inTip) tenderDesc += tipString;
							}
						}
						tendered += tend.amount;
					}
				}
				String tenderHtml = Utility.replaceDataTag(lineItemsBlock, "TenderDescription", tenderDesc + "");
				tenderHtml = Utility.replaceDataTag(tenderHtml, "TenderAmount", currencyFormat.format(tendered));
				
				
				double taxable = 0d;
				double nontaxable = 0d;
				double taxamt = 0d;
				// A line is taxable if its tax code equals the string on the next line for country
				// "IL", or if its taxable flag is set elsewhere; taxamt is then the sum of all of
				// the transaction's taxes.
				if (countryCode.equals("IL")) {										
					if (lineItem.taxCode.equals("מעמ")) {
						int counTaxes = transaction.taxes.size();
						for (int k=0;k<counTaxes;k++) {
							Taxes tax = (Taxes) transaction.taxes.get(k);
							taxamt += tax.amount;
						}						
						taxable = lineItem.total;
					} else nontaxable = lineItem.total;
				} else {
					if (lineItem.taxable) {
						int counTaxes = transaction.taxes.size();
						for (int k=0;k<counTaxes;k++) {
							Taxes tax = (Taxes) transaction.taxes.get(k);
							taxamt += tax.amount;
						}												
						taxable = lineItem.total;
					} else nontaxable = lineItem.total;
				}
				
				tenderHtml = Utility.replaceDataTag(tenderHtml, "TaxableTotal", currencyFormat.format(taxable));
				tenderHtml = Utility.replaceDataTag(tenderHtml, "NontaxableTotal", currencyFormat.format(nontaxable));
				tenderHtml = Utility.replaceDataTag(tenderHtml, "Vat1Total", currencyFormat.format(lineItem.vatTax1));
				tenderHtml = Utility.replaceDataTag(tenderHtml, "Vat2Total", currencyFormat.format(lineItem.vatTax2));
				tenderHtml = Utility.replaceDataTag(tenderHtml, "VatGrossTotal", currencyFormat.format(lineItem.vatGross));
				
				if (countryCode.equals("IL")) {
					// For example a first taxable line of 10.00 with taxes of 0.80 and vatGross 0
					// shows TaxTotal 0.80 and TransactionTotal 10.80, while a later taxable line
					// of 5.00 shows a blank TaxTotal and 5.00.
					if (lineItem.taxCode.equals("מעמ") && !taxesApplied) {
						taxesApplied = true;
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TaxTotal", currencyFormat.format(taxamt));					
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TransactionTotal", currencyFormat.format(taxable + nontaxable + taxamt + lineItem.vatGross));
					} else {
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TaxTotal", "");					
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TransactionTotal", currencyFormat.format(taxable + nontaxable + lineItem.vatGross));
					}
				}
				else {
					if (lineItem.taxable && !taxesApplied) {
						taxesApplied = true;
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TaxTotal", currencyFormat.format(taxamt));					
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TransactionTotal", currencyFormat.format(taxable + nontaxable + taxamt + lineItem.vatGross));
					} else {
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TaxTotal", "");					
						tenderHtml = Utility.replaceDataTag(tenderHtml, "TransactionTotal", currencyFormat.format(taxable + nontaxable + lineItem.vatGross));
					}
				}
				// write the line item entry, with its tender and tax totals
				addLine(tenderHtml, lineItem, transaction);
				// A moved-from line gets a second row right after its own, stamped with its
				// creation time as the modified time.
				if (lineItem.movedFrom > 0) {
					ReportLine rl = new ReportLine(lineItem, transaction);
					addLine(lineItemsBlock, rl);
				}
			
				// look for change in line items
				Vector changes = core.searchDataChanges("All", lineItem.id + "", fromDate, thruDate);
				if (changes != null) {
					int countChanges = changes.size();
					for (int k = 0; k < countChanges; k++) {
						DataChange change = (DataChange)changes.get(k);
						ReportLine rl = new ReportLine(lineItem, transaction);
						rl.changedFrom = change.changedFrom;
						rl.changedTo = change.changedTo;
						rl.user = change.changedBy;
						rl.changed = change.dateChanged.getTime();
						// A field not listed here keeps the change type set by the ReportLine
						// constructor, which is "Void" for a voided line and empty otherwise.
						if (change.fieldChanged.equals("price")) {
							rl.changeType = core.getLiteral("Changed Price");
						} else if (change.fieldChanged.equals("quantity")) {
							rl.changeType = core.getLiteral("Changed Quantity");
						} else if (change.fieldChanged.equals("price (comp)")) {
							rl.changeType = core.getLiteral("price (comp)");
						}
						addLine(lineItemsBlock, rl);
					}
				}
				if (lineItem.movedFrom < 0) {
					ReportLine rl = new ReportLine(lineItem, transaction);
					addLine(lineItemsBlock, rl);
				}
				// A voided line gets a Void row only if it has a change time; a voided line with
				// changed of 0 shows just its normal row.
				if (lineItem.status.equals("V") && lineItem.changed > 0) {
					ReportLine rl = new ReportLine(lineItem, transaction);
					addLine(lineItemsBlock, rl);
				}
			
			}		
			
			// write transaction tendering
			int countTendered = transaction.tendering.size();
			// Each tender becomes a Payment row whose ChangedTo cell holds the formatted amount.
			for (int j = 0; j < countTendered; j++) {
				Tender tender = (Tender)transaction.tendering.get(j);
				ReportLine rline = new ReportLine(tender , transaction);
				addLine(lineItemsBlock, rline);
			}
			int count2 = transaction.taxes.size();
			// Tax rows follow the payments, one per tax authority, built from the tax block inside
			// the line item template.
			for (int k = 0; k < count2; k++) {
				Taxes tax = (Taxes)transaction.taxes.get(k);					
				String taxHtml = Utility.replaceDataTag(taxesBlock, "TaxAuthorityCode", tax.authority);
				taxHtml = Utility.replaceDataTag(taxHtml, "TaxAmount", currencyFormat.format(tax.amount));
				core.getWebServer().writeFileAppend(reportFileName, taxHtml);
			}
			// The blank spreadsheet row is written after every transaction, in HTML mode too, to
			// separate it from the next one.
			String eolLine = "<Row>" + "<Cell><Data ss:Type=\"String\"></Data></Cell>" + "</Row>";
			core.getWebServer().writeFileAppend(reportFileName, eolLine);
			// Runs of two or more whitespace characters are collapsed before the transaction
			// header is sent; the line item, payment and tax rows go only to the file.
			transHtml = transHtml.replaceAll("\\s{2,}", " ");
			if (!export) core.getWebServer().sendHtmlResponse(socket, transHtml, false, false, true);
		}
		
		// remove errors row
		footerBlock = Utility.replaceDataTag(footerBlock, "Errors", "");
		
		core.getWebServer().writeFileAppend(reportFileName, footerBlock);

		// In HTML mode the footer goes to the socket with different flags from the header rows; in
		// export mode the whole written file is sent instead.
		if (!export) core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true, true);
		else {
			core.getWebServer().sendHtmlExportFile(socket, reportFileName, "");
		}
		return true;
		
	}
	
	void addLine(String html, ReportLine r) {
		// Fills the template for an audit row of a change, move, void or payment; the quantity,
		// price, tax, VAT and description cells stay blank because a ReportLine has no such
		// values.
		html = Utility.replaceDataTag(html, "Created", timestampFormat.format(r.created));
		html = Utility.replaceDataTag(html, "ItemCode", encodeText(r.itemCode));
		html = Utility.replaceDataTag(html, "ChangeType", r.changeType);
		html = Utility.replaceDataTag(html, "ChangedFrom", encodeText(r.changedFrom));
		html = Utility.replaceDataTag(html, "ChangedTo", encodeText(r.changedTo));
		// A change time of 0, as set for payments, leaves the modified time blank.
		if (r.changed > 0) html = Utility.replaceDataTag(html, "ModifiedTime", timestampFormat.format(new Date(r.changed)));
		else html = Utility.replaceDataTag(html, "ModifiedTime", "");
		html = Utility.replaceDataTag(html, "LineItemId", r.lineItemId);
		html = Utility.replaceDataTag(html, "Quantity", "");
		html = Utility.replaceDataTag(html, "Price", "");
		html = Utility.replaceDataTag(html, "User", encodeText(r.user));
		html = Utility.replaceDataTag(html, "Tax", "");
		html = Utility.replaceDataTag(html, "VatGross", "");
		html = Utility.replaceDataTag(html, "PriceVatIncluded", "");
		html = Utility.replaceDataTag(html, "Description", "");
		html = Utility.replaceDataTag(html, "TransactionNumber", r.transaction + "");
		if (r.transactionDateInvoiced != null) html = Utility.replaceDataTag(html, "DateInvoiced", timestampFormat.format(r.transactionDateInvoiced));
		else html = Utility.replaceDataTag(html, "DateInvoiced", "");
		// Payment rows get an empty color style; every other audit row gets the "negativeColor"
		// style name.
		if (r.changeType.equals(core.getLiteral("Payment"))) html = Utility.replaceDataTag(html, "XmlExtentionColor", "");
		else html = Utility.replaceDataTag(html, "XmlExtentionColor", "negativeColor");
		core.getWebServer().writeFileAppend(reportFileName, html);
	}

	void addLine(String html, LineItem lineItem, Transaction transaction) {
		// Fills the template for a sold line item with its price, quantity, VAT figures and the
		// description of the item found by its code, blank when no item matches.
		html = Utility.replaceDataTag(html, "Created", timestampFormat.format(lineItem.created));
		html = Utility.replaceDataTag(html, "ItemCode", encodeText(lineItem.itemId));
		html = Utility.replaceDataTag(html, "ChangeType", "");
		html = Utility.replaceDataTag(html, "ChangedFrom", "");
		html = Utility.replaceDataTag(html, "ChangedTo", "");
		html = Utility.replaceDataTag(html, "ModifiedTime", "");
		html = Utility.replaceDataTag(html, "Price", currencyFormat.format(lineItem.price));
		Item item = core.getItemByCode(lineItem.itemId);
		html = Utility.replaceDataTag(html, "Description", encodeText(item != null ? item.description : ""));
		html = Utility.replaceDataTag(html, "Quantity", quantityFormat.format(lineItem.quantity));
		html = Utility.replaceDataTag(html, "User", encodeText(lineItem.userId));
		html = Utility.replaceDataTag(html, "Tax", currencyFormat.format(lineItem.vatTax1));
		html = Utility.replaceDataTag(html, "VatGross", currencyFormat.format(lineItem.vatGross));
		// The VAT-inclusive unit price is vatGross divided by quantity, for example 23.40 over 2
		// gives 11.70; a quantity of 0 leaves the cell blank instead of an Infinity or NaN value.
		html = Utility.replaceDataTag(html, "PriceVatIncluded", lineItem.quantity != 0 ? currencyFormat.format(lineItem.vatGross / lineItem.quantity) : "");
		html = Utility.replaceDataTag(html, "TransactionNumber", transaction.transaction + "");
		if (transaction.dateInvoiced != null) html = Utility.replaceDataTag(html, "DateInvoiced", timestampFormat.format(transaction.dateInvoiced));
		else html = Utility.replaceDataTag(html, "DateInvoiced", "");
		// Line item rows always use the "positiveColor" style name, even for negative amounts.
		html = Utility.replaceDataTag(html, "XmlExtentionColor", "positiveColor");
		core.getWebServer().writeFileAppend(reportFileName, html);
	}

	/**
	 * Escapes the five XML special characters, for example "A&B" becomes "A&amp;B". A null value
	 * returns null.
	 */
	private String encodeText(String value) {
		if (value == null) return null;
		// The builder starts at the input length and grows as entities lengthen the text.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first change whose object id equals id and whose changed field equals the table
	 * argument, or null when none matches, including for an empty vector.
	 */
	DataChange getChange(Vector changes, String id, String table) {
		int count = changes.size();
		DataChange change = null;
		for (int i = 0; i < count; i++) {
			change = (DataChange)changes.get(i);
			if (change.objectId.equals(id) && change.fieldChanged.equals(table)) {
				return change;
			}
		}
		return null;
	}
	
	/**
	 * One audit row, built either from a line item, for moves, voids and data changes, or from a
	 * tender, for payments; addLine(String, ReportLine) turns it into a written row.
	 */
	class ReportLine {
		long transaction;
		String itemCode;
		String lineItemId;
		int movedFrom;
		String changedFrom;
		String changedTo;
		String changeType;
		long changed;
		String till;
		long created;
		String user;
		Date transactionDateEntered;
		Date transactionDateInvoiced;
		
		/**
		 * A voided status wins over a move; otherwise a positive movedFrom gives "Moved From" with
		 * the modified time set to the creation time, and a negative one gives "Moved To" followed
		 * by the signed number, for example "-7".
		 */
		ReportLine(LineItem lineItem, Transaction transaction) {
			this.lineItemId = lineItem.id + "";
			this.changedFrom = "";
			this.changedTo = "";
			// The transaction number comes from the line item itself, while both transaction dates
			// come from the transaction argument.
			this.transaction = lineItem.transaction;
			this.changed = lineItem.changed;
			this.created = lineItem.created;
			this.user = lineItem.userId;
			this.movedFrom = lineItem.movedFrom;
			this.changeType = "";
			if (lineItem.status.equals("V")) {
				this.changeType = core.getLiteral("Void");
			} else if (lineItem.movedFrom > 0) {			
				this.changed = this.created;
				this.changedTo = core.getLiteral("Moved From") + " " + lineItem.movedFrom;
			} else if (lineItem.movedFrom < 0) {			
				this.changedTo = core.getLiteral("Moved To") + " " + lineItem.movedFrom;
			}
			this.transactionDateEntered = transaction.dateEntered;
			this.transactionDateInvoiced = transaction.dateInvoiced;
			this.till = lineItem.till;
			this.itemCode = lineItem.itemId;
		}

		/**
		 * The change time is 0 so the written row has no modified time, and the "Payment" change
		 * type is what addLine checks to leave the color style empty.
		 */
		ReportLine(Tender tender, Transaction transaction) {
			this.changedFrom = "";
			this.changedTo = currencyFormat.format(tender.amount);
			this.lineItemId = "";
			this.changeType = core.getLiteral("Payment");
			this.transaction = transaction.transaction;
			this.changed = 0l;
			this.created = tender.created;
			this.user = tender.user;
			this.transactionDateEntered = transaction.dateEntered;
			this.transactionDateInvoiced = transaction.dateInvoiced;
			this.till = tender.till;
			this.itemCode = "";
			
		}
	}
	SimpleDateFormat dateFormat = null;
	SimpleDateFormat dayFormat = null;
	/**
	 * Uses a fixed pattern for every created, modified and invoiced cell, while the other
	 * formatters are built from the template in getReportHtml.
	 */
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * These formatters hold per-report state and SimpleDateFormat and DecimalFormat keep mutable
	 * state, so one instance serves one report run at a time.
	 */
	DecimalFormat currencyFormat = null;
	DecimalFormat quantityFormat = null;
	DecimalFormat priceFormat = null;
	String countryCode = null;
	private String negativeColor;
	private String discountColor;
	private String positiveColor;
	private String increaseColor;
	private String onTheHouseColor;
	private String editedColor;
	private String editedTextColor;
	private String movedFromColor;
	private String movedToColor;
	String tipString = null;
	String taxableString = "";
	private String userManager;
	String nontaxableString = "";
	
	/**
	 * Sorts by entry date, newest first, because the date comparison is negated; equal dates fall
	 * back to ascending transaction number, so 101 comes before 205.
	 */
	class TransactionDateInvoicedCompare implements Comparator<Transaction> {
		public int compare(Transaction t1, Transaction t2) {
			int rc = t1.dateEntered.compareTo(t2.dateEntered) * -1;
			if (rc == 0) {
				if (t1.transaction > t2.transaction) return 1;
				else if (t1.transaction < t2.transaction) return -1;
				else return 0;
			} else {
				return rc;
			}
		}
	}	
}
