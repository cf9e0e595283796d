/*
 * Produces a credit-card transactions report, either streamed as HTML to a client socket or
 * appended to a report file when exporting. The caller sets the socket and export flag with
 * initialize, picks the range with setByReset or setByDates, loads and sorts the data with
 * loadData, and then calls getReportHtml. These steps share state through the fields, so the order
 * matters. getReportHtml loads a template and pulls out named blocks: header, transaction, line
 * item, tender, tax and footer. It fills the placeholders in each block, sums the totals and emits
 * the output header first, then one chunk per transaction, then the footer.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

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
import java.util.Date;
import java.util.Vector;

public class TransactionsCreditCard implements ReportObject {
	/**
	 * Base name shared by the template (".tml" when exporting, ".tmpl" otherwise) and by the
	 * output file (".xml" or ".html").
	 */
	final static String template = "transactions_credit_card";
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Filled by loadData; when null or empty, getReportHtml returns false without producing any
	 * output.
	 */
	Vector transactions = null;
	/**
	 * Set by whichever of setByReset or setByDates ran last, and it only decides how the Range
	 * header text is built.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	/**
	 * Stays empty until getReportHtml gets past loading the template.
	 */
	String reportFileName = "";

	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
	}

	public String getReportFileName() {
		return reportFileName;
	}

	/**
	 * Earlier dates are not cleared here, and loadData passes dates and reset together in the
	 * query options.
	 */
	public void setByReset(Reset reset) {
		this.reset = reset;
		byReset = true;
	}

	/**
	 * Any earlier reset is not cleared; loadData still passes it along with these dates.
	 */
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}

	/**
	 * Must run after one of the range setters and before getReportHtml, which reads the
	 * transactions and companyInfo stored here.
	 */
	public void loadData() {
		companyInfo = core.getReceiptPrintSetup();
		TransactionReportOptions transactionReportOptions = new TransactionReportOptions();
		transactionReportOptions.fromDate = fromDate;
		transactionReportOptions.thruDate = thruDate;
		transactionReportOptions.reset = reset;
		transactionReportOptions.creditCardOnly = true;
		transactions = core.getTransactionData(transactionReportOptions);
		// Sorting uses TransactionDateInvoicedCompare and is skipped for a null or empty result.
		if( transactions != null && !transactions.isEmpty() ) {
			Collections.sort(transactions, new TransactionDateInvoicedCompare());
		}
	}

	/**
	 * Returns false before any output when there are no transactions or no template, and returns
	 * true once the footer has been sent or written.
	 */
	public boolean getReportHtml() {
		if( transactions == null || transactions.isEmpty() ) { return false; }
		if( export ) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		} else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		if( html == null ) { return false; }
		boolean sendFooterOnly = false;
		if( export ) {
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		} else {
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		}
		try {
			// Writes an empty string to the report file before any header, transaction or footer
			// text is appended. An IOException goes to core.raiseException and the report still
			// continues.
			Utility.writeXml(reportFileName, "");
		} catch (IOException ex) {core.raiseException(ex);}
		String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
		String footerBlock = Utility.getDataBlockContents("FooterBlock", html);
		if( export ) {
			// Only export output gets the style XML put into the header's ReportStylesBlock tag.
			headerBlock = Utility.replaceDataTag(headerBlock,"ReportStylesBlock", core.getWebServer().getReportStylesXml());
		}
		// DateRun uses the server's date format, while the Range text below uses its date-time
		// format.
		SimpleDateFormat dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
		String dateRun = dateFormat.format(new Date());
		headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", dateRun);
		dateFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		String range = "Range";
		// With a reset Sequence 4 on Till 2 this gives "For Till 2 Sequence 4". Otherwise both
		// fromDate and thruDate must be set, because each is formatted here.
		if( byReset ) {
			range = "For Till " + reset.till + " Sequence " + reset.sequence;
		} else {
			range = "From " + dateFormat.format(fromDate) + " Through " + dateFormat.format(thruDate);
		}
		headerBlock = Utility.replaceDataTag(headerBlock, "Range", range);
		String transactionBlock = Utility.getDataBlockContents("TransactionBlock", html);
		String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		String tenderingBlock = Utility.getDataBlockContents("TenderingBlock", html);
		String taxesBlock = Utility.getDataBlockContents("TaxesBlock", html);
		// Each setting is read from the footer block before its block is replaced with an empty
		// string, so the formats, colours and texts are used in the rows but never appear in the
		// footer output.
		String dateFormatterPattern = Utility.getDataBlockContents("DateFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "");
		String currencyFormatterPattern = Utility.getDataBlockContents("CurrencyFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");
		String priceFormatterPattern = Utility.getDataBlockContents("PriceFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "");
		String quantityFormatterPattern = Utility.getDataBlockContents("QuantityFormat", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "");
		String negativeColor = Utility.getDataBlockContents("NegativeColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "NegativeColor", "");
		String discountColor = Utility.getDataBlockContents("DiscountColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "DiscountColor", "");
		String positiveColor = Utility.getDataBlockContents("PositiveColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "PositiveColor", "");
		// The IncreaseColor setting is kept in docreaseColor and is used for rows whose price was
		// raised above the original.
		String docreaseColor = Utility.getDataBlockContents("IncreaseColor", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "IncreaseColor", "");
		String taxableText = Utility.getDataBlockContents("TaxableText", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "TaxableText", "");
		String nontaxableText = Utility.getDataBlockContents("NontaxableText", footerBlock);
		footerBlock = Utility.replaceBlock(footerBlock, "NontaxableText", "");
		// Without receipt setup data, every company tag is blanked so no placeholder text is left
		// in the header.
		if( companyInfo != null ) {
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", escapeMarkup(companyInfo.companyName));
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", escapeMarkup(companyInfo.companyAddress1));
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", escapeMarkup(companyInfo.companyAddress2));
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", escapeMarkup(companyInfo.companyCity));
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", escapeMarkup(companyInfo.companyState));
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", escapeMarkup(companyInfo.companyZip));
		} else {
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
		}
		if( !export ) {
			core.getWebServer().sendHtmlResponse(socket, headerBlock, true, false);
		} else {
			core.getWebServer().writeFileAppend(reportFileName, headerBlock);
		}
		// The formatters are built once from the template patterns and reused for every
		// transaction, line item, tender and tax row.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormatterPattern);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormatterPattern);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormatterPattern);
		// Each transaction fills a fresh copy of transactionBlock with its nested rows and totals,
		// and it is emitted before the next one starts, so output grows one transaction at a time.
		int transactionsCount = transactions.size();
		double reportTaxableTotal = 0.0;
		double reportNontaxableTotal = 0.0;
		double reportTaxTotal = 0.0;
		for(int i = 0; i < transactionsCount; i++) {
			Transaction transaction = (Transaction)transactions.get(i);
			String transactionHtml = transactionBlock;
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TransactionNumber", "" + transaction.transaction);
			transactionHtml = Utility.replaceDataTag(transactionHtml, "InvoiceNumber", "" + transaction.invoice);
			transactionHtml = Utility.replaceDataTag(transactionHtml, "DateInvoiced", dateFormatter.format(transaction.dateInvoiced));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "CustomerCompanyName", escapeMarkup(transaction.companyName));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "CustomerCode", escapeMarkup(transaction.customerCode));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "FirstName", escapeMarkup(transaction.first));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "MiddleName", escapeMarkup(transaction.middle));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "LastName", escapeMarkup(transaction.last));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "ContactName", escapeMarkup(transaction.contact));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Address1", escapeMarkup(transaction.address1));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Address2", escapeMarkup(transaction.address2));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Address3", escapeMarkup(transaction.address3));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Phone", escapeMarkup(transaction.phone));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Fax", escapeMarkup(transaction.fax));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "Email", escapeMarkup(transaction.email));
			// These per-transaction sums split the line totals by the taxable flag and feed both
			// this transaction's figures and the report totals.
			int lineItemsCount = transaction.lineItems.size();
			StringBuilder transactionLineItems = new StringBuilder();
			double transactionTaxableTotal = 0.0;
			double transactionNontaxableTotal = 0.0;
			for(int l = 0; l < lineItemsCount; l++) {
				LineItem lineItem = (LineItem)transaction.lineItems.get(l);
				String lineItemHtml = lineItemsBlock;
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "ItemCode", escapeMarkup(lineItem.itemId));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "ItemDescription", escapeMarkup(lineItem.itemDescription));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "Price", priceFormatter.format(lineItem.price));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "Quantity", quantityFormatter.format(lineItem.quantity));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "Extention", currencyFormatter.format(lineItem.total));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "List", priceFormatter.format(lineItem.list));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "OriginalPice", priceFormatter.format(lineItem.originalPrice));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "Cost", priceFormatter.format(lineItem.cost));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "Taxable", lineItem.taxable ? taxableText : nontaxableText);
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "User", escapeMarkup(lineItem.userId));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "ItemType", escapeMarkup(lineItem.itemType));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "VatTax1", currencyFormatter.format(lineItem.vatTax1));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "VatTax2", currencyFormatter.format(lineItem.vatTax2));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "VatGross", currencyFormatter.format(lineItem.vatGross));
				// The VAT-inclusive unit price is vatGross divided by quantity, for example 21.00
				// over 3 gives 7.00. A zero quantity gives empty text instead of dividing.
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "PriceVatIncluded", lineItem.quantity != 0 ? currencyFormatter.format(lineItem.vatGross / lineItem.quantity) : "");
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "SerialNumber", escapeMarkup(lineItem.serialNumber));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "CarryOut", lineItem.carryOut ? "Carry Out" : "");
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "CompReason", escapeMarkup(lineItem.compReason));
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "CompAmount", currencyFormatter.format(lineItem.compAmount));
				// A non-blank changedPrice with original 10 and price 8 gives discountColor, and
				// with original 8 and price 10 gives the increase colour. Any quantity below
				// -0.001 then overrides both with negativeColor, and every other case keeps
				// positiveColor.
				String color = lineItem.originalPrice > lineItem.price && lineItem.changedPrice.trim().length() > 0 ? discountColor :
					positiveColor;
				if( lineItem.originalPrice < lineItem.price && lineItem.changedPrice.trim().length() > 0 ) {
					color = docreaseColor;
				}
				if( lineItem.quantity < -0.001 ) { color = negativeColor; }
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "QuantityColor", positiveColor);
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "PriceColor", color);
				lineItemHtml = Utility.replaceDataTag(lineItemHtml, "ExtentionColor", color);
				transactionLineItems.append(lineItemHtml);
				// Each line total counts in exactly one of the two sums, chosen by the same flag
				// that picks the taxable or nontaxable text.
				if( lineItem.taxable ) {
					transactionTaxableTotal += lineItem.total;
				} else {
					transactionNontaxableTotal += lineItem.total;
				}
			}
			// The LineItemsBlock region in this transaction's copy is replaced by all its filled
			// rows joined together, or by empty text when there are none.
			transactionHtml = Utility.replaceBlock(transactionHtml, "LineItemsBlock", transactionLineItems.toString());
			int tenderingsCount = transaction.tendering.size();
			StringBuilder tenderingItems = new StringBuilder();
			for(int t = 0; t < tenderingsCount; t++) {
				Tender tender = (Tender)transaction.tendering.get(t);
				String tenderingHtml = tenderingBlock;
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderCode", escapeMarkup(tender.code));
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderDescription", escapeMarkup(tender.description));
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderAmount", currencyFormatter.format(tender.amount));
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderApproval", escapeMarkup(tender.approval));
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderReference", escapeMarkup(tender.reference));
				// only the last four digits of the card number are shown
				if( tender.cardNumber.length() > 4 ) {
					// For example, "1234567812345678" becomes "5678". A value of four characters
					// or fewer gives empty text instead.
					tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderCardNumber", escapeMarkup(tender.cardNumber.substring(
						tender.cardNumber.length() - 4)));
				} else {
					tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderCardNumber", "");
				}
				// The small negative threshold keeps amounts that are only slightly below zero
				// from rounding noise in positiveColor.
				String color = tender.amount < -0.0001 ? negativeColor : positiveColor;
				tenderingHtml = Utility.replaceDataTag(tenderingHtml, "TenderingColor", color);
				tenderingItems.append(tenderingHtml);
			}
			transactionHtml = Utility.replaceBlock(transactionHtml, "TenderingBlock", tenderingItems.toString());
			int taxesCount = transaction.taxes.size();
			StringBuilder taxesItems = new StringBuilder();
			double transactionTaxTotal = 0.0;
			// Each tax row adds its amount to transactionTaxTotal, which is counted in both the
			// transaction total and the report tax total.
			for(int tax = 0; tax < taxesCount; tax++) {
				Taxes taxes = (Taxes)transaction.taxes.get(tax);
				String taxesHtml = taxesBlock;
				taxesHtml = Utility.replaceDataTag(taxesHtml, "TaxAuthorityCode", escapeMarkup(taxes.authority));
				taxesHtml = Utility.replaceDataTag(taxesHtml, "TaxAmount", currencyFormatter.format(taxes.amount));
				taxesItems.append(taxesHtml);
				transactionTaxTotal += taxes.amount;
			}
			reportTaxableTotal += transactionTaxableTotal;
			reportNontaxableTotal += transactionNontaxableTotal;
			reportTaxTotal += transactionTaxTotal;
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TaxesBlock", taxesItems.toString());
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TaxableTotal", currencyFormatter.format(transactionTaxableTotal));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "NontaxableTotal", currencyFormatter.format(transactionNontaxableTotal));
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TaxTotal", currencyFormatter.format(transactionTaxTotal));
			// The displayed total is rebuilt from the line and tax sums, for example 50.00 taxable
			// + 10.00 nontaxable + 4.00 tax = 64.00. The stored transaction.total is used only for
			// the colour below.
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TransactionTotal", currencyFormatter.format(transactionTaxableTotal +
				transactionNontaxableTotal + transactionTaxTotal));
			// The sign of the stored total picks the colour, using the same -0.0001 threshold as
			// the tender rows.
			String color = transaction.total < -0.0001 ? negativeColor : positiveColor;
			transactionHtml = Utility.replaceDataTag(transactionHtml, "TransactionColor", color);
			if( !export ) {
				core.getWebServer().sendHtmlResponse(socket, transactionHtml, false, sendFooterOnly);
			} else {
				core.getWebServer().writeFileAppend(reportFileName, transactionHtml);
			}
		}
		// The grand totals are the per-transaction sums gathered in the loop, and ReportTotal adds
		// all three, for example 100.00 + 20.00 + 9.60 = 129.60.
		String footerHtml = footerBlock;
		footerHtml = Utility.replaceDataTag(footerHtml, "ReportTaxableTotal", currencyFormatter.format(reportTaxableTotal));
		footerHtml = Utility.replaceDataTag(footerHtml, "ReportNontaxableTotal", currencyFormatter.format(reportNontaxableTotal));
		footerHtml = Utility.replaceDataTag(footerHtml, "ReportTaxTotal", currencyFormatter.format(reportTaxTotal));
		footerHtml = Utility.replaceDataTag(footerHtml, "ReportTotal", currencyFormatter.format(reportTaxableTotal +
			reportNontaxableTotal + reportTaxTotal));
		// The Errors tag is always filled with empty text.
		String errors = "";
		footerHtml = Utility.replaceDataTag(footerHtml, "Errors", errors);
		// The footer is the last chunk of output. The socket call passes true as its final flag,
		// while the header and transaction calls pass false.
		if( !export ) {
			core.getWebServer().sendHtmlResponse(socket, footerHtml, false, true);
		} else {
			core.getWebServer().writeFileAppend(reportFileName, footerHtml);
		}
		return true;
	}

	/**
	 * Escapes the five markup-significant characters so customer and company text cannot break the
	 * HTML or XML. Null comes back as null. Example: "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 */
	private static String escapeMarkup(String text) {
		if( text == null ) { return null; }
		// The buffer starts at the input length and grows as the entity text is added.
		StringBuilder out = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch( c ) {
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
