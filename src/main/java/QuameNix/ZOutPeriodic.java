/*
 * Builds a periodic report file from an HTML or XML template by filling named data tags and blocks
 * through Utility. Callers run initialize, then setByDates, then loadData, then getReportHtml,
 * because each step reads fields the one before it set. getReportHtml walks the transactions in
 * sequence order and groups them into one ReportLine per till. The line holds tender totals,
 * per-tax-code VAT totals and, for country IL, totals for order-type tenders. When the sequence
 * changes, addLinesToList moves the finished lines into reportLines. Each line is written after
 * the header, then the lines are merged into summaryLine, which is written before the footer.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;
import MilaRa.WebServerBase;

import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ZOutPeriodic implements ReportObject
{
	ServerCore 					core 						= null;
	Socket						socket 						= null;
	ReceiptPrintSetup 			companyInfo 				= null;
	/**
	 * Filled by getReportHtml from core.getTillsList(); its order is the order in which
	 * addLinesToList moves till lines into reportLines.
	 */
	Vector 						tills 						= null;
	boolean 					byReset 					= false;
	Timestamp 					fromDate 					= null;
	Timestamp 					thruDate 					= null;
	Reset	 					reset 						= null;
	static final String 		template 					= "z_out_periodic";
	String 						html 						= "";
	/**
	 * When true, the export template and an .xml file are used, and every tender column is written
	 * even at zero so that rows line up with the header; when false, zero tenders are dropped and
	 * each row carries its own tender name.
	 */
	boolean 					export 						= true;
	String 						reportFileName 				= "";	
	boolean 					hasCompReasons 				= false;
	boolean 					showGraphs 					= false;
	SimpleDateFormat 			dateFormat 					= null;
	SimpleDateFormat 			timeFormat 					= null;
	private String 				countryCode 				= null;
	/**
	 * Always two decimals with a leading minus for negatives: 1234.5 prints as "1234.50" and -3 as
	 * "-3.00".
	 */
	DecimalFormat 				priceFormat 				= new DecimalFormat("#####0.00;-#####0.00");
	String [] 					weekDays 					= {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	/**
	 * Set by getReportHtml from the template and reused by writeDayLines for every till line.
	 */
	String 						reportLineBlock 			= null;
	String 						tenderDataBlock 			= null;
	/**
	 * Running totals over all written lines, built by calculateSummary and printed by
	 * writeSummaryLine.
	 */
	ReportLine 					summaryLine 				= null;
	/**
	 * Lines whose reset was found, sorted by end date before writing.
	 */
	ArrayList<ReportLine>		reportLines 				= null;
	Till 						till 						= null;
	WebServerBase 				webServer 					= null;
	int 						noSaleCount 				= 0;
	Vector 						transactions 				= null;
	/**
	 * Built in loadData from the configured tender codes, plus a "cct" entry and a tips entry;
	 * ReportLine preloads a TenderTotal for each code, and the report walks it from last to first
	 * to set column order.
	 */
	POSDataContainer 			tenderCodesList 			= null;
	/**
	 * Orders transactions by ascending sequence so that all transactions of one sequence are
	 * adjacent, which the change detection in getReportHtml relies on.
	 */
	Comparator<Transaction> 	compareBySequence			= new Comparator<Transaction>()
	{
		public int compare(Transaction o1, Transaction o2)
		{
			if (o1.sequence > o2.sequence)
				return 1;
			if (o1.sequence < o2.sequence)
				return -1;				
			return 0;
		} 
	};
	
	/**
	 * Sorts report lines by end date with the latest first: returns 1 when the first date is
	 * earlier.
	 */
	Comparator<ReportLine> compareReportLineByDate = new Comparator<ReportLine>()
	{
		public int compare(ReportLine o1, ReportLine o2)
		{
			// A failure such as a line with no end date is printed and the pair is treated as
			// equal, so sorting goes on.
			try
			{
				long date1 = o1.endDate.getTime();
				long date2 = o2.endDate.getTime();
				if (date1 < date2)
					return 1;
				if (date1 > date2)
					return -1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return 0;
		} 
	};

	
	/**
	 * Leaves every field unset; initialize must run before any other call.
	 */
	public ZOutPeriodic(){}

	
	/**
	 * Takes the web server and country code from core once; later steps read them from these
	 * fields.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		this.core 		= core;
		this.socket 	= socket;
		this.export 	= export;
		webServer 		= core.getWebServer();
		countryCode 	= core.getCountry();
	}

	/**
	 * Both dates are formatted in the report header, so both must be non-null before
	 * getReportHtml.
	 */
	@Override
	public void setByDates(Timestamp fromDate, Timestamp thruDate)
	{
		this.fromDate = fromDate;
		this.thruDate = thruDate;
	}
	
	public void setByReset(Reset reset)
	{		
	}

	/**
	 * Must run after initialize and setByDates, since it reads webServer, fromDate and thruDate.
	 */
	public void loadData()
	{	    
		TransactionReportOptions trOptions = new TransactionReportOptions();
   		trOptions.fromDate			= fromDate;
	    trOptions.thruDate			= thruDate;
	    trOptions.reset 			= reset;
   		transactions 				= core.getTransactionData(trOptions);
   		// Sorting in place puts transactions of one sequence next to each other, in the order
   		// getReportHtml expects.
   		Collections.sort(transactions, compareBySequence);
   		companyInfo 				= core.getReceiptPrintSetup();
	    // The web server's date-time pattern is used for the run date, range dates and line
	    // start/end dates.
	    dateFormat  				= new SimpleDateFormat(webServer.getDateTimeFormat());
	    timeFormat 				 	= new SimpleDateFormat("HH:mm");
	    
	    // Export reads the .tml template and writes .xml; otherwise it reads .tmpl and writes
	    // .html, both named after template under the report path.
	    if (export)
	    {
	    	html = webServer.getTemplateHtml(template + ".tml");
	    	reportFileName = webServer.getReportPath() + template +  ".xml";
	    }
	    else
	    {
	    	html = webServer.getTemplateHtml(template + ".tmpl");
	    	reportFileName = webServer.getReportPath() + template + ".html";
	    }
	    
	    tenderCodesList = new POSDataContainer();
	    tenderCodesList.addAll(core.getTenderCodesList());
	    // Adds a column under the code "cct" that getReportHtml fills with the sum of type "D"
	    // tenders instead of a tender-code total.
	    tenderCodesList.add(new TenderCode("cct", core.getLiteral("Credit Card Total"), "","","", false, 0.0,"","","",""));
	    // Adds a column under the core's tips tender code, so tip tenders get a TenderTotal slot
	    // like other codes.
	    tenderCodesList.add(new TenderCode(core.getTipsTenderCode(), core.getLiteral("Tip"),"","","",false, 0.0 ,"","","",""));
	}

	
	
	/**
	 * Returns true only if at least one transaction had a non-zero sequence; the header is written
	 * either way, but lines, summary and footer are written only in the true case.
	 */
	public boolean getReportHtml()
	{
		// A null result from loadData is replaced by an empty vector, so the method can still
		// write a header and return false.
		if (transactions == null)
			transactions = new Vector<Transaction>();
		// The run time is taken at the moment of the call, not from the data.
		String dateRun = dateFormat.format(new Timestamp(System.currentTimeMillis()));
		String startDate = dateFormat.format(fromDate);
		String thruDateFrmtd = dateFormat.format(thruDate);
		// Each block is pulled out of the template once here; the later replacements work on these
		// copies and leave html itself as it is.
		String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
		String footerBlock = Utility.getDataBlockContents("FooterBlock", html);
		headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", dateRun);
		headerBlock = Utility.replaceDataTag(headerBlock, "StartDate", startDate);
		headerBlock = Utility.replaceDataTag(headerBlock, "EndDate", thruDateFrmtd);		
		headerBlock = Utility.replaceDataTag(headerBlock, "From", core.getLiteral("From"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Through", core.getLiteral("Through"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Company Name", core.getLiteral("Company Name"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Start Time", core.getLiteral("Start Time"));
		headerBlock = Utility.replaceDataTag(headerBlock, "End Time", core.getLiteral("End Time"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Sequence", core.getLiteral("Sequence"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Till", core.getLiteral("Till"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Subtotal", core.getLiteral("Subtotal"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Vat Tax", core.getLiteral("Vat Tax"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Check Count", core.getLiteral("Check Count"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Avg Check Amount", core.getLiteral("Avg Check Amount"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Total", core.getLiteral("Total"));
		
		// The tender-name block is read from the header after its literal tags are replaced, and
		// is later repeated once per tender code.
		String tenderNameBlock = Utility.getDataBlockContents("TenderNameBlock", headerBlock);
		String reportBlock = Utility.getDataBlockContents("ReportBlock", html);
		
		// The line block sits inside the report block, and the tender data block inside the line
		// block; the nested blocks are kept in fields for writeDayLines.
		reportLineBlock = Utility.getDataBlockContents("ReportLine", reportBlock);
		tenderDataBlock = Utility.getDataBlockContents("TenderDataBlock", reportLineBlock);
		String summaryBlock = Utility.getDataBlockContents("SummaryBlock", html);
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Total", core.getLiteral("Total"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Avg Check Amount", core.getLiteral("Avg Check Amount"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Check Count", core.getLiteral("Check Count"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Subtotal", core.getLiteral("Subtotal"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Vat Tax", core.getLiteral("Vat Tax"));
		
		// Without company info, every company tag is replaced with an empty string so that no raw
		// tag is left in the output.
		if (companyInfo != null)
		{
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);
		}
		else
		{
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName","");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
		}
		StringBuilder sb = new StringBuilder();
		// The list is walked from the last entry down to index 0. Tender names go in
		// the header only when exporting, so exported rows hold bare amounts in the header's
		// column order.
		for (int ii = tenderCodesList.size() - 1; ii >= 0; ii--)
			if (export)
				sb.append(Utility.replaceDataTag(tenderNameBlock, "TenderName", ((TenderCode)tenderCodesList.get(ii)).description));
		// The same tender-name text fills both the header and the summary, so the summary's
		// columns follow the header's order.
		headerBlock = Utility.replaceBlock(headerBlock, "TenderNameBlock", sb.toString());
		summaryBlock = Utility.replaceBlock(summaryBlock, "TenderNameBlock", sb.toString());
		
		// Writing without append replaces any file left by an earlier run; every later write
		// appends.
		webServer.writeFileNoAppend(reportFileName, headerBlock);
		tills = core.getTillsList();
		int count1 = transactions.size();

		// Built with new ReportLine() after loadData, so it already has a TenderTotal for every
		// code in tenderCodesList.
		summaryLine = new ReportLine();
		summaryLine.vatTaxes = new Hashtable<String, VatSummary>();
		double vatTaxPercentage=0.0;
		// Holds the open line for each till name in the current sequence; addLinesToList removes
		// lines once they are moved to reportLines.
		Map<String, ReportLine> orderedLines = new HashMap<String, ReportLine>();
		reportLines = new ArrayList<ReportLine>();
		POSDataContainer vatRecordsList = core.getVatRecords();
		// For IL, the rate of the VAT record whose code matches the literal is kept; if several
		// match, the last one wins.
		if (countryCode.equalsIgnoreCase("IL"))
		{
			int size = vatRecordsList.size();
			for (int i = 0; i < size; ++i)
			{
				ValueAddedTax vat = (ValueAddedTax)vatRecordsList.get(i);
				if (vat.code.equals("מעמ"))
					vatTaxPercentage = vat.rate;
			}
		}
		// line keeps the line of the previous transaction, so that when the sequence changes the
		// "cct" total can be written to it.
		ReportLine line = null;
		boolean doSummary = false;
		double debitCashAmount = 0.0;
		boolean canDoSummary = false;
		// canDoSummary makes the first counted transaction set currSeq, so the first pass never
		// counts as a sequence change.
		int currSeq = 0;
		for (int ii = 0; ii < count1; ++ii)
		{
			Transaction transaction 			= (Transaction)transactions.get(ii);
			int sequence = 					transaction.sequence;
			// Transactions with sequence 0 are skipped, adding nothing to any line, count or
			// total.
			if (sequence == 0)
				continue;
			if (!canDoSummary)
			{
				canDoSummary 				= true; 
				currSeq 					= sequence;
			}
			// On a change, the type "D" sum collected since the last change goes into the "cct"
			// column of the previous transaction's line, and lines whose reset is found are moved
			// out.
			if (currSeq != sequence)
			{
				TenderTotal ct = (TenderTotal)line.tenderTotals.get("cct");
				ct.total = debitCashAmount;
				line.tenderTotals.put("cct", ct);
				debitCashAmount = 0.0;
				addLinesToList(orderedLines);
			}
			// A till seen for the first time in the open set gets a new line; later transactions
			// of the same till add into it.
			line 							= orderedLines.get(transaction.till);
			if (line == null)
			{
				line 						= new ReportLine();
				orderedLines.put(transaction.till, line);
			}
			// subtotal adds the transaction total and checkCount adds one per transaction, which
			// gives the average check amount later, e.g. 3 checks totalling 45.00 average 15.00.
			line.subtotal 					+= transaction.total;
			line.checkCount  				+= 1;
			line.till 						= transaction.till;
			line.sequence 					= sequence;
			// Lines are created without a VAT table, so one is made the first time a line takes a
			// transaction.
			if (line.vatTaxes == null)
				line.vatTaxes = new Hashtable<String, VatSummary>();			
			
			int count2 						= transaction.tendering.size();
			int lineItemsCount 				= transaction.lineItems.size();
			Hashtable<String, OrdersSummary> orders = new Hashtable<String, OrdersSummary>();
			boolean tipFound = false;
			for (int jj = 0; jj < count2; ++jj)
			{
				Tender tender 				= (Tender)transaction.tendering.get(jj);
				// Tenders with status "V" are left out of all totals.
				if (!tender.status.equalsIgnoreCase("V"))
				{
					// The tender code must be in tenderCodesList; otherwise the lookup finds no
					// TenderTotal to add to.
					TenderTotal tenderTotal = (TenderTotal)line.tenderTotals.get(tender.code);
					tenderTotal.total 		+= tender.amount;
					// Type "D" amounts are summed across transactions until the next sequence
					// change, not per till.
					if (tender.type.equalsIgnoreCase("D"))
						debitCashAmount 	+= tender.amount;
					if (countryCode.equalsIgnoreCase("IL") && tender.status.equalsIgnoreCase("T"))
					{
						boolean isOnlyCash = true;
						for (int k = 0; k < count2; ++k)
						{
							Tender t = (Tender)transaction.tendering.get(k);
							if (!t.status.equalsIgnoreCase("T") && t.type.equalsIgnoreCase("P"))
							{
								isOnlyCash = false;
								break;
							}
						}
						double change = tender.amount;
						if (isOnlyCash)
							change = tender.amount;
					}
					// Types H, U, T and W are grouped per tender code in the local orders table of
					// this transaction.
					if (tender.type.equalsIgnoreCase("H") || tender.type.equalsIgnoreCase("U") || tender.type.equalsIgnoreCase("T") || tender.type.equalsIgnoreCase("W"))
					{
						OrdersSummary os = (OrdersSummary)line.orders.get(tender.code);
						if (os == null)
							os = new OrdersSummary();
						double tips = 0.0;
						boolean tipAlone = false;
						// Tips are looked for only when the transaction has more than one tender
						// and no earlier order tender has taken them; if several tenders have
						// status "T", the last one's absolute amount is used.
						if (count2 > 1 && !tipFound)
						{
							for (int k = 0; k < count2; ++k)
							{
								Tender tender0 = (Tender)transaction.tendering.get(k);
								if (tender0.status.equals("T"))
									tips = Math.abs(tender0.amount);
							}
							// tipAlone is set when some non-order tender is larger than the tip;
							// in that case the tip is not credited to the order tender.
							if (tips > 0.0)
							{
								tipAlone = false;
								for (int k = 0; k < count2; ++k)
								{
									Tender tender0 = (Tender)transaction.tendering.get(k);
									if (!tender0.type.equals("U") && !tender0.type.equals("T") && !tender0.type.equals("W") && !tender0.type.equalsIgnoreCase("H"))
										if (tender0.amount > tips)
											tipAlone = true;
								}
							}
						}
						double iTotal = tender.amount;
						OrdersSummary osk = orders.get(tender.code);
						if (osk == null)
							osk = new OrdersSummary();
						// Example: one order tender of 60 and a status "T" tender of 5, with no
						// other tender above 5, gives this order 5 in tips and 60 in total.
						if (tips > 0.0 && !tipAlone && !tipFound)
						{
							osk.tips += tips;
						}
						osk.total += iTotal;
						osk.description = tender.description;
						orders.put(tender.code, osk);
						// Once a tip is found, later order tenders in the same transaction neither
						// look for it nor take it again.
						if (tips > 0.0)
							tipFound = true;
					}
				}
			}
			// For IL, the sum of vatGross over non-voided items is the base for each order
			// tender's share.
			double vatGrossCombined = 0.0;
			currSeq = sequence;
			if (countryCode.equals("IL"))
			{
				for (int i = 0; i < lineItemsCount; ++i)
				{
					LineItem lineItem0 				= (LineItem)transaction.lineItems.get(i);
					if (!lineItem0.status.equalsIgnoreCase("V"))
						vatGrossCombined += lineItem0.vatGross;
				}
			}
			double vatTax = 0.0;
			boolean tipsDeducted = false;
			// Builds the VAT summary per tax code and the line's vatTax from non-voided items.
			for (int ll = 0; ll < lineItemsCount; ++ll)
			{
				LineItem sourceLineItem 				= (LineItem)transaction.lineItems.get(ll);
				if (!sourceLineItem.status.equalsIgnoreCase("V"))
				{
					// targetLineItem is the same object as sourceLineItem, so the IL changes below
					// alter the transaction's own line item and every later read of it.
					LineItem targetLineItem = sourceLineItem;
					if (countryCode.equals("IL"))
					{
						// spread the item over the order tenders by their share of the gross amount
						double tipsCollected = 0.0;
						double totalCollected = 0.0;
						double vatCollected = 0.0;
						for (Enumeration<String> e = orders.keys(); e.hasMoreElements();)
						{					
							String tenderCode = e.nextElement();
							OrdersSummary osk = orders.get(tenderCode);
							// Tips come off each order total only while handling the first item,
							// because tipsDeducted is set after that pass.
							if (osk.tips > 0.0 && !tipsDeducted)
								osk.total -= osk.tips;
							// Example: an order total of 60 with a combined gross of 100 gives a
							// share of 0.6, so an item of total 50 and VAT 8.5 gives the order 30
							// and 5.1.
							double p = osk.total / vatGrossCombined;
							double subTotal = sourceLineItem.total * p;
		            		double vatTax2 = sourceLineItem.vatTax1 * p;	
		            		osk.subTotal += subTotal;
		            		osk.vatAmount += vatTax2;
		            		tipsCollected += subTotal;
		            		vatCollected += vatTax2;
		            		totalCollected += subTotal + vatTax2;
		            		orders.put(tenderCode, osk);
						}
						// After the split, the item keeps only the part not taken by order
						// tenders; in the example above, total falls to 20, VAT to 3.4 and
						// vatGross by 35.1.
						tipsDeducted = true;
						targetLineItem.total -= tipsCollected;
						targetLineItem.vatTax1 -= vatCollected;
						
						targetLineItem.vatGross -= totalCollected;
					}
					
					
            		// VAT is grouped by the item's tax code, with the net computed as gross minus
            		// tax: a gross of 117 with 17 tax adds 100 to subTotal.
            		VatSummary vs = (VatSummary)line.vatTaxes.get(targetLineItem.taxCode);
            		if (vs == null)
            			vs = new VatSummary();
            		vs.vatCode 				= targetLineItem.taxCode;
            		vs.vatAmount 			+=targetLineItem.vatTax1;
            		vs.total 				+= targetLineItem.vatGross;
			        vs.subTotal 			+= targetLineItem.vatGross - targetLineItem.vatTax1;
			        if (vatRecordsList != null)
			        {
				        // The description is found by indexOf with a probe record built from the
				        // tax code; if none is found the summary keeps its empty description.
				        int k = vatRecordsList.indexOf(new ValueAddedTax(0, targetLineItem.taxCode, "", 0.0, 0.0, false));
				        if (k >= 0)
				        {
				        	ValueAddedTax vat = (ValueAddedTax)vatRecordsList.get(k);
				        	if (vat != null)
				        		vs.vatDescription = vat.description;
				        }
			        }
			        line.vatTaxes.put(targetLineItem.taxCode, vs);
			        
			        double vat1 = sourceLineItem.vatTax1;
			        double vat2 = sourceLineItem.vatTax2;
			        double vat0 = sourceLineItem.vatGross;
			        // A gross beyond ±0.0001 counts as set, and its tax is gross minus total;
			        // otherwise the two stored tax fields are added together.
			        if (sourceLineItem.vatGross < -0.0001 || sourceLineItem.vatGross > 0.0001)
			        	vatTax += sourceLineItem.vatGross - sourceLineItem.total;
			        else
			        	vatTax += sourceLineItem.vatTax1 + sourceLineItem.vatTax2;
				}
			}
			// For IL, this transaction's order totals are added both to the line's overall order
			// summary and to its per-tender-code entries.
			if (countryCode.equals("IL"))
			{		
        		OrdersSummary osk3 = null;
				for (Enumeration<String> e = orders.keys(); e.hasMoreElements();)
				{					
					String tenderCode = e.nextElement();
					OrdersSummary osk = orders.get(tenderCode);
					line.orderSummary.tips += osk.tips;
					line.orderSummary.subTotal += osk.subTotal;
					line.orderSummary.vatAmount += osk.vatAmount;
					line.orderSummary.total += osk.total;
					osk3 = (OrdersSummary)line.orders.get(tenderCode);
					if (osk3 == null)
						osk3 = new OrdersSummary();
					osk3.description = osk.description;
            		osk3.subTotal 	+= osk.subTotal;
            		osk3.vatAmount 	+= osk.vatAmount;
            		osk3.total 		+= osk.total;
            		osk3.tips	+= osk.tips;
            		line.orders.put(tenderCode, osk3);
				}
			}
			
			
			// vatTax is summed per transaction and added to the line here.
			line.vatTax += vatTax;
			doSummary = true;
		}
		// The last open set never meets a sequence change inside the loop, so its "cct" total and
		// move to reportLines are done here.
		if (doSummary)
		{
			TenderTotal ct = (TenderTotal)line.tenderTotals.get("cct");
			ct.total = debitCashAmount;
			line.tenderTotals.put("cct", ct);
			debitCashAmount = 0.0;
			addLinesToList(orderedLines);
			// Lines are sorted latest end date first before writing, so the file order does not
			// follow till or sequence order.
			Collections.sort(reportLines, compareReportLineByDate);
			for (int i = 0; i < reportLines.size(); ++i)
			{
				ReportLine rl 				= reportLines.get(i);
				writeDayLines(rl, reportLineBlock);
				calculateSummary(rl);
			}
			writeSummaryLine(summaryLine, summaryBlock);
			webServer.writeFileAppend(reportFileName, footerBlock);
			return true;
		}
		return false;
	}
	
		
	
	/**
	 * Adds one written line into summaryLine: check count, subtotal, non-zero tender totals, VAT
	 * by tax code, and order totals keyed by description rather than tender code.
	 */
	private void calculateSummary(ReportLine rl)
	{
		summaryLine.checkCount 						+= rl.checkCount;
		summaryLine.subtotal 						+= rl.subtotal;
		for (int ii = tenderCodesList.size() - 1; ii >= 0; ii--)
		{
			String tenderCode 						= ((TenderCode)tenderCodesList.get(ii)).code;
			TenderTotal t 							= (TenderTotal)rl.tenderTotals.get(tenderCode);
			TenderTotal t1 							= (TenderTotal)summaryLine.tenderTotals.get(tenderCode);
			// Zero tender totals are skipped; summaryLine was built with an entry for every code,
			// so the null branch only runs for a code missing from it.
			if (t.total != 0.0)
			{
				if (t1 == null)
				{
					t1 								= new TenderTotal(t.description);
					summaryLine.tenderTotals.put(tenderCode, t1);
				}
				t1.total 							+= t.total;
			}
		}
		
		// A copy of the values is taken, so the loop walks a fixed list of the line's VAT groups.
		ArrayList<VatSummary> vatTaxes 				= new ArrayList<VatSummary>(rl.vatTaxes.values());
		int count 									= vatTaxes.size();
		for (int k = 0; k < count; ++k)
		{
			VatSummary vs 				= vatTaxes.get(k);
			VatSummary vs1 				= (VatSummary)summaryLine.vatTaxes.get(vs.vatCode);
			if (vs1 == null)
			{
				vs1 					= new VatSummary();
				vs1.vatDescription 		= vs.vatDescription;
				vs1.vatCode 			= vs.vatCode;
				summaryLine.vatTaxes.put(vs.vatCode, vs1);
			}
			// Both branches add subTotal, vatAmount and total the same way.
			if (vs.vatCode.equals("מעמ"))
			{
				vs1.subTotal 			+= vs.subTotal;
				vs1.vatAmount 			+= vs.vatAmount;
				vs1.total 				+= vs.total;
			}
			else
			{
				vs1.subTotal 			+= vs.subTotal;
				vs1.vatAmount 			+= vs.vatAmount;
				vs1.total 				+= vs.total;				
			}
		} // for
		
		ArrayList<OrdersSummary>orders 				= new ArrayList<OrdersSummary>(rl.orders.values());
		count 										= orders.size();
		for (int k = 0; k < count; ++k)
		{
			OrdersSummary os = orders.get(k);
			// Order tender codes that share a description are merged into one summary entry.
			OrdersSummary os1 = (OrdersSummary)summaryLine.orders.get(os.description);
			if (os1 == null)
			{
				os1 = new OrdersSummary();
				os1.description = os.description;
				summaryLine.orders.put(os1.description, os1);
			}
			os1.subTotal 	+= os.subTotal;
			os1.vatAmount 	+= os.vatAmount;
			os1.total 		+= os.total;
			os1.tips 		+= os.tips;
		}
	}
	
	
	/**
	 * Valid only after loadData has chosen the path from the export flag.
	 */
	public String getReportFileName() 
	{
		return this.reportFileName;
	}
	
	
	/**
	 * Moves each till's open line to reportLines once core returns a reset with a non-zero
	 * sequence for that till and sequence; lines with no such reset stay in the map and keep
	 * adding later transactions.
	 */
	private void addLinesToList(Map<String, ReportLine> orderedLines)
	{
		for (int ii = 0; ii < tills.size(); ++ii)
		{
			Till t 							= (Till)tills.get(ii);
			ReportLine rl 					= orderedLines.get(t.name);
			if (rl == null)
				continue;
			// The reset supplies the start and end times that are printed and used for sorting.
			Reset r							= core.getReset(rl.till, rl.sequence);
			if (r.sequence != 0)
			{
				rl.startDate 				= r.start;
				rl.endDate 					= r.end;
				reportLines.add(rl);
				orderedLines.remove(t.name);
			}
		}
	}
	
	
	/**
	 * Fills one copy of the line block for a ReportLine and appends it to the report file.
	 */
	private void writeDayLines(ReportLine rl, String reportLineBlock) 
	{
		double totalAmount 							= 0.0;
		String reportLine 							= Utility.replaceDataTag(reportLineBlock, "Till", rl.till);
		double subTotalAmount 						= 0.0;
		double vatAmount 							= 0.0;
		reportLine 									= Utility.replaceDataTag(reportLine, "Sequence", String.valueOf(rl.sequence));
		String date 								= dateFormat.format(rl.startDate);
		reportLine 									= Utility.replaceDataTag(reportLine, "StartSequence", date);
		date 										= dateFormat.format(rl.endDate);
		reportLine 									= Utility.replaceDataTag(reportLine, "EndSequence", date);
		reportLine 									= Utility.replaceDataTag(reportLine, "CheckCount", String.valueOf(rl.checkCount));
		// checkCount is at least 1 here, since a line is only made when a transaction is added to
		// it.
		reportLine 									= Utility.replaceDataTag(reportLine, "AvgCheckAmount", priceFormat.format(rl.subtotal / rl.checkCount)); 
		StringBuilder tenderDataBlocks 				= new StringBuilder();
		
		// Walking from the last code to the first matches the column order of the header.
		for (int ii = tenderCodesList.size() - 1; ii >= 0; ii--)
		{
			String tenderCode 						= ((TenderCode)tenderCodesList.get(ii)).code;
			TenderTotal t 							= (TenderTotal)rl.tenderTotals.get(tenderCode);
			// In HTML mode, zero tenders are dropped and each kept block carries its tender name;
			// in export mode all columns are written.
			if (t.total == 0.0 && !export)
				continue;
			double amount 							= t.total;
			String dataBlock 						= this.tenderDataBlock;
			if (!export)
				dataBlock 							= Utility.replaceDataTag(dataBlock, "TenderName", ((TenderCode)tenderCodesList.get(ii)).description);
			tenderDataBlocks.append(Utility.replaceDataTag(dataBlock, "TotalTender", priceFormat.format(amount)));
		}
		// The VAT detail block is taken from the partly filled line, and one copy is made per VAT
		// group in the order the Hashtable returns them.
		String vatDetailBlock 						= Utility.getDataBlockContents("VATDetailBlock", reportLine);
		ArrayList<VatSummary> vatTaxes 				= new ArrayList<VatSummary>(rl.vatTaxes.values());
		StringBuilder vatDetailBlocks 				= new StringBuilder();
		int count 									= vatTaxes.size();
		for (int i = 0; i < count; ++i)
		{
			VatSummary vs							= vatTaxes.get(i);
			String anotherVATDetailBlock = vatDetailBlock;
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatCode", vs.vatCode);
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatDescription", vs.vatDescription);
			double amount 							= 0.0;
			// Both branches print the net, the tax and their sum, and add them to the line totals.
			if (vs.vatCode.equals("מעמ"))
			{
				amount 								= vs.vatAmount + vs.subTotal;
				totalAmount 						+= amount;
				subTotalAmount 						+= vs.subTotal;
				vatAmount 							+= vs.vatAmount;
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "VatTotal", priceFormat.format(vs.subTotal));
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "VatAmount", priceFormat.format(vs.vatAmount));
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "Total", priceFormat.format(vs.vatAmount + vs.subTotal));
			}
			else
			{
				amount 								= vs.vatAmount + vs.subTotal;
				totalAmount 						+= amount;
				subTotalAmount 						+= vs.subTotal;
				vatAmount 							+= vs.vatAmount;
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "VatTotal", priceFormat.format(vs.subTotal));
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "VatAmount", priceFormat.format(vs.vatAmount));
				anotherVATDetailBlock 				= Utility.replaceDataTag(anotherVATDetailBlock, "Total", priceFormat.format(vs.vatAmount + vs.subTotal));
			}	
			vatDetailBlocks.append(anotherVATDetailBlock);
		}
		reportLine 									= Utility.replaceBlock(reportLine, "VATDetailBlock", vatDetailBlocks.toString());
		reportLine 									= Utility.replaceDataTag(reportLine, "Total", priceFormat.format(totalAmount));
		reportLine 									= Utility.replaceDataTag(reportLine, "SubTotal", priceFormat.format(subTotalAmount));
		reportLine 									= Utility.replaceDataTag(reportLine, "VATTotal", priceFormat.format(vatAmount));
		// The VatTax tag is filled only when exporting; in HTML mode it is left as it is.
		if (export)
			reportLine 								= Utility.replaceDataTag(reportLine, "VatTax", priceFormat.format(vatAmount));
		
		String ordersDetailBlock 					= Utility.getDataBlockContents("OrdersDetailBlock", reportLine);
		ArrayList<OrdersSummary> orders 			= new ArrayList<OrdersSummary>(rl.orders.values());
		StringBuilder ordersDetailBlocks 			= new StringBuilder();
		count 										= orders.size();
		for (int i = 0; i < count; ++i)
		{
			OrdersSummary os 						= orders.get(i);
			String anotherOrderDetailLine 			= ordersDetailBlock;
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderTips", priceFormat.format(os.tips));
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderDescription", os.description);
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderVatTotal", priceFormat.format(os.subTotal));
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderVatAmount", priceFormat.format(os.vatAmount));
			// The order total printed includes tips: a total of 60 with 5 in tips prints 65.00.
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderTotal", priceFormat.format(os.total + os.tips));
			ordersDetailBlocks.append(anotherOrderDetailLine);
		}
		reportLine 									= Utility.replaceBlock(reportLine, "OrdersDetailBlock", ordersDetailBlocks.toString());
		// The overall order total adds tips the same way as each order row.
		reportLine 									= Utility.replaceDataTag(reportLine, "OrdersTotal", priceFormat.format(rl.orderSummary.total + rl.orderSummary.tips));
		reportLine 									= Utility.replaceDataTag(reportLine, "OrdersSubTotal", priceFormat.format(rl.orderSummary.subTotal));
		reportLine 									= Utility.replaceDataTag(reportLine, "OrdersVATTotal", priceFormat.format(rl.orderSummary.vatAmount));
		reportLine 									= Utility.replaceDataTag(reportLine, "OrdersTips", priceFormat.format(rl.orderSummary.tips));
		// Tender data goes in last, after all other tags of the line have been filled.
		reportLine 									= Utility.replaceBlock(reportLine, "TenderDataBlock", tenderDataBlocks.toString());
		webServer.writeFileAppend(reportFileName, reportLine);
	}


	/**
	 * Fills the summary block from the accumulated summaryLine and appends it before the footer.
	 */
	private void writeSummaryLine(ReportLine rLine, String summaryBlock)
	{		
		String summaryLine 							= Utility.replaceDataTag(summaryBlock, "CheckCount", String.valueOf(rLine.checkCount));
		// A zero subtotal or zero check count prints "0" and avoids dividing by zero.
		if (rLine.subtotal == 0.0 || rLine.checkCount == 0)
			summaryLine 							= Utility.replaceDataTag(summaryLine, "AvgCheckAmount", "0");
		else
			summaryLine 							= Utility.replaceDataTag(summaryLine, "AvgCheckAmount", priceFormat.format(rLine.subtotal / rLine.checkCount));
		// Tender blocks follow the same rule as the lines: names and no zero columns in HTML mode,
		// bare amounts for every column in export mode.
		String summaryTenderBlock 					= Utility.getDataBlockContents("TenderDataBlock", summaryLine);
		StringBuilder tenderDataBlocks 				= new StringBuilder();
		for (int i = tenderCodesList.size() - 1; i >= 0; --i)
		{
			String tenderCode 						= ((TenderCode)tenderCodesList.get(i)).code;
			TenderTotal t 							= (TenderTotal)rLine.tenderTotals.get(tenderCode);		
			if (t.total == 0.0 && !export)
				continue;
			double amount 							= t.total;
			tenderDataBlocks.append(Utility.replaceDataTag(!export ? Utility.replaceDataTag(summaryTenderBlock, "TenderName", ((TenderCode)tenderCodesList.get(i)).description) : summaryTenderBlock, "TotalTender", priceFormat.format(amount)));		
		}
		
		// Unlike day lines, the summary prints each group's stored total as Total1 instead of net
		// plus tax.
		String vatDetailBlock 						= Utility.getDataBlockContents("VATDetailBlock", summaryLine);
		ArrayList<VatSummary> vatTaxes 				= new ArrayList<VatSummary>(rLine.vatTaxes.values());
		StringBuilder vatDetailBlocks 					= new StringBuilder();
		int count 									= vatTaxes.size();
		double totalAmount 							= 0.0;
		double subTotalAmount 						= 0.0;
		double vatAmount 							= 0.0;
		for (int i = 0; i < count; ++i)
		{
			VatSummary vs							= vatTaxes.get(i);
			String anotherVATDetailBlock 			= vatDetailBlock;
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatCode", vs.vatCode);
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatDescription", vs.vatDescription);
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatTotal", priceFormat.format(vs.subTotal));
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "VatAmount", priceFormat.format(vs.vatAmount));
			anotherVATDetailBlock 					= Utility.replaceDataTag(anotherVATDetailBlock, "Total1", priceFormat.format(vs.total));
			vatDetailBlocks.append(anotherVATDetailBlock);
			subTotalAmount 							+= vs.subTotal;
			vatAmount 								+= vs.vatAmount;
			totalAmount 							+= vs.total;
		}
		summaryLine 								= Utility.replaceBlock(summaryLine, "VATDetailBlock", vatDetailBlocks.toString());
		// The same grand total fills both the Total1 and Total_ tags.
		summaryLine 								= Utility.replaceDataTag(summaryLine, "Total1", priceFormat.format(totalAmount));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "Total_", priceFormat.format(totalAmount));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "SubTotal", priceFormat.format(subTotalAmount));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "VATTotal", priceFormat.format(vatAmount));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "VatTax", priceFormat.format(vatAmount));
		summaryLine 								= Utility.replaceBlock(summaryLine, "TenderDataBlock", tenderDataBlocks.toString());
		
		String ordersDetailBlock 					= Utility.getDataBlockContents("OrdersDetailBlock", summaryLine);
		ArrayList<OrdersSummary> orders 			= new ArrayList<OrdersSummary>(rLine.orders.values());
		StringBuilder ordersDetailBlocks 			= new StringBuilder();
		count 										= orders.size();
		double ordersTotalAmount 					= 0.0;
		double ordersSubTotal 						= 0.0;
		double ordersVatTotal 						= 0.0;
		double ordersTipsAmount 					= 0.0;
		for (int i = 0; i < count; ++i)
		{
			OrdersSummary os 						= orders.get(i);
			String anotherOrderDetailLine 			= ordersDetailBlock;
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderDescription", os.description);
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderSubTotal", priceFormat.format(os.subTotal));
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderVatAmount", priceFormat.format(os.vatAmount));
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderTotal", priceFormat.format(os.total));
			anotherOrderDetailLine 					= Utility.replaceDataTag(anotherOrderDetailLine, "OrderTips", priceFormat.format(os.tips));
			ordersDetailBlocks.append(anotherOrderDetailLine);
			ordersSubTotal 							+= os.subTotal;
			ordersVatTotal 							+= os.vatAmount;
			ordersTotalAmount 						+= os.total;
			ordersTipsAmount 						+= os.tips;
		}		
		summaryLine 								= Utility.replaceBlock(summaryLine, "VATDetailBlock", ordersDetailBlocks.toString());
		summaryLine 								= Utility.replaceDataTag(summaryLine, "OrdersTotal", priceFormat.format(ordersTotalAmount));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "OrdersSubTotal", priceFormat.format(ordersSubTotal));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "OrdersVATTotal", priceFormat.format(ordersVatTotal));
		summaryLine 								= Utility.replaceDataTag(summaryLine, "OrdersTips", priceFormat.format(ordersTipsAmount));
		// Order rows are printed without adding tips to each total, unlike writeDayLines.
		summaryLine 								= Utility.replaceBlock(summaryLine, "OrdersDetailBlock", ordersDetailBlocks.toString());
		webServer.writeFileAppend(reportFileName, summaryLine);
	}
	
	
	/**
	 * Merges every open line with a non-zero sequence into summary: check count, each tender total
	 * and VAT by code; summary must already hold a TenderTotal for every code.
	 */
	private void addToSummary(Map<String, ReportLine> orderedLines, ReportLine summary)
	{
		for (Map.Entry<String, ReportLine> entry : orderedLines.entrySet())
		{
			ReportLine rl 							= entry.getValue();
			// Lines still at sequence 0 add nothing.
			if (rl.sequence == 0)
				continue;
			summary.checkCount 						+= rl.checkCount;
			int count 								= tenderCodesList.size();
			for (int ii = 0; ii < count; ++ii)
			{
				String tenderCode 					= ((TenderCode)tenderCodesList.get(ii)).code;
				TenderTotal t 						= (TenderTotal)summary.tenderTotals.get(tenderCode);
				TenderTotal t1 						= (TenderTotal)rl.tenderTotals.get(tenderCode);
				// Assumes both lines hold every code, which holds for ReportLine objects built
				// after tenderCodesList was filled.
				t.total 							+= t1.total;
			}
			Hashtable vatTaxes 						= rl.vatTaxes;
			ArrayList<String> vatCodes 				= new ArrayList<String>(vatTaxes.keySet());
			for (int k = 0; k < vatCodes.size(); ++k)
			{
				String vatCode 						= vatCodes.get(k);
				VatSummary vs 						= (VatSummary)vatTaxes.get(vatCode);
				VatSummary vs1 						= (VatSummary)summary.vatTaxes.get(vs.vatCode);
				if (vs1 == null)
				{
					vs1 							= new VatSummary();
					vs1.vatCode 					= vs.vatCode;
					vs1.vatDescription 				= vs.vatDescription;
					summary.vatTaxes.put(vatCode, vs1);
				}
				vs1.subTotal 						+= vs.subTotal;
				vs1.total 							+= vs.total;
				vs1.vatAmount 						+= vs.vatAmount;
			}
		}
	}
	
	
	/**
	 * Being an inner class, it reads the outer instance's tenderCodesList when built, so it can
	 * only be made after loadData.
	 */
	private class ReportLine implements Cloneable
	{
		public String till;
		public int sequence;

		public double subtotal;
		public int checkCount;
		public double total;
		public Hashtable tenderTotals 				= new Hashtable();
		/**
		 * Left null by the constructor; getReportHtml assigns it before first use.
		 */
		Hashtable vatTaxes;
		Hashtable orders 							= new Hashtable();
		/**
		 * Holds the sum of the IL order figures across all order tenders of this line.
		 */
		OrdersSummary orderSummary 					= new OrdersSummary();
		public double vatTax;
		private Timestamp startDate;
		private Timestamp endDate;
		
		
		/**
		 * Preloads one zeroed TenderTotal per tender code, so lookups by a listed code always find
		 * an entry.
		 */
		public ReportLine()
		{
			int length = tenderCodesList.size();
			for (int i = 0; i < length; ++i)
			{
				TenderCode tc = (TenderCode)tenderCodesList.get(i);
				tenderTotals.put(tc.code, new TenderTotal(tc.description));
			}
		}
		
	}
	
	
	/**
	 * A running amount for one tender code, labelled with the code's description.
	 */
	class TenderTotal
	{
		public double total;
		public String description;
		
		public TenderTotal(String description)
		{
			this.description = description;
		}
	}
	
	
	/**
	 * Totals for one order-type tender: total paid, net and VAT share spread from line items, and
	 * tips.
	 */
	class OrdersSummary
	{
		public String description 	= "";
		public double total 		= 0.0;
		public double subTotal 		= 0.0;
		public double vatAmount 	= 0.0;
		public double tips 			= 0.0;
		
	}
	
	/**
	 * Totals for one tax code: net, tax and gross, with the description from the VAT records.
	 */
	private class VatSummary
	{
		public String vatCode 				= "";
		public String vatDescription 		= "";
		public double subTotal 				= 0.0;
		public double vatAmount 			= 0.0;
		public double total 				= 0.0;
	}

}
