/*
 * Builds an item-type sales report for one or more locations from summaries fetched from the
 * cloud, rendered into an HTML template or, for export, an XML template. Callers run initialize,
 * then setByReset or setByDates along with setItemTypes, setLocations and setShowGraphs, then
 * loadData, and finally getReportHtml. loadData fills summaryLinesByLocation with JSON lines
 * grouped by location. getReportHtml walks the selected locations in order and writes one block
 * per location with its item-type lines and totals; it also folds every line into per-item-type
 * totals that feed the totals block and the bar chart data. The finished page is sent to the
 * client socket unless exporting, and is always written to the report path.
 */
package QuameNix;

import MilaRa.ItemTypeReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ItemTypeSummary;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class CloudDataItemTypes implements ItemTypeReportObject
	{
	static final String darkBackground = "#EAEAEA";
	static final String lightBackground = "#FFFFFF";
	static final String template = "cloud_data_item_types";

	/**
	 * Server services used for templates, literals, cloud data, sending and saving; it is set only
	 * by initialize, so every other method needs initialize to have run first.
	 */
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Chooses the range text in getReportHtml: true uses reset's till and sequence, false uses
	 * fromDate and thruDate, so whichever setter ran last must have supplied non-null values.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	/**
	 * When true, the .tml template and report styles are used, nothing is sent to the socket, and
	 * the file is saved with an .xml extension instead of .html.
	 */
	boolean export = false;
	String reportFileName = "";
	/**
	 * Item type filter split from a semicolon list, or null when no filter was given, in which
	 * case reportOptions.itemTypes is left unset.
	 */
	String[] itemTypes = null;
	boolean showGraphs = false;
	/**
	 * Location codes in the order their blocks appear in the report; when empty, loadData fetches
	 * nothing.
	 */
	String[] locations = new String[0];
	/**
	 * Raw semicolon list, passed unchanged to the cloud request.
	 */
	String selectedLocations = "";
	/**
	 * Maps a location code to an ArrayList of JSONObject summary lines; loadData fills it and
	 * getReportHtml reads it.
	 */
	Hashtable summaryLinesByLocation = new Hashtable();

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

	public void setItemTypes(String t)
		{
		if (t == null || t.isEmpty())
			{
			itemTypes = null;
			return;
			}

		// For example "A;B" becomes {"A","B"}, and each element becomes one entry of the item type
		// list sent with the request.
		itemTypes = t.split(";");
		}

	/** Sets the selected locations to run. */
	public void setLocations(String locations)
		{
		if (locations == null || locations.isEmpty())
			{
			this.locations = new String[0];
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
		POSDataContainer summaries;
		int i;
		JSONObject json;
		String location;
		ArrayList locationSummaries;
		TransactionReportOptions reportOptions;

		// Read before the location check so the company header can still be filled when no
		// location is selected.
		companyInfo = core.getReceiptPrintSetup();

		// Setup the report options
		reportOptions = new TransactionReportOptions();
		reportOptions.fromDate = fromDate;
		reportOptions.thruDate = thruDate;
		reportOptions.reset = reset;
		if (this.itemTypes != null)
			{
			// Wrapped in a new ArrayList because Arrays.asList returns a fixed-size list backed by
			// the array.
			reportOptions.itemTypes = new ArrayList(Arrays.asList(this.itemTypes));
			}

		// Make sure at least one location has been selected
		if (locations == null || locations.length <= 0) return;
		
		// Get the summaries from the cloud
		summaries = core.getCloudItemTypeSummaryData(selectedLocations,reportOptions);
		// Now group the summaries by location
		for(i=0;i<summaries.size();i++)
			{
			// Each summary is turned into JSON so its fields are read by key; a line without a
			// "location" string throws and is dropped by the empty catch below.
			json = ((ItemTypeSummary)summaries.get(i)).toJson();
			try {
				location = json.getString("location");

				// Lines for the same location are appended in the order the cloud returned them;
				// the first line seen for a location starts a new list.
				if (summaryLinesByLocation.containsKey(location)) locationSummaries = (ArrayList)summaryLinesByLocation.get(location);
				else locationSummaries = new ArrayList();
				locationSummaries.add(json);
				summaryLinesByLocation.put(location,locationSummaries);
				} catch (Exception e) {}
			}
		}

	public boolean getReportHtml()
		{
		if (summaryLinesByLocation == null) return false;

		// Export and screen use different template files with the same base name; a missing
		// template returns false before anything is sent or saved.
		if (export) html = core.getWebServer().getTemplateHtml(template + ".tml");
		else html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		if (html == null) return false;
		
		if (export)
			{
			String xml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html,"ReportStylesBlock",xml);
			}

		String totalsBlock = "";
		// The item type and location blocks are copied out of the template before any block is
		// replaced, so they can serve as repeatable patterns for each line and each location.
		String itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock",html);
		String locationBlock = Utility.getDataBlockContents("LocationBlock",html);

		String dateFormatString = Utility.getDataBlockContents("DateFormat",html);
		// Each format block is read for its pattern text and then blanked, so the patterns never
		// show in the output.
		html = Utility.replaceBlock(html,"DateFormat","");
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat",html);
		html = Utility.replaceBlock(html,"CurrencyFormat","");
		html = Utility.replaceBlock(html,"PriceFormat","");
		html = Utility.replaceBlock(html,"QuantityFormat","");

		html = Utility.replaceDataTag(html,"Errors","");

		// Now load up the data that was read
		int i,j;
	      SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
	      String dateRun = dateFormat.format(new Date());
	      html = Utility.replaceDataTag(html,"DateRun",dateRun);
	      // The range text needs reset when byReset is true, or both dates otherwise; for example,
	      // till 3 and sequence 12 give the For Till and Sequence literals around 3 and 12.
	      String range;
	      if (byReset)
	      	range = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
	      else
	      	range = core.getLiteral("From") + " " + dateFormat.format(fromDate) + " " + core.getLiteral("Through") + " " + dateFormat.format(thruDate);
	      html = Utility.replaceDataTag(html,"Range",range);
	      // Without company info, every company tag is still replaced with an empty string so no
	      // raw tags remain.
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

			DecimalFormat currencyFormat = new DecimalFormat(currencyFormatString);
			String itemType,itemTypeLines;
			ArrayList summaries;
			ItemTypeSummaryTotal chartTotal;
			// Maps each item type to an ItemTypeSummaryTotal summed over all locations, which
			// feeds the totals block and the chart.
			Hashtable itemTypeTotals = new Hashtable();
			JSONObject json;
			StringBuilder itemTypeToken;
			StringBuilder locationToken;
			StringBuilder reportToken = new StringBuilder();
			double locationTotal = 0;
			double reportTotal = 0;

			// Locations are walked in selection order; a location without any lines is skipped and
			// gets no block at all.
			for(i=0;i<locations.length;i++)
				{
				locationTotal = 0;
				summaries = (ArrayList)summaryLinesByLocation.get(locations[i]);
				if (summaries == null || summaries.isEmpty()) continue;

				// Process each line in the summary
				itemTypeLines = "";
				for(j=0;j<summaries.size();j++)
					{
					// A line that is not a JSONObject or has no itemType string is skipped without
					// touching any total.
					try { json = (JSONObject)summaries.get(j); } catch (Exception e) { continue; }

					try { itemType = json.getString("itemType"); } catch (Exception e) { continue; }
					try { itemTypeToken = new StringBuilder(Utility.replaceDataTag(itemTypeBlock,"ItemType",escapeHtml(itemType))); } catch (Exception e) { continue; }
					try {
						// Quantity is written as the raw double, so 3 prints as 3.0, while the
						// total uses the template currency format. If quantity or total is
						// missing, the exception comes before either total is added, so the line
						// is left out entirely.
						itemTypeToken = new StringBuilder(Utility.replaceDataTag(itemTypeToken.toString(),"ItemTypeQuantity","" + json.getDouble("quantity")));
						itemTypeToken = new StringBuilder(Utility.replaceDataTag(itemTypeToken.toString(),"ItemTypeTotal",currencyFormat.format(json.getDouble("total"))));
						locationTotal += json.getDouble("total");
						// reportTotal spans every location, while locationTotal is reset at the
						// top of each location.
						reportTotal += json.getDouble("total");

						// Update the chart data
						if (itemTypeTotals.containsKey(itemType)) chartTotal = (ItemTypeSummaryTotal)itemTypeTotals.get(itemType);
						else chartTotal = new ItemTypeSummaryTotal(itemType);
						// The same item type from different locations merges into one chart entry.
						chartTotal.total += json.getDouble("total");
						chartTotal.quantity += json.getDouble("quantity");
						itemTypeTotals.put(itemType,chartTotal);

						// Add the line to this location's item type lines
						itemTypeLines += itemTypeToken.toString();
						} catch (Exception e) {}
					}

				// Now fill in the block for this location
				locationToken = new StringBuilder(Utility.replaceDataTag(locationBlock,"LocationTotal",currencyFormat.format(locationTotal)));
				// Lines are inserted into the location block before the Location tag is filled,
				// and the location code is HTML-escaped.
				locationToken = new StringBuilder(Utility.replaceBlock(locationToken.toString(),"ItemTypeBlock",itemTypeLines));
				locationToken = new StringBuilder(Utility.replaceDataTag(locationToken.toString(),"Location",escapeHtml(locations[i])));
				reportToken.append(locationToken);

				} 

			// Update the location blocks and report total
			html = Utility.replaceBlock(html,"LocationBlock",reportToken.toString());
			// The report total is the signed sum of every accepted line; for example, 40.00 and
			// -5.00 give 35.00.
			html = Utility.replaceDataTag(html,"ReportTotal",currencyFormat.format(reportTotal));

			// Now create the chart data if needed
			StringBuilder chartData = new StringBuilder();
			// Read from the current html, after LocationBlock has been filled.
			totalsBlock = Utility.getDataBlockContents("ItemTypeTotalBlock",html);
			reportToken = new StringBuilder();
			if (summaryLinesByLocation != null && !summaryLinesByLocation.isEmpty())
				{
				// This is the color wheel that will be used to differentiate items
				String[] colors = {"#6495ED","#DAA520","#DC143C","#2E8B57","#708090","#8B4513","#000080","#3CB371","#FA8072","#4B0082"};
				int colorCount = 0;
				StringBuilder labels = new StringBuilder();
				StringBuilder fillColors = new StringBuilder();
				StringBuilder chartTotals = new StringBuilder();

				// Hashtable key order is unspecified, so chart labels and totals rows follow no
				// sort order; labels, colors and values are appended in the same pass so their
				// positions line up.
				Enumeration<String> e = itemTypeTotals.keys();
				while (e.hasMoreElements())
					{
					itemType = e.nextElement();

					// Labels go through escapeJs because they are placed inside single-quoted
					// script strings.
					if (labels.length() == 0) labels.append("'" + escapeJs(itemType) + "'");
					else labels.append(", '" + escapeJs(itemType) + "'");

					String color = colors[colorCount];
					if (fillColors.length() == 0) fillColors.append("'" + color + "'");
					else fillColors.append(", '" + color + "'");

					chartTotal = (ItemTypeSummaryTotal)itemTypeTotals.get(itemType);
					// Chart values are absolute, so an item type totalling -12.5 plots as 12.5
					// while its totals row keeps the sign.
					if (chartTotals.length() == 0) chartTotals.append(String.valueOf(Math.abs(chartTotal.total)));
					else chartTotals.append(", " + String.valueOf(Math.abs(chartTotal.total)));

					// Go to the next color in the wheel
					colorCount++;
					// Ten colors cycle, so the eleventh item type goes back to index 0.
					if (colorCount > 9) colorCount = 0;

					// Show the item type totals only when there is more than one item type
					if (itemTypeTotals.size() > 1)
						{
						// Totals rows are built only when more than one item type exists; with a
						// single type the block stays empty.
						itemTypeToken = new StringBuilder(Utility.replaceDataTag(totalsBlock,"ItemType",escapeHtml(itemType)));
						itemTypeToken = new StringBuilder(Utility.replaceDataTag(itemTypeToken.toString(),"ItemTypeQuantity","" + chartTotal.quantity));
						itemTypeToken = new StringBuilder(Utility.replaceDataTag(itemTypeToken.toString(),"ItemTypeTotal",currencyFormat.format(chartTotal.total)));
						reportToken.append(itemTypeToken);
						html = Utility.replaceDataTag(html,"ShowTotalBlock","display: inline-block;");
						}
					else html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");
					} 

				// Create the string that represents the chart data
				chartData.append("labels: [" + labels + "],\r\n");
				chartData.append("datasets:\r\n");
				chartData.append("[{\r\n");
				chartData.append("  fillColor: [" + fillColors + "],\r\n");
				chartData.append("  strokeColor: '#FFFFFF', \r\n");
				chartData.append("  data: [" + chartTotals + "]\r\n");
				chartData.append("}]");
				}

			// Replace the chart data now
			html = Utility.replaceBlock(html,"ItemTypeTotalBlock",reportToken.toString());
			// Any ShowTotalBlock tag not replaced inside the loop is hidden here, which also
			// covers the case of no item types.
			html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");
			if (showGraphs)
				{
				// When showGraphs is false, the chart tag is blanked and hidden even though
				// chartData was built.
				html = Utility.replaceDataTag(html,"BarChartData",chartData.toString());
				html = Utility.replaceDataTag(html,"ShowChartData","display: inline-block;");
				}
			else
				{
				html = Utility.replaceDataTag(html,"BarChartData","");
				html = Utility.replaceDataTag(html,"ShowChartData","display: none;");
				}

		// Send the response unless exporting to xml
		if (!export)
			{
			// The page goes to the client before the file is saved.
			core.getWebServer().sendHtmlResponse(socket,html,true,true,true);
			}

		// Save the report even if exporting it.
		if (export) reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		else reportFileName = core.getWebServer().getReportPath() + template + ".html";
		// A write failure is passed to core.raiseException, and the method still returns true.
		try { Utility.writeXml(reportFileName,html); } catch (IOException io) { core.raiseException(io); }

		return true;
		}

	private static String escapeHtml(String s)
		{
		// Null comes back as null, and each of the five characters becomes an entity; for example,
		// a<b becomes a&lt;b.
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

	private static String escapeJs(String s)
		{
		// Null becomes an empty string, so an empty label is written.
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			{
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x",(int)c));
			else sb.append(c);
			}
		return sb.toString();
		}

	/**
	 * Running quantity and total for one item type across all locations, created the first time
	 * that type is seen.
	 */
	class ItemTypeSummaryTotal
		{
		// Variables for the class
		String itemType;
		double quantity = 0;
		double total = 0;
		
		//******************************
		// Class functions/methods
		//*************************
		public ItemTypeSummaryTotal(String t)
			{ itemType = t; }
		}
	}
