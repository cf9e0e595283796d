/*
 * Builds a sales-by-hour report for selected locations from cloud data, rendered into an HTML
 * template or, for export, an XML template. The caller runs initialize, sets the range with
 * setByReset or setByDates, sets locations and graphs, then calls loadData to fetch the
 * SalesSummary list and getReportHtml to render it. getReportHtml writes one block per selected
 * location listing that location's hourly lines. It also sums each hour across all locations into
 * a table that drives the hour totals block and the bar chart. The result is sent to the client
 * unless exporting and is always written to the report path.
 */
package QuameNix;

import MilaRa.CloudDataReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.SalesSummary;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class CloudDataSalesByHour implements CloudDataReportObject
	{
	static final String darkBackground = "#EAEAEA";
	static final String lightBackground = "#FFFFFF";
	static final String template = "cloud_data_sales_by_hour";

	/**
	 * Set by initialize, which must run before loadData or getReportHtml.
	 */
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * SalesSummary list from the last loadData; it stays null when no location was selected, and
	 * getReportHtml then treats it as empty.
	 */
	POSDataContainer sales = null;
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	boolean showGraphs = false;
	/**
	 * Null when no locations were given; the location loop in getReportHtml checks for null.
	 */
	String[] locations = null;
	String selectedLocations = "";

	public void initialize(ServerCore serverCore, Socket clientSocket, boolean exportReport)
		{
		core = serverCore;
		socket = clientSocket;
		export = exportReport;
		}

	public String getReportFileName()
		{
		return reportFileName;
		}

	/*!	Sets the report filter by till number and sequence numbers. */
	public void setByReset(Reset r)
		{
		reset = r;
		byReset = true;
		}

	public void setByDates(Timestamp from,Timestamp thru)
		{
		fromDate = from;
		thruDate = thru;
		byReset = false;
		}

	/** Sets the selected locations to run. */
	public void setLocations(String locations)
		{
		if (locations == null || locations.isEmpty())
			{
			this.locations = null;
			return;
			}

		selectedLocations = locations;
		this.locations = locations.split(";");
		}

	public void setShowGraphs(boolean show)
		{
		showGraphs = show;
		}

	public void loadData()
		{
		TransactionReportOptions reportOptions;

		// Company info is read first so the header can still be filled when loadData returns
		// early.
		companyInfo = core.getReceiptPrintSetup();

		// Load up the options
		reportOptions = new TransactionReportOptions();
		reportOptions.fromDate = fromDate;
		reportOptions.thruDate = thruDate;
		// No item type filter is set for this report; only the dates and the reset are passed.
		reportOptions.reset = reset;

		// Make sure at least one location has been selected
		if (locations == null || locations.length <= 0) return;

		// Now get the sales by hour
		sales = core.getCloudSalesByHour(selectedLocations,reportOptions);
		}

	public boolean getReportHtml()
		{
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh a");
		SimpleDateFormat sortFormat = new SimpleDateFormat("yyyyMMddHH");

	   // Export and screen templates share a base name; a missing template returns false before
	   // anything is sent or saved.
	   if (export) html = core.getWebServer().getTemplateHtml(template + ".tml");
		else html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		if (html == null) return false;

		if (export)
			{
			String xml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html,"ReportStylesBlock",xml);
			}

		// Collect all the formating information
		String dateFormatString = Utility.getDataBlockContents("DateFormat",html);
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString);
		String dateRun = sdf.format(new Date());
	   html = Utility.replaceDataTag(html,"DateRun",dateRun);
	   String range;
	   SimpleDateFormat dateFormat2 = new SimpleDateFormat(dateFormatString);
	   // The range needs reset when byReset is true, and both dates otherwise.
	   if (byReset)
	     	range = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
	   else
	     	range = core.getLiteral("From") + " " + dateFormat2.format(fromDate) + " " + core.getLiteral("Through") + " " + dateFormat2.format(thruDate);
	   html = Utility.replaceDataTag(html,"Range",range);
	   html = Utility.replaceBlock(html,"DateFormat","");

		// Each format block is read and then blanked so its pattern text never reaches the output.
		String dayFormatString = Utility.getDataBlockContents("DayFormat",html);
		html = Utility.replaceBlock(html,"DayFormat","");
		String hourFormatString = Utility.getDataBlockContents("HourFormat",html);
		html = Utility.replaceBlock(html,"HourFormat","");
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat",html);
		html = Utility.replaceBlock(html,"CurrencyFormat","");
		String priceFormatString = Utility.getDataBlockContents("PriceFormat",html);
		html = Utility.replaceBlock(html,"PriceFormat","");
		String quantityFormatString = Utility.getDataBlockContents("QuantityFormat",html);
		html = Utility.replaceBlock(html,"QuantityFormat","");

		html = Utility.replaceDataTag(html,"Errors","");

		// Without company info, each company tag is still emptied so no raw tag remains.
		if (companyInfo != null)
	      	{
				html = Utility.replaceDataTag(html,"CompanyName",companyInfo.companyName);
				html = Utility.replaceDataTag(html,"CompanyAddress1",companyInfo.companyAddress1);
				html = Utility.replaceDataTag(html,"CompanyAddress2",companyInfo.companyAddress2);
				html = Utility.replaceDataTag(html,"CompanyCity",companyInfo.companyCity);
				html = Utility.replaceDataTag(html,"CompanyState",companyInfo.companyState);
				html = Utility.replaceDataTag(html,"CompanyZip",companyInfo.companyZip);
	      	}
			else
				{
				html = Utility.replaceDataTag(html,"CompanyName","");
				html = Utility.replaceDataTag(html,"CompanyAddress1","");
				html = Utility.replaceDataTag(html,"CompanyAddress2","");
				html = Utility.replaceDataTag(html,"CompanyCity","");
				html = Utility.replaceDataTag(html,"CompanyState","");
				html = Utility.replaceDataTag(html,"CompanyZip","");
				}

		SimpleDateFormat monthDayFormat = new SimpleDateFormat(dateFormatString);
		SimpleDateFormat dayFormat = new SimpleDateFormat(dayFormatString);
		SimpleDateFormat hourFormat = new SimpleDateFormat(hourFormatString);
		DecimalFormat currencyFormat = new DecimalFormat(currencyFormatString);
		DecimalFormat quantityFormat = new DecimalFormat(quantityFormatString);
		DecimalFormat priceFormat = new DecimalFormat(priceFormatString);

		// Maps an hour label to a Double total summed over all locations; the chart section reads
		// it.
		Hashtable hours = new Hashtable();
		int i,j;
		SalesSummary summary;
		SimpleDateFormat sdf2;
		
		// Convenience strings for the data sections
		String hourBlock = Utility.getDataBlockContents("HourBlock",html);
		String locationBlock = Utility.getDataBlockContents("LocationBlock",html);

		// Now load up the data that was read
		double locationTotal = 0;
		double reportTotal = 0;
		double locationQuantityTotal = 0;
		// A null sales list counts as zero lines.
		int size = (sales == null) ? 0 : sales.size();
		// Indexed by summary.hour, which must be 0 to 23; hour 13 maps to "01 PM", and an hour
		// outside that range throws ArrayIndexOutOfBoundsException.
		String[] hourString = {"00 AM","01 AM","02 AM","03 AM","04 AM","05 AM","06 AM","07 AM","08 AM","09 AM","10 AM","11 AM","12 PM","01 PM","02 PM","03 PM","04 PM","05 PM","06 PM","07 PM","08 PM","09 PM","10 PM","11 PM"};
		StringBuilder reportToken = new StringBuilder();
		StringBuilder locationToken = null;
		StringBuilder hourToken = null;
		StringBuilder categoryLines;

		// Now start reading thru the locations
		for(i=0;locations != null && i<locations.length;i++)
			{
			locationTotal = 0;
			locationQuantityTotal = 0;

			// Create all the lines of data for this location
			categoryLines = new StringBuilder();
			// Every location scans the full sales list and keeps only lines whose locationCode
			// matches, so a location with no sales still gets a block with zero totals.
			for(j=0;j<size;j++)
				{
				summary = (SalesSummary)sales.get(j);
				if (locations[i].equals(summary.locationCode))
					{
					locationTotal += summary.total;
					locationQuantityTotal += summary.quantity;
					reportTotal += summary.total;
					// An hour seen for the first time starts from 0.0; for example, 10 AM sales of
					// 25.00 at one location and 15.00 at another sum to 40.00.
					Double hourSum = (Double)hours.get(hourString[summary.hour]);
					hours.put(hourString[summary.hour],(hourSum == null ? 0.0 : hourSum.doubleValue()) + summary.total);

					// Add the hour line to this location
					hourToken = new StringBuilder(Utility.replaceDataTag(hourBlock,"Hour",hourString[summary.hour]));
					// Each line shows the raw value of summary.quantity, while the location
					// quantity uses the QuantityFormat pattern.
					hourToken = new StringBuilder(Utility.replaceDataTag(hourToken.toString(),"Quantity","" +  summary.quantity));
					hourToken = new StringBuilder(Utility.replaceDataTag(hourToken.toString(),"HourTotal",currencyFormat.format(summary.total)));
					categoryLines.append(hourToken);
					} 
				}

			// Now fill in the block for this location
			locationToken = new StringBuilder(Utility.replaceDataTag(locationBlock,"LocationTotal",currencyFormat.format(locationTotal)));
			locationToken = new StringBuilder(Utility.replaceDataTag(locationToken.toString(),"LocationQuantity",quantityFormat.format(locationQuantityTotal)));
			locationToken = new StringBuilder(Utility.replaceBlock(locationToken.toString(),"HourBlock",categoryLines.toString()));
			// The location code is HTML-escaped and filled in last, after the hour lines are
			// inserted.
			locationToken = new StringBuilder(Utility.replaceDataTag(locationToken.toString(),"Location",escapeHtml(locations[i])));
			reportToken.append(locationToken);
			} 

		// Update the location blocks and report total
		html = Utility.replaceBlock(html,"LocationBlock",reportToken.toString());
		// The report total is the signed sum of every matching line across all locations.
		html = Utility.replaceDataTag(html,"ReportTotal",currencyFormat.format(reportTotal));

		sdf2 = new SimpleDateFormat("hh a");
		String descType = Utility.getDataBlockContents("HourTotalBlock",html);
		StringBuilder chartData = new StringBuilder();
		reportToken = new StringBuilder();
		// Chart values use two decimals with a minus sign for negatives; for example, 1234.5
		// becomes 1234.50.
		DecimalFormat chartFormat = new DecimalFormat("#0.00;-#0.00");

		// With graphs off or no hours recorded, the chart is hidden and no hour totals rows are
		// built.
		if (showGraphs && !hours.isEmpty())
			{
			// This is the color wheel that will be used to differentiate items
			String[] colors = {"#6495ED","#DAA520","#DC143C","#2E8B57","#708090","#8B4513","#000080","#3CB371","#FA8072","#4B0082"};
			int colorCount = 0;
			StringBuilder labels = new StringBuilder();
			StringBuilder fillColors = new StringBuilder();
			StringBuilder chartTotals = new StringBuilder();
			Double hourTotal;

			// Hours are walked in clock order from 00 AM to 11 PM, so labels, colors and values
			// line up and follow the day.
			for(i=0;i<hourString.length;i++)
				{
				if (hours.containsKey(hourString[i]))
					{
					hourTotal = (Double)hours.get(hourString[i]);

					if (labels.length() == 0) labels.append("'" + hourString[i] + "'");
					else labels.append(", '" + hourString[i] + "'");

					String color = colors[colorCount];
					if (fillColors.length() == 0) fillColors.append("'" + color + "'");
					else fillColors.append(", '" + color + "'");

					// Math.abs makes a net negative hour plot as a positive bar, and the hour
					// totals row also shows the absolute value.
					if (chartTotals.length() == 0) chartTotals.append(chartFormat.format(Math.abs(hourTotal)));
					else chartTotals.append(", " + chartFormat.format(Math.abs(hourTotal)));

					// Go to the next color in the wheel
					colorCount++;
					// Ten colors cycle, so the eleventh hour shown reuses the first color.
					if (colorCount > 9) colorCount = 0;

					// Show the hour totals only when there is more than one sales line
					if (size > 1)
						{
						// Rows are built when the sales list has more than one line across all
						// locations; size counts lines, not distinct hours.
						hourToken = new StringBuilder(Utility.replaceDataTag(descType,"Hour",hourString[i]));
						hourToken = new StringBuilder(Utility.replaceDataTag(hourToken.toString(),"HourTotal",chartFormat.format(Math.abs(hourTotal))));
						reportToken.append(hourToken);
						html = Utility.replaceDataTag(html,"ShowTotalBlock","display: inline-block;");
						}
					else html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");
		  			} 
				}

			// Create the string that represents the chart data
			chartData.append("labels: [" + labels + "],\r\n");
			chartData.append("datasets:\r\n");
			chartData.append("[{\r\n");
			chartData.append("  fillColor: [" + fillColors + "],\r\n");
			chartData.append("  strokeColor: '#FFFFFF', \r\n");
			chartData.append("  data: [" + chartTotals + "]\r\n");
			chartData.append("}]");
			html = Utility.replaceDataTag(html,"BarChartData",chartData.toString());
			html = Utility.replaceDataTag(html,"ShowChartData","display: inline-block;");
			}

		else
			{
			html = Utility.replaceDataTag(html,"BarChartData","");
			html = Utility.replaceDataTag(html,"ShowChartData","display: none;");
			}

		// Any ShowTotalBlock tag still present is hidden after the rows are inserted.
		html = Utility.replaceBlock(html,"HourTotalBlock",reportToken.toString());
		html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");

		// Send the response unless exporting to xml
		if (!export)
			{
			// The page goes to the client before the file is saved.
			core.getWebServer().sendHtmlResponse(socket,html,true,true,true);
			}

		// Save the report even if exporting it.
		if (export) reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		else reportFileName = core.getWebServer().getReportPath() + template + ".html";
		// A save failure goes to core.raiseException, and the method still returns true.
		try { Utility.writeXml(reportFileName,html); } catch (IOException io) { core.raiseException(io); }

		return true;
		}

	private static String escapeHtml(String s)
		{
		// Null comes back as null; &, <, >, " and ' become entities, so for example a'b becomes
		// a&#39;b.
		if (s == null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			{
			switch (c)
				{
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
	}
