/*
 * Serves the cash till setup page: once the posted password decrypts and validates, it can add or
 * delete a till, then renders the till list into an HTML template. The tills field is loaded from
 * the core in handle and is the shared list that editTill and deleteTill change and store back
 * through core.setTillsList. After an action with no error message, the list is reloaded so the
 * page shows the stored list. getCashTillsHtml must run after tills is set, since it repeats the
 * template's TillBlock once for each till, and an invalid password gets the login page instead.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Till;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class CashTills
{
	ZenveRelWebServerNew webServer=null;
	ServerCore core=null;
	Socket socket=null;
	String path="";
	Hashtable parameters=null;
	
	/**
	 * Cached list of Till objects: null until handle loads it, then extended or shrunk by the edit
	 * and delete actions.
	 */
	POSDataContainer tills=null;
	DecimalFormat decimal=null;
	SimpleDateFormat timeFormat=null;

	public CashTills(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer=webServer;
		this.core=core;
		this.socket=socket;
		this.path=path;
		this.parameters=parameters;

		// Always two decimals, with a leading minus for negatives: 12.5 shows as 12.50 and -3 as
		// -3.00.
		decimal= new DecimalFormat("####0.00;-####0.00");
		// 12-hour clock with an AM/PM marker, so an auto Z time of 17:30 shows as 05:30 PM.
		timeFormat= new SimpleDateFormat("hh:mm aa");
  		
	}
	
	public void handle()
	{
		String password,passwordTag,submitAction;
		//get pw
		passwordTag=(String)parameters.get("password");
		password=webServer.decryptData(passwordTag);
		//validate password
		if (webServer.validPassword(password))
		{
			//get list of cash registers
			tills=core.getTillsList();
			//check action
			submitAction=(String)parameters.get("submitAction");
			String errorMessage="";
			if (submitAction!=null)
			{
				if (submitAction.equalsIgnoreCase("editTill"))
					errorMessage=editTill(parameters);
				else if (submitAction.equalsIgnoreCase("deleteTill"))
					errorMessage=deleteTill(parameters);
			}
			// deleteTill always returns an empty string, so only a failed edit (no till name)
			// skips the reload and keeps the list as loaded.
			if (errorMessage.isEmpty())
				tills=core.getTillsList();
			//got this far can display form
			String Html=getCashTillsHtml();
			// The password is re-encrypted into the page so the next request from it can pass
			// validation again.
			Html=Utility.replaceDataTag(Html, "Password", webServer.encryptData(password));
			Html=Utility.replaceDataTag(Html,"ErrorMessage",errorMessage);
			//display html
			webServer.sendResponse(socket, Html);			
		}
		else
		{
			//invalid password, send login page
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getCashTillsHtml()
	{
		String Html;
		
		//get base Html
		Html=webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
		//handle any cash tills
		StringBuilder builder=new StringBuilder();
		// The block's raw contents are the per-till template; each copy gets ids suffixed with the
		// list index, so the first till's name field id is tillName0.
		String tillBlock=Utility.getDataBlockContents("TillBlock", Html);
		if (tills!=null && tills.isEmpty()==false)
		{
			int i,limit;
			limit=tills.size();
			Till till;
			for (i=0;i<limit;i++)
			{
				till=(Till)tills.get(i);
				if (till!=null)
				{
					//add entry to the block
					String contents=tillBlock;
					contents=Utility.replaceDataTag(contents, "tillNameId", "tillName"+i);
					// Of the till's text values, only the name is HTML-escaped before insertion.
					contents=Utility.replaceDataTag(contents, "tillName", escapeHtml(till.name));
					contents=Utility.replaceDataTag(contents, "startingCashId", "startingCash"+i);
					contents=Utility.replaceDataTag(contents, "startingCash", decimal.format(till.startingCash));
					contents=Utility.replaceDataTag(contents, "isDrawer2Id", "isDrawer2"+i);
					if (till.drawerNumber==2)
						contents=Utility.replaceDataTag(contents, "isDrawer2", core.getLiteral("Yes"));
					else
						contents=Utility.replaceDataTag(contents, "isDrawer2", core.getLiteral("No"));
					contents=Utility.replaceDataTag(contents, "openSalesOnlyId", "openSalesOnly"+i);
					if (till.openSalesOnly)
						contents=Utility.replaceDataTag(contents, "openSalesOnly", core.getLiteral("Yes"));
					else
						contents=Utility.replaceDataTag(contents, "openSalesOnly", core.getLiteral("No"));
					contents=Utility.replaceDataTag(contents, "glDeptId", "glDept"+i);
					contents=Utility.replaceDataTag(contents, "glDept", till.glDepartment );
					contents=Utility.replaceDataTag(contents, "autoZOutId", "autoZOut"+i);
					// A till marked auto Z whose posted time could not be parsed has a null time
					// and is shown as None.
					if (till.isAutoZ && till.autoZTime!=null)
						contents=Utility.replaceDataTag(contents, "autoZOut", timeFormat.format(till.autoZTime.getTime()));
					else
						contents=Utility.replaceDataTag(contents, "autoZOut", core.getLiteral("None"));
					builder.append(contents);			
				}			
			}		
		}	
		//put any cash tills block into html code.  if none, will remove the block		
		Html=Utility.replaceBlock(Html, "TillBlock", builder.toString());
				
		return Html;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so A&B<1> becomes A&amp;B&lt;1&gt;;
	 * null input is returned as null.
	 */
	private static String escapeHtml(String text)
	{
		if (text==null)
			return null;
		StringBuilder sb=new StringBuilder(text.length());
		for (int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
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

	/**
	 * Builds a till from the edit fields and returns an empty string, or the literal error when
	 * the till name is absent or empty.
	 */
	private String editTill(Hashtable hashtable)
	{
		String message="";
		
		//create new till and fill from parameters passed
		String tillName=(String)hashtable.get("editTillName");
		String startingCash=(String)hashtable.get("editStartingCash");
		String isDrawer2=(String)hashtable.get("editIsDrawer2");
		String openSalesOnly=(String)hashtable.get("editOpenSalesOnly");
		String glDept=(String)hashtable.get("editGlDept");
		String autoZOut=(String)hashtable.get("editAutoZOut");
		//autoZ time info
		String hourEnd=(String)hashtable.get("hourEndDisplay");
		String minuteEnd=(String)hashtable.get("minuteEndDisplay");
		String meridianEnd=(String)hashtable.get("ampmEndDisplay");
		
		if (tillName!=null && tillName.isEmpty()==false)
		{
			//create the till from the parameters
			Till till=new Till();
			//fill it out
			till.name=tillName;
			//try to convert to #.##
			double amount;
			try
			{
				DecimalFormat df=new RegionalDecimalFormat("#.##");
				// The starting cash text is read with the regional number format; text that throws
				// NumberFormatException stores 0.
				amount=((RegionalDecimalFormat)df).convertRegionalTextToDecimal((RegionalDecimalFormat)df, startingCash);
			}
			catch(NumberFormatException nfe)
			{
				amount=0;
			}
			till.startingCash=amount;
			// Drawer number and the open-sales flag are set only on a case-insensitive Yes; any
			// other value leaves the Till defaults.
			if (isDrawer2!=null)
			{
				if (isDrawer2.equalsIgnoreCase("Yes"))
					till.drawerNumber=2;
			}
			if (openSalesOnly!=null)
			{
				if (openSalesOnly.equalsIgnoreCase("Yes"))
					till.openSalesOnly=true;
			}
			till.glDepartment=glDept;
			//autoZ out
			if (autoZOut!=null)
			{
				// When auto Z is on, the time is today's date with the posted hour taken modulo 12
				// plus the AM/PM marker, so 12 PM gives noon and 12 AM gives midnight; a
				// non-numeric hour or minute leaves isAutoZ true with a null time.
				if (autoZOut.equalsIgnoreCase("on"))
				{
					//autoZ time
					till.isAutoZ=true;
					//create the autoZ timestamp
					if (hourEnd!=null && minuteEnd!=null && meridianEnd!=null)
					{
						//we have a valid time
						try
						{
							//create a calendar to set and get the info
							GregorianCalendar calendar=new GregorianCalendar();
							//start with current time/date
							calendar.setTime(new Date());
							//set hour,minute,meridian
							calendar.set(GregorianCalendar.HOUR,Integer.valueOf(hourEnd)%12);
							calendar.set(GregorianCalendar.MINUTE,Integer.valueOf(minuteEnd));
							if (meridianEnd.equalsIgnoreCase("AM"))
								calendar.set(GregorianCalendar.AM_PM,GregorianCalendar.AM);
							else
								calendar.set(GregorianCalendar.AM_PM,GregorianCalendar.PM);
							//store the new timestamp
							till.autoZTime=new Timestamp(calendar.getTimeInMillis());											
						}
						catch(Exception e)
						{
							//invalid time values on the datetime calendar
							till.autoZTime=null;
						}			
					}
				}
			}
			//see if we have it in the register list
			if (tills!=null)
			{
				int i,limit;
				boolean exists=false;
				Till old;
				limit=tills.size();
				for (i=0;i<limit;i++)
				{
					old=(Till)tills.get(i);
					// Names match case-insensitively; on a match the new till is not added, so the
					// list keeps the old object, but the new till is still passed to
					// core.updateTill.
					if (old.name.equalsIgnoreCase(tillName))
					{
						exists=true;
						break;
					}
				}
				if (exists==false)
					tills.add(till);
			}
			else
			{
				tills=new POSDataContainer();
				tills.add(till);
			}			
			//update the till list and save it
			core.updateTill(till);
			// The whole list is stored back through the core, whether or not a till was added.
			core.setTillsList(tills);
		}
		else
		{
			//till name must be defined
			message=core.getLiteral("Till Name must be defined");
		}
		
		return message;
	}

	/**
	 * Removes the first till whose name matches case-insensitively, tells the core to delete it
	 * and stores the shortened list; it always returns an empty string and does nothing when the
	 * name or the list is null.
	 */
	private String deleteTill(Hashtable hashtable)
	{
		String message="";
		
		//find till name should be deleted
		String tillName=(String)hashtable.get("deleteTillName");
		if (tillName!=null && tills!=null)
		{
			int i,limit;
			Till till;
			limit=tills.size();
			for (i=0;i<limit;i++)
			{
				till=(Till)tills.get(i);
				if (till.name.equalsIgnoreCase(tillName))
				{
					//remove it from the list
					tills.remove(till);
					core.deleteTill(till.name);
					core.setTillsList(tills);
					// Stopping here is needed because the list just shrank, so the loop's cached
					// limit would run past its end.
					break;
				}
			}			
		}
		
		return message;
	}

}
