/*
 * Totals point-of-sale transactions for one till reset or a date range, and renders them as a PDF
 * or as an HTML or XML page built from a template. Call initialize first, then pick the scope with
 * setByReset, setByDates or setTill, then loadData, which fetches setup records and transactions
 * and calls summarizeSales to fill the accumulator fields and maps. getReportPdf and getReportHtml
 * only read those fields. The accumulators start at zero and are only added to, so one instance
 * holds one load. Country code "US" gets a tax-authority layout, any other code gets VAT, and "IL"
 * also gets order lines.
 */
package QuameNix;

import MilaRa.PDFReportBase;
import MilaRa.ServerCore;
import MilaRa.Utility;
import MilaRa.ZOutSummaryReportBase;

import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/****************************************************************************
 * The ZOutSummary class is used to generate the z-out summary report.
 *
 ****************************************************************************/
public class ZOutSummary extends PDFReportBase implements ZOutSummaryReportBase
{
	/**
	 * Base name of the report: getReportHtml loads it with ".tml" when exporting or ".tmpl"
	 * otherwise, and both report methods write their output to the web server's report path under
	 * this name with ".pdf", ".html" or ".xml".
	 */
	final static String template = "z_out_summary";

	/**
	 * Source of every setting, literal, format, record and transaction, and of the web server. It
	 * must be set by initialize before any other method runs.
	 */
	ServerCore core = null;
	/**
	 * Destination of the HTML response when the report is not an export.
	 */
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	Vector tills = null;
	/**
	 * True only after setByReset. setByDates and setTill clear it. Together with a non-null reset
	 * it picks the reset header, the starting/ending cash lines and the reset's till name over the
	 * date-range wording.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	/**
	 * Working copy of the template, which getReportHtml rewrites one tag or block at a time.
	 */
	String html = "";
	/**
	 * Set by initialize. When true, getReportHtml loads the ".tml" template, inserts the style XML
	 * and writes an ".xml" file instead of answering on the socket.
	 */
	boolean export = false;
	String countryCode;
	String reportFileName = "";
	/**
	 * Set in loadData when the core returns at least one comp reason. It decides whether the comp
	 * total block is shown and whether compTotal is part of the HTML discounts total.
	 */
	boolean hasCompReasons = false;
	boolean showGraphs = false;
	/**
	 * When non-null, summarizeSales skips transactions whose till name differs. In reset mode
	 * loadData replaces it with the reset's till.
	 */
	Till till = null;
	/**
	 * Filled only in reset mode, from the reset till's own counter, so it prints 0 for a date
	 * range.
	 */
	int noSaleCount = 0;
	/**
	 * Title block of the template the page keeps (the other title blocks are dropped) and the
	 * error shown on it. ResetReport and ZOutCloudSummary set their own.
	 */
	String titleBlockName = "ZOutTitleBlock";
	String errorMessage = "";

	/**
	 * Transaction records returned by core.getTransactionData. summarizeSales reads them and
	 * changes the line items' amounts in "IL".
	 */
	Vector transactions = null;
	/**
	 * VAT records keyed by their code, built in loadData from vatRecords.
	 */
	Hashtable vatRecordsTable = new Hashtable();
	POSDataContainer vatRecords = null;
	/**
	 * Item summaries keyed by line item type. PAYOUT lines are kept here too but are left out of
	 * the rows and totals.
	 */
	Hashtable items = new Hashtable();
	/**
	 * Tender summaries keyed by tender code. Locals named tender in summarizeSales and
	 * getReportHtml hide this field, which is why those methods write this.tender.
	 */
	Hashtable tender = new Hashtable();
	/**
	 * Tax summaries keyed by tax authority. summarizeSales has a local int called taxes, so it
	 * reaches this map as this.taxes.
	 */
	Hashtable taxes = new Hashtable();
	/**
	 * VAT summaries keyed by the line item's tax code. They are filled for every country but
	 * rendered only outside the US layout.
	 */
	Hashtable vatTaxes = new Hashtable();
	/**
	 * Order lines keyed by tender code and summed across all transactions. Only the "IL" path of
	 * summarizeSales fills them.
	 */
	Hashtable ordersSummaryLines = new Hashtable();
	/**
	 * Grand total of all order lines; its tips are shown separately and added back into the
	 * printed total.
	 */
	OrdersSummary ordersSummary = new OrdersSummary();

	/**
	 * Item quantity and amount totals. Both exclude PAYOUT lines.
	 */
	double itemQuantityTotal = 0.0;
	double itemTotal = 0.0;
	/**
	 * Sum of every tender line that is not voided, not a payment on account (type Y) and not an
	 * auto gratuity (status A). Tips with status T are included.
	 */
	double tenderingTotal = 0.0;
	/**
	 * Gets both per-line tax (gross minus net, or the two VAT fields) and the per-transaction tax
	 * authority records.
	 */
	double taxTotal = 0.0;
	double voidQuantityTotal = 0.0;
	double voidAmountTotal = 0.0;
	int guestCount = 0;
	/**
	 * Tip tenders are stored as negative amounts, so tipsTotal and autoGratuity add the negated
	 * amount. tipsPaid holds the part counted as paid to cards.
	 */
	double tipsTotal = 0.0;
	double tipsPaid = 0.0;
	/**
	 * Sum of tender types "$", "P" and "N" whose status is not A.
	 */
	double netCash = 0.0;
	double autoGratuity = 0.0;
	/**
	 * Payments on account (tender type Y), negated when added.
	 */
	double customerPayments = 0.0;
	double compTotal = 0.0;
	/**
	 * Magnitude of negative Discount lines. For example, a line of -5.00 adds 5.00.
	 */
	double salesDiscountTotal = 0.0;
	/**
	 * Price reductions below the original price on lines in transactions with no comp and no
	 * discount line.
	 */
	double priceChangeTotal = 0.0;
	/**
	 * Split of non-PAYOUT line totals into taxable and nontaxable parts. In "IL" the split uses
	 * the tax code; elsewhere it uses the line's taxable flag.
	 */
	double reportTaxable = 0.0;
	double reportNontaxable = 0.0;
	double payoutsTotal = 0.0;

	/**
	 * Per-service counters and totals. Counts and guests are taken per transaction without a
	 * PAYOUT line; totals are added per non-PAYOUT line.
	 */
	int dineInCount = 0;
	int dineInGuestCount = 0;
	double dineInTotal = 0.0;
	int takeOutCount = 0;
	int takeOutGuestCount = 0;
	double takeOutTotal = 0.0;
	int deliveryCount = 0;
	int deliveryGuestCount = 0;
	double deliveryTotal = 0.0;
	/**
	 * creditCardTotal and creditCardCount take tender types C and D. debitCardCount takes type B.
	 * checkCount counts positive tender lines, so a bill split over two tenders counts twice.
	 */
	double creditCardTotal = 0.0;
	int creditCardCount = 0;
	int debitCardCount = 0;
	int checkCount = 0;

	/**
	 * Set to the size of the loaded vector before the till filter runs, so it also counts
	 * transactions the filter skips.
	 */
	int transactionCount = 0;

