/*
 * Builds a sales report that totals transaction amounts per hour of the day and per weekday, adds
 * a second table of per-day averages, and either sends it as HTML over the client socket or
 * prepares an export. Callers call initialize, then setByReset or setByDates (and optionally
 * setShowGraphs), then loadData, and finally getReportHtml. loadData fetches and sorts the
 * transactions and sets reportDays. getReportHtml groups the transactions into HourSales entries
 * keyed by hour label, fills the template's tags and blocks, and writes the result to the report
 * path. getReportFileName returns a path only after getReportHtml has got past the template check.
 */
package QuameNix;

import MilaRa.SalesByHourReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class SalesByHourPerDay implements SalesByHourReportObject {
	
	/**
	 * Base name for both template and output; the suffix .tml or .tmpl picks the template and .xml
	 * or .html the written file, depending on export.
	 */
	static final String template = "sales_by_hour_per_day";
	
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Raw Vector filled by loadData; getReportHtml replaces a null or empty one with a new empty
	 * Vector, so its grouping loop runs zero times.
	 */
	Vector transactions = null;
	/**
	 * Chooses how the Range text is built: true after setByReset, false after setByDates, and
	 * whichever of the two setters ran last wins.
	 */
	boolean byReset = false;      
	Timestamp fromDate = null;     
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	boolean showGraphs = false;
	/**
	 * Divisor for the average table; it starts at 1 and loadData keeps it at 1 or more, so the
	 * divisions never see zero.
	 */
	int reportDays = 1;

	public void initialize(ServerCore core, Socket socket, boolean export) {
		
		this.core = core;
		this.socket = socket;
		this.export = export;
		
	}

	public String getReportFileName() {
		
		return reportFileName;
		
	}

	public void setByReset(Reset reset) {

		// Only the mode flag changes here; any dates set earlier stay in their fields, and
		// loadData still passes them along with the reset.
		this.reset = reset;
		this.byReset = true;
		
	}

	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		this.byReset = false;
		
	}

	public void setShowGraphs(boolean showGraphs) {
		
		this.showGraphs = showGraphs;
		
	}
	
	public void loadData() {
		
		companyInfo = core.getReceiptPrintSetup();
		
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = this.reset;

		transactions = core.getTransactionData(options);
		
		// sort transactions and determine the number of days covered
		if ((transactions != null) && (!transactions.isEmpty())) {
			
			// sort transactions by time of day
			Collections.sort(transactions, new ItemHourCompare());
			
			Transaction firstTransaction = (Transaction) transactions.get(0);
			// The span is measured between the first and last entries of the vector as ordered by
			// ItemHourCompare.
			Transaction lastTransaction = (Transaction) transactions.get(transactions.size() - 1);
			
			// number of days on report, rounded, at least one
			long diffMs = lastTransaction.dateInvoiced.getTime() - firstTransaction.dateInvoiced.getTime();
			// Milliseconds are divided by the length of a day and rounded half up: a span of
			// 302400000 ms is 3.5 days and becomes 4, while any span under half a day becomes 0.
			reportDays = (int) Math.round((double) diffMs / 86400000);
			
			// A zero result, from a single transaction or a span under half a day, is raised to
			// one day so the averages divide by at least 1.
			if (reportDays == 0) {
				reportDays = 1;
			}
			
		}
		
	}

	public boolean getReportHtml() {
		
		// Two-digit 12-hour clock plus marker, such as 09 AM or 01 PM; these strings become the
		// hourTable keys and are looked up later through the allHours labels, so the two must
		// produce identical text.
		SimpleDateFormat hourFormat = new SimpleDateFormat("hh a");
		
		// create hashtable of hours in report
		Hashtable hourTable = new Hashtable();
		
		// if transactions is still blank, make a new vector
		if ((transactions == null) || (transactions.isEmpty())) {
			
			transactions = new Vector();
			
		}
		
		int size = transactions.size();
		
		// create report of transaction summed by hour and day of week
		for (int ii = 0; ii < size; ii++) {
			
			Transaction tx = (Transaction) transactions.get(ii);
			
			String hour = hourFormat.format(tx.dateInvoiced);
			
			// get the week day index
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			// The calendar uses the JVM default time zone, the same one SimpleDateFormat uses for
			// the hour label, so hour and weekday come from the same local time.
			cal.setTimeInMillis(tx.dateInvoiced.getTime());
			
			String year = String.valueOf(cal.get(Calendar.YEAR));
			String weekDay = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
			
			// get index of week day - for some reason, Sunday is index 1, so need to put it at index 6
			int dow = Integer.valueOf(weekDay);
			
			int index = 0;
			
			// Calendar numbers Sunday 1 through Saturday 7; Monday (2) becomes 0, Tuesday (3)
			// becomes 1, Saturday (7) becomes 5 and Sunday becomes 6, so the array reads Monday to
			// Sunday.
			if (dow == 1) {
				index = 6;
			} else {
				index = dow - 2;
			}
			
			// get hour data
			HourSales hourData = (HourSales) hourTable.get(hour);
			
			// The first transaction in an hour creates the entry and later ones add to it; putting
			// it back each time stores the same object under the same key.
			if (hourData == null) {
				
				// create new hour
				hourData = new HourSales();
				
			}
			
			hourData.hour = hour;
			// The same amount goes into the weekday slot and the hour total, so totalAmount equals
			// the sum of the seven slots.
			hourData.weekDayAmount[index] += tx.total;
			hourData.totalAmount += tx.total;
				
			hourTable.put(hour, hourData);
				
		}

		if (export) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		} else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		
		// A missing template ends the report early: nothing is sent, no file is written and
		// reportFileName keeps its previous value.
		if (html == null) {
			
			return false;
			
		}
		
		if (export) {
			
			// Only exports get the report style block inlined.
			String reportStyles = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStyles);
			
		}
		
		// replace date run
		SimpleDateFormat formatDateTime = new SimpleDateFormat(core.getWebServer().getDateFormat());
		String dateRun = formatDateTime.format(new Date());
		html = Utility.replaceDataTag(html, "DateRun", dateRun);
		
		formatDateTime = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		
		String range = "";
		
		// Reset mode reads till and sequence from reset, and date mode formats both dates, so the
		// fields of the chosen mode must have been set.
		if (byReset) {
		
			range = "For Till " + reset.till + " Sequence " + reset.sequence;
			
		} else {
			
			range = "From " + formatDateTime.format(fromDate) + " Through " + formatDateTime.format(thruDate);
			
		}
		
		html = Utility.replaceDataTag(html, "Range", range);
		
		// get formatters
		String dateFormat = Utility.getDataBlockContents("DateFormat", html);
		// Each format block is read and then removed, so its pattern text does not appear in the
		// output.
		html = Utility.replaceBlock(html, "DateFormat", "");
		
		String dayFormat = Utility.getDataBlockContents("DayFormat", html);
		html = Utility.replaceBlock(html, "DayFormat", "");
		
		String hourFormat2 = Utility.getDataBlockContents("HourFormat", html);
		html = Utility.replaceBlock(html, "HourFormat", "");
		
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		
		String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		
		String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		
		// replace company info
		if (companyInfo != null) {
		
			html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
			html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
			html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
			html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
			html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
			html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
		
		} else {
			
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		
		}
		
		// get time formatter
		SimpleDateFormat timeFormat = new SimpleDateFormat(dateFormat);
				
		// get number formatters
		DecimalFormat amountFormatter = new DecimalFormat(currencyFormat);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormat);
		
		// replace hours
		String hourBlock = Utility.getDataBlockContents("HourBlock", html);
		String hourAverageBlock = Utility.getDataBlockContents("HourAverageBlock", html);
		
		// hour labels as produced by the "hh a" format
		String[] allHours = {"12 AM", "01 AM", "02 AM", "03 AM", "04 AM", "05 AM", "06 AM", "07 AM", "08 AM",
							 "09 AM", "10 AM", "11 AM", "12 PM", "01 PM", "02 PM", "03 PM", "04 PM", "05 PM",
		                     "06 PM", "07 PM", "08 PM", "09 PM", "10 PM", "11 PM"};
		
		// create hourData list to use in graphs
		ArrayList hourData = new ArrayList();
		
		StringBuilder hourReport = new StringBuilder();
		
		// create hour average report   
		StringBuilder hourAverageReport = new StringBuilder();
		
		// loop through all hours of the day
		for (int ii = 0; ii < allHours.length; ii++) {
			
			HourSales hour = (HourSales) hourTable.get(allHours[ii]);
				
			if (hour != null) {
				
				// add to array list for graph
				hourData.add(hour);
				
				// totals report
				String hourLine = hourBlock;
				
				hourLine = Utility.replaceDataTag(hourLine, "Hour", hour.hour);
				hourLine = Utility.replaceDataTag(hourLine, "MonAmount", amountFormatter.format(hour.weekDayAmount[0]));
				hourLine = Utility.replaceDataTag(hourLine, "TueAmount", amountFormatter.format(hour.weekDayAmount[1]));
				hourLine = Utility.replaceDataTag(hourLine, "WedAmount", amountFormatter.format(hour.weekDayAmount[2]));
				hourLine = Utility.replaceDataTag(hourLine, "ThuAmount", amountFormatter.format(hour.weekDayAmount[3]));
				hourLine = Utility.replaceDataTag(hourLine, "FriAmount", amountFormatter.format(hour.weekDayAmount[4]));
				hourLine = Utility.replaceDataTag(hourLine, "SatAmount", amountFormatter.format(hour.weekDayAmount[5]));
				hourLine = Utility.replaceDataTag(hourLine, "SunAmount", amountFormatter.format(hour.weekDayAmount[6]));
				hourLine = Utility.replaceDataTag(hourLine, "HourTotal", amountFormatter.format(hour.totalAmount));
				
				hourReport.append(hourLine);
				
				// average report
				String hourAverageLine = hourAverageBlock;
				
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "HourAverage", hour.hour);
				// Each average divides the weekday total by reportDays, the whole span rather than
				// the count of that weekday; for example 300.00 over 4 days shows 75.00.
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "MonAverageAmount", amountFormatter.format(hour.weekDayAmount[0] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "TueAverageAmount", amountFormatter.format(hour.weekDayAmount[1] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "WedAverageAmount", amountFormatter.format(hour.weekDayAmount[2] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "ThuAverageAmount", amountFormatter.format(hour.weekDayAmount[3] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "FriAverageAmount", amountFormatter.format(hour.weekDayAmount[4] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "SatAverageAmount", amountFormatter.format(hour.weekDayAmount[5] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "SunAverageAmount", amountFormatter.format(hour.weekDayAmount[6] / reportDays));
				hourAverageLine = Utility.replaceDataTag(hourAverageLine, "HourAverageTotal", amountFormatter.format(hour.totalAmount / reportDays));
				
				hourAverageReport.append(hourAverageLine);
				
			}
			
		}
		
		html = Utility.replaceBlock(html, "HourBlock", hourReport.toString());
		html = Utility.replaceBlock(html, "HourAverageBlock", hourAverageReport.toString());

		// The day or days literal comes from core; since reportDays is at least 1, the else branch
		// covers exactly one day.
		if (reportDays > 1) {
			
			html = Utility.replaceDataTag(html, "ReportDays", reportDays + " " + core.getLiteral("days"));
			
		} else {
			
			html = Utility.replaceDataTag(html, "ReportDays", "1 " + core.getLiteral("day"));
			
		}		
		
		// Chart and Errors are cleared on every run.
		html = Utility.replaceDataTag(html, "Chart", "");
		html = Utility.replaceDataTag(html, "Errors", "");
		
		SimpleDateFormat hourFormatter2 = new SimpleDateFormat("hh a");
		
		// Two decimals; values pass through Math.abs first, so the negative pattern never applies
		// in the chart.
		DecimalFormat chartFormatter = new DecimalFormat("#0.00;-#0.00");
		
		// create chart data
		if ((showGraphs) && (!hourData.isEmpty())) {

			StringBuilder chartHour = new StringBuilder();
			StringBuilder chartAmount[] = new StringBuilder[7];
			
			for (int ii = 0; ii < 7; ii++) {
				
				chartAmount[ii] = new StringBuilder();
			
			}

			int listSize = hourData.size();
			
			for (int ii = 0; ii < listSize; ii++) {

				HourSales hour = (HourSales) hourData.get(ii);
				
				if (chartHour.length() == 0) {

					chartHour.append("'" + hour.hour + "'");

				} else {

					chartHour.append(", '" + hour.hour + "'");

				}

				for (int jj = 0; jj < 7; jj++) {
					
					// ii == 0 marks the first hour, so none of the seven lists starts with a comma
					// and each list holds one value per label, in the same hour order.
					if (ii == 0) {

						// Absolute values are charted, so a negative hour total is drawn with the
						// same height as a positive one.
						chartAmount[jj].append(chartFormatter.format(Math.abs(hour.weekDayAmount[jj])));

					} else {

						chartAmount[jj].append(", " + chartFormatter.format(Math.abs(hour.weekDayAmount[jj])));

					}
					
				}

			}

			// The pieces are joined into a literal with the labels and seven datasets, Monday to
			// Sunday in weekDayAmount order, each with its own fill colour, and it is inserted as
			// text into BarChartData.
			String chartLabels = "labels: [" + chartHour + "],\r\n";
			
			String chartAmount1 = "  data: [" + chartAmount[0] + "]\r\n";
			String chartAmount2 = "  data: [" + chartAmount[1] + "]\r\n";
			String chartAmount3 = "  data: [" + chartAmount[2] + "]\r\n";
			String chartAmount4 = "  data: [" + chartAmount[3] + "]\r\n";
			String chartAmount5 = "  data: [" + chartAmount[4] + "]\r\n";
			String chartAmount6 = "  data: [" + chartAmount[5] + "]\r\n";
			String chartAmount7 = "  data: [" + chartAmount[6] + "]\r\n";
			
			String chartData = chartLabels;
			
			chartData += 
				"datasets:\r\n" +
				"[" +
				"{\r\n" +
				"  label: 'Mon',\r\n" + 
				"  fillColor: '#6495ED',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount1 +
				"},";

			// second dataset
			chartData += 
				"{\r\n" +
				"  label: 'Tue',\r\n" + 
				"  fillColor: '#DAA520',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount2 +
				"},";

			// third dataset
			chartData += 
				"{\r\n" +
				"  label: 'Wed',\r\n" + 
				"  fillColor: '#DC143C',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount3 +
				"},";

			// fourth dataset
			chartData += 
				"{\r\n" +
				"  label: 'Thu',\r\n" + 
				"  fillColor: '#2E8B57',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount4 +
				"},";

			// fifth dataset
			chartData += 
				"{\r\n" +
				"  label: 'Fri',\r\n" + 
				"  fillColor: '#708090',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount5 +
				"},";

			// sixth dataset
			chartData += 
				"{\r\n" +
				"  label: 'Sat',\r\n" + 
				"  fillColor: '#8B4513',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount6 +
				"},";

			// seventh dataset
			chartData += 
				"{\r\n" +
				"  label: 'Sun',\r\n" + 
				"  fillColor: '#000080',\r\n" +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartAmount7 +
				"}]\r\n";

			html = Utility.replaceDataTag(html, "BarChartData", chartData);
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");

		} else {

			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");

		}
		
		// Screen reports are sent to the socket first, and both modes then write the same html to
		// a file.
		if (!export) {
		
			// send response
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
			
		}
		
		if (export) {
		
			// Exports are saved as .xml and screen reports as .html, under the web server's report
			// path.
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		
		} else {
			
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
			
		}
		
		try {
			
			Utility.writeXml(reportFileName, html);
			
		} 
		
		catch(IOException IOE) {
			
			// A write failure is reported to core, and the method still returns true.
			core.raiseException(IOE);
			
		}
		
		return true;

	}

	//*****************************************************************************
	// Objects
	//*****************************************************************************

	class HourSales {

		/**
		 * hour holds the label used as the table key, weekDayAmount runs from Monday at 0 to
		 * Sunday at 6, and totalAmount sums all days for that hour.
		 */
		public String hour = "";
		public double weekDayAmount[] = {0, 0, 0, 0, 0, 0, 0};
		public double totalAmount = 0;

	}
	
}
