package QuameNix.Controllers;
import MilaRa.Utility;
import QuameNix.EmployeeTimeCalculator;

import MelneTro.BreakInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.Tender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ReportsController extends AbstractController
{

    /**
     * Signature coordinate pair; the int constructor widens to float.
     */
    public class Point
    {
        float x;
        float y;

        public Point(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * Truncates toward zero, so 2.9 gives 2.
         */
        public int GetIntX()
        {
        	return (int)this.x;
        }		

	    public int GetIntY()
	    {
	    	return (int)this.y;
	    }    	
    }
    private String getSignatureFile(int tenderId, String sWidth)
    {
        // Get the tender detail
    	Tender oTender = core.getTenderDetail(tenderId);
        Vector points = getPointsFromXML(oTender.signature);
        String base64Str = Utility.getElement("BITMAPBASE64",oTender.signature);
        int width = Utility.getIntElement("WIDTH", oTender.signature);
        int height = Utility.getIntElement("HEIGHT", oTender.signature);
        
        int showWidth;
        // A value that is not a number throws NumberFormatException here; null means 660.
        if (sWidth != null)
        	showWidth = Integer.valueOf(sWidth);
        else
        	showWidth = 660;
        
    	// Keeps the aspect ratio: WIDTH 330 and HEIGHT 100 shown at the default 660 give 200.
    	int showHieght = (int) (height * ((double)showWidth / width));
        Bitmap bitmap;
        if (base64Str != null && base64Str.isEmpty() == false)
        {
        	// Only pixels exactly equal to opaque black are copied onto a white canvas, so grey,
        	// anti-aliased or transparent pixels come out white. The decoded image must fit within
        	// WIDTH x HEIGHT, or setPixel throws.
        	Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	newBitmap.eraseColor(Color.WHITE);
        	byte[] bytes = Base64.decode(base64Str, Base64.URL_SAFE);
        	Bitmap base64Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        	int bitmapWidth = base64Bitmap.getWidth();
        	int bitmapHeight = base64Bitmap.getHeight();
        	int pixel;
            for (int x = 0; x < bitmapWidth; x++)
            {
            	for (int y = 0; y < bitmapHeight; y++)
            	{
            		pixel = base64Bitmap.getPixel(x, y);
            		if (pixel == Color.BLACK)
            			newBitmap.setPixel(x, y, Color.BLACK);
            	}
            }
            
        	// Filtering is off, so scaling copies nearest pixels and keeps hard black and white.
        	bitmap = Bitmap.createScaledBitmap(newBitmap, (int)showWidth, (int)showHieght, false);
        }
        else
        {
        	Vector signaturePoints = getPointsFromXML(oTender.signature);
        	// This canvas is a third of the stored size, so every point's integer coordinates must
        	// fall inside width/3 x height/3.
        	Bitmap newBitmap = Bitmap.createBitmap(width / 3, height / 3, Bitmap.Config.ARGB_8888);
        	newBitmap.eraseColor(Color.WHITE);
        	newBitmap.setDensity(3);
        	Point pt;
        	for (int i = 0; i < signaturePoints.size(); i++)
        	{
                pt = (Point)signaturePoints.get(i);
            	newBitmap.setPixel(pt.GetIntX(), pt.GetIntY(), Color.BLACK);
        	}

        	bitmap = Bitmap.createScaledBitmap(newBitmap, (int)showWidth, (int)showHieght, false);
        }

        String fileName = "";
        String imgPath = "";
        File file;
        try
        {
        	// Each call takes the first free name from signature0.png to signature9.png and
        	// deletes the file one number above it, so consecutive calls return different names
        	// and the next call finds that slot free.
        	for (int i = 0; i < 10; i++)
        	{
        		fileName = "signature" +i + ".png";
                imgPath = webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + fileName;
                file = new File(imgPath);
                if (file.exists())
                {
                	// Cleared so that, if every slot is taken, fileName ends up empty and the
                	// fallback below runs.
                	fileName = "";
                	continue;
                }
                else
                {
                	int lastFileNumber = i + 1;
                	file = new File(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature" + lastFileNumber + ".png");
                	if (file.exists())
                		file.delete();                	
                	break;
                }
        	}
        	
        	// All ten slots were taken: fall back to signature.png and delete signature0.png so
        	// the next call starts the cycle again at 0.
        	if (fileName.isEmpty())
        	{
        		fileName  = "signature.png";
        		imgPath = webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature.png";
        		file = new File(imgPath);
        		file = new File(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature0.png");
        		if (file.exists())
        			file.delete();
        	}
        	
        	FileOutputStream out = new FileOutputStream(imgPath);
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	out.flush();
            out.close();
        } 
        catch (IOException e) 
        {
            core.raiseException(e);
            return "images/spacer.gif";
        }
    	
    	// On success only the bare file name is returned, not imgPath; on failure a relative image
    	// path is returned instead.
    	return fileName;
    }
    
	public String getTimeSheetReportHtml(Timestamp periodStart, Timestamp periodEnd, String employeeName, boolean isTimeSheetReport, boolean showPayTypeTotals)
    {
		// The .tml template is the spreadsheet XML export; the .tmpl one is HTML.
		String sTmpl = "time_sheets_report.tmpl";
		if (isTimeSheetReport == true)
		{
			sTmpl = "time_sheets_report.tml";
		}
		
		String tml;
		String countryCode = core.getCountry();
   		Locale locale = new Locale("en");
   		// Only IL switches to Hebrew month and weekday names.
   		if (countryCode.equalsIgnoreCase("IL"))
   			locale = new Locale("he");
   		
    	tml = webServer.getTemplateHtml(sTmpl);
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat csvDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webServer.getDateTimeFormat(), locale);
		SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat(), locale);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
		SimpleDateFormat dowFormat = new SimpleDateFormat("EEE", locale);
		
		ArrayList empDetails;
		Employee emp;
		
		// Counts spreadsheet rows for page breaks: 2 per employee header, 1 per row and 3 after
		// each employee, whose running value is stored in rowBreaks.
		int rowCt = 5;
		Vector rowBreaks = new Vector();
		BreakInfo oBreak = null;
		ArrayList breaks = core.getBreaks();
		ArrayList times;
		int timesCt;
		String backColor;
		GregorianCalendar start;
		GregorianCalendar end;
		long total;
		long unpaidBreakTotal;
		long breakTotal;
		String lastDate;
		long otTotal;
		String errMsg = "";
		
		PayPeriodInfo oPayPeriodInfo = core.getPayPeriodInfo();
		
		Hashtable payTypeTotals;
		
		tml = Utility.replaceDataTag(tml, "PeriodStart", displayDateFormat.format(periodStart));
    	tml = Utility.replaceDataTag(tml, "PeriodEnd", displayDateFormat.format(periodEnd));
    	tml = Utility.replaceDataTag(tml, "Now", displayDateFormat.format(System.currentTimeMillis()));
		tml = Utility.replaceDataTag(tml, "datePickerFormat", webServer.getDatePickerFormat());

		String showRegularTime = "";
		// Outside the US the overtime column is hidden: spreadsheet column 10, or CSS in HTML.
		if (countryCode.equals("US") == false)
		{
			if (isTimeSheetReport == true)
			{
				showRegularTime = " <Column ss:Index=\"10\" ss:Hidden=\"1\" ss:AutoFitWidth=\"0\"/>";
			}
			else
			{
				showRegularTime = "display:none !important";
			}
		}	
		
		tml = Utility.replaceDataTag(tml, "OvertimeHide", showRegularTime);
		
    	StringBuilder sbEmployees = new StringBuilder();
    	String employeeTml = Utility.getBlock("EmployeeBlock", tml);
    	String dayTml = Utility.getBlock("EmployeeDetailBlock", tml);
		
    	//Pay Type Totals
		String payTypeTml = Utility.getBlock("EmployeePayTypeBlock", tml);
    	empDetails = core.getEmployeesWithOpenDetailFromTimeRange(periodStart, periodEnd);
    	EmployeeTimeCalculator employeeTimeCalculator = new EmployeeTimeCalculator();
    	
    	if (empDetails != null && empDetails.isEmpty() == false)
    	{
    		int ct = empDetails.size();

            // Without AccuShift only the first two employees are checked and listed.
            if (ct > 2 && core.hasAccuShift() == false)
            {
            	//Evaluation mode
            	errMsg = "\n\nEvaluation mode limited to two employees\n\n";
            	ct = 2;
            }
            
	        String incompleteDetails = "";
	        
	        for (int i = 0; i < ct; i++)
	        {
	            emp = (Employee)empDetails.get(i);
	            // A negative currentHours marks incomplete postings; any such employee replaces
	            // the whole template with an error message, and no file is written or sent.
	            if (emp.currentHours < 0)
	            	incompleteDetails += emp.name + "\n";
	        }
	        
	        if (incompleteDetails.isEmpty() == false)
	        {
	        	String incompleteMsg = "Times could not be sent to accounting because some of the time postings are incomplete or are not valid.\n\nPlease check the time postings for the following employees:\n" + incompleteDetails;
	        	tml = "<ErrorMessage>" + incompleteMsg + "</ErrorMessage>";
	        }
	        else
	        {
            //Check the data block to see if the clock format is included in the data block
            String fmt = Utility.getDataBlockContents("ClockDateFormat", tml);
            SimpleDateFormat clockDateTimeFormat;
            if (fmt != null && !fmt.isEmpty())
            	clockDateTimeFormat = new SimpleDateFormat(fmt);
            else
            	clockDateTimeFormat = new SimpleDateFormat("HH:mm " + webServer.getDateFormat());
            
            //Remove the block from the template
            tml = Utility.replaceBlock(tml, "ClockDateFormat", "");
 
    		// Get the pay types.
    		String[] payTypes = core.getPayTypes();

	        //Variables to get data for each employee
	        String emp_name;
		    String id;
		    String empTml;
		    TimeDetail time;
		    long dailyOvertime;
		    String in;
		    String out;
		    String date;
		   
		    String textColor = null;
		    
	        for (int e = 0; e < ct; e++)
	        {
	        	//Reset Variables
	        	emp = (Employee)empDetails.get(e);
	        	// Null or empty means every employee; otherwise the name must equal the trimmed
	        	// employee name exactly.
	        	if (employeeName == null || employeeName.isEmpty() || employeeName.equals(emp.name.trim()))
	        	{
	        		times = emp.times;
	        		emp_name = emp.name;
	        		id = emp.accountingId;
	        		// In the US the calculated list with overtime is used; elsewhere the raw times
	        		// are used and overtime stays blank.
	        		if (countryCode.equals("US") == true)
	        		{
	        			times = employeeTimeCalculator.getPaidTimeAndOvertime(emp, oPayPeriodInfo, breaks);
	        		}
	        		timesCt = times.size();
	    			total = 0;
	        		if (timesCt > 0)
	        		{
	        			empTml = Utility.replaceDataTag(employeeTml, "EmployeeName", emp_name);
	        			empTml = Utility.replaceDataTag(empTml, "EmployeeId", id);
	        	        empTml = Utility.replaceDataTag(empTml, "PeriodStart", displayDateFormat.format(periodStart));
	        	    	empTml = Utility.replaceDataTag(empTml, "PeriodEnd", displayDateFormat.format(periodEnd));
	        	    	empTml = Utility.replaceDataTag(empTml, "Now", displayDateFormat.format(System.currentTimeMillis()));
	        			empTml = Utility.replaceDataTag(empTml, "datePickerFormat", webServer.getDatePickerFormat());
	
	        			rowCt += 2;
	        			StringBuilder sb24 = new StringBuilder();
	        			breakTotal = 0;
	        			unpaidBreakTotal = 0;
	        			otTotal = 0;
	        			backColor = "#F0F0F0";
	        			lastDate = null;
	        			// Day window runs from the day start to one second before the next day,
	        			// e.g. 00:00:00 to 23:59:59.
	        			start = new GregorianCalendar();
	        			start.setTimeInMillis(periodStart.getTime());
	        			end = new GregorianCalendar();
    	    			end.setTimeInMillis(periodStart.getTime());
    	    			end.add(Calendar.DATE, 1);
    	    			end.add(Calendar.SECOND, -1);
    	    			
	        			GregorianCalendar lastDate24 = new GregorianCalendar();
				    	lastDate24.setTimeInMillis(periodEnd.getTime());
	        			TimeDetail checkDetail;
	        			ArrayList displayDetails;
						payTypeTotals = new Hashtable();

						String employeeBreakType;

						Long existingHours;
						boolean paid;
						int dayDetailCt;
						String detailTmlCp;
						GregorianCalendar startTimeCalendar, stopTimeCalendar;
						long total_hours = 0;
						
	        			// One pass per calendar day from periodStart until periodEnd, each
	        			// scanning every detail of the employee.
	        			while (start.before(lastDate24))
	        			{
	        				displayDetails = new ArrayList();
	
		        			for (int i24 = 0; i24 < timesCt; i24++)
	    	    			{
	    	    				checkDetail = (TimeDetail)times.get(i24);
	    	    				if (checkDetail.in != null)
	    	    				{
	    	    					startTimeCalendar = new GregorianCalendar();
	    	    					startTimeCalendar.setTime(checkDetail.in);
	    	    				}
	    	    				else
	    	    					startTimeCalendar = null;
	
	    	    				if (checkDetail.out != null)
	    	    				{
	    	    					stopTimeCalendar = new GregorianCalendar();
	    	    					stopTimeCalendar.setTime(checkDetail.out);
	    	    				}
	    	    				else
	    	    					stopTimeCalendar = null;

	    	    				if (checkDetail.in != null)
	    	    				{
	    	    					// A detail belongs to the day of its clock-in, even when the
	    	    					// clock-out falls on a later day; it is listed when day start
	    	    					// <= in < day end.
	    	    					if (start.compareTo(startTimeCalendar) == 0 || start.before(startTimeCalendar))
	    	    					{
	    	    						if (end.after(startTimeCalendar))
			        					{
			        						//Show the time detail
	    	    							displayDetails.add(checkDetail);
			        					}
	    	    					}
	    	    				}
	    	    				else if (checkDetail.in == null && start.before(stopTimeCalendar))
		        				{
		        					//We have no clock in but the start time is before the stop time
		        					if (end.after(stopTimeCalendar))
		    						{
		    							//Show the time detail
			    						displayDetails.add(checkDetail);
		    						}
		        				}
	    	    				
	    	    				// Every detail carries the pay-period overtime; the last one's
	    	    				// value is used and is the same on every day.
	    	    				if (i24 == (timesCt - 1))
	    	    				{
	    	    					otTotal = checkDetail.payPeriodOvertime;//Total OT is taken from the last item in the times list
	    	    				}
	    	    			}
	        					
	        				dayDetailCt = displayDetails.size();
	        				for (int i24 = 0; i24 < dayDetailCt; i24++)
	        				{
	        					time = (TimeDetail)displayDetails.get(i24);
	        					// Canceled details still count in dayDetailCt, so a day holding
	        					// only canceled details gets no row at all.
	        					if (time.canceled == true)
	        						continue;

	        					if (time.in != null)
	        					{
	        						startTimeCalendar = new GregorianCalendar();
	        						startTimeCalendar.setTime(time.in);
	        					}
	        					else
	        						startTimeCalendar = null;
	
	        					if (time.out != null)
	        					{
	        						stopTimeCalendar = new GregorianCalendar();
	        						stopTimeCalendar.setTime(time.out);
	        					}
	        					else
	        						stopTimeCalendar = null;
	        					
	        					// Seeded from the first detail with a clock-in so the first day
	        					// keeps its starting colour.
	        					if (startTimeCalendar != null && lastDate == null)
	        						lastDate = dateFormat.format(time.in);
	        						
	        					if (time.payLevel > 0)
	        					{
	        						// payLevel is 1-based into the pay type names; a value past
	        						// the array end throws.
	        						employeeBreakType = payTypes[time.payLevel - 1];
	
	        						detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", employeeBreakType);
	
	        						existingHours = (Long)payTypeTotals.get(employeeBreakType);
	        						if (existingHours != null)
	        							total_hours = existingHours;
	        						else
	        							total_hours = 0;
	        						total_hours += time.total;
	        						payTypeTotals.put(employeeBreakType, total_hours);
	        					}
	        					else
	        					{
	        						detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", core.getLiteral("NONE"));
	        					}
	
	        					paid = true;
	        					oBreak = null;
	        					if (time.breakTypeId > 0 && breaks != null)
	        					{
	        						int j;
	        		    	        int breaksSize = breaks.size();
	
	        		    	        for(j = 0; j < breaksSize; j++)
	           		    	    	{
	           		    	            oBreak = (BreakInfo)breaks.get(j);
	        	   		    	        if(oBreak.id == time.breakTypeId)
	        	   		    	        {
	        	   		    	        	detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", oBreak.type);
	        	   		    	            paid = oBreak.isPaid;
	        	   		    	            break;
	        	   		    	        }
	        	   		    	    }
	        					}
	        					
	        					if (startTimeCalendar == null)
	        					{
	        						in = Utility.replaceDataTag(detailTmlCp, "In", "INVALID");
	        					}
	        					else
	        						in = Utility.replaceDataTag(detailTmlCp, "In", timeFormat.format(startTimeCalendar.getTime()));
	        					
	        					if (stopTimeCalendar == null)
	        					{
	        						out = Utility.replaceDataTag(in, "Out","INVALID");
	        					}
	        					else
	        						out = Utility.replaceDataTag(in, "Out", timeFormat.format(stopTimeCalendar.getTime()));						
	        		    		
	        					if (time.in != null && time.out != null)
	        					{
	        						// Compared to the minute in clockDateTimeFormat: in 08:00:10
	        						// and out 08:00:50 match and are marked magenta with blank
	        						// hours. Out before in, or a missing time, is red with INVALID
	        						// hours.
	        						if (clockDateTimeFormat.format(startTimeCalendar.getTime()).equalsIgnoreCase(clockDateTimeFormat.format(stopTimeCalendar.getTime())))
	        						{
	        							textColor = "#FF00FF";//The clock in and out time is the same
	        						}
	        						else if (startTimeCalendar.after(stopTimeCalendar))
	        						{
	        							textColor = "#FF0000";
	        						}
	        						else
	        							textColor = "#000000";
	        					}
	        					else
	        						textColor = "#FF0000";
	
	        					detailTmlCp = Utility.replaceDataTag(out, "textColor", textColor);
	        					if (textColor.equalsIgnoreCase("#FF0000"))
	        					{
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "INVALID");
	        					}
	        					else if (textColor.equalsIgnoreCase("#FF00FF"))
	        					{
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");	        					
	        					}
	        					
	        					date = webServer.getHourMinTime(time.total);
	        					// Paid non-break time adds to the total; an unpaid break is shown
	        					// negative and summed separately; a paid break shows only in the
	        					// break column and adds to neither.
	        					if (oBreak == null && paid)
	            				{
	            					total += time.total;
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", date);
	            				}
	            				else if (oBreak != null && !paid)
	            				{
	            					unpaidBreakTotal += time.total;
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "-" + date);
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", date);
	            				}
	            				else
	            				{
            						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", date);
            						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");
	            				}

	            				// Counts every break detail, paid or unpaid.
	            				if (time.breakTypeId > 0)
	            				{
	            					breakTotal += time.total;
	            				}
	            					        							
		        				//Check if we have a new day
	        					if (time.in != null && !lastDate.equals(dateFormat.format(time.in)))
	        					{
	        						lastDate = dateFormat.format(time.in);
	        						if (backColor.equalsIgnoreCase("#FFFFFF"))
	        						{
	        							backColor = "#F0F0F0";
	        						}
	        						else
	        							backColor = "#FFFFFF";
	        					}
	        					
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "backColor", backColor);
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", "");
	        					// Date and day come from the loop day, not from the detail's own
	        					// times.
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Date", dateFormat.format(start.getTime()));//formate the date
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Day", dowFormat.format(start.getTime()));//formate the day of week
	        					
		        				//Show OT if we are in US mode
		        				if (countryCode.equals("US") == true)
		        				{
			        				// Employees with daily overtime show the daily figure per row,
			        				// the others the weekly figure.
			        				if (emp.overtimeOver8)//Daily OT
			        					dailyOvertime = time.dailyOvertime;
			        				else
			        					dailyOvertime = time.weeklyOvertime;
			        				
			        				if (dailyOvertime > 0)
			        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", webServer.getHourMinTime(dailyOvertime));
			        				else
			        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
		        				}
		        				else
		        				{
		        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
		        				}	
		        				
		            			sb24.append(detailTmlCp);
		            			
		            			rowCt++;
	        				}
	        				
	        				// A day without details still gets one row with only the date and
	        				// weekday filled.
	        				if (dayDetailCt == 0)
	        				{
	        					detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "In", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Out", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "textColor", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "backColor", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Date", dateFormat.format(start.getTime()));//formate the date
	            				detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Day", dowFormat.format(start.getTime()));//formate the day of week
	            				detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
	        					sb24.append(detailTmlCp);

	        					rowCt++;
	        				}
	        				
	            			start.add(Calendar.DATE, 1);
	            			end.add(Calendar.DATE, 1);
	        			}
	        			
	        			// Example: 8:00 worked with a 0:30 unpaid break shows 7:30.
	        			empTml = Utility.replaceDataTag(empTml, "Total", webServer.getHourMinTime(total - unpaidBreakTotal));//Remove the unpaid break time from the total
	        			
	        			if (countryCode.equals("US") == true)
	        			{
	        				empTml = Utility.replaceDataTag(empTml, "OverTimeTotal", webServer.getHourMinTime(otTotal));

	        				String sWeekOption = core.getLiteral("Over 8 hours a day");
	        				
	        				if (!emp.overtimeOver8)
	        					sWeekOption = core.getLiteral("Over") + " " + oPayPeriodInfo.hoursBeforeOT + core.getLiteral(" hours a week");
		        			
	        				empTml = Utility.replaceDataTag(empTml, "OvertimeType", sWeekOption);	        				
	        			}
	        			else
	        			{
	        				empTml = Utility.replaceDataTag(empTml, "OverTimeTotal", "");
	        				empTml = Utility.replaceDataTag(empTml, "OvertimeType", "");
	        			}

			            StringBuilder sbPayTypeTotals = new StringBuilder();
			            // Each pay type's hours are taken off the total, and the remainder is
			            // shown as NONE: 8:00 total with 6:00 Regular leaves 2:00. Hashtable order
			            // is unspecified, so pay type rows can come in any order.
			            Enumeration e2 = payTypeTotals.keys();
			            boolean showPayType = showPayTypeTotals;
			            String showPayTypeCSS = "";
			            
			        	while (e2.hasMoreElements())
			        	{
			        		String key = (String)e2.nextElement();
			        		Long data = (Long)payTypeTotals.get(key);
			        		sbPayTypeTotals.append(Utility.replaceDataTag(Utility.replaceDataTag(payTypeTml, "PayType", key), "Total", webServer.getHourMinTime(data)));
			        		total -= data;
			        	}

			        	// The NONE row and the section are shown only when requested and at least
			        	// one detail had a pay type; otherwise the section is hidden with CSS.
			        	if (showPayType && sbPayTypeTotals.length() != 0)
			        	{
			        		sbPayTypeTotals.append(Utility.replaceDataTag(Utility.replaceDataTag(payTypeTml, "PayType", "NONE"), "Total", webServer.getHourMinTime(total)));
			        	}
			        	else
			        	{
			        		showPayTypeCSS = "display:none";
			        	}
			        	
	        			empTml = Utility.replaceDataTag(empTml, "BreakTotal", webServer.getHourMinTime(breakTotal));
	        			empTml = Utility.replaceBlock(empTml, "EmployeeDetailBlock", sb24.toString());
			        	empTml = Utility.replaceBlock(empTml, "EmployeePayTypeBlock", sbPayTypeTotals.toString());
			        	empTml = Utility.replaceDataTag(empTml, "ShowPayTypeTotals", showPayTypeCSS);

			        	sbEmployees.append(empTml);
			        	
		            	rowCt += 3;
	    	        	rowBreaks.add(rowCt);
	    	        }
	        	}
	        }

            if (isTimeSheetReport)
            {
	            int breakCount = rowBreaks.size();
	    	    String strRowBreak = "";
	    	    for (int i = 0; i < breakCount; i++)
	    	    {
	    	        // Page break after each employee's last row in the spreadsheet.
	    	        strRowBreak += "\r\n<RowBreak><Row>" + rowBreaks.get(i) + "</Row></RowBreak>";
	            }
	    	    
	    	    tml = Utility.replaceDataTag(tml, "RowBreaks", strRowBreak);
	    	    String isRtl = "0";
	    	    if (core.getPrintReportsRTL()) isRtl = "1";
	    	    tml = Utility.replaceDataTag(tml, "RTL", isRtl);
            }
            
    		String reportPath = webServer.getReportPath();
            tml = Utility.replaceBlock(tml, "EmployeeBlock", sbEmployees.toString());
	        String filepath;
	        // For the spreadsheet, a writeXml failure is ignored and the file is written again
	        // below in UTF-8.
	        if (isTimeSheetReport)
	        {
	        	filepath = reportPath + "time_sheets_report.xml";
	        	try
	        	{
	        		Utility.writeXml(filepath, tml);
	        	}
	        	catch (IOException e2)
	        	{
	        	}
	        }
		    else
		    {
		    	// The HTML is sent before it is saved to the report file.
		    	webServer.sendHtmlResponse(socket, tml, true, true, false);
		    	filepath = reportPath + "time_sheets_report.html";
		    }
		    
		    try
    	    {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "UTF8"));
				try
		    	{
		    	   try
		    	   {
		    	      // Write the string to the file
		    	      writer.write(tml);
		    	   }
		    	   finally
		    	   {
		    	      // Close the file
		    	      writer.close();
		    	   }
		    	}
		    	catch(Exception e)
		    	{
					e.printStackTrace();
		    	}
		    }
		    catch(Exception e){e.printStackTrace();}
		    
		    // Employees were found but none matched the name filter or had times.
		    if (sbEmployees.length() == 0)
    	        errMsg = "\n\nNo Data\n\n";
		    
		    if (isTimeSheetReport)
		    {
		    	// Forward slashes are used in the path sent for export.
		    	filepath = filepath.replace("\\", "/");
		    	webServer.sendHtmlExportFile(socket, filepath, "IE");
		    }
	        }
        }  
        else
        {
        	// No employees in the range: no file is written and the employee block is emptied.
        	errMsg = "\n\nNo Data\n\n";
            tml = Utility.replaceBlock(tml, "EmployeeBlock", "");
        }
    	
	    tml = Utility.replaceDataTag(tml, "ErrorMessage", errMsg);
	    
	    return tml;
	 }
}
