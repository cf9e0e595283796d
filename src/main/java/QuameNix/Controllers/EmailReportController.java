/*
 * Emails reports and manages recurring email schedules for them. handle turns request parameters
 * into a ReportOptions and calls sendReport. sendReport picks a report generator by
 * signatureFileName, builds it for the date range, wraps it in an HTML body from a template and
 * mails it to each address. Schedules are stored as XML in ScheduledReports.cfg, exchanged with
 * the client as JSON, and each active one gets an EmailTimer kept in the web server's
 * runningEmailsTimers list. Save and delete keep the file and the running timers in step by
 * matching schedule ids.
 */
package QuameNix.Controllers;

import MilaRa.CustomerReportObject;
import MilaRa.ItemCategoryReportObject;
import MilaRa.ItemTypeReportObject;
import MilaRa.ResetReportBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.AccountReceivablesByDateRange;
import QuameNix.ZenveRelWebServerNew;
import QuameNix.CloudDataItemTypes;
import QuameNix.CloudDataSalesByHour;
import QuameNix.CustomerSalesSummary;
import QuameNix.Gratuity;
import QuameNix.ItemCategories;
import QuameNix.ItemTypes;
import QuameNix.MoveinReport;
import QuameNix.ResetReport;
import QuameNix.SalesByHour;
import QuameNix.SalesByUser;
import QuameNix.SalesTax;
import QuameNix.TimeSheetReport;
import QuameNix.ZOutCloudSummary;
import QuameNix.ZOutSummary;

