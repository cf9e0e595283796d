/*
 * Builds cloud sales reports and the location list for report requests, each gated on a valid
 * session token. The report method maps the report name to one of seven report objects, gives it
 * the selected locations and, for two kinds, item types or categories, then sets a date range,
 * loads the data and lets the report produce its output. When no kind matches, a date is missing
 * or unparsable, or the report yields no HTML, a static no-data page is sent instead. The location
 * method returns every location wrapped as a results object, or an empty list on any failure.
 */
package QuameNix.Controllers;

import MilaRa.ReportObject;
import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.CloudDataFoodService;
import QuameNix.CloudDataItemCategories;
import QuameNix.CloudDataItemTypes;
import QuameNix.CloudDataSalesByHour;
import QuameNix.CloudDataTenderSummary;
import QuameNix.CloudDataWithComps;
import QuameNix.CloudDataWithDiscounts;

import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCloudController extends AbstractController {

	/**
	 * File name of the fallback page, read from the ZenveRelHtmlNew folder under the server's user
	 * directory.
	 */
	private static final String REPORT_NO_DATA_PAGE = "report_no_data.html";
	
	public ReportCloudController(ZenveRelWebServerNew webServer_, ServerCore core_, Socket socket_, String path_, Hashtable parameters_) {
		super(webServer_, core_, socket_, path_, parameters_);
	}
	
	/**
	 * Reads reportName, selectedLocations, fromDate, toDate, exportToExcel and, for two report
	 * kinds, selectedItemTypes or selectedItemCategories; a report is only run when both dates
	 * parse.
	 */
	public void generateCloudReport() {
		if (!sessionTokenValid()) {
			return;
		}
		String reportName = parameters.get("reportName"); 
		reportName = decodeJsonString(reportName);  

		String selectedLocations = parameters.get("selectedLocations"); 
		selectedLocations = decodeJsonString(selectedLocations);
		
		String fromDate = parameters.get("fromDate");
		String toDate = parameters.get("toDate");
		
		String exportToExcelStr = parameters.get("exportToExcel");
		// Boolean.valueOf gives true only for the text true in any case; a missing parameter gives
		// false.
		boolean exportToExcel = Boolean.valueOf(exportToExcelStr);
		
		// Both dates need the hour and minute after the day; a day alone fails to parse and leads
		// to the no-data page.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		Timestamp reportFromDate = null;
		Timestamp reportToDate = null;
		if(fromDate != null && !fromDate.trim().isEmpty() 
			&& toDate != null && !toDate.trim().isEmpty()) {
			try {
				// Dates are URL-decoded first, so an encoded space such as %20 or + becomes the
				// space the pattern expects between day and time.
				String fromDateDecoded = URLDecoder.decode(fromDate, "UTF-8");
				Date fromDateParsed = sdf.parse(fromDateDecoded);
				reportFromDate = new Timestamp(fromDateParsed.getTime());
				String toDateDecoded = URLDecoder.decode(toDate, "UTF-8");
				Date toDateParsed = sdf.parse(toDateDecoded);
				reportToDate = new Timestamp(toDateParsed.getTime());
			} catch (Exception e) {
				// an unparsable date leaves the report without a range: the no-data page is sent
			}
		}
		ReportObject reportObject = null;
		// Names are compared ignoring case; a missing or unknown name leaves reportObject null.
		if(reportName != null) {
			if (reportName.equalsIgnoreCase("sales-by-item-type")) {
				CloudDataItemTypes cdr1 = new CloudDataItemTypes(); 
				// The empty filter is set first and replaced only by a non-empty selection; the
				// category report below does the same.
				cdr1.setItemTypes("");
				String selectedItemTypes = parameters.get("selectedItemTypes");
				selectedItemTypes = decodeJsonString(selectedItemTypes);
				if(selectedItemTypes != null && !selectedItemTypes.isEmpty()) {
					cdr1.setItemTypes(selectedItemTypes);
				}
				// Locations are only set for a non-empty selection; otherwise they are not set
				// here.
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			}
			else if (reportName.equalsIgnoreCase("sales-by-item-category")) {
				CloudDataItemCategories cdr1 = new CloudDataItemCategories();
				cdr1.setItemCategories("");
				String selectedItemCategories = parameters.get("selectedItemCategories");
				selectedItemCategories = decodeJsonString(selectedItemCategories);
				if(selectedItemCategories != null && !selectedItemCategories.isEmpty()) {
					cdr1.setItemCategories(selectedItemCategories);
				}
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			}
			else if (reportName.equalsIgnoreCase("sales-with-comps")) {
				CloudDataWithComps cdr1 = new CloudDataWithComps();
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			}
			else if (reportName.equalsIgnoreCase("sales-with-discounts")) {
				CloudDataWithDiscounts cdr1 = new CloudDataWithDiscounts();
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			}
			else if (reportName.equalsIgnoreCase("sales-by-hour")) {
				CloudDataSalesByHour cdr1 = new CloudDataSalesByHour();
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			} else if (reportName.equalsIgnoreCase("tender-total-summary")) {
				CloudDataTenderSummary cdr1 = new CloudDataTenderSummary();
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			} else if (reportName.equalsIgnoreCase("food-service-statistics")) {
				CloudDataFoodService cdr1 = new CloudDataFoodService();
				if(selectedLocations != null && !selectedLocations.isEmpty()) {
					cdr1.setLocations(selectedLocations);
				}
				cdr1.setShowGraphs(true);
				reportObject = cdr1;
			}
		}
		// Any of the three being null sends the no-data page and ends the request before a report
		// is initialised.
		if (reportObject == null || reportFromDate == null || reportToDate == null) {
			String html = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + 
					"ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
			webServer.sendResponse(socket, html);
			return;
		}
		// The report is handed the socket and export flag here; the range is set after initialize
		// and before loadData.
		reportObject.initialize(core, socket, exportToExcel);
		if(reportFromDate != null && reportToDate != null) {
			reportObject.setByDates(reportFromDate, reportToDate);
		}
		reportObject.loadData();
		// On false the no-data page is sent; on true nothing further is sent from this method.
		boolean getReportHtml = reportObject.getReportHtml();
		if(!getReportHtml) {
			String html = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + 
					"ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
			webServer.sendResponse(socket, html);
		}
	}
	
	/**
	 * Replies with the location list converted by org.json's JSONArray constructor and wrapped by
	 * jsonObjectToResultsObject.
	 */
	public void getCloudLocations() {
		if (!sessionTokenValid()) {
			return;
		}
		try {
			POSDataContainer locationList = core.getAllLocations();
			JSONArray jsonArray = new JSONArray(locationList);
			JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);
	        String jsonString = jsonObject.toString();
	    	webServer.sendJsonResponse(socket, jsonString);
	    	// Returning here keeps the fallback below from sending a second response.
	    	return;
		} 
		catch (Exception e) {
			// fall back to an empty result list
		}
		// Any exception from the lookup or conversion lands here, and the client gets the same
		// wrapper around an empty array.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);
        String jsonString = jsonObject.toString();
    	webServer.sendJsonResponse(socket, jsonString);
	}
}
