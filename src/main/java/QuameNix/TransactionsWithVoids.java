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

/**
 * Void-only transaction report. Call initialize, then setByReset or setByDates, then loadData,
 * then getReportHtml. Output is a header, one TransactionBlock per transaction and a footer. It is
 * streamed to the socket or, when exporting, appended to reportFileName.
 */
public class TransactionsWithVoids implements ReportObject
	{
	/* Report template for fetching report specific HTML */
	final static String template = "transactions_with_voids";
	/* Core Data */
	ServerCore core = null;
	/**
	 * Used only when not exporting, since export output goes to the report file.
	 */
	Socket socket = null;
	
	/* Data */
	ReceiptPrintSetup companyInfo = null;

	/**
	 * Vector of Transaction from core, sorted with TransactionDateInvoicedCompare. When it is null
	 * or empty, getReportHtml produces nothing.
	 */
	Vector transactions = null;

	/**
	 * Chooses the Range text in the header. When true, reset must be set; when false, fromDate and
	 * thruDate must be set.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	
	String html = "";
	/* Report specific */
	boolean export = false;
	/**
	 * Empty until getReportHtml picks a template. The .html name is set even when streaming to the
	 * socket.
	 */
	String reportFileName = "";

	@Override
	public void initialize(ServerCore core, Socket socket, boolean export)
		{
		this.core = core;
		this.socket = socket;
		this.export = export;
		}

	@Override
	public String getReportFileName()
		{
		return(reportFileName);
		}

	@Override
	public void setByReset(Reset reset)
		{
		// The earlier date range stays in place and is still passed to getTransactionData.
		this.reset = reset;
		byReset = true;
		}

	@Override
	public void setByDates(Timestamp fromDate, Timestamp thruDate)
		{
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		// The earlier reset stays in place and is still passed to getTransactionData.
		byReset = false;
		}

	@Override
	public void loadData()
		{
		/* Get the company info */
		companyInfo = core.getReceiptPrintSetup();
		
		/* Build a transaction history report options instance */
		TransactionReportOptions reportOptions = new TransactionReportOptions();
		reportOptions.fromDate = fromDate;
		reportOptions.thruDate = thruDate;
		reportOptions.reset = reset;
		// Set whatever the caller wanted, so this report cannot turn the void filter off. Reset
		// and both dates are passed whichever mode was chosen.
		reportOptions.voidsOnly = true; // force voids only here
		transactions = core.getTransactionData(reportOptions);
		if (transactions != null && !transactions.isEmpty())
			Collections.sort(transactions,new TransactionDateInvoicedCompare());
		}

	@Override
	public boolean getReportHtml()
		{
		// Returns before reportFileName is set or a file is created, so callers must check the
		// result before using getReportFileName.
		if (transactions == null || transactions.isEmpty())
			return(false);

		/* Get the template.. the extension depends on the export parameter */
		if (!export)
			{
			// HTML output uses the .tmpl template and an .html file. Export uses the .tml template
			// and an .xml file.
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
			
			/* Check */
			if (html == null)
				return(false);

			/* Create the report file */
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
			}
		else		// Exporting...
			{
			/* Get the report template */
			html = core.getWebServer().getTemplateHtml(template + ".tml");

			/* Check */
			if (html == null)
				return(false);

			/* Create the report file */
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
			}

		/* Create the empty report file */
		try
			{
			// Truncates any earlier report of the same name, even when streaming to the socket. A
			// write failure is passed to core and the report still continues.
			Utility.writeXml(reportFileName, "");
			}
		catch(IOException io)
			{
			core.raiseException(io);
			}

		/* All zenveRel ReportBlock's parsed out of the template.. */
		String reportHeaderHtml =  Utility.getDataBlockContents("HeaderBlock", html);
		String reportFooterHtml =  Utility.getDataBlockContents("FooterBlock", html);

		/* When exporting replace the style block */
		if (export)
			{
			// Only export output gets the XML styles in place of the style block.
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "ReportStylesBlock", core.getWebServer().getReportStylesXml());
			}

		/* Set the Header Data tags, (Date Run, Range) */
		SimpleDateFormat format = new SimpleDateFormat(core.getWebServer().getDateFormat());
		// DateRun uses the server date format, while per-transaction dates use the DateFormat
		// block from the template footer.
		reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "DateRun", format.format(new Date()));
		format = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		// Reads reset when byReset is true, otherwise formats fromDate and thruDate, so the
		// matching setter must have run first.
		reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml,  "Range", byReset ? "For Till " + reset.till + " Sequence " +reset.sequence : "From " + format.format(fromDate) + " Through " + format.format(thruDate));

		/* Parse out the TransactionBlock */
		String transactionHtml =  Utility.getDataBlockContents("TransactionBlock", html);

		/* Set all for void only, simply remove the blocks */
		html = Utility.replaceBlock(html, "TransactionBlockUK", "");
		html = Utility.replaceBlock(html, "TransactionBlockCA", "");

		/* From the TransactionBlock parse out a LineItemBlock's list and the TenderingBlock list as well as the taxes block */
		String lineItemHtml = Utility.getDataBlockContents("LineItemsBlock", transactionHtml);
		String tenderingHtml = Utility.getDataBlockContents("TenderingBlock", transactionHtml);
		String taxesHtml = Utility.getDataBlockContents("TaxesBlock", html);

		/* Get the date format */
		String dateFormat = Utility.getDataBlockContents("DateFormat", reportFooterHtml);
		// Formats, labels and colours live as blocks in the footer. Each is read first and then
		// removed, so the footer sent at the end carries only its visible content.
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "DateFormat", "");
		/* Get the currency format */
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "CurrencyFormat", "");
		/* Get the price format */
		String priceFormat = Utility.getDataBlockContents("PriceFormat", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "PriceFormat", "");
		/* Get the quantity format */
		String quantityFormat = Utility.getDataBlockContents("QuantityFormat", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "QuantityFormat", "");

		/* Get taxable and nontaxable text */
		String taxableText = Utility.getDataBlockContents("TaxableText", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "TaxableText", "");
		String nontaxableText = Utility.getDataBlockContents("NontaxableText", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "NontaxableText", "");

		/* Get the colors from the final report footer */
		String negativeQuantityColor = Utility.getDataBlockContents("NegativeColor", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "NegativeColor", "");
		String discountedPriceColor = Utility.getDataBlockContents("DiscountColor", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "DiscountColor", "");
		String normalPriceColor = Utility.getDataBlockContents("PositiveColor", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "PositiveColor", "");
		String increasePriceColor = Utility.getDataBlockContents("IncreaseColor", reportFooterHtml);
		reportFooterHtml = Utility.replaceBlock(reportFooterHtml, "IncreaseColor", "");

		/* Set company information if we have it */
		if (companyInfo != null)
			{
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyName", companyInfo.companyName);
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyAddress1", companyInfo.companyAddress1);
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyAddress2", companyInfo.companyAddress2);
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyCity", companyInfo.companyCity);
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyState", companyInfo.companyState);
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyZip", companyInfo.companyZip);
			}
		else		// Company info is null, clear the tags...
			{
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyName", "");
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyAddress1", "");
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyAddress2", "");
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyCity", "");
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyState", "");
			reportHeaderHtml = Utility.replaceDataTag(reportHeaderHtml, "CompanyZip", "");
			}

		/* Send the report header */
		if (!export)
			core.getWebServer().sendHtmlResponse(socket, reportHeaderHtml, true, false);
		else
			core.getWebServer().writeFileAppend(reportFileName, reportHeaderHtml);

		/* Create formats */
		format = new SimpleDateFormat(dateFormat);
		// Patterns come from the template. A malformed pattern throws IllegalArgumentException
		// here, after the header has already gone out.
		DecimalFormat moneyFormat = new DecimalFormat(currencyFormat);
		DecimalFormat qtyFormat = new DecimalFormat(quantityFormat);
		DecimalFormat prcFormat = new DecimalFormat(priceFormat);

		/* Get the transaction count */
		int transactionCount = transactions.size();
		
		/* Set the total taxable to zero, total nontaxable to zero and total tax to zero */
		double reportTaxableTotal = 0.0;
		double reportNontaxableTotal = 0.0;
		double reportTaxTotal = 0.0;

		/* All transactions */
		for (int currentTransaction = 0;currentTransaction < transactionCount;currentTransaction++)
			{
			/* Get the transaction */
			Transaction transaction = (Transaction)transactions.get(currentTransaction);
			/* Reset the html copy for the next transaction */
			String transactionCopy = transactionHtml;
			
			/* Set the transaction data */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "TransactionNumber", "" + transaction.transaction);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "InvoiceNumber", "" + transaction.invoice);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "DateInvoiced", format.format(transaction.dateInvoiced));
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Till", transaction.till);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Sequence", "" + transaction.sequence);

			/* Set any optional customer info */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "CustomerCompanyName", transaction.companyName);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "CustomerCode", transaction.customerCode);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "FirstName", transaction.first);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "MiddleName", transaction.middle);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "LastName", transaction.last);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "ContactName", transaction.contact);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Address1", transaction.address1);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Address2", transaction.address2);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Address3", transaction.address3);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Phone", transaction.phone);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Fax", transaction.fax);
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Email", transaction.email);
			
			/* Create the list of LineItems's for this transaction */
			int lineItemCount = transaction.lineItems.size();
			// lineItems, tendering and taxes are read without null checks, so each transaction
			// must carry all three lists, possibly empty.
			StringBuilder listHtml = new StringBuilder();
	
			/* Initialize the transaction total */
			double transactionTaxableTotal = 0.0;
			double transactionNontaxableTotal = 0.0;
			
			/* Initialize the vat totals */
			double vat1Accumulation = 0.0;
			double vat2Accumulation = 0.0;
			double vatGrossAccumulation = 0.0;
			double vatAccumulation = 0.0;
			
			for(int currentLineItem = 0; currentLineItem < lineItemCount; currentLineItem++)
				{
				/* Get the LineItem */
				LineItem lineItem = (LineItem)transaction.lineItems.get(currentLineItem);
				/* Set the line item data */
				String lineCopy = Utility.replaceDataTag(lineItemHtml, "ItemCode", lineItem.itemId);
				lineCopy = Utility.replaceDataTag(lineCopy, "ItemDescription", lineItem.itemDescription);

				// serialNumber must be non-null. A non-empty one is shown after an em space with
				// the localized serial label.
				if(lineItem.serialNumber.isEmpty())
					lineCopy = Utility.replaceDataTag(lineCopy, "SerialNumber", "");
				else
				{
					lineCopy = Utility.replaceDataTag(lineCopy, "SerialNumber", "&emsp;(" + core.getLiteral("Serial #") + ": " + lineItem.serialNumber + ")");
				}
				
				lineCopy = Utility.replaceDataTag(lineCopy, "Price", prcFormat.format(lineItem.price));
				lineCopy = Utility.replaceDataTag(lineCopy, "Quantity", qtyFormat.format(lineItem.quantity));
				lineCopy = Utility.replaceDataTag(lineCopy, "Extention", moneyFormat.format(lineItem.total));
				lineCopy = Utility.replaceDataTag(lineCopy, "List", prcFormat.format(lineItem.list));
				lineCopy = Utility.replaceDataTag(lineCopy, "OriginalPice", prcFormat.format(lineItem.originalPrice));
				lineCopy = Utility.replaceDataTag(lineCopy, "Cost", prcFormat.format(lineItem.cost));
				lineCopy = Utility.replaceDataTag(lineCopy, "Taxable", lineItem.taxable ? taxableText : nontaxableText);
				lineCopy = Utility.replaceDataTag(lineCopy, "User", lineItem.userId);
				lineCopy = Utility.replaceDataTag(lineCopy, "ItemType", lineItem.itemType);
				
				// VAT
				lineCopy = Utility.replaceDataTag(lineCopy, "VatTax1", moneyFormat.format(lineItem.vatTax1));
				lineCopy = Utility.replaceDataTag(lineCopy, "VatTax2", moneyFormat.format(lineItem.vatTax2));
				lineCopy = Utility.replaceDataTag(lineCopy, "VatGross", moneyFormat.format(lineItem.vatGross));
				// Per-unit VAT-inclusive price, e.g. vatGross 12.00 over quantity 3 gives 4.00. A
				// zero quantity yields infinity or NaN rather than an exception.
				lineCopy = Utility.replaceDataTag(lineCopy, "PriceVatIncluded", lineItem.quantity != 0 ? moneyFormat.format(lineItem.vatGross / lineItem.quantity) : "");
				
				lineCopy = Utility.replaceDataTag(lineCopy, "TaxCode", lineItem.taxCode);
				lineCopy = Utility.replaceDataTag(lineCopy, "SerialNumber", lineItem.serialNumber);
				lineCopy = Utility.replaceDataTag(lineCopy, "CarryOut", lineItem.carryOut ? "Carry Out" : "");
				lineCopy = Utility.replaceDataTag(lineCopy, "CompReason", lineItem.compReason);
				lineCopy = Utility.replaceDataTag(lineCopy, "CompAmount", moneyFormat.format(lineItem.compAmount));
				/* Determine the text color for this item */
				String prcColor;
				String qtyColor;
	
				// Precedence: a changed price below the original is a discount and one above it is
				// an increase. Only otherwise does a quantity below -0.001 count as negative.
				// changedPrice must be non-null.
				if (lineItem.originalPrice > lineItem.price && lineItem.changedPrice.trim().length() > 0)
					{
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "discountColor");
					prcColor = discountedPriceColor;
					qtyColor = normalPriceColor;
					}
				else if (lineItem.originalPrice < lineItem.price && lineItem.changedPrice.trim().length() > 0)
					{
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "increaseColor");
					prcColor = increasePriceColor;
					qtyColor = normalPriceColor;
					}
				else if (lineItem.quantity < -.001)
					{
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "negativeColor");
					qtyColor = negativeQuantityColor;
					prcColor = qtyColor;
					}
				else
					{
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "positiveColor");
					qtyColor = normalPriceColor;
					prcColor = qtyColor;
					}
				// Quantity keeps the normal colour except on negative-quantity lines. The
				// extension always follows the price colour.
				lineCopy = Utility.replaceDataTag(lineCopy, "QuantityColor", qtyColor);
				lineCopy = Utility.replaceDataTag(lineCopy, "PriceColor", prcColor);
				lineCopy = Utility.replaceDataTag(lineCopy, "ExtentionColor", prcColor);
	
				/* Fill any remaining xml extention color tag */ 
				if (prcColor.equals(normalPriceColor))
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "positiveColor");
				else
					lineCopy = Utility.replaceDataTag(lineCopy, "XmlExtentionColor", "negativeColor");
				
				/* If a list item is taxable accumulate and prepare for tax tendering */
				if (lineItem.taxable)
					transactionTaxableTotal += lineItem.total;
				else
					transactionNontaxableTotal += lineItem.total;			
				
				//if tax1 or tax2 or vatgross not empty, we have vat
				vat1Accumulation += lineItem.vatTax1;
				// VAT sums run for every line, whether or not it is marked taxable.
				vat2Accumulation += lineItem.vatTax2;
				// Example for vatAccumulation below: vatGross 12.00 with total 10.00 adds 2.00.
				// With vatGross within 0.0001 of zero, vatTax1 0.50 plus vatTax2 0.30 add 0.80
				// instead.
				vatGrossAccumulation += lineItem.vatGross;	
				
				//vat total is either gross value - net, or summary of tax1+tax2
				if(lineItem.vatGross >= -0.0001 && lineItem.vatGross <= 0.0001)
					vatAccumulation += lineItem.vatTax1 + lineItem.vatTax2;
				else
					vatAccumulation += lineItem.vatGross - lineItem.total;
				
				/* Store it in the list */
				listHtml.append(lineCopy);
				}

			/* Add the line items */
			transactionCopy = Utility.replaceBlock(transactionCopy, "LineItemsBlock", listHtml.toString());
	
			/* Get the tenderings */
			int tenderCount = transaction.tendering.size();
			StringBuilder tenderList = new StringBuilder();
	
			/* All */
			for(int currentTender = 0; currentTender < tenderCount; currentTender++)
				{
				/* Get the tender */
				Tender tender = (Tender)transaction.tendering.get(currentTender);
				String tenderCopy = Utility.replaceDataTag(tenderingHtml, "TenderCode", tender.code);
				tenderCopy = Utility.replaceDataTag(tenderCopy, "TenderDescription", tender.description);
				tenderCopy = Utility.replaceDataTag(tenderCopy, "TenderAmount", moneyFormat.format(tender.amount));
				tenderCopy = Utility.replaceDataTag(tenderCopy, "TenderApproval", tender.approval);
				tenderCopy = Utility.replaceDataTag(tenderCopy, "TenderReference", tender.reference);
				tenderList.append(tenderCopy);
				}
			/* Add the tender group */
			transactionCopy = Utility.replaceBlock(transactionCopy, "TenderingBlock", tenderList.toString());
	
			/* Create the list of Taxes's for this transaction */
			int TaxesSize = transaction.taxes.size();
			StringBuilder taxesList = new StringBuilder();
			// Reset per transaction. It holds authority taxes and, after the loop, this
			// transaction's VAT.
			double taxAccumulation = 0.0;

			/* Process the Taxes */
			for(int currentTax = 0; currentTax < TaxesSize; currentTax++)
				{
				/* Get the tax */
				Taxes tax = (Taxes)transaction.taxes.get(currentTax);
				String taxesCopy = Utility.replaceDataTag(taxesHtml, "TaxAuthorityCode", tax.authority);
				taxesCopy = Utility.replaceDataTag(taxesCopy, "TaxAmount", moneyFormat.format(tax.amount));
				taxAccumulation += tax.amount;
				
				/* Store it in the list */
				taxesList.append(taxesCopy);
				}
			
			/* Accumulate for based on type */
			reportTaxableTotal += transactionTaxableTotal;
			// Report totals sum the computed line totals, not the stored transaction totals.
			reportNontaxableTotal += transactionNontaxableTotal;
			// VAT is folded into the tax figure, so TaxTotal, TransactionTotal and the report tax
			// total all include it. Example: taxable 10.00, nontaxable 5.00, authority taxes 0.80
			// and VAT 2.00 give a tax total of 2.80 and a transaction total of 17.80.
			taxAccumulation += vatAccumulation;
			reportTaxTotal += taxAccumulation;

			/* Add the taxes */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "TaxesBlock", taxesList.toString());
			
			/* Set the taxable total */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "TaxableTotal", moneyFormat.format(transactionTaxableTotal));
			/* Set the nontaxable total */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "NontaxableTotal", moneyFormat.format(transactionNontaxableTotal));
			/* Set the VAT Taxes */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Vat1Total", moneyFormat.format(vat1Accumulation));			
			transactionCopy = Utility.replaceDataTag(transactionCopy, "Vat2Total", moneyFormat.format(vat2Accumulation));	
			transactionCopy = Utility.replaceDataTag(transactionCopy, "VatGrossTotal", moneyFormat.format(vatGrossAccumulation));	

			/* Set the tax total */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "TaxTotal", moneyFormat.format(taxAccumulation));
			/* Set the grand total */
			transactionCopy = Utility.replaceDataTag(transactionCopy, "TransactionTotal", moneyFormat.format(transactionTaxableTotal + transactionNontaxableTotal + taxAccumulation));
			/* Set the tax totals color */
			transactionCopy =  Utility.replaceDataTag(transactionCopy, "TransactionColor", transaction.total < -0.0001 ? negativeQuantityColor : normalPriceColor);

			/* Send the transaction */
			if (!export)
				core.getWebServer().sendHtmlResponse(socket, transactionCopy, false, false);
			else
				core.getWebServer().writeFileAppend(reportFileName, transactionCopy);
			}

		/* Set all the report tax/nontx/total data */
		/* Set the report taxable total */
		reportFooterHtml = Utility.replaceDataTag(reportFooterHtml, "ReportTaxableTotal", moneyFormat.format(reportTaxableTotal));
		/* Set the report nontaxable total */
		reportFooterHtml = Utility.replaceDataTag(reportFooterHtml, "ReportNontaxableTotal", moneyFormat.format(reportNontaxableTotal));
		/* Set the report tax total */
		reportFooterHtml = Utility.replaceDataTag(reportFooterHtml, "ReportTaxTotal", moneyFormat.format(reportTaxTotal));
		/* Set the report grand total */
		reportFooterHtml = Utility.replaceDataTag(reportFooterHtml, "ReportTotal", moneyFormat.format(reportTaxableTotal + reportNontaxableTotal + reportTaxTotal));
		
		/* Set all errors here */
		reportFooterHtml = Utility.replaceDataTag(reportFooterHtml, "Errors", "");

		/* Send it */
		if (!export)
			core.getWebServer().sendHtmlResponse(socket, reportFooterHtml, false, true);
		else
			core.getWebServer().writeFileAppend(reportFileName, reportFooterHtml);
		
		/* Done */
		return(true);
		}
	}