import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailReportController extends AbstractController {
	/**
	 * Refreshed from core on each send before the company email check; shared by sendReport and
	 * sendEmailFromReport.
	 */
	ReceiptPrintSetup receiptPrintSetup = null;

	public EmailReportController(ZenveRelWebServerNew webServer, ServerCore core, Socket connection,
			String theUrl, Hashtable theParameterTable) {
		super(webServer, core, connection, theUrl, theParameterTable);
	}

	public void handle() {
		// Without a valid session token the method returns at once and sends nothing.
		if(!sessionTokenValid()) {
			return;
		}
		
		ReportOptions reportOptions = new ReportOptions();
		String emailAddress = decodeJsonString(parameters.get("emailAddress"));
		reportOptions.emailAddressList.add(emailAddress);
		reportOptions.till = decodeJsonString(parameters.get("till"));
		reportOptions.signatureFileName = decodeJsonString(parameters.get("signatureFileName"));
		String sDate = decodeJsonString(parameters.get("fromDate"));
		String eDate = decodeJsonString(parameters.get("thruDate"));
		reportOptions.sequence = decodeJsonString(parameters.get("sequence"));
		reportOptions.locations = decodeJsonString(parameters.get("location"));

		Timestamp sTs = null;
		Timestamp eTs = null;
		// Both bounds become null if either date is empty. Timestamp.valueOf needs the
		// yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws IllegalArgumentException otherwise, so a
		// badly formed date nulls only its own bound. Either way sendReport then returns without
		// mailing, because it needs both bounds.
		if(sDate.isEmpty() || eDate.isEmpty()){
			sTs = null;
			eTs = null;
		} else {
			try {
				sTs = Timestamp.valueOf(sDate);
			}catch(Exception e){
				sTs = null;
			}
			try {
				eTs = Timestamp.valueOf(eDate);
			}catch(Exception e){
				eTs = null;
			}
		}
		
		reportOptions.start = sTs;
		reportOptions.end = eTs;
		// sendReport runs to completion first, and the reply is the same empty response whether or
		// not any mail went out.
		sendReport(reportOptions);
		webServer.sendResponse(socket, "");
	}
	/**
	 * Settings for one send. It is also changed while in use: sendReport fills reportTitle and
	 * reportContent, and EmailTimer.nextDateRange rewrites start, end and sequence. A scheduled
	 * report therefore reuses the same object on every run.
	 */
	public class ReportOptions {
		public Vector emailAddressList = new Vector();
		public Timestamp start;
		public Timestamp end;
		public String signatureFileName;
		public String reportTitle;
		public String customer;
		public String locations;
		public String employee;
		public String reportContent;
		public String till;
		public String sequence;
	}
	/**
	 * Loads emailReport.html from userDir/ZenveRelHtmlNew/templates. Start and end are formatted
	 * with the web server's date-time format and the localized title goes in ZOutTitleBlock. Null
	 * options, as passed by sendEmailFromReport, leave both times blank and use the generic title.
	 * XOutTitleBlock is always emptied.
	 */
	private String getEmailBody(ReportOptions reportOptions){
		SimpleDateFormat stf = new SimpleDateFormat(webServer.getDateTimeFormat());
		String userDir = webServer.getUserDir();
		String slash = System.getProperty("file.separator");
		String emailReportTemplate = userDir + slash + "ZenveRelHtmlNew" + slash + "templates" + slash + "emailReport.html";
		String emailHtml = webServer.getHtml(emailReportTemplate);
		if (reportOptions != null) {
			emailHtml = Utility.replaceDataTag(emailHtml, "StartTime", stf.format(reportOptions.start));
			emailHtml = Utility.replaceDataTag(emailHtml, "EndTime", stf.format(reportOptions.end));
			String reportTitle = core.getLiteral(reportOptions.reportTitle);
			emailHtml = Utility.replaceBlock(emailHtml, "ZOutTitleBlock", "<h1 class=\"report-title\">"+reportTitle+"</h1>");
		} else {
			emailHtml = Utility.replaceDataTag(emailHtml, "StartTime", "");
			emailHtml = Utility.replaceDataTag(emailHtml, "EndTime", "");
			String reportTitle = core.getLiteral("Email Report Message");
			emailHtml = Utility.replaceBlock(emailHtml, "ZOutTitleBlock", "<h1 class=\"report-title\">"+reportTitle+"</h1>");
		}
		emailHtml = Utility.replaceBlock(emailHtml, "XOutTitleBlock", "");
		return emailHtml;
	}
	/**
	 * Needs start and end set beforehand; the title is reset to the generic one on every call, so
	 * a branch that matches nothing still yields a valid body.
	 */
	public void sendReport(ReportOptions reportOptions) {
		//need start and end
		if (reportOptions.end == null || reportOptions.start == null) {
			return;
		}

		try {
			receiptPrintSetup = core.getReceiptPrintSetup();
			// With no company email configured, the cancel is logged and no report is built.
			if(receiptPrintSetup.companyEmail.isEmpty()){
				core.input("Test Email canceled, No company email address defined");
				core.logText("Test Email canceled, No company email address defined");
				return;
			}
			boolean send = false;
			String fileName = "";
			reportOptions.reportTitle = "Email Report Message";
			if (reportOptions.start != null && reportOptions.end != null) {
				// Branches are chosen by signatureFileName. Most use equals, but z_out_summary and
				// employee_hour_report use startsWith, so names with suffixes also match. Most
				// branches call initialize, setByDates, loadData, then getReportHtml or
				// getReportPdf, whose boolean decides whether to mail, and getReportFileName for
				// the attachment path. If no name matches, send stays false and nothing is mailed.
				if (reportOptions.signatureFileName.equals("sales_by_hour")) {
					reportOptions.reportTitle = core.getLiteral("Sales by Hour Report");
					SalesByHour salesByHour = new SalesByHour();
					salesByHour.initialize(core, socket, false);
					// A failure to set the dates is swallowed and the report still loads, so
					// errors here do not stop the send.
					try {
						salesByHour.setByDates(reportOptions.start,reportOptions.end);
					} catch (Exception e) { };
					salesByHour.loadData();
					send = salesByHour.getReportHtml();
					fileName = salesByHour.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("sales_by_user")) {
					reportOptions.reportTitle = core.getLiteral("Sales by User Report");
					SalesByUser salesByUser = new SalesByUser();
					salesByUser.initialize(core, socket, false);
					try {
						salesByUser.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { };
					salesByUser.loadData();
					send = salesByUser.getReportHtml();
					fileName = salesByUser.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("sales_by_customer")) {
					reportOptions.reportTitle = core.getLiteral("Sales by Customer Report");
					CustomerReportObject salesByCustomer = new CustomerSalesSummary();
					salesByCustomer.initialize(core, socket, false);
					salesByCustomer.setCustomerCode("");
					try {
						salesByCustomer.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { }
					salesByCustomer.loadData();
					send = salesByCustomer.getReportHtml();
					fileName = salesByCustomer.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("sales_by_item_category")) {
					reportOptions.reportTitle = core.getLiteral("Sales by Item Category Report");
					ItemCategoryReportObject items = new ItemCategories();
					items.initialize(core, socket, false);
					items.setItemCategories("");
					try {
						items.setByDates(reportOptions.start,reportOptions.end);
					} catch (Exception e) { };
					items.loadData();
					send = items.getReportHtml();
					fileName = items.getReportFileName();
				} else if (reportOptions.signatureFileName.startsWith("z_out_summary")) {
					reportOptions.reportTitle = core.getLiteral("Z Out Summary Report");
					ZOutSummary zSummary = new ZOutSummary();
					zSummary.initialize(core, socket, false);
					try {
						zSummary.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { };
					zSummary.loadData();
					send = zSummary.getReportPdf();
					fileName = zSummary.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("z_out_cloud_summary")) {
					reportOptions.reportTitle = core.getLiteral("Z Reset Cloud Summary Report");
					ZOutCloudSummary cloudSummary = new ZOutCloudSummary();
					cloudSummary.initialize(core, socket, false);
					try {
						cloudSummary.setByDates(reportOptions.start,reportOptions.end);
					} catch (Exception e) { };
					// The cloud reports also take the location string from the request or schedule
					// as a filter.
					cloudSummary.setLocation(reportOptions.locations);
					cloudSummary.loadData();
					send = cloudSummary.getReportHtml();
					fileName = cloudSummary.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("cloud_sales_by_hour")) {
					reportOptions.reportTitle = core.getLiteral("Sales By Hour Cloud Report");
					CloudDataSalesByHour cloudSalesByHour = new CloudDataSalesByHour();
					cloudSalesByHour.initialize(core, socket, false);
					try {
						cloudSalesByHour.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { };
					cloudSalesByHour.setLocations(reportOptions.locations);
					cloudSalesByHour.loadData();
					send = cloudSalesByHour.getReportHtml();
					fileName = cloudSalesByHour.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("cloud_sales_by_item")) {
					reportOptions.reportTitle = core.getLiteral("Sales By Item Cloud Report");
					CloudDataItemTypes itemTypes = new CloudDataItemTypes();
					itemTypes.initialize(core, socket, false);
					try {
						itemTypes.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { };
					itemTypes.setLocations(reportOptions.locations);
					itemTypes.loadData();
					send = itemTypes.getReportHtml();
					fileName = itemTypes.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("z_reset_summary") && !reportOptions.sequence.equals("N/A") ) {
					reportOptions.reportTitle = core.getLiteral("Z Reset Summary Report");
					ResetReportBase cloudSummary = new ResetReport();
					cloudSummary.initialize(core, socket, false);
					POSDataContainer resets = core.getResets();
					Reset r = null;
					// Integer.parseInt throws NumberFormatException for a non-numeric sequence;
					// the outer catch handles it and no mail is sent. The first reset whose
					// sequence matches is used.
					List<Reset> resetsList = new ArrayList<>(resets);
					for(Reset reset: resetsList){
						if(reset.sequence == Integer.parseInt(reportOptions.sequence)){
							r = reset;
							break;
						}
					}
					if ( r != null ) {
						cloudSummary.setByReset ( r );
						cloudSummary.loadData();
						send = cloudSummary.getReportHtml();
						fileName = cloudSummary.getReportFileName();
					} else {
						send = false;
						fileName = "";
					}
				} else if (reportOptions.signatureFileName.equals("sales_by_item_type")) {
					reportOptions.reportTitle = core.getLiteral("Sales by Item Type Report");
					ItemTypeReportObject items = new ItemTypes();
					items.initialize(core, socket, false);
					items.setItemTypes("");
					try {
						items.setByDates(reportOptions.start,reportOptions.end);
					} catch (Exception e) { };
					items.loadData();
					send = items.getReportHtml();
					fileName = items.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("gratuity_report")) {
					reportOptions.reportTitle = core.getLiteral("Gratuity Report");
					Gratuity gratuityReport = new Gratuity();
					gratuityReport.initialize(core, socket, false);
					try {
						gratuityReport.setByDates(reportOptions.start,reportOptions.end);
					} catch (Exception e) { };
					gratuityReport.loadData();
					send = gratuityReport.getReportHtml();
					fileName = gratuityReport.getReportFileName();
				} else if (reportOptions.signatureFileName.startsWith("employee_hour_report")) {
					reportOptions.reportTitle = core.getLiteral("Employee Hour Report");
					TimeSheetReport rep = new TimeSheetReport();
					rep.initialize(core, socket, false);
					// Unlike most branches, setByDates is not wrapped here, so a failure reaches
					// the outer catch. The employee filter is only ever set by schedules; handle
					// leaves it null.
					rep.setByDates(reportOptions.start, reportOptions.end);
					rep.setEmployeeFilter(reportOptions.employee);
					rep.loadData();
					send = rep.getReportPdf();
					fileName = rep.getReportFileName();
				} else if (reportOptions.signatureFileName.equals("sales_tax")) {
					reportOptions.reportTitle = core.getLiteral("Sales Tax Report");
					SalesTax rep = new SalesTax();
					rep.initialize(core, socket, false);
					rep.setByDates(reportOptions.start, reportOptions.end);
					// Here the getReportHtml result is ignored and loadData is not called. The
					// attachment path is the report path plus a fixed file name, and send is
					// forced to true.
					rep.getReportHtml();
					fileName = core.getWebServer().getReportPath() + "sales_tax.html";

					send = true;
				} else if (reportOptions.signatureFileName.equals("account_receivables_by_date_range")) {
					reportOptions.reportTitle = core.getLiteral("Account Receivables By Date Range");
					AccountReceivablesByDateRange rep = new AccountReceivablesByDateRange();
					rep.initialize(core, socket, false);
					rep.setByDates(reportOptions.start, reportOptions.end);
					rep.getReportHtml();
					fileName = core.getWebServer().getReportPath() + "account_receivables_by_date_range.html";

					send = true;
				} else if (reportOptions.signatureFileName.equals("movein.zip")) {
					reportOptions.reportTitle = core.getLiteral("Movein Report");
					MoveinReport moveinReport = new MoveinReport();
					moveinReport.initialize(core, socket, false);
					try {
						moveinReport.setByDates(reportOptions.start, reportOptions.end);
					} catch (Exception e) { };
					moveinReport.loadData();
					send = moveinReport.getReportHtml();
					fileName = moveinReport.getReportFileName();
				}


				// The body is built even when send is false, so template or literal errors surface
				// before the send check.
				reportOptions.reportContent = getEmailBody(reportOptions);

				if (send){
					int reportCount = reportOptions.emailAddressList.size();
					String reportName = reportOptions.signatureFileName;
					// The attachment name is the part of fileName after the last path separator.
					// For example, ".../reports/sales_by_hour.html" gives "sales_by_hour.html".
					// With no separator, lastIndexOf returns -1 and the +1 keeps the whole string.
					// movein.zip keeps its signature name.
					if(!reportOptions.signatureFileName.equals("movein.zip")) {
						reportName = fileName.substring(fileName.lastIndexOf(core.getWebServer().getPathSeparator()) + 1);
					}
					// Each address gets its own sendEmail call with the same body, subject and
					// attachment.
					for (int i = 0; i < reportCount; i++) {
						String emailAddress = (String) reportOptions.emailAddressList.get(i);
						core.sendEmail(reportOptions.reportContent, emailAddress, reportOptions.reportTitle, fileName, reportName);
					}
				}
			}
		} catch (Exception e) {
			// The exception is reported through core and not rethrown, so a scheduled timer thread
			// survives a failed report.
			e.printStackTrace();
			core.raiseException(e);
		}
	}


	/**
	 * Mails a report file that already exists in the report folder. signatureFileName here is a
	 * file name relative to the report path, not a report key.
	 */
	public void sendEmailFromReport() {
		if(!sessionTokenValid()) {
			return;
		}
		receiptPrintSetup = core.getReceiptPrintSetup();
		if(receiptPrintSetup.companyEmail.isEmpty()){
			core.input("Test Email canceled, No company email address defined");
			core.logText("Test Email canceled, No company email address defined");
			return;
		}

		String emailAddress = decodeJsonString(parameters.get("emailAddress"));
		String fileName = decodeJsonString(parameters.get("signatureFileName"));
		String reportTitle = decodeJsonString(parameters.get("reportTitle"));

		String reportName = core.getWebServer().getReportPath() + fileName;
		File f = new File(reportName);
		//not found then change .pdf to .html
		if(!f.exists()){
			reportName = reportName.replace(".pdf", ".html");
			fileName = fileName.replace(".pdf", ".html");
		}
		// A name that resolves outside the report folder, such as one containing "../", makes the
		// method return with nothing mailed.
		if (!isWithinFolder(core.getWebServer().getReportPath(), reportName)) {
			return;
		}
		if(reportTitle.isEmpty() || reportTitle == null){
			reportTitle = "Email Report Message";
		}
		// The body comes from null options: blank times and the generic heading. The request's
		// title is used only as the subject.
		String emailReport = getEmailBody(null);
		core.sendEmail(emailReport, emailAddress, reportTitle, reportName, fileName);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
	 * whole name elements, so "/reports2/a" is not inside "/reports". A null or empty folder means
	 * the working directory, and any IOException counts as outside.
	 */
	private boolean isWithinFolder(String folder, String path) {
		try {
			File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * One recurring email job, read from the XML file or from client JSON and written back in
	 * either form. sendEvery selects the period in EmailTimer: lastDay, thisDay, lastWeek,
	 * thisWeek, lastMonth or thisMonth. time is an hour of day, and dayOfWeek follows Calendar
	 * numbering, where 1 is Sunday.
	 */
	public class ScheduledReport {
		public long id;
		public String reportName;
		public String description;
		public String sendEvery;
		public int dayOfMonth;
		public int dayOfWeek;
		public int time;
		public boolean active;
		public ReportOptions reportOptions;
		/**
		 * The string fields are read first, then the numeric ones. A NumberFormatException ends
		 * the try early, so the fields after the bad one keep their defaults. For example, a bad
		 * Id leaves the day fields and time at 0 and active false. reportOptions is created before
		 * any numeric read, so the email step below always has an object.
		 */
		public ScheduledReport(String xml) {
			try {
				reportName = Utility.getElement("ReportName", xml);
				description = Utility.getElement("Description", xml);
				sendEvery = Utility.getElement("SendEvery", xml);
				reportOptions = new ReportOptions();
				reportOptions.customer = Utility.getElement("Customer", xml);
				reportOptions.locations = Utility.getElement("Locations", xml);
				reportOptions.employee = Utility.getElement("Employee", xml);
				reportOptions.till = Utility.getElement("Till", xml);
				reportOptions.signatureFileName = reportName;
				id = Utility.getLongElement("Id", xml);
				dayOfMonth = Utility.getIntElement("DayOfMonth", xml);
				dayOfWeek = Utility.getIntElement("DayOfWeek", xml);
				time = Utility.getIntElement("Time", xml);
				active = Utility.getBooleanElement("Active", xml);
			} catch(NumberFormatException nfe) { }

			// Emails are read outside the try, so they load even when a numeric field failed.
			Vector emails = new Vector();
			Vector emailElements = Utility.getElementList("Email", xml);
			for (int i = 0, count = emailElements.size(); i < count; i++) {
				String address = (String) emailElements.get(i);
				emails.add(address);
			}
			reportOptions.emailAddressList = emails;
		}

		/**
		 * Day fields are written only when positive, so 0 means "not set" and is left out.
		 * customer, employee, locations and till are written only when non-empty. Their order does
		 * not matter, since the XML constructor looks elements up by name.
		 */
		public String toXml() {
			StringBuilder sb = new StringBuilder("<Schedule>\r\n");
			sb.append("   <Id>" + id + "</Id>\r\n");
			sb.append("   <Description>" + description + "</Description>\r\n");
			sb.append("   <ReportName>" + reportName + "</ReportName>\r\n");
			sb.append("   <SendEvery>" + sendEvery + "</SendEvery>\r\n");
			sb.append("   <Time>" + time + "</Time>\r\n");
			sb.append("   <Active>" + active + "</Active>\r\n");
			if (dayOfWeek > 0) {
				sb.append("   <DayOfWeek>" + dayOfWeek + "</DayOfWeek>\r\n");
			}
			if (dayOfMonth > 0) {
				sb.append("   <DayOfMonth>" + dayOfMonth + "</DayOfMonth>\r\n");
			}
			for (int i = 0, count = reportOptions.emailAddressList.size(); i < count; i++) {
				sb.append("    <Email>" + (String) reportOptions.emailAddressList.get(i) + "</Email>\r\n");
			}
			if (!reportOptions.customer.isEmpty()) {
				sb.append("   <Customer>" + reportOptions.customer + "</Customer>\r\n");
			}
			if (!reportOptions.employee.isEmpty()) {
				sb.append("   <Employee>" + reportOptions.employee + "</Employee>\r\n");
			}
			if (!reportOptions.locations.isEmpty()) {
				sb.append("   <Locations>" + reportOptions.locations + "</Locations>\r\n");
			}
			if (!reportOptions.till.isEmpty()) {
				sb.append("   <Till>" + reportOptions.till + "</Till>\r\n");
			}

			sb.append("</Schedule>\r\n");
			return sb.toString();
		}
		/**
		 * An id of 0 marks a new schedule and is replaced with the current time in milliseconds.
		 * getString, getInt, getBoolean and getJSONArray throw JSONException for a missing key; it
		 * is caught, leaving later fields unset. optInt gives 0 and optString gives "" when a key
		 * is absent.
		 */
		public ScheduledReport(JSONObject schedule) {
			try {
				id = schedule.getLong("id");
				if(id == 0){
					Date date = new Date();
					long currTimestamp = date.getTime();
					id = currTimestamp;
				}

				description = schedule.getString("description");
				sendEvery = schedule.getString("sendEvery");
				reportName = schedule.getString("reportName");
				dayOfMonth = schedule.optInt("dayOfMonth");
				dayOfWeek = schedule.optInt("dayOfWeek");
				time = schedule.getInt("time");
				active = schedule.getBoolean("active");
				reportOptions = new ReportOptions();
				reportOptions.customer = schedule.optString("customer");
				reportOptions.locations = schedule.optString("locations");
				reportOptions.employee = schedule.optString("employee");
				reportOptions.till = schedule.optString("till");
				reportOptions.signatureFileName = reportName;

				JSONArray emailList = schedule.getJSONArray("emailList");
				int count = emailList.length();
				reportOptions.emailAddressList = new Vector();
				for (int i = 0; i < count; i++) {
					reportOptions.emailAddressList.add(emailList.getString(i));
				}
			} catch (JSONException e) {}
		}
		/**
		 * Uses the same keys the JSON constructor reads, so the client can send an object back
		 * unchanged to save it.
		 */
		public JSONObject toJson() {
			JSONArray emailList = new JSONArray();
			JSONObject scheduleTemp = new JSONObject();
			try {
				scheduleTemp.put("id", this.id);
				scheduleTemp.put("sendEvery", this.sendEvery);
				scheduleTemp.put("description", this.description);
				scheduleTemp.put("reportName", this.reportName);
				scheduleTemp.put("dayOfMonth", this.dayOfMonth);
				scheduleTemp.put("dayOfWeek", this.dayOfWeek);
				scheduleTemp.put("time", this.time);
				scheduleTemp.put("active", this.active);
				scheduleTemp.put("customer", this.reportOptions.customer);
				scheduleTemp.put("locations", this.reportOptions.locations);
				scheduleTemp.put("employee", this.reportOptions.employee);
				scheduleTemp.put("till", this.reportOptions.till);


				for(int i=0; i < this.reportOptions.emailAddressList.size(); i++){
					emailList.put((String)this.reportOptions.emailAddressList.get(i));
				}
				scheduleTemp.put("emailList", emailList);
			}catch(JSONException e){
			}
			return scheduleTemp;
		}
	}
	
	public void getScheduledReports() {
		JSONObject result = new JSONObject();
		JSONArray reports = new JSONArray();
		// The file is read fresh on every call, so the list reflects the last write, not the
		// running timers.
		POSDataContainer scheduledReports = readScheduledReportsFromFile();
		for (int i = 0, count = scheduledReports.size(); i < count; i++) {
			ScheduledReport report = (ScheduledReport) scheduledReports.get(i);
			reports.put(report.toJson());
		}
		try {
			result.put("scheduledReports", reports);
			result.put("success", true);
		} catch (JSONException e) { }

		webServer.sendJsonResponse(socket, result.toString());
	}


	/**
	 * The incoming schedule replaces any stored one with the same id, or is added as new. The
	 * timers are updated to match and the whole file is rewritten. A replaced schedule moves to
	 * the end of the list. If the JSON fails to parse, the reply is an empty object without a
	 * success key.
	 */
	public void saveScheduledReports () {
		if(!sessionTokenValid()) {
			return;
		}
		JSONObject result = new JSONObject();
		try {
			String rawJson = decodeJsonString(parameters.get("schedule"));
			JSONObject scheduleTemp = new JSONObject(rawJson);
			ScheduledReport reportSched = new ScheduledReport(scheduleTemp);
			POSDataContainer scheduledReports = readScheduledReportsFromFile();
			boolean replaced = false;

				for (int i = 0, count = scheduledReports.size(); i < count; i++) {
					ScheduledReport report = (ScheduledReport) scheduledReports.get(i);
					//older ones have same ID remove old one to replace with this new one.
					if (report.id == reportSched.id) {
						// Removing and breaking at once avoids reading past the shortened
						// container. An active schedule gets a fresh timer; an inactive one has
						// its timer stopped.
						scheduledReports.remove(i);
						replaced = true;
						if (reportSched.active) {
							// stop the timer and restart
							restartEmailTimer(reportSched);
						} else {
							stopEmailTimer(reportSched.id);
						}
						break;
					}
				}
			// A new schedule gets a timer only when active. An inactive one is stored but never
			// runs.
			if (!replaced && reportSched.active) {
				restartEmailTimer(reportSched);
			}
			scheduledReports.add(reportSched);
			result.put("success", writeScheduledReportsToFile(scheduledReports));
		} catch (JSONException e) {
		}
		webServer.sendJsonResponse(socket, result.toString());
	}

	public void deleteScheduledReport() {
		if(!sessionTokenValid()) {
			return;
		}
		JSONObject result = new JSONObject();
		String jsonId = decodeJsonString(parameters.get("id"));
		boolean success = false;
		long identifier = -1;
		try {
			// An unparseable id stays -1 and success stays false. No schedule is normally removed,
			// and the file is not rewritten.
			identifier = Long.valueOf(jsonId);
			success = true;
		} catch(NumberFormatException nfe) { /* identifer will be -1 */ }
		POSDataContainer scheduledReports = readScheduledReportsFromFile();
		for (int i = 0, count = scheduledReports.size(); i < count; i++) {
			ScheduledReport report = (ScheduledReport) scheduledReports.get(i);
			if (report.id == identifier) {
				scheduledReports.remove(i);
				// Only active schedules have a timer to stop.
				if (report.active) {
					stopEmailTimer(identifier);
				}
				break;
			}
		}

		// Because of the short-circuit, the file is written only when the id parsed.
		boolean called = success && writeScheduledReportsToFile(scheduledReports);
		try {
			result.put("success", called);
		} catch (JSONException e) {}

		webServer.sendJsonResponse(socket, result.toString());

	}

	/**
	 * All schedules are joined as <Schedule> blocks and written in the platform default charset.
	 * The old file is deleted first. An IOException returns false.
	 */
	public boolean writeScheduledReportsToFile(POSDataContainer scheduledReports) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, count = scheduledReports.size(); i < count; i++) {
			ScheduledReport report = (ScheduledReport) scheduledReports.get(i);
			sb.append(report.toXml());
		}
		String fileName = webServer.getUserDir() + webServer.getPathSeparator() + "ScheduledReports.cfg";
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			output.write(sb.toString().getBytes());
			output.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public POSDataContainer readScheduledReportsFromFile() {
		POSDataContainer scheduledReports = new POSDataContainer();
		String fileName = webServer.getUserDir() + webServer.getPathSeparator() + "ScheduledReports.cfg";
		String xml = Utility.getXml(fileName);
		// A missing or unreadable file gives null xml and an empty container, so callers see no
		// schedules.
		if (xml != null) {
			Vector subXmls = Utility.getElementList("Schedule", xml);
			int count = subXmls.size();
			for (int i = 0; i < count; i++) {
				String subXml = (String) subXmls.get(i);
				scheduledReports.add(new ScheduledReport(subXml));
			}
		}
		return scheduledReports;
	}
	 /**
	  * Starts one timer for each active stored schedule. Unlike restartEmailTimer, it does not
	  * first stop an existing timer with the same id in runningEmailsTimers.
	  */
	 public void startAllEmailTimers(){
		POSDataContainer scheduledReports = readScheduledReportsFromFile();
		 for (int i = 0, count = scheduledReports.size(); i < count; i++) {
			 ScheduledReport report = (ScheduledReport) scheduledReports.get(i);
			 if(report.active) {
				 EmailTimer emailTimer = new EmailTimer(report, this);
				 webServer.runningEmailsTimers.add(emailTimer);
				 emailTimer.schedule();
			 }
		 }
	 }

	private void restartEmailTimer (ScheduledReport report){
		// Stopping first keeps one timer per id in runningEmailsTimers along this path.
		stopEmailTimer(report.id);
		EmailTimer emailTimer = new EmailTimer(report, this);
		webServer.runningEmailsTimers.add(emailTimer);
		emailTimer.schedule();
	}

	private void stopEmailTimer(long id){
		// Only the first timer with a matching id is stopped and removed.
		for(int i=0; i < webServer.runningEmailsTimers.size(); i++){
			EmailReportController.EmailTimer et = (EmailReportController.EmailTimer)webServer.runningEmailsTimers.get(i);
			if(et.id == id){
				et.stopTimer();
				webServer.runningEmailsTimers.remove(et);
				break;
			}
		}
	}

	/**
	 * Copies a schedule's timing fields and shares its ReportOptions, which each run overwrites.
	 * It owns one java.util.Timer carrying a single one-shot task that reschedules itself after
	 * running.
	 */
	public class EmailTimer {
		private java.util.Timer timer;
		private ReportOptions reportOptions;
		String sendEvery;
		int dayOfMonth;
		int dayOfWeek;
		int time;
		long id;
		private EmailReportController emailReportController;

		public EmailTimer(ScheduledReport scheduledReport, EmailReportController emailReportController) {
			this.reportOptions = scheduledReport.reportOptions;
			this.sendEvery = scheduledReport.sendEvery;
			this.dayOfMonth = scheduledReport.dayOfMonth;
			this.dayOfWeek = scheduledReport.dayOfWeek;
			this.time = scheduledReport.time;
			this.id = scheduledReport.id;
			this.emailReportController = emailReportController;

		}

		public void stopTimer() {
			if (timer != null) {
				// cancel ends the timer thread and drops pending tasks; purge clears the cancelled
				// tasks from the queue.
				timer.cancel();
				timer.purge();
			}
		}

		public void schedule() {
			// Any previous Timer is cancelled and replaced. The task fires once at nextRun();
			// Timestamp extends Date, so the Date overload of schedule is used.
			stopTimer();
			timer = new java.util.Timer();
			timer.schedule(
					new java.util.TimerTask () {
						@Override
						public void run() {
							try {

								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								// The period must be recomputed before sending, so each run
								// reports on the window that ends at or before the run.
								nextDateRange();

								core.input(sdf.format(new Date(System.currentTimeMillis()))+" running "+reportOptions.signatureFileName);
								emailReportController.sendReport(reportOptions);
							} finally {
								// reschedule for the next run
								schedule();
							}
						}
					},
					nextRun()
			);
		}

		/*
		 * The time the timer needs to run
		 * If for example the run time is every day
		 *     and the current time is 7:00 AM and the requested time is 11:00 AM
		 *     then it doesn't change from today
		 */
		private Timestamp nextRun() {
			// then is set to today at hour time with minutes, seconds and milliseconds zeroed.
			// Right after a firing, then is therefore strictly before now and moves forward, so
			// the same slot is not rerun. Daily example: at 7:00 with time 11 the run is today at
			// 11:00; at 12:00 it is tomorrow at 11:00.
			Calendar now = Calendar.getInstance();
			Calendar then = Calendar.getInstance();

			then.set(Calendar.MILLISECOND, 0);
			then.set(Calendar.SECOND, 0);
			then.set(Calendar.MINUTE, 0);
			then.set(Calendar.HOUR_OF_DAY, time);
			if (sendEvery.equals("lastDay") || sendEvery.equals("thisDay")) {
				if (then.before(now)) {
					then.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else if (sendEvery.equals("lastWeek") || sendEvery.equals("thisWeek")) {
				int day = then.get(Calendar.DAY_OF_WEEK);
				// Steps forward a day at a time until the weekday matches, so dayOfWeek must be
				// between 1 and 7 for the loop to end. Example: Wednesday 9:00 with dayOfWeek 2
				// and time 8 gives next Monday at 8:00.
				while (day != dayOfWeek) {
					then.add(Calendar.DAY_OF_MONTH, 1);
					day = then.get(Calendar.DAY_OF_WEEK);
				}
				if (then.before(now)) {
					then.add(Calendar.DAY_OF_MONTH, 7);
				}
			} else if (sendEvery.equals("lastMonth") || sendEvery.equals("thisMonth")) {
				// Calendar is lenient by default, so a day past the month's end rolls into the
				// next month; for example, 31 in a 30-day month gives the 1st. For any other
				// sendEvery, then stays today at that hour, and java.util.Timer runs a past date
				// at once.
				then.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				if (then.before(now)) {
					then.add(Calendar.MONTH, 1);
				}
			}
			Timestamp t = new Timestamp(then.getTimeInMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			core.input("setting timer to run "+reportOptions.signatureFileName +" on " +sdf.format(t));
			return t;
		}

		private void nextDateRange() {
			// now starts at today's midnight; milliseconds are left as they are.
			Calendar now = Calendar.getInstance();
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.HOUR_OF_DAY, 0);
			// The reset report covers the latest reset, the highest sequence, for the schedule's
			// till. With none, sequence becomes "N/A" and start and end keep their previous
			// values, so sendReport skips it.
			if ( reportOptions.signatureFileName.equals("z_reset_summary")){
				POSDataContainer dc = core.getResets();
				Reset r = null;
				int rSequence = -1;
				reportOptions.sequence = "N/A";
				for(int j=0; j < dc.size(); j++) {
					Reset res = (Reset) dc.get(j);
					if(res.till.equals(reportOptions.till) && res.sequence > rSequence) {
						r = res;
						rSequence = r.sequence;
					}
				}
				if (r == null) {
					return;
				}
				reportOptions.start = r.start;
				reportOptions.end = r.end;
				reportOptions.sequence = String.valueOf(rSequence);
			}else {
				if (sendEvery.equals("lastDay")) {
					// Previous day: end is midnight minus 1s, i.e. yesterday 23:59:59. Start moves
					// back a day and forward 1s, to yesterday 00:00:00. A run on the 15th covers
					// the 14th.
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());

					now.add(Calendar.DAY_OF_MONTH, -1);
					now.add(Calendar.SECOND, 1);
					reportOptions.start = new Timestamp(now.getTimeInMillis());
				} else if (sendEvery.equals("thisDay")) {
					reportOptions.start = new Timestamp(now.getTimeInMillis());

					now.add(Calendar.DAY_OF_MONTH, 1);
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());
				} else if (sendEvery.equals("lastWeek")) {
					// Previous week: go back 7 days, then back to Sunday, and cover that Sunday
					// 00:00 to Saturday 23:59:59. Example: a run on Wednesday the 15th steps back
					// to the 8th, then Sunday the 5th, and ends on the 11th.
					now.add(Calendar.DAY_OF_MONTH, -7);
					int day = now.get(Calendar.DAY_OF_WEEK);
					while (day != Calendar.SUNDAY) {
						now.add(Calendar.DAY_OF_MONTH, -1);
						day = now.get(Calendar.DAY_OF_WEEK);
					}
					reportOptions.start = new Timestamp(now.getTimeInMillis());

					now.add(Calendar.DAY_OF_MONTH, 7);
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());
				} else if (sendEvery.equals("thisWeek")) {
					// Current week: back to the latest Sunday (today if it is Sunday), through the
					// following Saturday 23:59:59.
					int day = now.get(Calendar.DAY_OF_WEEK);
					while (day != Calendar.SUNDAY) {
						now.add(Calendar.DAY_OF_MONTH, -1);
						day = now.get(Calendar.DAY_OF_WEEK);
					}
					reportOptions.start = new Timestamp(now.getTimeInMillis());

					now.add(Calendar.DAY_OF_MONTH, 7);
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());
				} else if (sendEvery.equals("lastMonth")) {
					// The window ends at yesterday 23:59:59 and starts on the same day one month
					// back. A run on 15 March covers 15 Feb to 14 March. Only a run on the 1st
					// gives a full calendar month.
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());
					now.add(Calendar.SECOND, 1);
					now.add(Calendar.MONTH, -1);
					reportOptions.start = new Timestamp(now.getTimeInMillis());
				} else if (sendEvery.equals("thisMonth")) {
					// Current calendar month: from the 1st at 00:00 to the last day at 23:59:59;
					// for example, all of February, 28 or 29 days.
					now.set(Calendar.DAY_OF_MONTH, 1);
					reportOptions.start = new Timestamp(now.getTimeInMillis());
					now.add(Calendar.MONTH, 1);
					now.add(Calendar.SECOND, -1);
					reportOptions.end = new Timestamp(now.getTimeInMillis());
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String diagnostic = "setting " + reportOptions.signatureFileName + " from " + sdf.format(reportOptions.start) + " to " + sdf.format(reportOptions.end);
			core.input(diagnostic);
		}
	}
}
