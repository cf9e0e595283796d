/*
 * Builds clock-in and clock-out ticket XML for employees from a template file in external storage.
 * initialize reads the printer name, page size, POS type and template name from the settings, with
 * defaults, and registers the object with the core as its clock ticket printer. Each ticket method
 * reloads the template and fills one named block with literals, the employee's name and pay level,
 * and formatted times. It then empties the other block and returns the resulting XML.
 */
package Outputs;

import MilaRa.ClockTicketPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;

import android.os.Environment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class TimeClockPrinter implements ServerObject, ClockTicketPrinter {
	public String name="";
	public String printerName="";

	ServerCore core=null;
	String templateName="";
	/**
	 * The defaults 8.5 and 11 also apply when a setting is missing or is not a number.
	 */
	float pageWidth=8.5f;
	float pageLength=11f;
	String posType="";

	@Override
	public void output(String message) {
		core.input(message);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPOSType() {
		return posType;
	}

	@Override
	public void initialize(ServerCore core, Hashtable parameters) {
		this.core=core;
		
		printerName=(String)parameters.get("Printer");
		name=(String)parameters.get("Name");

		// A null setting becomes "" so that parseFloat throws NumberFormatException, which is
		// caught and gives the default; a null would throw NullPointerException instead.
		String pageWidthString=(String)parameters.get("PageWidth");
		if (pageWidthString==null)
			pageWidthString="";

		String pageLengthString=(String)parameters.get("PageLength");
		if (pageLengthString==null)
			pageLengthString="";

		try {
			pageWidth=Float.parseFloat(pageWidthString);
		}
		catch (NumberFormatException e) {
			pageWidth=8.5f;
		}

		try {
			pageLength=Float.parseFloat(pageLengthString);
		}
		catch (NumberFormatException e) {
			pageLength=11f;
		}

		// A negative length becomes 1200 (100 * 12); zero and positive values are kept, and width
		// gets no such check.
		if (pageLength<0)
		{
			pageLength = 100 * 12;
		}

		posType=(String)parameters.get("POSType");
		// A missing or empty POSType defaults to "PC".
		if (posType==null || posType.isEmpty())
			posType="PC";

		templateName=(String)parameters.get("Template");
		
		core.setClockTicketPrinter(this);
	}

	@Override
	public String clockInTicket(Employee employee, int payLevelIndex, java.sql.Timestamp clockTime) {
		// The template is read on every call, so edits to the file apply to the next ticket.
		String templateFileName = Environment.getExternalStorageDirectory()+"/zenverel/"+ templateName;
		String template = Utility.getXml(templateFileName);
		// A missing or very short template (under 10 characters) is reported through
		// core.raiseException, and the method then goes on with that value.
		if (template==null || template.length()<10)
			core.raiseException((new RuntimeException("ClockInOut template "+templateName+" not found")));

		String dateFormat = Utility.getElement("DateTimeFormat", template);
		// The default pattern gives the full month name, day and year, then 12-hour time with
		// AM/PM.
		if (dateFormat==null || dateFormat.length()==0) dateFormat = "MMMM-dd-yyyy hh:mm a";
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

		String title = core.getLiteral("Employee Clock In");
		String employeeName=employee.name;
		String payLevelName=getPayLevel(employee, payLevelIndex);
		String clockInTime=sdf.format(clockTime);
		
		//fill in the ClockInBlock and clear out the ClockOutBlock
		String clockInBlock= Utility.getXmlBlock("ClockInBlock", template);

		clockInBlock= Utility.replaceXmlDataTag(clockInBlock, "Title", title);
		clockInBlock= Utility.replaceXmlDataTag(clockInBlock, "EmployeeName", employeeName);
		clockInBlock= Utility.replaceXmlDataTag(clockInBlock, "PayLevel", payLevelName);
		clockInBlock= Utility.replaceXmlDataTag(clockInBlock, "ClockInTime", clockInTime);

		// The filled ClockInBlock goes back into the template and ClockOutBlock is emptied, so the
		// ticket shows only clock-in data.
		String xml= Utility.replaceXmlBlock(template, "ClockInBlock", clockInBlock);
		xml = Utility.replaceXmlBlock(xml, "ClockOutBlock", "");

		return xml;
	}

	@Override
	public String clockOutTicket(Employee employee, int payLevelIndex, java.sql.Timestamp clockTimeIn, long millis_for_today) {
		String templateFileName = Environment.getExternalStorageDirectory()+"/zenverel/"+ templateName;
		String template = Utility.getXml(templateFileName);
		if (template==null || template.length()<10)
			core.raiseException((new RuntimeException("ClockInOut template "+templateName+" not found")));

		String dateFormat = Utility.getElement("DateTimeFormat", template);
		if (dateFormat==null || dateFormat.length()==0) dateFormat = "MMMM-dd-yyyy hh:mm a";
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		boolean timeFormatDecimal = Utility.getBooleanElement("TimeFormatDecimal", template);

		String title = core.getLiteral("Employee Clock Out");
		String employeeName=employee.name;
		String payLevelName=getPayLevel(employee, payLevelIndex);
		java.sql.Timestamp clockTimeOut = new java.sql.Timestamp(System.currentTimeMillis());
		String clockOutTime=sdf.format(clockTimeOut);

		//compute the hours worked for today
		long millisCurrentlyClockedIn = clockTimeOut.getTime() - clockTimeIn.getTime();
		
		// Hours wrap at 24: 9 h 30 min (34,200,000 ms) gives 9 and 30, while 25 h 10 min gives 1
		// and 10.
		int hoursToday = (int) (millisCurrentlyClockedIn / (1000 * 60 * 60) % 24);
		int minutesToday = (int) (millisCurrentlyClockedIn / (1000 * 60) % 60);
		String timeWorkedToday = "";
		
		// In decimal mode, 30 minutes becomes 0.5 and prints as "9.50 hrs", 20 minutes rounds to
		// 0.33 for "9.33 hrs", and zero minutes prints "9.0 hrs". Otherwise the text is "9 hrs, 30
		// mins". String.format uses the default locale, so the decimal mark can differ.
		if (timeFormatDecimal) {
			if (minutesToday == 0)
				timeWorkedToday = String.format("%d.0 hrs", hoursToday);
			else {
				double decimalMinutes=minutesToday / 60.0;
				decimalMinutes=Math.round(decimalMinutes * 100.0) / 100.0;
				double hours=hoursToday + decimalMinutes;
				timeWorkedToday = String.format("%.2f hrs", hours);
			}
		}
		else
			timeWorkedToday = String.format("%d hrs, %d mins", hoursToday, minutesToday);
		
		//compute the hours worked for the pay period
		int hoursPayPeriod = (int) (millis_for_today / (1000 * 60 * 60));
		// A total of 45 h 15 min gives "45.25 hrs" in decimal mode or "45 hrs, 15 mins" otherwise.
		int minutesPayPeriod = (int) (millis_for_today / (1000 * 60) % 60);
		// Pay-period figures come from millis_for_today with the same formatting as above, but
		// hours do not wrap at 24.
		String timeWorkedPayPeriod = "";
		
		if (timeFormatDecimal) {
			if (minutesPayPeriod == 0)
				timeWorkedPayPeriod = String.format("%d.0 hrs", hoursPayPeriod);
			else {
				double decimalMinutes=minutesPayPeriod / 60.0;
				decimalMinutes=Math.round(decimalMinutes * 100.0) / 100.0;
				double hours=hoursPayPeriod + decimalMinutes;
				timeWorkedPayPeriod = String.format("%.2f hrs", hours);
			}
		}
		else
			timeWorkedPayPeriod = String.format("%d hrs, %d mins", hoursPayPeriod, minutesPayPeriod);

		// Mirrors clockInTicket: this block is filled, put back into the template, and
		// ClockInBlock is emptied.
		String clockOutBlock=Utility.getXmlBlock("ClockOutBlock", template);

		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "Title", title);
		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "EmployeeName", employeeName);
		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "PayLevel", payLevelName);
		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "ClockOutTime", clockOutTime);
		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "TimeWorkedToday", timeWorkedToday);
		clockOutBlock=Utility.replaceXmlDataTag(clockOutBlock, "TimePayPeriod", timeWorkedPayPeriod);

		//put this data into the ClockOutBlock and clear out the Clockin block
		template=Utility.replaceXmlBlock(template, "ClockOutBlock", clockOutBlock);
		template=Utility.replaceXmlBlock(template, "ClockInBlock", "");

		return template;
	}

	private String getPayLevel(Employee employee, int payLevelIndex) {
		// Maps an index to a payLevel field. Indices 0 and 1 return payLevel1, and any index
		// outside 0–20 gives "".
		switch(payLevelIndex) {
			case 0:
				return employee.payLevel1;

			case 1:
				return employee.payLevel1;

			case 2:
				return employee.payLevel2;

			case 3:
				return employee.payLevel3;

			case 4:
				return employee.payLevel4;

			case 5:
				return employee.payLevel5;

			case 6:
				return employee.payLevel6;

			case 7:
				return employee.payLevel7;

			case 8:
				return employee.payLevel8;

			case 9:
				return employee.payLevel9;

			case 10:
				return employee.payLevel10;

			case 11:
				return employee.payLevel11;

			case 12:
				return employee.payLevel12;

			case 13:
				return employee.payLevel13;

			case 14:
				return employee.payLevel14;

			case 15:
				return employee.payLevel15;

			case 16:
				return employee.payLevel16;

			case 17:
				return employee.payLevel17;

			case 18:
				return employee.payLevel18;

			case 19:
				return employee.payLevel19;

			case 20:
				return employee.payLevel20;
		}
		
		return "";
	}

	public int getType(){
		return TIME_CLOCK_PRINTER;
	}

}
