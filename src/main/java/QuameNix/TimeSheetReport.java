/*
 * Builds a per-employee time sheet report for a date range and renders it as an HTML page, a
 * spreadsheet XML export, or a PDF. initialize and setByDates must run first. loadData then turns
 * each employee's TimeDetail records into day-by-day ReportEmployee rows holding formatted hours,
 * break hours, overtime and pay type totals, and stores them in employeeArrayList with cumulative
 * page-break row numbers in employeeRowBreaks. getReportHtml fills template blocks from that list,
 * writes the result under the report path and either answers on the socket or sends the export
 * file, while getReportPdf draws one table per employee from the same list.
 */
package QuameNix;

import MilaRa.PDFReportBase;
import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;
import MilaRa.WebServerBase;

import MelneTro.BreakInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class TimeSheetReport extends PDFReportBase implements ReportObject {
	/**
	 * Base name of the template: getReportHtml appends ".tml" for export or ".tmpl" for the page,
	 * and output files reuse it with ".xml", ".html" or ".pdf".
	 */
	static final String template = "time_sheets_report";
	
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	
	/**
	 * Period bounds set by setByDates; loadData and both render methods dereference them, so they
	 * must be set before any of those calls.
	 */
	Timestamp start = null;
	Timestamp end = null;
	
	/**
	 * Template text loaded by getReportHtml and rewritten tag by tag until it is sent or saved.
	 */
	String html = "";
	//Invalid times message set by loadData, shown by getReportHtml in place of "No Data"
	String invalidTimesMessage = "";
	/**
	 * Set in initialize; true selects the spreadsheet template, row break tags, the RTL flag and a
	 * file download instead of an HTML response.
	 */
	boolean export = false;
	/**
	 * Path of the last file chosen by getReportHtml or getReportPdf; empty until one of them runs.
	 */
	String reportFileName = "";
	String userName = "";
	/**
	 * Null or empty means no filter; otherwise it must equal the employee's trimmed name exactly,
	 * in loadData and again in getReportHtml.
	 */
	private String employeeFilter = null;
	
	//List containing all ReportEmployee objects
	ArrayList employeeArrayList;
	/**
	 * When true and an employee has pay type totals, loadData appends a "NONE" total for the
	 * remaining time and getReportHtml shows the pay type section.
	 */
	boolean showPayTypeTotals;
	//Page break rows worked out per employee by loadData
	Vector employeeRowBreaks = new Vector();
	
	//Class referencing data of employee
	class ReportEmployee{
		/**
		 * Every field holds display text, with times already formatted by getHourMinTime, so the
		 * renderers only copy strings; overtimeType and overTimeTotal stay empty outside the US.
		 */
		String id = "";
		String name = "";
		String overtimeType = "";
		String total = "";
		String breakTotal = "";
		String overTimeTotal = "";
		
		//Collection of ReportEmployeeRows representing an EmployeeBlocksDetail
		ArrayList<ReportEmployeeRow> employeeRows = new ArrayList();
		/**
		 * One entry per pay type used, in Hashtable key order, plus an optional trailing "NONE"
		 * entry.
		 */
		ArrayList<ReportEmployeePayTypeTotal> employeePayTypeTotals = new ArrayList();
	}
	
	//Class referencing timeDetailObject
	class ReportEmployeeRow{
		/**
		 * All values are display strings; a filler row for a day with no details sets only date
		 * and day and leaves the rest empty.
		 */
		String date = "";
		String day = "";
		String payType = "";
		String breakType = "";
		String in = "";
		String out = "";
		/**
		 * Paid time, "-" plus the time for an unpaid break, and empty for other break cases.
		 */
		String hours = "";
		String breakHours = "";
		String overtime = "";
	}
	
	/**
	 * Name and formatted total of one pay type, turned into one row of the pay type block.
	 */
	class ReportEmployeePayTypeTotal{
		String payType = "";
		String total = "";
	}

	/**
	 * Country code cached by initialize; "US" enables overtime figures, and "IL" in any case
	 * switches date names to the Hebrew locale.
	 */
	String countryCode;
	
	@Override
	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
		this.countryCode = core.getCountry();
		
		setActivityContext(core.getServiceContext());
	}
	
	@Override
	public String getReportFileName() {
		return reportFileName;
	}
	
	@Override
	public void setByDates(Timestamp start, Timestamp end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public void setByReset(Reset reset) {
	}

	/**
	 * display PayTypes report details
	 */
	public void setShowPayTypeTotals(boolean showPayTypeTotals) {
		this.showPayTypeTotals = showPayTypeTotals;
	}
	
	/**
	 * Sets an employee name so only that employee will be selected for the report
	 * If null or empty string are received, no filter will be made
	 */
	public void setEmployeeFilter(String employeeFilter) {
		this.employeeFilter = employeeFilter;
	}
	
	@Override
	public void loadData() {
		// A fresh list and a cleared message on each run keep an earlier load out of the next
		// render; every early return leaves the list empty, which getReportHtml shows as the
		// message.
		employeeArrayList = new ArrayList();
		invalidTimesMessage = "";
		companyInfo = core.getReceiptPrintSetup();
		WebServerBase webServer = core.getWebServer();
		ArrayList employees = core.getEmployeesWithOpenDetailFromTimeRange(start, end);
		int rowNumberForBreak;
		Vector rowBreaks = new Vector();
		// The field refers to this same Vector, so page breaks added further down reach
		// getReportHtml.
		employeeRowBreaks = rowBreaks;
		Locale locale = new Locale("en"); // default if not IL
		String country = this.countryCode;
		// set locale used for date formatters based on country
		if (country.equalsIgnoreCase("IL"))
			locale = new Locale("he");

		SimpleDateFormat timesheetDateFormatLong = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat timesheetDateFormatShort = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webServer.getDateTimeFormat(), locale);
		// dateFormat fills each row's date from the web server's pattern and dayFormat the short
		// weekday name, e.g. "Mon" with the English locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat(), locale);
		// 24-hour clock for the In and Out cells, e.g. 13:05.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", locale);
		
		EmployeeTimeCalculator timeCalculator = new EmployeeTimeCalculator();
		
		Enumeration enuPayTypeTotal;
		
		// Without any employee for the period, nothing is loaded and the render shows "No Data".
		if (employees == null || employees.isEmpty()) {
			return;
		}
		
		// The limit applies to both the validity check and the main loop, so when hasAccuShift is
		// false only the first two employees are used; e.g. five employees give 2.
		int empArrayListSize = employees.size();
		// without AccuShift the employee list is limited to two employees
		if (empArrayListSize > 2 && !core.hasAccuShift()) {
			empArrayListSize = 2;
		}
		
		// Names are gathered one per line; a single negative currentHours aborts the whole report,
		// not just that employee.
		String invalidEmployees = "";
		// check that the current hours of every employee are valid
		for (int i = 0; i < empArrayListSize; i++) {
			Employee emp = (Employee) employees.get(i);
			// in case of invalid times the employee is added to the error message
			if (emp.currentHours < 0) {
				invalidEmployees = invalidEmployees + emp.name + "\n";
			}
		}
		// No employee is loaded in this case: the list stays empty and getReportHtml shows this
		// text in place of "No Data".
		if (!invalidEmployees.isEmpty()) {
			String message = "Times could not be sent to accounting because " +
					"some of the time postings are incomplete or are not valid.\n\n" +
					"Please check the time postings for the following employees:\n" + invalidEmployees;
			this.invalidTimesMessage = message;
			return;
		}
		
		PayPeriodInfo payPeriodInfo = core.getPayPeriodInfo();
		ArrayList breaks = core.getBreaks();
		String[] payTypes = core.getPayTypes();
		// Running spreadsheet row count for page breaks: each employee adds 2 header rows, one per
		// row built, and 3 trailer rows. E.g. one employee with three single-row days gives 5 + 2
		// + 3 + 3 = 13.
		rowNumberForBreak = 5;
		
		for (int i = 0; i < empArrayListSize; i++) {
			// Sums of TimeDetail.total values, formatted by getHourMinTime only when stored in the
			// ReportEmployee.
			long employeeTotal = 0;
			long employeeBreakTotal = 0;
			long employeePayPeriodOT = 0;
			long employeeBreakTypeTotal = 0;

			Employee emp = (Employee) employees.get(i);
			// Filtered-out employees add no rows and no page break entry.
			if (this.employeeFilter != null
					&& !this.employeeFilter.isEmpty()
					&& !this.employeeFilter.equals(emp.name.trim())) {
				continue;
			}

			ReportEmployee reportEmployee = new ReportEmployee();
			ArrayList times = emp.times;
			// calculate paid time and overtime in case of US
			if (country.equals("US")) {
				times = timeCalculator.getPaidTimeAndOvertime(emp, payPeriodInfo, breaks);
			}

			int timeSize = times.size();

			// Employees with no times get no block and no page break entry.
			if (timeSize <= 0) {
				continue;
			}

			reportEmployee.id = emp.accountingId;
			reportEmployee.name = emp.name;
			
			// Two rows for this employee's header before any detail rows.
			rowNumberForBreak = rowNumberForBreak + 2;
			
			//Day boundaries used to loop through the report period
			GregorianCalendar dayStart = new GregorianCalendar();
			// dayStart begins at the period's start time, not midnight, and dayEnd is one second
			// before that time on the next day; e.g. a 08:00 start makes each window 08:00:00 to
			// 07:59:59.
			dayStart.setTimeInMillis(start.getTime());
			GregorianCalendar dayEnd = new GregorianCalendar();
			dayEnd.setTimeInMillis(start.getTime());
			dayEnd.add(Calendar.DAY_OF_MONTH, 1);
			dayEnd.add(Calendar.SECOND, -1);
			// Windows are produced while dayStart is before the end, so a period from 08:00 one
			// day to 08:00 seven days later yields exactly 7 windows.
			GregorianCalendar dayEndCheckTime = new GregorianCalendar();
			dayEndCheckTime.setTimeInMillis(end.getTime());
			
			//Hold all possible payType in the timesheet generated
			Hashtable payTypeTotals = new Hashtable();
			// Set once to the formatted date of the first detail that has an in time.
			String prevInDate = null;
			 
			while(dayStart.before(dayEndCheckTime)) {
				//used to store a time detail object temporarily for adding their information in the employee structure 
				ArrayList payDetailsDateList = new ArrayList();
				
				for (int j=0;j < timeSize; j++) {
					TimeDetail detail = (TimeDetail) times.get(j);
					GregorianCalendar in = null;
					GregorianCalendar out = null;
					//converting from Date to GregorianCalendar
					if (detail.in != null) {
						in = new GregorianCalendar();
						in.setTime(detail.in);
					}
					if (detail.out != null) {
						out = new GregorianCalendar();
						out.setTime(detail.out);
					}
					
					//Details that fall within the current day
					if (detail.in != null) {
						 // A detail with an in time lands on the day whose window holds that in
						 // time, dayStart included, even when its out time falls on a later day.
						 if((dayStart.compareTo(in)==0 || dayStart.before(in)) && dayEnd.after(in)) {
							payDetailsDateList.add(detail);
						}
					}
					else if (detail.in == null) {
						if(dayStart.before(out) && dayEnd.after(out)) {
							payDetailsDateList.add(detail);
						}
					}
					// Pay period overtime is read from the last detail of the list, overwritten
					// with the same value on every day.
					if (j == timeSize - 1) {
						employeePayPeriodOT = detail.payPeriodOvertime;
					}
				}
				
				//Details list within the day
				int pDayDetailSize = payDetailsDateList.size();
				// Row count before this day, compared afterwards to tell whether the day produced
				// any row.
				int rowsBeforeDay = reportEmployee.employeeRows.size();
				//loops each detail within the day
				for(int a=0; a < pDayDetailSize; a++) {
					ReportEmployeeRow reportEmployeeRow = new ReportEmployeeRow();
					TimeDetail pDetail = (TimeDetail) payDetailsDateList.get(a);
					
					GregorianCalendar in = null;
					GregorianCalendar out = null;
					long totalTime = 0;
					
					//converting from Date to GregorianCalendar
					if (pDetail.in != null) {
						in = new GregorianCalendar();
						in.setTime(pDetail.in);
					}
					if (pDetail.out != null) {
						out = new GregorianCalendar();
						out.setTime(pDetail.out);
					}
					
					// Canceled details are dropped after being matched to the day, so a day whose
					// details are all canceled still gets a filler row.
					if(pDetail.canceled == true) {
						continue;
					}
					
					if(in != null && prevInDate == null) {
						prevInDate = dateFormat.format(pDetail.in);
					}
					
					//PayType Placement
					if(pDetail.payLevel>0) {
						String payTypeName = payTypes[pDetail.payLevel - 1];
						reportEmployeeRow.payType = payTypeName;
						totalTime = pDetail.total;
						long currPayTypeTotal = 0;
						if(payTypeTotals.containsKey(payTypeName)) {
							// The Hashtable holds boxed Long values, unboxed by this cast.
							currPayTypeTotal = (long) payTypeTotals.get(payTypeName);
						}
						
						currPayTypeTotal += totalTime;
						payTypeTotals.put(payTypeName, currPayTypeTotal);
					}
					else {
						reportEmployeeRow.payType = core.getLiteral("NONE");
					}

					// Defaults to paid, so a detail without a matching break type counts as work
					// time.
					boolean paid = true;
					// Break placement
					BreakInfo breakInfo = null;
					// Linear search by break id. When no id matches, breakInfo is left on the last
					// break checked, breakType stays empty and paid stays true.
					if (pDetail.breakTypeId > 0 && breaks != null) {
						int numBreaks = breaks.size();
						for (int k = 0; k < numBreaks; k++) {
							breakInfo = (BreakInfo) breaks.get(k);
							if (breakInfo.id == pDetail.breakTypeId) {
								reportEmployeeRow.breakType = breakInfo.type;
								paid = breakInfo.isPaid;
								break;
							}
						}
					}
					
					// A missing in or out time shows as INVALID instead of a clock time.
					if(in == null) {
						reportEmployeeRow.in = "INVALID";
					}
					else {
						reportEmployeeRow.in = timeFormat.format(in.getTime());
					}
					if(out == null) {
						reportEmployeeRow.out = "INVALID";
					}
					else {
						reportEmployeeRow.out = timeFormat.format(out.getTime());
					}
					
					
					String total = webServer.getHourMinTime(pDetail.total);
					
					// No break and paid adds to worked time; a found unpaid break adds to the
					// break sum, shows negative hours and fills break hours; every other case
					// fills only break hours and adds to neither sum.
					if(breakInfo == null && paid) {
						employeeTotal += pDetail.total;
						reportEmployeeRow.hours = total;
					}
					else if (breakInfo != null && !paid) {
						employeeBreakTotal += pDetail.total;
						reportEmployeeRow.hours = "-" + total;
						reportEmployeeRow.breakHours = total;
					}
					else {
						reportEmployeeRow.breakHours = total;
					}
					
					// The break column total counts every detail with a break type id, paid or
					// unpaid, so it can exceed the unpaid amount subtracted from the total.
					if(pDetail.breakTypeId > 0) {
						employeeBreakTypeTotal += pDetail.total;
					}
					
					if(pDetail.in != null) {
						prevInDate.equals(dateFormat.format(pDetail.in));
					}
					// The row date comes from the day window's start, not from the detail's own in
					// time.
					reportEmployeeRow.date = dateFormat.format(dayStart.getTime());
					reportEmployeeRow.day = dayFormat.format(dayStart.getTime());
					
					// write overtime only if it's US
					if (country.equals("US")) {
						// overtimeOver8 picks daily overtime, otherwise weekly; zero or less
						// leaves the cell empty.
						long employeeOvertime = emp.overtimeOver8 ? pDetail.dailyOvertime : pDetail.weeklyOvertime;
						if (employeeOvertime > 0)
							reportEmployeeRow.overtime = webServer.getHourMinTime(employeeOvertime);
					}
					
					
					reportEmployee.employeeRows.add(reportEmployeeRow);
					
					rowNumberForBreak++;
				}
				//If the day is empty, an empty row is added to maintain consistency
				if(reportEmployee.employeeRows.size() == rowsBeforeDay) {
					ReportEmployeeRow reportEmployeeRow = new ReportEmployeeRow();
					reportEmployeeRow.date = dateFormat.format(dayStart.getTime());
					reportEmployeeRow.day = dayFormat.format(dayStart.getTime());
					
					reportEmployee.employeeRows.add(reportEmployeeRow);
					
					rowNumberForBreak++;
				}
				
				//increase day by 1
				dayStart.add(Calendar.DATE, 1);
				dayEnd.add(Calendar.DATE, 1);
			}
			
			// Worked time minus unpaid breaks; e.g. 480 worked and 30 of unpaid break give 450
			// before formatting.
			reportEmployee.total = webServer.getHourMinTime(employeeTotal - employeeBreakTotal);
			
			if (country.equals("US")) {
				// Uses the pay period overtime taken from the last detail.
				reportEmployee.overTimeTotal = webServer.getHourMinTime(employeePayPeriodOT);
				String overTimeType = core.getLiteral("Over 8 hours a day");
				if (emp.overtimeOver8 != true) {
					// The weekly label uses hoursBeforeOT; e.g. 40 gives "Over 40 hours a week"
					// with English literals.
					overTimeType = core.getLiteral("Over") + " " + payPeriodInfo.hoursBeforeOT + core.getLiteral(" hours a week");
				}
				reportEmployee.overtimeType = overTimeType;
			}

			// Entries come out in Hashtable order, not sorted. Each pay type total is subtracted
			// from employeeTotal, leaving the worked time that had no pay type.
			for (enuPayTypeTotal = payTypeTotals.keys(); enuPayTypeTotal.hasMoreElements();) {
				ReportEmployeePayTypeTotal reportEmployeePayTypeTotal = new ReportEmployeePayTypeTotal();
				String currPayType = (String) enuPayTypeTotal.nextElement();

				Long currPayTypeTotal = (Long) payTypeTotals.get(currPayType);
				
				reportEmployeePayTypeTotal.payType = currPayType;
				reportEmployeePayTypeTotal.total = webServer.getHourMinTime(currPayTypeTotal);
				reportEmployee.employeePayTypeTotals.add(reportEmployeePayTypeTotal);
				
				employeeTotal -= currPayTypeTotal;
			}
			
			// The leftover appears as a "NONE" row only when totals are shown and a pay type
			// exists; e.g. 480 worked with 300 at one pay type leaves 180.
			if(showPayTypeTotals && reportEmployee.employeePayTypeTotals.size() > 0) {
				ReportEmployeePayTypeTotal reportEmployeePayTypeTotal = new ReportEmployeePayTypeTotal();
				reportEmployeePayTypeTotal.payType = "NONE";
				reportEmployeePayTypeTotal.total = webServer.getHourMinTime(employeeTotal);
				reportEmployee.employeePayTypeTotals.add(reportEmployeePayTypeTotal);
			}
			
			reportEmployee.breakTotal = webServer.getHourMinTime(employeeBreakTypeTotal);
			employeeArrayList.add(reportEmployee);
			
			// Three trailer rows, then the cumulative row number is stored as this employee's page
			// break.
			rowNumberForBreak++;
			rowNumberForBreak++;
			rowNumberForBreak++;
			rowBreaks.add(rowNumberForBreak);
		}
	}

	@Override
	public boolean getReportHtml() {
		WebServerBase webServer = core.getWebServer();

		// The export template and the page template are separate files sharing the base name.
		if (export)
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		else
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");

		// A missing template ends the method with false, and nothing is sent or written.
		if (html == null) {
			return false;
		}
		int i;
		int rowNumberForBreak;
		String rowBreakTags = "";
		Vector rowBreaks = new Vector();
		String country = core.getCountry();
		Locale locale = new Locale("en");
		// check if country is IL, change locale to hebrew
		if (country.equalsIgnoreCase("IL"))
			locale = new Locale("he");

		SimpleDateFormat timesheetDateFormatLong = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat timesheetDateFormatShort = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webServer.getDateTimeFormat(), locale);
		SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat(), locale);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", locale);
		ArrayList breaks = core.getBreaks();
		PayPeriodInfo payPeriodInfo = core.getPayPeriodInfo();

		// Page-level tags; the same period and time tags are filled again inside each employee
		// block below.
		html = Utility.replaceDataTag(html, "PeriodStart", timesheetDateFormatLong.format(start));
		html = Utility.replaceDataTag(html, "PeriodEnd", timesheetDateFormatLong.format(end));
		html = Utility.replaceDataTag(html, "Now", timesheetDateFormatLong.format((new Date()).getTime()));
		html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());
		boolean isUS = country.equals("US");

		// hide overtime column if not US
		if (isUS) {
			html = Utility.replaceDataTag(html, "OvertimeHide", "");
		} else {
			if (export) {
				// The spreadsheet hides column 10 with a Column element, while the page hides it
				// with a CSS rule.
				html = Utility.replaceDataTag(html, "OvertimeHide", " <Column ss:Index=\"10\" ss:Hidden=\"1\" ss:AutoFitWidth=\"0\"/>");
			} else {
				html = Utility.replaceDataTag(html, "OvertimeHide", "display:none !important");
			}
		}

		// memory buffer to build the EmployeeBlocks
		StringBuilder EmployeesBlocks = new StringBuilder();

		// The three blocks are read once from the template and used as patterns, copied for each
		// employee, row and pay type.
		String EmployeeBlock = Utility.getBlock("EmployeeBlock", html);
		String EmployeeDetailBlock = Utility.getBlock("EmployeeDetailBlock", html);
		String EmployeePayTypeBlock = Utility.getBlock("EmployeePayTypeBlock", html);
		
		// Starts as the invalid-times text or "No Data"; once an employee block is built it is
		// replaced by isMoreData.
		String errorMessage = invalidTimesMessage.isEmpty() ? "\n\nNo Data\n\n" : invalidTimesMessage;
		
		// With no loaded employees the block is removed and only the message is filled in.
		if(employeeArrayList == null || employeeArrayList.isEmpty()) {
			html = Utility.replaceBlock(html, "EmployeeBlock", "");
		}
		else {
			rowNumberForBreak = 5;
			String isMoreData = "";
			int arraySize = employeeArrayList.size();
			// without AccuShift the employee list is limited to two employees
			if (arraySize > 2 && !core.hasAccuShift()) {
				arraySize = 2;
				isMoreData = "\n\nEvaluation mode limited to two employees\n\n";
			}
			html = Utility.replaceBlock(html, "ClockDateFormat", "");
			
			//Gets each ReportEmployee 
			for(i=0; i < arraySize; i++) {
				String tempHTML;
				
				ReportEmployee currReportEmployee = (ReportEmployee) employeeArrayList.get(i);
				
				// The filter runs again here even though loadData already left out non-matching
				// employees.
				if (employeeFilter != null
						&& !employeeFilter.isEmpty()
						&& !employeeFilter.equals(currReportEmployee.name.trim())) {
					// skip if AccuShift employee filter is active and the name is different
					continue;
				}
				
				ArrayList<ReportEmployeeRow> employeeRowsArray = currReportEmployee.employeeRows;
				int rowArrSize = employeeRowsArray.size();
				
				if(rowArrSize <= 0) {
					continue;
				}
				
				tempHTML = EmployeeBlock;
				tempHTML = Utility.replaceDataTag(tempHTML, "EmployeeName", currReportEmployee.name);
				tempHTML = Utility.replaceDataTag(tempHTML, "EmployeeId", currReportEmployee.id);
				
				// write the time period for each employee
				tempHTML = Utility.replaceDataTag(tempHTML, "PeriodStart", timesheetDateFormatLong.format(start));
				tempHTML = Utility.replaceDataTag(tempHTML, "PeriodEnd", timesheetDateFormatLong.format(end));
				// write current date and time for reference
				tempHTML = Utility.replaceDataTag(tempHTML, "Now", timesheetDateFormatLong.format((new Date()).getTime()));
				tempHTML = Utility.replaceDataTag(tempHTML, "datePickerFormat", webServer.getDatePickerFormat());
				
				StringBuilder EmployeesRowsBuilder = new StringBuilder();
				//Build the detail rows for each employee
				for(int a=0; a < rowArrSize; a++) {
					String detailRow = EmployeeDetailBlock;
					
					ReportEmployeeRow currReportEmployeeRow = employeeRowsArray.get(a);
					
					detailRow = Utility.replaceDataTag(detailRow, "PayType", currReportEmployeeRow.payType);
					detailRow = Utility.replaceDataTag(detailRow, "BreakType", currReportEmployeeRow.breakType);
					detailRow = Utility.replaceDataTag(detailRow, "In", currReportEmployeeRow.in);
					detailRow = Utility.replaceDataTag(detailRow, "Out", currReportEmployeeRow.out);
					detailRow = Utility.replaceDataTag(detailRow, "Hours", currReportEmployeeRow.hours);
					detailRow = Utility.replaceDataTag(detailRow, "BreakHours", currReportEmployeeRow.breakHours);
					detailRow = Utility.replaceDataTag(detailRow, "Day", currReportEmployeeRow.day);
					detailRow = Utility.replaceDataTag(detailRow, "Date", currReportEmployeeRow.date);
					detailRow = Utility.replaceDataTag(detailRow, "Overtime", currReportEmployeeRow.overtime);
					
					EmployeesRowsBuilder.append(detailRow);
				}
				
				tempHTML = Utility.replaceDataTag(tempHTML, "Total", currReportEmployee.total);
				
				// add employee's overtime info if country is US else hide the overtime cells
				if (country.equals("US")) {
					tempHTML = Utility.replaceDataTag(tempHTML ,"OverTimeTotal", currReportEmployee.overTimeTotal);
					tempHTML = Utility.replaceDataTag(tempHTML ,"OvertimeType", currReportEmployee.overtimeType);
				}
				else {
					tempHTML = Utility.replaceDataTag(tempHTML ,"OverTimeTotal", "");
					tempHTML = Utility.replaceDataTag(tempHTML ,"OvertimeType", "");
				}

				StringBuilder EmployeesPayTypeRowsBuilder = new StringBuilder();
				//Builds the PayTypeRows for each PayType Available
				int empArrSize = currReportEmployee.employeePayTypeTotals.size();
				for(int h=0; h < empArrSize; h++) {
					String payTypeRow = EmployeePayTypeBlock;
					ReportEmployeePayTypeTotal currReportEmployeePayTypeTotal = currReportEmployee.employeePayTypeTotals.get(h);
					
					payTypeRow = Utility.replaceDataTag(payTypeRow, "PayType", currReportEmployeePayTypeTotal.payType);
					payTypeRow = Utility.replaceDataTag(payTypeRow, "Total", currReportEmployeePayTypeTotal.total);
					
					EmployeesPayTypeRowsBuilder.append(payTypeRow);
				}
				// This local String hides the field of the same name; the section shows only when
				// the flag is set and at least one pay type row was built.
				String showPayTypeTotals = this.showPayTypeTotals && EmployeesPayTypeRowsBuilder.length() != 0 ? "" : "display:none";
				
				tempHTML = Utility.replaceDataTag(tempHTML , "BreakTotal", currReportEmployee.breakTotal);
				tempHTML = Utility.replaceBlock(tempHTML, "EmployeeDetailBlock", EmployeesRowsBuilder.toString());
				tempHTML = Utility.replaceBlock(tempHTML, "EmployeePayTypeBlock", EmployeesPayTypeRowsBuilder.toString());
				tempHTML = Utility.replaceDataTag(tempHTML, "ShowPayTypeTotals", showPayTypeTotals);

				EmployeesBlocks.append(tempHTML);
	
				
				// Page break rows come from the row counts built per employee in loadData.
				rowNumberForBreak = (Integer) employeeRowBreaks.get(i);
				rowBreaks.add(rowNumberForBreak);
			}
			
			
			//Write the row breaks and RTL setting for the export
			if (export) {
				// Each break becomes one RowBreak element, e.g. 13 gives
				// <RowBreak><Row>13</Row></RowBreak>.
				int rowBreakLength = rowBreaks.size();

				 for (i = 0; i < rowBreakLength; i++) {
					 int rowValue = (Integer) rowBreaks.get(i);
					 rowBreakTags += "\r\n<RowBreak><Row>" + rowValue + "</Row></RowBreak>";
					}
				 
				 html = Utility.replaceDataTag(html, "RowBreaks", rowBreakTags);
				 boolean useRTL = core.getPrintReportsRTL();
				 // The spreadsheet's right-to-left flag follows the core's report print setting, 1
				 // or 0.
				 html = Utility.replaceDataTag(html, "RTL", useRTL ? "1" : "0");
			}
			String xmlFile = webServer.getReportPath();
			html = Utility.replaceBlock(html, "EmployeeBlock", EmployeesBlocks.toString());
			
			if (export) {
				xmlFile += template + ".xml";
				try {
					Utility.writeXml(xmlFile, html);
				} catch (IOException ioe) {
				}
			} else {
				xmlFile += template + ".html";
			}
			
			// Writes the filled template as UTF-8; finally closes the writer even if the write
			// fails, and errors are printed, not raised. The same path is written again at the end
			// with the message filled in.
			try {
				Writer fileOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"));
				
				try {
					fileOut.write(html);
				}
				finally {
					fileOut.close();
				}
			}
			catch (Exception ioEx) {
				ioEx.printStackTrace();
			}
			
			// Once any employee block exists, the earlier message gives way to the evaluation
			// notice, which is empty when no cap applied.
			if (EmployeesBlocks.length() != 0) {
				errorMessage = isMoreData;
			}
			if (export) {
				// use forward slashes in the file path
				xmlFile = xmlFile.replace("\\", "/");
			}

		}
		
		html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);

		// The page is sent before the file is written; the export writes the file first and then
		// sends it.
		if (!export) {
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
		}
		
		if (export)
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		else
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		try {
			// Failures of this last write go to core.raiseException rather than being printed.
			Utility.writeXml(reportFileName, html);
		} catch (IOException e) {
			core.raiseException(e);
		}
		if (export) {
			// use forward slashes in the file path
			webServer.sendHtmlExportFile(socket, reportFileName.replace("\\", "/"), "IE");
		}
		return true;
	}

	@Override
	public boolean getReportPdf() {
		final float margin = 20;
		try {
			// initialize what the report need
			initializePDF(margin, margin, core.getPrintReportsRTL());
			// create a table at top of page
			Table table = new Table(xPosition, 220, 11, 1);
			// create report title
			table.writeRow(Arrays.asList(core.getLiteral("Time Sheets Report")), null, fontRegular, 16, false);
			// empty row
			table.writeRow(Arrays.asList(""), null, fontRegular, 16);
			// date it was run
			SimpleDateFormat dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
			String runDate = dateFormat.format(new Date());
			table.writeRow(Arrays.asList(core.getLiteral("Report was run on") + " " + runDate), null, fontRegular, 7);
			// report period, from and to
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
			table.writeRow(Arrays.asList(core.getLiteral("From") + " " + dateTimeFormat.format(start) + " " + core.getLiteral("Through") + " " + dateTimeFormat.format(end)), null, fontRegular, 7);
			// move global y down to avoid overwriting the table
			table.updateGlobalYPosition(40);
			
			// Nine columns for the US and eight elsewhere.
			int columns = countryCode.equals("US") ? 9 : 8;
			// Reads employeeArrayList directly, so loadData must have run; its filter and
			// two-employee cap already shaped the list.
			int employeeCount = employeeArrayList.size();
			// iterate all employees to compose table for each one of them
			for (int i = 0; i < employeeCount; i++) {
				ReportEmployee emp = (ReportEmployee) employeeArrayList.get(i);
				ArrayList rows = emp.employeeRows;
				int rowsCount = rows.size();
				if (i != 0) {
					// first employee table is already on a new page
					// create a new page only if more then one employee exists
					addNewPage();
				}
				table = new Table(xPosition, 550, 16, columns);
				table.writeRow(Arrays.asList(emp.id + " " + emp.name), null, fontBold, 10, false);
				table.drawLine();
				// The overtime type is empty outside the US, so this line then shows only the
				// label.
				table.writeRow(Arrays.asList("Overtime Type: " + emp.overtimeType), null, fontRegular, 7, false);
				table.drawCellGrid(true);
				ArrayList colNames = new ArrayList();
				colNames.add(core.getLiteral("Date"));
				colNames.add(core.getLiteral("Day"));
				colNames.add(core.getLiteral("Pay Type"));
				colNames.add(core.getLiteral("Break Type"));
				colNames.add(core.getLiteral("In"));
				colNames.add(core.getLiteral("Out"));
				colNames.add(core.getLiteral("Total Hours"));
				colNames.add(core.getLiteral("Break Hours"));
				colNames.add(core.getLiteral("Overtime"));
				table.writeRow(colNames, null, fontBold, 7); // used bold for table header
				// The one list is cleared and refilled for each row after writeRow.
				colNames.clear();
				for (int j = 0; j < rowsCount; j++) {
					ReportEmployeeRow row = (ReportEmployeeRow) rows.get(j); 
					colNames.add(row.date);
					colNames.add(row.day);
					colNames.add(row.payType);
					colNames.add(row.breakType);
					colNames.add(row.in);
					colNames.add(row.out);
					colNames.add(row.hours);
					colNames.add(row.breakHours);
					colNames.add(row.overtime);
					table.writeRow(colNames, null, fontRegular, 7);
					colNames.clear();
				}
				// Blank cells push the three totals under the Total Hours, Break Hours and
				// Overtime headers.
				colNames.add(core.getLiteral("Totals"));
				colNames.add("");
				colNames.add("");
				colNames.add("");
				colNames.add("");
				colNames.add("");
				colNames.add(emp.total);
				colNames.add(emp.breakTotal);
				colNames.add(emp.overTimeTotal);
				table.writeRow(colNames, null, fontBold, 7); // totals row
				colNames.clear();
				// skip to make new table a bit more down
				table.updateGlobalYPosition(10);
			}
			// close stream
			pdfStream.close();
			
			// Saved under the report path with the template name and ".pdf".
			reportFileName = core.getWebServer().getReportPath() + template + ".pdf";
			pdfDocument.save(reportFileName);
			// close document
			pdfDocument.close();
		}
		catch (IOException ioEx) {
			// On failure the stream and document are closed with any errors ignored, and false is
			// returned; reportFileName keeps its earlier value when the failure came before it was
			// set.
			ioEx.printStackTrace();
			try {
				pdfStream.close();
			} catch (Exception e) {
			}
			try {
				pdfDocument.close();
			} catch (Exception e) {
			}
			return false;
		}
		return true;
	}
}
