/*
 * Builds a tender summary report for one or more store locations from cloud data, filling a
 * template with per-location and overall totals per tender code and optional chart data. A caller
 * sets the object up with initialize, chooses a reset or a date range, sets the
 * semicolon-separated location list and the graph flag, then calls loadData, which fetches tenders
 * through the server core and splits them into one container per location. getReportHtml then
 * reads that shared state, aggregates counts and amounts per tender code, and substitutes them
 * into the template. When not exporting it sends the page over the socket, and in both modes it
 * writes a file whose path getReportFileName returns afterwards. Two private helpers escape
 * descriptions for markup and for single-quoted script strings.
 */
package QuameNix;

import MilaRa.CloudDataReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CloudDataTenderSummary implements CloudDataReportObject {
	
	/**
	 * Base name shared by template lookup and output: getReportHtml appends .tml or .tmpl to read
	 * it and .xml or .html to write it.
	 */
	static final String template = "cloud_data_tender_summary";
	
	static final String lightBackground = "#FFFFFF";
	static final String darkBackground = "#EAEAEA";
	
	ServerCore core = null;
	Socket socket = null;
	
	ReceiptPrintSetup companyInfo = null;
	
	/**
	 * One container per entry of locations, at the same index; an entry stays null when no tender
	 * matched that location, and the whole array stays null until loadData finds data.
	 */
	POSDataContainer tenders[] = null;
	
	/**
	 * Chooses which Range text getReportHtml builds: the reset's till and sequence when true, the
	 * two dates when false; whichever of setByReset or setByDates ran last sets it.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	
	String html = "";
	
	boolean export = false;
	String reportFileName = "";
	
	boolean showGraphs = false;
	
	String locations[] = null;
	String selectedLocations = "";
	
	/**
	 * Running count and amount for one tender code; the description comes from the first tender
	 * seen with that code.
	 */
	class TenderSummary {
		String description = "";
		int count;
		double total;
		
		public TenderSummary(int count, double total) {
			this.count = count;
			this.total = total;
		}
		
		public TenderSummary(int count, double total, String description) {
			this.count = count;
			this.total = total;
			this.description = description;
		}
	}

	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
	}
	
	public String getReportFileName() {
		return reportFileName;
	}

	public void setByReset(Reset reset) {
		this.reset = reset;
		byReset = true;
	}

	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}
	
	/**
	 * Splits the list on semicolons, e.g. "A1;B2" gives {"A1", "B2"}, while the whole string is
	 * kept for the data query; a null or empty argument leaves locations null, so loadData fetches
	 * nothing.
	 */
	public void setLocations(String locations) {
		if (locations != null && !locations.isEmpty()) {
			selectedLocations = locations;
			this.locations = locations.split(";");
		}
		else {
			this.locations = null;
		}
	}
	
	public void setShowGraphs(boolean graphs) {
		showGraphs = graphs;
	}
	
	public void loadData() {
		companyInfo = core.getReceiptPrintSetup();
		
		POSDataContainer data;
		
		// Copies the range fields into the query options; fields never set stay null.
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		
		if (locations != null && locations.length > 0) {
			data = core.getCloudTenderSummaryData(selectedLocations, options);
			
			// No data leaves tenders null, so a later getReportHtml returns false instead of
			// rendering an empty report.
			if (data == null || data.isEmpty()) {
				return;
			}
			
			tenders = new POSDataContainer[locations.length];
			
			// A single ALL entry takes the whole result as one group, labelled ALL in the output,
			// without checking location codes.
			if (locations.length == 1 && locations[0].equalsIgnoreCase("ALL")) {
				tenders[0] = data;
			}
			else {
				int size = data.size();
				for (int i = 0; i < size; i++) {
					Tender tender = (Tender) data.get(i);
					
					// each tender goes to the first matching location only
					for (int ii = 0; ii < locations.length; ii++) {
						// Matching ignores case, so code b2 lands in the B2 slot; a tender whose
						// code matches no slot is dropped, and a slot with no match stays null.
						if (locations[ii].equalsIgnoreCase(tender.locationCode)) {
							if (tenders[ii] == null) {
								tenders[ii] = new POSDataContainer();
							}
							tenders[ii].add(tender);
							break;
						}
					}
				}
			}
		}
	}
	
	public boolean getReportHtml() {
		Date now;
		double total;
		double locationTotal;
		TenderSummary tenderSummary;
		Tender tender;
		String tenderTotals;
		String locationXml;
		String locationTenders;
		Hashtable summary;
		Hashtable tenderSum;
		Enumeration keys;

		// Only loadData sets this, so calling this method first, or after loadData found nothing,
		// produces no output.
		if (tenders == null) {
			return false;
		}
		
		// Export reads a .tml template and inserts the shared report styles; the interactive page
		// reads .tmpl.
		if (export) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		}
		else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		
		if (html == null) {
			return false;
		}
		
		if (export) {
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
		}
			
		// Both row templates are taken before any filling; LocationBlock holds its own
		// TenderBlock, which is replaced per location below with rows built from tenderXml.
		String tenderXml = Utility.getDataBlockContents("TenderBlock", html);
		String locationBlock = Utility.getDataBlockContents("LocationBlock", html);
		
		// The DateFormat and CurrencyFormat blocks carry the SimpleDateFormat and DecimalFormat
		// patterns; each is read and then blanked so the pattern text does not show in the page.
		String dateFormat = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		
		html = Utility.replaceBlock(html, "PriceFormat", "");
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		
		html = Utility.replaceDataTag(html, "Errors", "");
		
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		
		now = new Date();
		String run = df.format(now);
		html = Utility.replaceDataTag(html, "DateRun", run);
		
		String dates;

		// By reset this reads e.g. For Till 3 Sequence 12, from literal lookups plus the reset
		// fields; by dates both timestamps use the same pattern as DateRun.
		if (byReset) {
			dates = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
		}
		else {
			dates = core.getLiteral("From") + " " + df.format(fromDate) + " " + core.getLiteral("Through") + " " +  df.format(thruDate);
		}
		html = Utility.replaceDataTag(html, "Range", dates);
		
		if (companyInfo != null) {
			html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
			html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
			html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
			html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
			html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
			html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
		}
		else {
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		}
	
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
		total = 0;
		summary = new Hashtable();
		locationXml = "";

		// One pass per location slot, including null slots, which still emit a block with total 0
		// and no rows, so every selected location appears.
		for (int i = 0; i < tenders.length; i++) {
			tenderSum = new Hashtable();
			locationTotal = 0;
			locationTenders = "";
			
			if (tenders[i] != null && !tenders[i].isEmpty()) {
				int size = tenders[i].size();
				
				// Each tender updates two tables: tenderSum for this location and summary across
				// all locations. Separate TenderSummary objects are created for each, so
				// incrementing one never changes the other; e.g. CASH 10.00 then 5.50 gives count
				// 2, total 15.50 here and adds the same to summary.
				for (int ii = 0; ii < size; ii++) {
					tender = (Tender) tenders[i].get(ii);
					
					if (tenderSum.containsKey(tender.code)) {
						tenderSummary = (TenderSummary) tenderSum.get(tender.code);
					
						tenderSummary.count++;
						tenderSummary.total += tender.amount;
						tenderSum.put(tender.code, tenderSummary);
					}
					else {
						tenderSummary = new TenderSummary(1,  tender.amount, tender.description);
						tenderSum.put(tender.code, tenderSummary);
					}
					
					if (summary.containsKey(tender.code)) {
						tenderSummary = (TenderSummary) summary.get(tender.code);
					
						tenderSummary.count++;
						tenderSummary.total += tender.amount;
						summary.put(tender.code, tenderSummary);
					}
					else {
						tenderSummary = new TenderSummary(1,  tender.amount, tender.description);
						summary.put(tender.code, tenderSummary);
					}
				}
			}
			
			// Rows come out in Hashtable enumeration order, not sorted by code or description; the
			// location total sums the same per-code totals the rows show.
			keys = tenderSum.keys();

			while (keys.hasMoreElements()) {
				tenderSummary = (TenderSummary) tenderSum.get((String) keys.nextElement());
				locationTotal += tenderSummary.total;
				total += tenderSummary.total;
				
				String tempXml = Utility.replaceDataTag(tenderXml, "TenderType", escapeMarkup(tenderSummary.description));
				tempXml = Utility.replaceDataTag(tempXml, "TenderCount", "" + tenderSummary.count);
				tempXml = Utility.replaceDataTag(tempXml, "TenderTotal", currencyFormatter.format(tenderSummary.total));
				
				locationTenders += tempXml;
			}
			
			String tempXml = Utility.replaceDataTag(locationBlock, "LocationTotal", currencyFormatter.format(locationTotal));
			tempXml = Utility.replaceBlock(tempXml, "TenderBlock", locationTenders);
			// The location name is escaped because it comes straight from the caller's list.
			tempXml = Utility.replaceDataTag(tempXml, "Location", escapeMarkup(locations[i]));
		
			locationXml += tempXml;
		}
		
		html = Utility.replaceBlock(html, "LocationBlock", locationXml);
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(total));
		
		StringBuilder graphData = new StringBuilder();
		
		tenderTotals = Utility.getDataBlockContents("TenderTotalBlock", html);
		tenderXml = "";
		
		// With no tenders at all, the chart data stays empty and the total block is filled with
		// nothing.
		if (!summary.isEmpty()) {
			String colors[] = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
			
			StringBuilder labels = new StringBuilder();
			StringBuilder fillColors = new StringBuilder();
			StringBuilder chartData = new StringBuilder();
			
			int ii = 0;
			String fillColor = "";
			
			keys = summary.keys();
			
			while (keys.hasMoreElements()) {
				tenderSummary = (TenderSummary) summary.get((String) keys.nextElement());
				
				// Colors cycle through the ten entries: after ii wraps, the eleventh tender code
				// gets colors[0] again.
				fillColor = colors[ii];
				
				if (labels.length() == 0) {
					labels.append("'" + escapeScriptString(tenderSummary.description) + "'");
				}
				else {
					labels.append(", '" + escapeScriptString(tenderSummary.description) + "'");
				}
				
				if (fillColors.length() == 0) {
					fillColors.append("'" + fillColor + "'");
				}
				else {
					fillColors.append(", '" + fillColor + "'");
				}
				
				if (chartData.length() == 0) {
					// Chart values are magnitudes, so a code totalling -25.00 is drawn as 25.0;
					// the tables still show the signed total.
					chartData.append(String.valueOf(Math.abs(tenderSummary.total)));
				}
				else {
					chartData.append(", " + String.valueOf(Math.abs(tenderSummary.total)));
				}
				
				ii++;
				
				if (ii > colors.length - 1) {
					ii = 0;
				}
				
				// The per-tender grand total block is shown only when more than one location slot
				// exists; with one slot it would repeat that location's rows.
				if (tenders.length > 1) {
					String tempXml = Utility.replaceDataTag(tenderTotals, "TenderType", escapeMarkup(tenderSummary.description));
					tempXml = Utility.replaceDataTag(tempXml, "TenderCount", "" + tenderSummary.count);
					tempXml = Utility.replaceDataTag(tempXml, "TenderTotal", currencyFormatter.format(tenderSummary.total));
					
					tenderXml += tempXml;
					
					html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: inline-block;");
				}
				else {
					html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
				}
			}
			// Produces a chart fragment such as labels: ['Cash', 'Visa'], datasets: [{ fillColor:
			// [...], strokeColor: '#FFFFFF', data: [15.5, 20.0] }], inserted as is into the
			// BarChartData tag.
			graphData.append("labels: [" + labels + "],\r\n");
			graphData.append("datasets:\r\n[{\r\n");
			graphData.append("  fillColor: [" + fillColors + "],\r\n");
			graphData.append("  strokeColor: '#FFFFFF', \r\n");
			graphData.append("  data: [" + chartData + "]\r\n");
			graphData.append("}]");
		}
		
		// Covers the case where the loop above never ran and ShowTotalBlock is still in the page.
		html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
		html = Utility.replaceBlock(html, "TenderTotalBlock", tenderXml);
		
		if (showGraphs) {
			html = Utility.replaceDataTag(html, "BarChartData", graphData.toString());
			
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
		}
		else {	
			html = Utility.replaceDataTag(html, "BarChartData", "");
			
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
		}
			
		// The interactive page goes back on the socket before the file is written; export only
		// writes the file.
		if (!export) {
			core.getWebServer().sendHtmlResponse(socket, html,  true, true, true);
		}
		
		if (export) {
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		}
		else {
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		}
		
		// Both modes write the finished text under the report path; a write failure goes to
		// core.raiseException and the method still returns true.
		try {
			Utility.writeXml(reportFileName, html);
		} catch (IOException e) {
			core.raiseException(e);
		}
		
		return true;
	}
	
	/**
	 * Replaces the five markup-significant characters with entities, e.g. Bob's & Co becomes
	 * Bob&#39;s &amp; Co; null stays null.
	 */
	private static String escapeMarkup(String value) {
		if (value == null) {
			return null;
		}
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
	
	private static String escapeScriptString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