	/************************************************************************
	 * Initialize the report.
	 ************************************************************************/

	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		// Captures the core, socket and export mode and fixes the country code used by every later
		// branch.
		this.core = core;
		this.socket = socket;
		this.export = export;
		countryCode = core.getCountry();
		setActivityContext(core.getServiceContext());
	}

	/************************************************************************
	 * Gets the name of the report file.
	 ************************************************************************/

	public String getReportFileName()
	{
		// Empty until getReportPdf or getReportHtml runs. Each of them sets the path before
		// writing, so the path is set even when writing fails.
		return reportFileName;
	}

	/************************************************************************
	 * Set data by reset.
	 ************************************************************************/

	public void setByReset(Reset reset)
	{
		// The reset's start and end become the range. The till itself is looked up by name later,
		// in loadData.
		this.reset = reset;
		fromDate = reset.start;
		thruDate = reset.end;
		byReset = true;
	}

	/************************************************************************
	 * Set data by date range.
	 ************************************************************************/

	public void setByDates(Timestamp fromDate, Timestamp thruDate)
	{
		// The reset field is left as it was, so a reset set earlier still goes into the query
		// options and still picks the reset title in the PDF.
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}

	/************************************************************************
	 * Set the till.
	 ************************************************************************/

	public void setTill(Till till)
	{
		// Clears reset mode, so the reset-specific header and cash lines are dropped even if a
		// reset was set before.
		this.till = till;
		byReset = false;
	}

	/************************************************************************
	 * Set the show graphs flag.
	 ************************************************************************/

	public void setShowGraphs(boolean showGraphs)
	{
		// Only getReportHtml reads this. It controls the chart area's display style and whether
		// chart data is filled in.
		this.showGraphs = showGraphs;
	}

	/************************************************************************
	 * Load data from the data base.
	 ************************************************************************/

	public void loadData()
	{
		// Loads setup data before the transactions, because summarizeSales reads vatRecords, till
		// and countryCode.
		Vector compReasons = core.getCompReasons();

		// A null or empty list leaves hasCompReasons false.
		if (compReasons != null && compReasons.isEmpty() == false)
			hasCompReasons = true;

		companyInfo = core.getReceiptPrintSetup();
		vatRecords = core.getVatRecords();

		// Skipped when the core returns no VAT records. In that case no VAT description is filled
		// in later.
		if (vatRecords != null)
		{
			int len = vatRecords.size();
			ValueAddedTax vat = null;

			for (int i = 0; i < len; i++)
			{
				vat = (ValueAddedTax)vatRecords.get(i);
				vatRecordsTable.put(vat.code, vat);
			}
		}

		// In reset mode the till filter comes from the reset's till name, and so does the no-sale
		// count shown in both reports.
		if (byReset && reset != null)
		{
			till = core.getTillByName(reset.till);
			noSaleCount = till.noSaleCount;
		}

		// Both the dates and the reset go into the options, and getTransactionData decides which
		// of them limit the query.
		TransactionReportOptions options = new TransactionReportOptions();

		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		transactions = core.getTransactionData(options);
		// Runs the aggregation right away, so the report methods must not be called before
		// loadData.
		summarizeSales();
	}

	/********************************************************************
	 * Generate the report as a PDF file.
	 ********************************************************************/

	public boolean getReportPdf() 
	{
		try
		{
			// The path is assigned before any drawing, so it holds a value even if a later step
			// throws.
			reportFileName = core.getWebServer().getReportPath()+template+".pdf";

			// df2 prints at most two decimals with no trailing zeros, so 12.50 gives "12.5" and
			// 3.0 gives "3". df1 prints whole numbers with a minus sign, so -2.6 gives "-3".
			DecimalFormat df2 = new DecimalFormat("0.##");
			DecimalFormat df1 = new DecimalFormat("#####0;-#####0");
			SimpleDateFormat sdf;
			// In right-to-left mode each table placed beside another is shifted left by the same
			// offset instead of right.
			boolean rightToLeft = core.getPrintReportsRTL();

			initializePDF(20f, 20f, rightToLeft);

			// Build the header table.

			Table headerTable = new Table(xPosition, 600, 9f, 2);

			// write main title

			if (reset == null)
				headerTable.writeRow(Arrays.asList(core.getLiteral("Z-Out Summary Report")), null, fontRegular, 18, false);
			else
				headerTable.writeRow(Arrays.asList(core.getLiteral("Z Reset Summary Report")), null, fontRegular, 18, false);

			// An empty row used as a spacer under the title.
			headerTable.writeRow(Arrays.asList(""), null, fontRegular, 18);

			// The company rows appear only when a receipt print setup was found.
			if (companyInfo != null)
			{
				headerTable.writeRow(Arrays.asList(companyInfo.companyName), null, fontRegular, 6);
				headerTable.writeRow(Arrays.asList(companyInfo.companyAddress1+" "+companyInfo.companyAddress2), null, fontRegular, 6);
				headerTable.writeRow(Arrays.asList(companyInfo.companyCity+" "+companyInfo.companyState+" "+companyInfo.companyZip), null, fontRegular, 6);
			}

			// write date report was run

			sdf = new SimpleDateFormat(core.getWebServer().getDateFormat()); 
			// The run date is the current time, in the web server's date format.
			String dateRun = sdf.format(new java.util.Date());			

			headerTable.writeRow(Arrays.asList(core.getLiteral("Report was run on")+" "+dateRun), null, fontRegular, 6);

			// write range dates

			sdf = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
			String rangeDates = "";

			// In reset mode the range line names the till and sequence; otherwise it shows the two
			// dates in the date-time format.
			if (byReset && reset != null)
				rangeDates = core.getLiteral("For Till")+" "+reset.till+" "+core.getLiteral("Sequence")+" "+reset.sequence;
			else
				rangeDates = core.getLiteral("From")+" "+sdf.format(fromDate)+" "+core.getLiteral("Through")+" "+sdf.format(thruDate);

			headerTable.writeRow(Arrays.asList(rangeDates), null, fontRegular, 6);

			// Write Till information

			String tillName = core.getLiteral("Report for Till")+" ";

			// Outside reset mode the label reads "All Tills" whether or not setTill narrowed the
			// data.
			if (byReset && reset != null)
				tillName += till.name;
			else
				tillName += core.getLiteral("All Tills");

			headerTable.writeRow(Arrays.asList(tillName), null, fontRegular, 6);

			// Build the tender table.

			yPostion = headerTable.getCurrentY() - 40;

			// The tender table starts 40 units below the header; row y values shrink as rows are
			// written.
			Table tenderTable = new Table(xPosition, 220, 12f, 2);

			tenderTable.writeRow(Arrays.asList(core.getLiteral("Tender Details"), ""), null, fontRegular, 18, false);

			// A flag list passed with each row; it is reassigned before every table.
			List booleanList = Arrays.asList(new Boolean[]{false, true});
			tenderTable.writeRow(Arrays.asList(core.getLiteral("Tender Name"), core.getLiteral("Amount")), booleanList, fontBold, 6);

			// Rows come out in Hashtable iteration order, which is not sorted by name or code.
			ArrayList itemArray = new ArrayList(tender.values());
			int len = itemArray.size();
			Summary summary = null;
			String amount;

			for (int i = 0; i < len; i++)
			{
				summary = (Summary)itemArray.get(i);

				// A non-zero foreign amount is shown in parentheses before the local total. For
				// example, foreign 50 and total 180 give "(50) 180".
				if (summary.foreignCurrencyTotal < -0.0001 || summary.foreignCurrencyTotal > 0.0001)
					amount = "("+df2.format(summary.foreignCurrencyTotal)+") "+df2.format(summary.total);
				else
					amount = df2.format(summary.total);

				tenderTable.writeRow(Arrays.asList(summary.name, amount), booleanList, fontRegular, 6);
			}

			tenderTable.drawLine();
			tenderTable.writeRow(Arrays.asList(core.getLiteral("Tendering Total"), df2.format(tenderingTotal)), booleanList, fontBold, 6);

			// "US" draws a tax authority table; every other country code draws a VAT table.
			if (countryCode.equalsIgnoreCase("US"))
			{
				// Build the tax detail table

				float x = rightToLeft ? xPosition - 260 : xPosition + 260;

				// Drawn beside the tender table at the same starting y.
				Table taxTable = new Table(x, 220, 12f, 3);
				taxTable.writeRow(Arrays.asList(core.getLiteral("Tax Detail")), null, fontRegular, 18, false);

				booleanList = Arrays.asList(new Boolean[]{false, false, true});
				taxTable.writeRow(Arrays.asList(core.getLiteral("Tax Authority"), core.getLiteral("Authority"), core.getLiteral("Amount")), booleanList, fontBold, 6);

				itemArray = new ArrayList(taxes.values());
				len = itemArray.size();

				for (int i = 0; i < len; i++)
				{
					summary = (Summary)itemArray.get(i);
					taxTable.writeRow(Arrays.asList(summary.name, summary.description, df2.format(summary.total)), booleanList, fontRegular, 6);
				}

				taxTable.drawLine();
				taxTable.writeRow(Arrays.asList("Taxes Total", "", df2.format(taxTotal)), booleanList, fontBold, 6);
				taxTable.drawLine();
				taxTable.writeRow(Arrays.asList("Nontaxable", "", df2.format(reportNontaxable)), booleanList, fontBold, 6);

				// The next section starts 40 below whichever of the two side-by-side tables ends
				// lower, meaning the one with the smaller current y.
				if (taxTable.getCurrentY() < tenderTable.getCurrentY())
					yPostion = taxTable.getCurrentY() - 40;
				else
					yPostion = tenderTable.getCurrentY() - 40;
			}

			else
			{
				// Build VAT table

				float x = rightToLeft ? xPosition - 260 : xPosition + 260;

				// VAT table with four columns: description, net subtotal, VAT and gross.
				Table taxTable = new Table(x, 280, 12f, 4);
				taxTable.writeRow(Arrays.asList(core.getLiteral("VAT Details")), null, fontRegular, 18, false);

				booleanList = Arrays.asList(new Boolean[]{false, true, true, true, true});
				taxTable.writeRow(Arrays.asList(core.getLiteral("VAT Description"), core.getLiteral("Sub Total (VAT not included)"), core.getLiteral("VAT Only"), core.getLiteral("Total")), booleanList, fontBold, 6);

				itemArray = new ArrayList(vatTaxes.values());
				len = itemArray.size();
				VatSummary vatSummary = null;

				for (int i = 0; i < len; i++)
				{
					vatSummary = (VatSummary)itemArray.get(i);

					// Each row is "code - description" followed by the subtotal, the VAT and their
					// sum.
					ArrayList rowArray = new ArrayList();
					rowArray.add(vatSummary.vatCode+" - "+vatSummary.vatDescription);

					if (vatSummary.vatCode.equals("\u05de\u05e2\u05de"))
					{
						rowArray.add(df2.format(vatSummary.subTotal));
						rowArray.add(df2.format(vatSummary.vatAmount));
						rowArray.add(df2.format(vatSummary.vatAmount + vatSummary.subTotal));
					}

					else
					{
						rowArray.add(df2.format(vatSummary.subTotal));
						rowArray.add(df2.format(vatSummary.vatAmount));
						rowArray.add(df2.format(vatSummary.vatAmount + vatSummary.subTotal));
					}

					taxTable.writeRow(rowArray, booleanList, fontRegular, 6);
				}

				taxTable.drawLine();

				ArrayList rowArray = new ArrayList();
				rowArray.add(core.getLiteral("Total"));
				// The total row uses the report-wide figures: taxable plus nontaxable as the
				// subtotal, taxTotal as VAT, and all three summed as the gross.
				rowArray.add(df2.format(reportTaxable + reportNontaxable));
				rowArray.add(df2.format(taxTotal));
				rowArray.add(df2.format(reportTaxable + taxTotal + reportNontaxable));

				taxTable.writeRow(rowArray, booleanList, fontBold, 6);

				// On this path only the VAT table's bottom sets the next y.
				yPostion = taxTable.getCurrentY() - 40;

				// If the country is Israel, print the sub orders table.

				if (countryCode.equals("IL"))
				{
					Table orderTable;

					// The order table goes below the VAT table at the same x and has five columns.
					orderTable = new Table(x, 280, 12f, 5);
					orderTable.writeRow(Arrays.asList(core.getLiteral("Order Details")), booleanList, fontRegular, 18, false);

					orderTable.writeRow(Arrays.asList(core.getLiteral("Description"), core.getLiteral("Sub Total (VAT not included)"), core.getLiteral("VAT Only"), core.getLiteral("Tips"), core.getLiteral("Total")), booleanList, fontBold, 6);

					OrdersSummary orderSummary = null;
					// One row per tender code collected by summarizeSales in "IL".
					Enumeration orders = ordersSummaryLines.keys();
					Object key;
					ArrayList dataArray = new ArrayList();

					while (orders.hasMoreElements())
					{
						key = orders.nextElement();
						orderSummary = (OrdersSummary)ordersSummaryLines.get(key);

						dataArray.add(orderSummary.descriptions);
						dataArray.add(df2.format(orderSummary.subTotal));
						dataArray.add(df2.format(orderSummary.vatAmount));
						dataArray.add(df2.format(orderSummary.tips));
						// The printed total adds the tips back. For example, a 110 tender carrying
						// a 10 tip is stored as total 100 and tips 10, and prints 110.
						dataArray.add(df2.format(orderSummary.total+orderSummary.tips));

						orderTable.writeRow(dataArray, booleanList, fontRegular, 6);
						// The row list is reused, so it must be cleared after each write or the
						// next row would carry extra cells.
						dataArray.clear();
					}

					orderTable.drawLine();

					// The grand total row takes its figures from ordersSummary.
					dataArray.add(core.getLiteral("Total"));
					dataArray.add(df2.format(ordersSummary.subTotal));
					dataArray.add(df2.format(ordersSummary.vatAmount));
					dataArray.add(df2.format(ordersSummary.tips));
					dataArray.add(df2.format(ordersSummary.total+ordersSummary.tips));

					orderTable.writeRow(dataArray, booleanList, fontBold, 6);

					// The next section starts below the order table.
					yPostion = orderTable.getCurrentY() - 40;
				}
			}

			// Additional tender items

			Table additionalTable = new Table(xPosition, 230, 12f, 2);
			// Cash, tip, card and payout lines in one two-column table.
			additionalTable.writeRow(Arrays.asList(core.getLiteral("Additional Tender Details")), null, fontRegular, 18, false);

			booleanList = Arrays.asList(new Boolean[]{false, true});
			// drawal holds each cash line's value in turn. ending holds the over amount, which
			// stays 0 outside reset mode.
			double drawal = 0.0;
			double ending = 0.0;
			double startingcash = 0.0;
			List data = new ArrayList();

			// Reset mode shows starting, total and net cash taken from the reset's own start
			// amount.
			if (byReset && reset != null)
			{
				data.add(core.getLiteral("Starting Cash"));
				startingcash = reset.startCash;
				data.add(df2.format(startingcash));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				// Total cash is start plus net minus payouts. For example, start 100, net 250 and
				// payouts 0 give 350.
				drawal = reset.startCash + netCash - payoutsTotal;
				data.add(core.getLiteral("Total Cash"));
				data.add(df2.format(drawal));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				drawal = netCash - payoutsTotal;
				data.add(core.getLiteral("Net Cash"));
				data.add(df2.format(drawal));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				// Counted cash minus what was expected. With the figures above, a count of 360
				// gives 10.
				ending = reset.cash - reset.startCash - netCash + payoutsTotal;
			}

			else
			{
				data.add(core.getLiteral("Starting Cash"));
				startingcash = 0;
				data.add(df2.format(startingcash));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				drawal = netCash - payoutsTotal;
				data.add(core.getLiteral("Total Cash"));
				data.add(df2.format(drawal));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();
			}

			// The ending cash row appears only when the reset carries a non-zero counted amount.
			if (byReset && reset != null && reset.cash != 0.0)
			{
				data.add(core.getLiteral("Ending Cash"));
				data.add(df2.format(reset.cash));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();
			}

			// Only a positive difference is printed, labeled "Over". A zero or negative difference
			// adds no row here.
			if (ending > 0)
			{
				data.add(core.getLiteral("Over"));
				data.add(df2.format(ending));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();
			}

			// Tip rows are drawn only while food service is enabled.
			if (core.getRemoveFoodService() == false)
			{
				data.add(core.getLiteral("Credit Card Tips"));
				data.add(df2.format(tipsPaid));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Other Tips"));
				// Other tips are whatever is left after card tips and auto gratuity. For example,
				// 40 total minus 25 paid minus 5 gratuity gives 10.
				data.add(df2.format(tipsTotal - tipsPaid - autoGratuity));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				if (autoGratuity > 0)
				{
					data.add(core.getLiteral("Auto Gratuity Total"));
					data.add(df2.format(autoGratuity));
					additionalTable.writeRow(data, booleanList, fontRegular, 6);
					data.clear();
				}
			}

			if (core.getRemoveFoodService() == false)
			{
				data.add(core.getLiteral("Total Tips"));
				data.add(df2.format(tipsTotal));
				additionalTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();
			}

			// These last three rows appear in every scope and country.
			data.add(core.getLiteral("Credit Card Total"));
			data.add(df2.format(creditCardTotal));
			additionalTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			data.add(core.getLiteral("Payments on Accounts"));
			data.add(df2.format(customerPayments));
			additionalTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			data.add(core.getLiteral("Cash Paid Out"));
			data.add(df2.format(payoutsTotal));
			additionalTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			// 
			// Sales detail table
			// 

			yPostion = additionalTable.getCurrentY() - 40;

			// The sales table starts 40 below the additional table.
			Table salesTable = new Table(xPosition, 320, 12f, 5);
			salesTable.writeRow(Arrays.asList(core.getLiteral("Sales Details")), null, fontRegular, 18, false);

			booleanList = Arrays.asList(new Boolean[]{false, true, true, true, true});
			salesTable.writeRow(Arrays.asList(core.getLiteral("Item Types"), core.getLiteral("Qty"), core.getLiteral("Total Sales"), core.getLiteral("Return Qty"), core.getLiteral("Returns Total")), booleanList, fontBold, 6);

			ArrayList dataArray = new ArrayList();
			// PAYOUT items are skipped here, to match the totals row, which also excludes them.
			itemArray = new ArrayList(items.values());
			len = itemArray.size();
			Summary item = null;

			for (int i = 0; i < len; i++)
			{
				item = (Summary)itemArray.get(i);

				if (item.name.equalsIgnoreCase("PAYOUT") == false)
				{
					dataArray.add(item.name);
					// Quantities use the whole-number format; amounts use the two-decimal format.
					dataArray.add(df1.format(item.quantity));
					dataArray.add(df2.format(item.total));
					dataArray.add(df1.format(item.voidQuantity));
					dataArray.add(df2.format(item.voidAmount));

					salesTable.writeRow(dataArray, booleanList, fontRegular, 6);
					dataArray.clear();
				}
			}

			salesTable.drawLine();

			dataArray.add(core.getLiteral("Item Totals"));
			dataArray.add(df1.format(itemQuantityTotal));
			dataArray.add(df2.format(itemTotal));
			dataArray.add(df1.format(voidQuantityTotal));
			dataArray.add(df2.format(voidAmountTotal));

			salesTable.writeRow(dataArray, booleanList, fontBold, 6);
			dataArray.clear();

			//
			// Draw transaction details table
			//

			float x = rightToLeft ? xPosition -340 : xPosition + 340;

			// Drawn beside the sales table. yPostion was not moved in between, so both tables
			// start at the same height.
			Table transactionTable = new Table(x, 200, 12f, 2);
			transactionTable.writeRow(Arrays.asList(core.getLiteral("Transaction Details")), null, fontRegular, 18, false);

			booleanList = Arrays.asList(new Boolean[]{false, true});

			data.add(core.getLiteral("Transaction Count"));
			// This count includes transactions that the till filter skipped.
			data.add(df1.format(transactionCount));
			transactionTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			// Always 0 outside reset mode, because loadData only sets it from the reset's till.
			data.add(core.getLiteral("No Sale Count"));
			data.add(df1.format(noSaleCount));
			transactionTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			data.add(core.getLiteral("Credit Transactions"));
			data.add(df1.format(creditCardCount));
			transactionTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			data.add(core.getLiteral("Debit Transactions"));
			data.add(df1.format(debitCardCount));
			transactionTable.writeRow(data, booleanList, fontRegular, 6);
			data.clear();

			//
			// Food service detail
			//

			yPostion = salesTable.getCurrentY() - 50;

			// The food service sections are drawn only while food service is enabled in the core.
			if (core.getRemoveFoodService() == false)
			{
				double dineInTotalPct;
				double takeOutTotalPct;
				double deliveryTotalPct;
				double dineInCheckPct;
				double takeOutCheckPct;
				double deliveryCheckPct;
				double avgCheckAmount;
				double dineInGuestPct;
				double takeOutGuestPct;
				double deliveryGuestPct;
				double avgGuestAmount;

				// Shares of itemTotal are computed only when it is not near zero. For example,
				// dine-in 300 of 1200 gives 25.
				if (itemTotal > 0.0001 || itemTotal < -0.0001)
				{
					dineInTotalPct = (dineInTotal / itemTotal) * 100;
					takeOutTotalPct = (takeOutTotal / itemTotal) * 100;
					deliveryTotalPct = (deliveryTotal / itemTotal) * 100;
				}

				else
				{
					dineInTotalPct = 0.0;
					takeOutTotalPct = 0.0;
					deliveryTotalPct = 0.0;
				}

				// The guard tests checkCount, while the shares divide by transactionCount. For
				// example, 3 dine-in of 12 transactions gives 25. The average check is 1200 over
				// 10 positive tender lines, which gives 120.
				if (checkCount > 0)
				{
					dineInCheckPct = ((double)dineInCount / (double)transactionCount) * 100;
					takeOutCheckPct = ((double)takeOutCount / (double)transactionCount) * 100;
					deliveryCheckPct = ((double)deliveryCount / (double)transactionCount) * 100;
					avgCheckAmount = itemTotal / (double)checkCount;
				}

				else
				{
					dineInCheckPct = 0.0;
					takeOutCheckPct = 0.0;
					deliveryCheckPct = 0.0;
					avgCheckAmount = 0.0;
				}

				// Guest shares and the average per guest are computed only when there are guests.
				// For example, 1200 over 40 guests gives 30.
				if (guestCount > 0)
				{
					dineInGuestPct = ((double)dineInGuestCount / (double)guestCount) * 100;
					takeOutGuestPct = ((double)takeOutGuestCount / (double)guestCount) * 100;
					deliveryGuestPct = ((double)deliveryGuestCount / (double)guestCount) * 100;
					avgGuestAmount = itemTotal / (double)guestCount;
				}

				else
				{
					dineInGuestPct = 0.0;
					takeOutGuestPct = 0.0;
					deliveryGuestPct = 0.0;
					avgGuestAmount = 0.0;
				}

				//
				// Draw Food Service table
				//

				Table foodServiceTable = new Table(xPosition, 220, 12f, 2);
				// Summary rows: guest count and the two averages.
				foodServiceTable.writeRow(Arrays.asList(core.getLiteral("Food Service")), null, fontRegular, 18, false);

				booleanList = Arrays.asList(new Boolean[]{false, true});

				data.add(core.getLiteral("Guest Count"));
				data.add(df1.format(guestCount));
				foodServiceTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Avg. Check Amount"));
				data.add(df2.format(avgCheckAmount));
				foodServiceTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Avg. Guest Amount"));
				data.add(df2.format(avgGuestAmount));
				foodServiceTable.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				//
				// Draw detail food service tables
				//

				yPostion = foodServiceTable.getCurrentY() - 30;

				// If the coordinate space remaining on the current page is not enough, start
				// a new page.

				if (yPostion - 60 <= 20)
					addNewPage();

				// Three 170-wide tables, for dine-in, take-out and delivery, placed side by side
				// 190 apart.
				Table tableDinein = new Table(xPosition, 170, 12f, 2);
				booleanList = Arrays.asList(new Boolean[]{false, true});

				data.add(core.getLiteral("Dine In Count"));
				data.add(df1.format(dineInCount));
				tableDinein.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Dine In Amount"));
				data.add(df2.format(dineInTotal));
				tableDinein.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Dine In % of Total"));
				data.add(df2.format(dineInTotalPct));
				tableDinein.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Dine In % of Checks"));
				data.add(df2.format(dineInCheckPct));
				tableDinein.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Dine In % of Guests"));
				data.add(df2.format(dineInGuestPct));
				tableDinein.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				// Moves one slot over from the dine-in table.
				x = rightToLeft ? xPosition - 190 : xPosition + 190;

				Table tableTakeout = new Table(x, 170, 12f, 2);
				booleanList = Arrays.asList(new Boolean[]{false, true});

				data.add(core.getLiteral("Take Out Count"));
				data.add(df1.format(takeOutCount));
				tableTakeout.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Take Out Amount"));
				data.add(df2.format(takeOutTotal));
				tableTakeout.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Take Out % of Total"));
				data.add(df2.format(takeOutTotalPct));
				tableTakeout.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Take Out % of Checks"));
				data.add(df2.format(takeOutCheckPct));
				tableTakeout.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Take Out % of Guests"));
				data.add(df2.format(takeOutGuestPct));
				tableTakeout.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				// Steps from the take-out position, so delivery lands two slots from the start.
				x = rightToLeft ? x - 190 : x + 190;

				Table tableDelivery = new Table(x, 170, 12f, 2);
				booleanList = Arrays.asList(new Boolean[]{false, true});

				data.add(core.getLiteral("Delivery Count"));
				data.add(df1.format(deliveryCount));
				tableDelivery.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Delivery Amount"));
				data.add(df2.format(deliveryTotal));
				tableDelivery.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Delivery % of Total"));
				data.add(df2.format(deliveryTotalPct));
				tableDelivery.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Delivery % of Checks"));
				data.add(df2.format(deliveryCheckPct));
				tableDelivery.writeRow(data, booleanList, fontRegular, 6);
				data.clear();

				data.add(core.getLiteral("Delivery % of Guests"));
				data.add(df2.format(deliveryGuestPct));
				tableDelivery.writeRow(data, booleanList, fontRegular, 6);
				data.clear();
			}

			// close the document and save

			pdfStream.close();
			// The page stream is closed before the document is saved, then the document is closed.
			pdfDocument.save(reportFileName);
			pdfDocument.close();
		}

		catch (Exception e)
		{
			// Any failure prints the stack trace, tries to close the stream and document while
			// ignoring errors from those closes, and reports false.
			e.printStackTrace();

			try { if (pdfStream != null) pdfStream.close(); } catch (Exception e2) { }
			try { if (pdfDocument != null) pdfDocument.close(); } catch (Exception e2) { }

			return false;
		}

		return true;
	}

	/********************************************************************
	 * Summarize sales data obtained from database
	 ********************************************************************/

	void summarizeSales()
	{
		// For each transaction that passes the till filter, the work runs in passes: discounts,
		// tenders, the "IL" gross sum, line items, the "IL" order roll-up, service counts, and tax
		// records.
		double amt, amt2;
		Transaction transaction = null;
		Summary summary;
		DecimalFormat tf = null;
		Object currentTillName = null;
		Till currentTill  = null;
		LineItem lineItem;
		Hashtable ordersTender = null;
		String key = "";
		OrdersSummary os = null;
		ValueAddedTax vat = null;

		// Counts every loaded transaction before any are skipped.
		transactionCount = transactions.size();

		for (int j = 0; j < transactionCount; j++)
		{
			transaction = (Transaction)transactions.get(j);

			// Ignore transactions not associated with this till in this reset.

			if (transaction.till != null)
			{
				// Transactions with no till are never skipped. The others are skipped only when a
				// till filter is set and its name differs.
				currentTillName = transaction.till;
				currentTill = core.getTillByName((String)currentTillName);

				if (till != null && currentTill.name.equals(till.name) == false)
					continue;
			}

			// Guests are added before the line passes, so a transaction with only voided lines
			// still adds its guests.
			guestCount += transaction.guestCount;
			int lines = transaction.lineItems.size();
			int tenders = transaction.tendering.size();
			int taxes = transaction.taxes.size();
			double discountLine = 0;

			// First pass. It only collects discounts, and it leaves discountLine holding the
			// magnitude of the last negative discount line, which later blocks price-change
			// counting for this transaction.
			for (int p = 0; p < lines; p++)
			{
				lineItem = (LineItem)transaction.lineItems.get(p);

				// Ignore any item from a voided transaction.

				if (lineItem.status.equalsIgnoreCase("V") == true)
					continue;

				// Total discounts

				if (lineItem.itemType.equalsIgnoreCase("Discount") && lineItem.total < -.0001)
				{
					discountLine = Math.abs(lineItem.total);
					salesDiscountTotal += discountLine;
				}
			}

			// Per-transaction order lines keyed by tender code. o becomes 1 once a tip amount has
			// been found.
			ordersTender = new Hashtable();
			key = "";
			int o = 0;
			boolean skipTip = false;

			for (int k = 0; k < tenders; k++)
			{
				Tender tender = (Tender)transaction.tendering.get(k);
				
				// Ignore any voided tender line.
				
				if (tender.status.equalsIgnoreCase("V"))
					continue;

				// If this is a payment on account, add to the customer payments.

				if (tender.type.equals("Y"))
				{
					// Payments on account are negated and added here, then skip all cash, card,
					// tip, tendering and order handling.
					customerPayments += tender.amount * -1;
					continue;
				}

				// If this is a cash tender, add to the net cash.

				if ((tender.type.compareToIgnoreCase("$") == 0) 
					|| (tender.type.compareToIgnoreCase("P") == 0)
					|| (tender.type.compareToIgnoreCase("N") == 0))

				{
					// Cash-like types "$", "P" and "N" count toward net cash.
					if (tender.status.compareToIgnoreCase("A") != 0)
						netCash += tender.amount; // Don't count gratuities in net cash
				}

				// If this is a credit card or debit card tender, increment the credit card count.

				if (tender.type.equals("C") || tender.type.equals("D"))
				{
					// Types C and D both count as credit and add to the credit card total. Type B
					// counts as debit only and adds no amount.
					creditCardCount++;
					creditCardTotal += tender.amount;
				}
				
				if (tender.type.equals("B"))
					debitCardCount++;

				// In "IL" this branch replaces the G, T and A chain below, so gratuities with
				// status G or A add nothing to the tip totals there.
				if (countryCode.equalsIgnoreCase("IL"))
				{
					// Add tip tenders to the total tips amount.

					if (tender.status.equalsIgnoreCase("T"))
					{
						// A tip counts toward tipsTotal every time. It also counts as paid unless
						// the transaction has a non-tip tender of type "P". For example, a -10 tip
						// paid by card adds 10 to both totals; with a "P" tender it adds 10 to
						// tipsTotal only.
						boolean tipPaid = false;

						// This is a tip tender. Only count the tip amount if there is no cash tender.

						for (int tn = 0; tn < tenders; tn++)
						{
							Tender totalTender = (Tender)transaction.tendering.get(tn);

							if (totalTender.status.equalsIgnoreCase("T"))
								continue;

							else if (totalTender.type.equalsIgnoreCase("P"))
							{
								tipPaid = true;
								break;
							}
						}

						tipsTotal += tender.amount * -1;

						if (tipPaid == false)
							tipsPaid += tender.amount * -1;
					}
				}

				// If this is a gratuity that was paid to a credit card, count it as
				// paid amount only.

				else if (tender.status.compareToIgnoreCase("G") == 0
					&& (tender.type.equals("C") || tender.type.equals("D")))
				{
					// A card gratuity is added with its sign as stored, not negated like the tip
					// statuses below.
					tipsPaid += tender.amount;
				}

				// If this is a tip tender, add it to the total tips.

				else if (tender.status.compareToIgnoreCase("T") == 0)
				{
					tipsTotal += tender.amount * -1;
				}

				// If this is an auto gratuity, add it to the tips as well as the auto
				// gratuity total.

				else if (tender.status.compareToIgnoreCase("A") == 0)
				{
					tipsTotal += tender.amount * -1;
					autoGratuity += tender.amount * -1;
				}

				// Every tender except an auto gratuity feeds the per-code summary, tenderingTotal
				// and the positive-line check count.
				if (tender.status.compareToIgnoreCase("A") != 0) // Don't count gratuities in tendering
				{
					// Get the summary table entry for this tender.

					summary = (Summary)this.tender.get(tender.code);

					// Name and code are overwritten each time, so the summary keeps the latest
					// description seen for the code.
					if (summary == null)
						summary = new Summary();

					// Store the tender name and add the amount.
					summary.name = tender.description;
					summary.code = tender.code;

					// "IL" adds every amount. Other countries leave out gratuities of origin
					// PreTip, which still go into tenderingTotal.
					if (countryCode.equalsIgnoreCase("IL"))
						summary.total += tender.amount;

					else
					{
						if (!tender.status.equalsIgnoreCase("G") || (tender.status.equalsIgnoreCase("G") && !tender.origin.equalsIgnoreCase("PreTip")))
							summary.total += tender.amount;
					}

					if (tender.type.equalsIgnoreCase("N") == true)
					{
						// The foreign total of type "N" is the amount times its conversion rate.
						// For example, 20 at 0.5 adds 10.
						amt = tender.amount * tender.conversionRate;
						summary.foreignCurrencyTotal += amt;
					}

					// Add the tendering amount to the total tendering amount.

					tenderingTotal += tender.amount;

					// Add this record back into the table.

					this.tender.put(tender.code, summary);

					// Don't count tips as checks in the check count.

					if (tender.amount > 0.0001 && !tender.status.equalsIgnoreCase("V") && !tender.status.equalsIgnoreCase("G"))
						checkCount++;
				}

				// Tender types H, U, T and W become order lines for this transaction.
				if (tender.type.equalsIgnoreCase("H") || tender.type.equalsIgnoreCase("U") || tender.type.equalsIgnoreCase("T") || tender.type.equalsIgnoreCase("W"))
				{
					amt2 = 0.0;
					skipTip = false;

					// Only the first order tender, and only when there are several tenders, looks
					// for a tip. amt2 takes the magnitude of the last tender with status T, and
					// skipTip is set if any tender of another type is larger than that tip. For
					// example, a 10 tip next to a 50 cash tender is not assigned.
					if (tenders > 1 && o == 0)
					{
						for (int v = 0; v < tenders; v++)
						{
							Tender tender2 = (Tender)transaction.tendering.get(v);

							if (tender2.status.equals("T"))
								amt2 = Math.abs(tender2.amount);
						}

						if (amt2 > 0)
						{
							for (int v = 0; v < tenders; v++)
							{
								Tender tender2 = (Tender)transaction.tendering.get(v);

								if (tender2.type.equals("U") || tender2.type.equals("T") || tender2.type .equals("W") || tender2.type.equalsIgnoreCase("H"))
									;

								else if(tender2.amount > amt2)
									skipTip = true;
							}
						}
					}

					// With no tip found, nothing is skipped.
					if (amt2 == 0.0)
						skipTip = false;

					// Looked up per transaction, so tenders with the same code in one transaction
					// share an entry.
					os = (OrdersSummary)ordersTender.get(tender.code);

					if (os == null)
						os = new OrdersSummary();

					// The tip is set, not added, and goes only to the first order tender that
					// found one.
					if (skipTip == false && amt2 > 0 && o == 0)
						os.tips = amt2;

					// The amount adds to the previous value, so two tenders with the same code in
					// one transaction are summed.
					os.total += tender.amount;
					os.descriptions = tender.description;

					ordersTender.put(tender.code, os);

					// Once a tip has been found, later order tenders do not scan again. If none
					// was found, the next order tender scans.
					if (amt2 > 0)
						o = 1;
				}
			}

			// Total the gross amount of the line items that are not voided.

			double voidGrossTotal = 0.0;

			// Sums the gross of the non-voided lines. It is the base for each order tender's
			// share.
			if (countryCode.equals("IL"))
			{
				for (int d = 0; d < lines; d++)
				{
					LineItem li = (LineItem)transaction.lineItems.get(d);

					// Ignore any line item that is voided.

					if (li.status.equalsIgnoreCase("V") == true)
						continue;

					voidGrossTotal += li.vatGross;
				}
			}

			// Total up the line items.

			int z = 0;
			// Makes sure each order line's tip is taken out of its total only once, on the first
			// non-voided line.
			boolean tipsTaken = false;

			for (int i = 0; i < lines; i++)
			{
				lineItem = (LineItem)transaction.lineItems.get(i);

				// Ignore any line item that is part of a voided transaction.

				if (lineItem.status.equalsIgnoreCase("V") == true)
					continue;

				if (countryCode.equals("IL"))
				{
					// Each order tender gets a share of every line equal to its total over the
					// gross sum. For example, 50 of 200 is 0.25, so a line of 80 net and 14 VAT
					// adds 20 and 3.5 to that order line.
					Enumeration v2 = ordersTender.keys();
					double allocatedSubTotal = 0.0;
					double allocatedVat = 0.0;
					double allocatedGross = 0.0;

					while (v2.hasMoreElements())
					{
						key = (String)v2.nextElement();
						os = (OrdersSummary)ordersTender.get(key);

						if (os.tips > 0 && tipsTaken == false)
							os.total -= os.tips;

						amt = os.total / voidGrossTotal;
						amt2 = lineItem.total * amt;
						double amt3 = lineItem.vatTax1 * amt;
						os.subTotal += amt2;
						os.vatAmount += amt3;
						allocatedSubTotal += amt2;
						allocatedVat += amt3;
						allocatedGross += amt2 + amt3;

						ordersTender.put(key, os);
					}

					tipsTaken = true;
					
					// The line keeps only what was not allocated; with the example above that is
					// 60 net, 10.5 VAT, and gross reduced by 23.5. These fields are changed on the
					// LineItem objects themselves, so the item, taxable and VAT totals below see
					// the reduced amounts.
					lineItem.total -= allocatedSubTotal;
					lineItem.vatTax1 -= allocatedVat;
					lineItem.vatGross -= allocatedGross;
				}

				// Add to the item summary list.

				summary = (Summary)items.get(lineItem.itemType);

				// A type seen for the first time gets a fresh summary, which is stored back into
				// the map further down.
				if (summary == null)
					summary = new Summary();

				// Store the item type

				summary.name = lineItem.itemType;

				// Add to the quantity and total by type

				summary.quantity += lineItem.quantity;
				summary.total += lineItem.total;

				// PAYOUT lines still add quantity and total to their item summary. They skip every
				// report total and set z so the transaction is not counted by service type.
				if (lineItem.itemType.equalsIgnoreCase("PAYOUT") == false)
				{
					// Total up the counts and totals.

					itemTotal += lineItem.total;
					itemQuantityTotal += lineItem.quantity;
					compTotal += lineItem.compAmount;

					if (countryCode.equals("IL"))
					{
						// In "IL" a line is taxable when its tax code equals this one fixed code
						// string; all other codes count as nontaxable.
						if (lineItem.taxCode.equals("\u05de\u05e2\u05de"))
							reportTaxable += lineItem.total;

						else
							reportNontaxable += lineItem.total;
					}

					else
					{
						if (lineItem.taxable)
							reportTaxable += lineItem.total;

						else
							reportNontaxable += lineItem.total;
					}

					// Calculate the voids if this is a void transaction.

					if (lineItem.quantity < -.0001)
					{
						// A negative quantity is counted as a void or return. For example,
						// quantity -2 and total -9 add -2 and -9 to both the item and the report
						// totals.
						summary.voidQuantity += lineItem.quantity;
						summary.voidAmount += lineItem.total;
						voidAmountTotal += lineItem.total;
						voidQuantityTotal += lineItem.quantity;
					}

					// When a gross amount is present, tax is gross minus net; for example, 11.7
					// minus 10 gives 1.7. Otherwise the two VAT fields are added.
					if (lineItem.vatGross < -.0001 || lineItem.vatGross > 0.0001)
						taxTotal += lineItem.vatGross - lineItem.total;

					else
						taxTotal += lineItem.vatTax1 + lineItem.vatTax2;

					// If this transaction is carryout, add to takeout total.

					if (transaction.isCarryout)
						takeOutTotal += lineItem.total;

					// If this transaction is delivery, add to delivery total

					if (transaction.delivery)
						deliveryTotal += lineItem.total;

					// Dine-in takes lines whose transaction is neither carryout nor delivery. A
					// transaction flagged as both adds to take-out and delivery.
					if (transaction.isCarryout == false && transaction.delivery == false)
						dineInTotal += lineItem.total;

					VatSummary vsummary = (VatSummary)vatTaxes.get(lineItem.taxCode);

					// Lines whose code has not been seen yet get a fresh summary; the code field
					// is then refreshed on every line.
					if (vsummary == null)
						vsummary = new VatSummary();

					vsummary.vatCode = lineItem.taxCode;
					vsummary.vatAmount += lineItem.vatTax1;
					vsummary.total += lineItem.vatGross;
					// The net subtotal is gross minus the first VAT amount.
					vsummary.subTotal += lineItem.vatGross - lineItem.vatTax1;

					if (vatRecords != null)
					{
						// A record carrying only the code is passed to indexOf, so whether a
						// description is found depends on how ValueAddedTax compares records.
						vat = new ValueAddedTax(0, lineItem.taxCode, "", 0.0, 0.0, false);
						int pos = vatRecords.indexOf(vat);

						if (pos >= 0)
						{
							vat = (ValueAddedTax)vatRecords.get(pos);

							if (vat != null)
								vsummary.vatDescription = vat.description;
						}
					}

					vatTaxes.put(lineItem.taxCode, vsummary);
				}

				else
					z = 2;

				// Add the record into the table.

				items.put(lineItem.itemType, summary);

				// Add to the price change total

				if (lineItem.price < lineItem.originalPrice)
				{
					// The price change is quantity times the drop, counted only without a comp or
					// a discount. For example, 2 at 4.50 instead of 5.00 adds 1.00.
					if (lineItem.compAmount < .0001 && discountLine < .0001)
						priceChangeTotal += lineItem.quantity * (lineItem.originalPrice - lineItem.price);
				}

			}

			// Add the order summary line table.

			if (countryCode.equals("IL"))
			{
				// Adds this transaction's order lines into the grand total and into the per-code
				// lines. The description keeps the latest value.
				Enumeration v2 = ordersTender.keys();

				while (v2.hasMoreElements())
				{
					key = (String)v2.nextElement();
					os = (OrdersSummary)ordersTender.get(key);

					ordersSummary.tips += os.tips;
					ordersSummary.subTotal += os.subTotal;
					ordersSummary.vatAmount += os.vatAmount;
					ordersSummary.total += os.total;

					OrdersSummary os1 = (OrdersSummary)ordersSummaryLines.get(key);

					if (os1 == null)
						os1 = new OrdersSummary();

					os1.descriptions = os.descriptions;
					os1.subTotal += os.subTotal;
					os1.vatAmount += os.vatAmount;
					os1.total += os.total;
					os1.tips += os.tips;

					ordersSummaryLines.put(key, os1);
				}
			}

			// Transactions with a payout line are not counted by service type.

			if (z != 2)
			{
				// Service counts and guests by type, for transactions without a PAYOUT line.
				if (transaction.isCarryout)
				{
					takeOutCount++;
					takeOutGuestCount += transaction.guestCount;
				}

				if (transaction.delivery)
				{
					deliveryCount++;
					deliveryGuestCount += transaction.guestCount;
				}

				if (transaction.isCarryout == false && transaction.delivery == false)
				{
					dineInCount++;
					dineInGuestCount += transaction.guestCount;
				}
			}

			// Count, total up the tax amount by authority.

			tf = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ROOT));

			// Each tax record adds to its authority's summary and to taxTotal.
			for (int i = 0; i < taxes; i++)
			{
				Taxes tax = (Taxes)transaction.taxes.get(i);

				// Add to the item summary list.

				summary = (Summary)this.taxes.get(tax.authority);

				if (summary == null)
					summary = new Summary();

				// Store the item type

				summary.name = tax.authority;
				summary.description = tax.authorityDescription;

				// Add to the quantity and total by type

				summary.total += tax.amount;
				// The running authority total is rounded to two decimals by formatting and parsing
				// it again; for example, 0.333 + 0.333 becomes 0.67. Locale.ROOT makes sure the
				// text uses a dot, which parseDouble needs. taxTotal is not rounded.
				summary.total = Double.parseDouble(tf.format(summary.total));

				// Add to the taxes total

				taxTotal += tax.amount;

				// Add the record into the table.

				this.taxes.put(tax.authority, summary);
			}
		}
	}

	/************************************************************************
	 * Get report data as html or xml and return.
	 ************************************************************************/
	
	public boolean getReportHtml()
	{
		double shortCash;

		// An empty list is put in for a null one. The totals were already computed by
		// summarizeSales.
		if (transactions == null || transactions.isEmpty())
			transactions = new Vector();

		// Load the HTML template.
		
		if (export)
			html = core.getWebServer().getTemplateHtml(template+".tml");
		
		else
			html = core.getWebServer().getTemplateHtml(template+".tmpl");

		// A missing template ends the method with false before any output is written.
		if (html == null) 
			return false;
		
		// Include the styles xml if needed.
		
		if (export)
		{
			// Only exports get the style XML inserted.
			String styleBlock = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", styleBlock);
		}

		// Error message
		html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);

		// Report Run Date
		SimpleDateFormat dateFormat = new SimpleDateFormat(this.core.getWebServer().getDateFormat()); 
		// The run date is the current time, in the web server's date format.
		html = Utility.replaceDataTag(html, "DateRun", dateFormat.format(new java.util.Date()));
		
		// Get the date time format.
		SimpleDateFormat dtf = new SimpleDateFormat(this.core.getWebServer().getDateTimeFormat());
		
		// Range value
		String range = "";

		// Reset mode shows the till and sequence, and its Sequence tag is filled. Otherwise the
		// tag is emptied and the range shows both dates.
		if (byReset && reset != null)
		{
			range = "For Till "+reset.till+" Sequence " + reset.sequence;
			html = Utility.replaceDataTag(html, "Sequence", "- Sequence #" + reset.sequence);
		}
		else
		{
			range = "From "+dtf.format(fromDate)+" Through "+dtf.format(thruDate);
			html = Utility.replaceDataTag(html, "Sequence", ""); 
		}
		
		html = Utility.replaceDataTag(html, "Range", range);

		// Get the tender detail block.
		String tenderBlock = Utility.getDataBlockContents("TenderBlock", html);

		// Get the item detail block.
		String itemBlock = Utility.getDataBlockContents("ItemBlock", html);

		// Get the tax data block.
		String taxBlock = Utility.getDataBlockContents("TaxBlock", html);
		
		// Get the US tax data block.
		String taxUSBlock = Utility.getDataBlockContents("USTaxBlock", html);

		// Get the vat data block.
		String vatBlock = Utility.getDataBlockContents("VATBlock", html);

		// Get the comp total data block.
		String compTotalBlock = Utility.getDataBlockContents("CompTotalBlock", html);

		// Get the orders summary block
		String orderBlock = Utility.getDataBlockContents("OrdersBlock", html);

		// Get the orders summary detail block 
		String orderLineBlock = Utility.getDataBlockContents("OrdersDetailBlock", orderBlock);

		// Get the title block
		// The report's own title block (Z-out unless a subclass chose another) is kept without
		// its block markers and the other title blocks are dropped.
		String titleBlock = Utility.getDataBlockContents(titleBlockName, html);
		html = Utility.replaceBlock(html, titleBlockName, titleBlock);
		html = Utility.replaceBlock(html, "XOutTitleBlock", "");
		html = Utility.replaceBlock(html, "ZOutCloudTitleBlock", "");
		html = Utility.replaceBlock(html, "ZOutTitleBlock", "");

		// Get the date format
		String dateFormatString = Utility.getDataBlockContents("DateFormat", html); 
		// The template carries its own format patterns inside these blocks. Each block is read and
		// then replaced by a newline so the pattern text does not show on the page.
		html = Utility.replaceBlock(html, "DateFormat", "\n");
		
		// Get the currency format.
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html); 
		html = Utility.replaceBlock(html, "CurrencyFormat", "\n");
		
		// Get the percentage format
		String percentFormatString = Utility.getDataBlockContents("PercentFormat", html); 
		html = Utility.replaceBlock(html, "PercentFormat", "\n");
		
		// Get the quantity format
		String quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html); 
		html = Utility.replaceBlock(html, "QuantityFormat", "\n");
		
		// Get the price format
		String amountFormatString = Utility.getDataBlockContents("PriceFormat", html); 
		html = Utility.replaceBlock(html, "PriceFormat", "\n");
		
		// Start and end times use the template's date pattern, while the range above used the web
		// server's date-time format.
		dtf = new SimpleDateFormat(dateFormatString);
		// tf, pf and cf all print at most two decimals; qf takes the template's quantity pattern.
		DecimalFormat tf = new DecimalFormat("0.##");
		DecimalFormat af = new DecimalFormat(amountFormatString);
		DecimalFormat qf = new DecimalFormat(quantityFormatString);
		DecimalFormat pf = new DecimalFormat("0.##");
		DecimalFormat cf = new DecimalFormat("0.##");

		// Company Info
		
		if (companyInfo != null)
		{
			// Missing company setup blanks the tags instead of leaving them unfilled.
			html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
			html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
			html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
			html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
			html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
			html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
		}
		
		else
		{
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		}
			
		// Start Time and End Time
		
		if (byReset && reset != null && reset.start != null)
			html = Utility.replaceDataTag(html, "StartTime", dtf.format(reset.start));
		else
			html = Utility.replaceDataTag(html, "StartTime", dtf.format(fromDate));

		// The end time falls back to thruDate when not in reset mode or when the reset has no end.
		if (byReset && reset != null && reset.end != null)
			html = Utility.replaceDataTag(html, "EndTime", dtf.format(reset.end));
		else
			html = Utility.replaceDataTag(html, "EndTime", dtf.format(thruDate));

		// Tenders 
		
		tf = new DecimalFormat("0.##");
		// One copy of the tender row template is filled per summary, and the copies are joined.
		// This local hides the tender map.
		ArrayList itemArray = new ArrayList(tender.values());
		StringBuilder tenderDetails = new StringBuilder();
		String tenderHtml = "";
		int len = itemArray.size();
		Summary tender = null;

		for (int k = 0; k < len; k++)
		{
			tender = (Summary)itemArray.get(k);
			tenderHtml = tenderBlock;

			tenderHtml = Utility.replaceDataTag(tenderHtml, "TenderCode", tender.code);
			tenderHtml = Utility.replaceDataTag(tenderHtml, "TenderName", tender.name);

			if (tender.foreignCurrencyTotal < -.0001 || tender.foreignCurrencyTotal > 0.0001)
			{
				String amount = "("+tf.format(tender.foreignCurrencyTotal)+") " + tf.format(tender.total);

				tenderHtml = Utility.replaceDataTag(tenderHtml, "TenderAmount", amount);
			}
			else
				tenderHtml = Utility.replaceDataTag(tenderHtml, "TenderAmount", tf.format(tender.total));

			tenderDetails.append(tenderHtml);
		}

		// Shows or hides the chart area through a style value.
		if (showGraphs)
			html = Utility.replaceDataTag(html, "ShowChartData1", "display: inline-block;");
		else
			html = Utility.replaceDataTag(html, "ShowChartData1", "display: none");
		
		// With no tenders the block becomes empty.
		html = Utility.replaceBlock(html, "TenderBlock", tenderDetails.toString());

		// Tender Total

		html = Utility.replaceDataTag(html, "TenderTotal", tf.format(tenderingTotal));

		// Customer Payments
		html = Utility.replaceDataTag(html, "CustomerPayments", tf.format(customerPayments));
		// Stays 0 outside reset mode, so the Short/Over row is hidden there.
		shortCash = 0.0;

		if (byReset && reset != null)
		{
			html = Utility.replaceDataTag(html, "StartingCash", tf.format(reset.startCash));
			html = Utility.replaceDataTag(html, "TotalCash", tf.format(reset.startCash + netCash - payoutsTotal));

			if (reset.cash != 0.0)
				html = Utility.replaceDataTag(html, "EndingCash", tf.format(reset.cash));
			else
			{
				html = Utility.replaceDataTag(html, "DisplayEndingCashData", "style='display: none;'");	
				html = Utility.replaceDataTag(html, "EndingCash", "");
			}
			// Counted cash minus start and net cash, plus payouts. A positive value prints "Over";
			// zero or a negative value prints "Short". For example, -5 prints "Short" and "-5".
			shortCash = (reset.cash - reset.startCash - netCash) + payoutsTotal;
		}
		else
		{
			html = Utility.replaceDataTag(html, "StartingCash", "0");
			html = Utility.replaceDataTag(html, "TotalCash", tf.format(netCash - payoutsTotal));
			html = Utility.replaceDataTag(html, "DisplayEndingCashData", "style='display: none;'");
			html = Utility.replaceDataTag(html, "EndingCash", "");
			html = Utility.replaceDataTag(html, "DisplayNetCashData", "style='display: none;'");
		}

		if (shortCash > 0)
			html = Utility.replaceDataTag(html, "ShortOverText", "Over");
		else
			html = Utility.replaceDataTag(html, "ShortOverText", "Short");

		html = Utility.replaceDataTag(html, "ShortCash", tf.format(shortCash));

		// Total Tips and Priority Tips
		
		if (core.getRemoveFoodService())
		{
			// With food service removed, the tip blocks are dropped. The total tips row is hidden
			// only when there are no tips at all.
			if (tipsTotal == 0)
			{
				html = Utility.replaceDataTag(html, "DisplayTotalTipData", "style='display: none;'");
				html = Utility.replaceBlock(html, "TipDataBlock4", "");	
			}

			html = Utility.replaceDataTag(html, "DisplayTipData", "style='display: none;'");	
			html = Utility.replaceBlock(html, "TipDataBlock1", "");	
			html = Utility.replaceBlock(html, "TipDataBlock2", "");	
			html = Utility.replaceBlock(html, "TipDataBlock3", "");	
		}
		
		else
			html = Utility.replaceDataTag(html, "DisplayTipData", "");

		// Cash Tips, Credit Card Tips, Auto Gratuity and Other Tips
		
		html = Utility.replaceDataTag(html, "CashTips", tf.format(tipsTotal - tipsPaid));
		// Cash tips are the total tips minus the part counted as paid to cards.
		html = Utility.replaceDataTag(html, "CreditCardTips", tf.format(tipsPaid));
		html = Utility.replaceDataTag(html, "TotalCreditCardTips", tf.format(tipsTotal));
		html = Utility.replaceDataTag(html, "AutoGratuityTotal", tf.format(autoGratuity));
		html = Utility.replaceDataTag(html, "TotalOtherTips", tf.format(tipsTotal - tipsPaid - autoGratuity));

		html = Utility.replaceDataTag(html, "AutoGratuity", tf.format(autoGratuity));
		html = Utility.replaceDataTag(html, "NetCash", tf.format(netCash - payoutsTotal));
		html = Utility.replaceDataTag(html, "PayoutsTotal", tf.format(payoutsTotal));
		html = Utility.replaceDataTag(html, "CreditCardTotal", tf.format(creditCardTotal));
	
		// The auto gratuity row is hidden when that total is exactly zero.
		if (autoGratuity == 0)
			html = Utility.replaceDataTag(html, "DisplayAutoGratuityTotalData", "style='display: none;'");

		// The short/over row is hidden when the difference is exactly zero.
		if (shortCash == 0)
			html = Utility.replaceDataTag(html, "DisplayShortCashData", "style='display: none;'");

		String color = "#6495ED";
		// Ten chart colors, used in turn for each item type.
		String colors[] =
		{
			color, "#DAA520", "#DC143C", "#2E8B57", "#708090",
			"#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082",
		};
		
		// Set up chart data.
		
		StringBuilder itemLabels = new StringBuilder();
		StringBuilder itemColors = new StringBuilder();
		StringBuilder itemValues = new StringBuilder();
		
		int colorIndex = 0;

		// Item details
		itemArray = new ArrayList(items.values());
		StringBuilder itemDetails = new StringBuilder();
		String itemHtml = "";
		len = itemArray.size();
		Summary item = null;

		for (int k = 0; k < len; k++)
		{
			item = (Summary)itemArray.get(k);

			// PAYOUT items appear in neither the rows nor the chart.
			if (item.name.equalsIgnoreCase("PAYOUT"))
				continue;

			itemHtml = itemBlock;

			itemHtml = Utility.replaceDataTag(itemHtml, "ItemType", item.name);
			itemHtml = Utility.replaceDataTag(itemHtml, "Quantity", qf.format(item.quantity));
			itemHtml = Utility.replaceDataTag(itemHtml, "Total", tf.format(item.total));
			itemHtml = Utility.replaceDataTag(itemHtml, "Void", qf.format(item.voidQuantity));
			itemHtml = Utility.replaceDataTag(itemHtml, "VoidAmount", tf.format(item.voidAmount));
			itemDetails.append(itemHtml);
			
			// Add to item label sequence.
			
			if (itemLabels.length() == 0)
				itemLabels.append("'"+item.name+"'");
			else
				itemLabels.append(", '"+item.name+"'");
			
			// The colour follows the row order, so the 11th item type reuses the first colour.
			String itemColor = colors[colorIndex];
			
			if (itemColors.length() == 0)
				itemColors.append("'"+itemColor+"'");
			else
				itemColors.append(", '"+itemColor+"'");

			// Add to item total paid.
			
			if (itemValues.length() == 0)
				itemValues.append(cf.format(Math.abs(item.total)));
			else
				itemValues.append(", "+cf.format(Math.abs(item.total)));

			colorIndex++;
	
			// Wraps after the tenth color.
			if (colorIndex > 9)
				colorIndex = 0;
		}

		// Set up item tender data.
		
		if (showGraphs && itemArray.isEmpty() == false)
		{
			// Builds a chart config with labels, one fill color per label and one value per label.
			// It is filled only when graphs are shown and there is at least one item summary; that
			// count includes PAYOUT.
			String data = "";
			data += "labels: ["+itemLabels.toString()+"],\r\n";
			data += "datasets:\r\n[{\r\n";
			data += "  fillColor: ["+itemColors.toString()+"],\r\n";
			data += "  strokeColor: '#FFFFFF', \r\n";
			data += "  data: ["+itemValues.toString()+"]\r\n";
			data += "}]";
			html = Utility.replaceDataTag(html, "ItemTypeChartData", data);
			
			String chartBlock = Utility.getDataBlockContents("ChartDataBlock2", html);
			// Keeps the chart block's contents without its markers; otherwise the block is
			// removed.
			html = Utility.replaceBlock(html, "ChartDataBlock2", chartBlock);
		}
		
		else
		{
			html = Utility.replaceDataTag(html, "ItemTypeChartData", "");
			html = Utility.replaceBlock(html, "ChartDataBlock2", "");	
		}

		// Puts the item rows into the item block.
		html = Utility.replaceBlock(html, "ItemBlock", itemDetails.toString());

		html = Utility.replaceDataTag(html, "ItemTotal", tf.format(itemTotal));
		html = Utility.replaceDataTag(html, "QuantityTotal", qf.format(itemQuantityTotal));
		html = Utility.replaceDataTag(html, "VoidTotal", qf.format(voidQuantityTotal));
		html = Utility.replaceDataTag(html, "VoidAmountTotal", tf.format(voidAmountTotal));

		// US layout: tax authority rows are placed into TaxBlock inside USTaxBlock, and the VAT
		// block is removed.
		if (countryCode.equalsIgnoreCase("US"))
		{
			// Tax Authorities
			itemArray = new ArrayList(taxes.values());
			StringBuilder taxSb = new StringBuilder();
			String taxStr = "";
			len = itemArray.size();
			Summary tax = null;

			for (int k = 0; k < len; k++)
			{
				tax = (Summary)itemArray.get(k);
				taxStr = taxBlock;

				taxStr = Utility.replaceDataTag(taxStr, "TaxAuthority", tax.name);
				taxStr = Utility.replaceDataTag(taxStr, "AuthorityName", tax.description);
				taxStr = Utility.replaceDataTag(taxStr, "TaxAmount", tf.format(tax.total));
				taxSb.append(taxStr);
			}

			taxUSBlock = Utility.replaceBlock(taxUSBlock, "TaxBlock", taxSb.toString());
			html = Utility.replaceBlock(html, "USTaxBlock", taxUSBlock);

			// Taxable and Nontaxable
			
			html = Utility.replaceDataTag(html, "Taxable", tf.format(reportTaxable));
			html = Utility.replaceDataTag(html, "Nontaxable", tf.format(reportNontaxable));
			html = Utility.replaceDataTag(html, "TaxesTotal", tf.format(taxTotal));
			html = Utility.replaceDataTag(html, "AutoGratuityTotal", tf.format(autoGratuity));
			html = Utility.replaceDataTag(html, "CustomerPaymentsTotal", tf.format(customerPayments));
			// The grand total adds taxable, nontaxable, taxes, auto gratuity and payments on
			// account; for example, 1000 + 200 + 80 + 15 + 50 gives 1345.
			html = Utility.replaceDataTag(html, "Total", tf.format(reportTaxable + reportNontaxable + taxTotal + autoGratuity + customerPayments));
			
			if (core.getRemoveFoodService())
				html = Utility.replaceDataTag(html, "DisplayTipData", "style='display: none;'");
			
			else
				html = Utility.replaceDataTag(html, "DisplayTipData", "");
			
			html = Utility.replaceBlock(html, "VATBlock", "");
		}

		else
		{
			// Vat data

			vatBlock = Utility.replaceDataTag(vatBlock, "VATTotal", tf.format(taxTotal));
			// The VAT block uses the same report-wide sums as the PDF total row.
			vatBlock = Utility.replaceDataTag(vatBlock, "SubTotal", tf.format(reportTaxable + reportNontaxable));
			vatBlock = Utility.replaceDataTag(vatBlock, "CustomerPaymentsTotal", tf.format(customerPayments));
			vatBlock = Utility.replaceDataTag(vatBlock, "Total", tf.format(reportTaxable + taxTotal + reportNontaxable));
			
			if (core.getRemoveFoodService())
				vatBlock = Utility.replaceDataTag(vatBlock, "DisplayTipData", "style='display: none;'");
			
			else
				vatBlock = Utility.replaceDataTag(vatBlock, "DisplayTipData", "");

			// The detail row template is nested inside the VAT block and is read after that
			// block's tags were filled.
			String vatDetailBlock = Utility.getDataBlockContents("VATDetailBlock", vatBlock);

			itemArray = new ArrayList(vatTaxes.values());
			StringBuilder vats = new StringBuilder();
			VatSummary vatSum = null;
			String vatItem = "";
			len = itemArray.size();

			for (int k = 0; k < len; k++)
			{
				vatSum = (VatSummary)itemArray.get(k);
				vatItem = vatDetailBlock;

				vatItem = Utility.replaceDataTag(vatItem, "VatCode", vatSum.vatCode);
				vatItem = Utility.replaceDataTag(vatItem, "VatDescription", vatSum.vatDescription);

				if (vatSum.vatCode.equals("\u05de\u05e2\u05de"))
				{
					vatItem = Utility.replaceDataTag(vatItem, "VatTotal", tf.format(vatSum.subTotal));
					vatItem = Utility.replaceDataTag(vatItem, "VatAmount", tf.format(vatSum.vatAmount));
					vatItem = Utility.replaceDataTag(vatItem, "Total", tf.format(vatSum.vatAmount + vatSum.subTotal));
				}

				else
				{
					vatItem = Utility.replaceDataTag(vatItem, "VatTotal", tf.format(vatSum.subTotal));
					vatItem = Utility.replaceDataTag(vatItem, "VatAmount", tf.format(vatSum.vatAmount));
					vatItem = Utility.replaceDataTag(vatItem, "Total", tf.format(vatSum.vatAmount + vatSum.subTotal));
				}

				vats.append(vatItem);
			}

			vatBlock = Utility.replaceBlock(vatBlock, "VATDetailBlock", vats.toString());
			// The filled VAT block replaces its template and the US block is removed.
			html = Utility.replaceBlock(html, "VATBlock", vatBlock);
			html = Utility.replaceBlock(html, "USTaxBlock", "");

			// Orders Detail
			orderBlock = Utility.replaceDataTag(orderBlock, "VATTotal", tf.format(ordersSummary.vatAmount));
			// The grand order figures; the total adds the tips back, as in the PDF.
			orderBlock = Utility.replaceDataTag(orderBlock, "SubTotal", tf.format(ordersSummary.subTotal));
			orderBlock = Utility.replaceDataTag(orderBlock, "Tips", tf.format(ordersSummary.tips));
			orderBlock = Utility.replaceDataTag(orderBlock, "Total", tf.format(ordersSummary.total + ordersSummary.tips));

			OrdersSummary os = null;
			StringBuilder orders = new StringBuilder();
			String orderStr = "";
			Enumeration items = ordersSummaryLines.keys();
			Object key;

			while (items.hasMoreElements())
			{
				key = items.nextElement();
				os = (OrdersSummary)ordersSummaryLines.get(key);
				orderStr = orderLineBlock;

				orderStr = Utility.replaceDataTag(orderStr, "Description", os.descriptions);
				orderStr = Utility.replaceDataTag(orderStr, "VatTotal", tf.format(os.subTotal));
				orderStr = Utility.replaceDataTag(orderStr, "VatAmount", tf.format(os.vatAmount));
				orderStr = Utility.replaceDataTag(orderStr, "Tips", tf.format(os.tips));
				orderStr = Utility.replaceDataTag(orderStr, "Total", tf.format(os.total + os.tips));

				orders.append(orderStr);
			}

			// The orders block is dropped when there are no order lines, which happens for every
			// country except "IL".
			if (orders.toString().isEmpty() == false)
			{
				orderBlock = Utility.replaceBlock(orderBlock, "OrdersDetailBlock", orders.toString());
				html = Utility.replaceBlock(html, "OrdersBlock", orderBlock);
			}

			else
				html = Utility.replaceBlock(html, "OrdersBlock", "");
		}

		// Comp total

		if (hasCompReasons == false)
			html = Utility.replaceBlock(html, "CompTotalBlock", "");

		else
		{
			// Comp total appears only when comp reasons exist.
			compTotalBlock = Utility.replaceDataTag(compTotalBlock, "CompTotal", ""+tf.format(compTotal));
			html = Utility.replaceBlock(html, "CompTotalBlock", compTotalBlock);
		}

		// Sales and Price Discounts

		html = Utility.replaceDataTag(html, "SalesDiscountTotal", tf.format(salesDiscountTotal));
		html = Utility.replaceDataTag(html, "PriceChangeTotal", tf.format(priceChangeTotal));

		// Discounts total is sales discounts plus price changes, plus comps when comp reasons
		// exist; for example, 30 + 12 + 8 gives 50.
		double discountsTotal = salesDiscountTotal + priceChangeTotal;

		if (hasCompReasons)
			discountsTotal += compTotal;

		html = Utility.replaceDataTag(html, "DiscountsTotal", tf.format(discountsTotal));

		// No sale count

		html = Utility.replaceDataTag(html, "NoSaleCount", String.valueOf(noSaleCount));

		// Transaction count

		html = Utility.replaceDataTag(html, "TransactionCount", String.valueOf(transactionCount));

		// Credit Card Count

		html = Utility.replaceDataTag(html, "CreditCardCount", String.valueOf(creditCardCount));

		// Debit Card Count

		html = Utility.replaceDataTag(html, "DebitCardCount", String.valueOf(debitCardCount));

		// With food service removed, the whole service block is dropped.
		if (core.getRemoveFoodService())
			html = Utility.replaceBlock(html, "FoodServiceBlock", "");

		else
		{
			// Food service data

			String serviceBlock = Utility.getDataBlockContents("FoodServiceBlock", html);
			serviceBlock = Utility.replaceDataTag(serviceBlock, "GuestCount", ""+guestCount);
			serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInCount", ""+dineInCount);
			serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutCount", ""+takeOutCount);
			serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryCount", ""+deliveryCount);
			serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInTotal", ""+tf.format(dineInTotal));
			serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutTotal", ""+tf.format(takeOutTotal));
			serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryTotal", ""+tf.format(deliveryTotal));

			// Percent tags show "0.0" when itemTotal is near zero.
			if (itemTotal < .0001 && itemTotal > -.0001)
			{
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInPercent", "0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutPercent", "0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryPercent", "0.0");
			}
			
			else
			{
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInPercent", ""+pf.format((dineInTotal / itemTotal) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutPercent", ""+pf.format((takeOutTotal / itemTotal) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryPercent", ""+pf.format((deliveryTotal / itemTotal) * 100));
			}
			
			if (checkCount > 0)
			{
				// Average check is itemTotal over positive tender lines, while the shares divide
				// by transactionCount, as in the PDF.
				serviceBlock = Utility.replaceDataTag(serviceBlock, "AvgCheckAmount", tf.format(itemTotal / (checkCount)));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInCheckPct", pf.format(((double)dineInCount / (double)transactionCount) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutCheckPct", pf.format(((double)takeOutCount / (double)transactionCount) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryCheckPct", pf.format(((double)deliveryCount / (double)transactionCount) * 100));
			}
			
			else
			{
				serviceBlock = Utility.replaceDataTag(serviceBlock, "AvgCheckAmount", tf.format(0));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInCheckPct", "0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutCheckPct","0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryCheckPct", "0.0");
			}
			
			if (guestCount > 0)
			{
				serviceBlock = Utility.replaceDataTag(serviceBlock, "AvgGuestAmount", tf.format(itemTotal / (guestCount)));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInGuestPct", pf.format(((double)dineInGuestCount / (double)guestCount) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutGuestPct", pf.format(((double)takeOutGuestCount / (double)guestCount) * 100));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryGuestPct", pf.format(((double)deliveryGuestCount / (double)guestCount) * 100));
			}
			
			else
			{
				serviceBlock = Utility.replaceDataTag(serviceBlock, "AvgGuestAmount", tf.format(0));
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DineInGuestPct", "0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "TakeOutGuestPct","0.0");
				serviceBlock = Utility.replaceDataTag(serviceBlock, "DeliveryGuestPct", "0.0");
			}

			html = Utility.replaceBlock(html, "FoodServiceBlock", serviceBlock);
		}

		if (byReset && reset != null)
		{
			// Reset mode shows its sequence and till. Otherwise the sequence reads "Multiple", and
			// the till shows the filtered till's name or "Multiple".
			html = Utility.replaceDataTag(html, "SequenceNumber", ""+reset.sequence);
			html = Utility.replaceDataTag(html, "Till", reset.till);	
		}
		else
		{
			html = Utility.replaceDataTag(html, "SequenceNumber", core.getLiteral("Multiple"));

			if (till != null)
				html = Utility.replaceDataTag(html, "Till", till.name);
			else
				html = Utility.replaceDataTag(html, "Till", core.getLiteral("Multiple"));
		}

		// Errors
		html = Utility.replaceDataTag(html, "Errors", "");

		// Write the html to a file
		
		if (export == false)
		{
			// The page is sent on the socket first. A UTF-8 copy is then written to the ".html"
			// path, and a failure to write that copy still leaves the method returning true.
			core.getWebServer().sendHtmlResponse(socket, html, true,true);
			reportFileName = core.getWebServer().getReportPath()+template+".html";

			try
			{
				Writer upstream = new OutputStreamWriter(new FileOutputStream(reportFileName), "UTF-8");
				Writer out = new BufferedWriter(upstream);

				try { out.write(html); }
				finally { out.close(); }
			}

			catch (Exception e) 
			{
			}
		}

		else
		{
			// Exports go to the ".xml" path. A write failure is passed to the core, and the method
			// still returns true.
			if (export == true)
				reportFileName = core.getWebServer().getReportPath()+template+".xml";
			
			else
				reportFileName = core.getWebServer().getReportPath()+template+".html";
			
			try
			{
				Utility.writeXml(reportFileName, html);
			}
			catch (IOException e)
			{
				core.raiseException(e);
			}
		}

		return true;
	}

	// Vat summary class used for the VAT totals by tax code
	
	class VatSummary
	{
		public String vatCode = "";
		public String vatDescription = "";
		/**
		 * Net amount, summed as gross minus the first VAT amount over all lines with this code.
		 */
		public double subTotal = 0.0;
		public double vatAmount = 0.0;
		/**
		 * Gross amount summed over the lines.
		 */
		public double total = 0.0;
	}

	// OrdersSummary class used for the order details in Israel
	
	class OrdersSummary
	{
		/**
		 * Latest tender description seen for the code.
		 */
		public String descriptions = "";
		/**
		 * Tender amount summed for the code, with its assigned tip taken out during line
		 * allocation.
		 */
		public double total = 0.0;
		public double subTotal = 0.0;
		public double vatAmount = 0.0;
		/**
		 * Tip assigned to this code; the printed total adds it back.
		 */
		public double tips = 0.0;
	}

	private class ItemType
	{
		String type = "";
		double quantity = 0.0;
		double total = 0.0;
		double voidQuantity = 0.0;
		double voidAmount = 0.0;
	}

	// Summary class used in sales summary table
	
	class Summary
	{
		/**
		 * One holder shared by three maps, each using a subset: tenders use code, name, total and
		 * foreign total; items use name, quantities, total and voids; tax authorities use name,
		 * description and total.
		 */
		public String code = "";
		public String name = "";
		public String description = "";
		public double quantity = 0.0;
		public double total = 0.0;
		public double foreignCurrencyTotal = 0.0;
		public double voidQuantity = 0.0;
		public double voidAmount = 0.0;
	}
}
