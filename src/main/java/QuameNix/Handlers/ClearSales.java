package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Till;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Web handler for clearing sales records. The form is shown only when no till is open and no order
 * is open. A "clear" post makes a backup and then deletes records from the posted date.
 */
public class ClearSales
{
	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	String path;
	Hashtable parameters;
	
	public ClearSales(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer=webServer;
		this.core=core;
		this.socket=socket;
		this.path=path;
		this.parameters=parameters;
	}

	public void handle()
	{
		String Html,password,passwordTag,startingDateTag,submitTag;
		
		//get pw
		passwordTag=(String)parameters.get("password");
		password=webServer.decryptData(passwordTag);
		//validate password
		if (webServer.validPassword(password))
		{
			//got this far can display form
			//check action
			submitTag=(String)parameters.get("submitAction");
			String errorMessage="";
			String successMessage="";
			Timestamp startingDate;
			if (submitTag!=null && submitTag.equalsIgnoreCase("clear"))
			{
				//make sure no till or order is open before clearing
				String blockedMessage=getOpenTillOrOrderMessage();
				if (blockedMessage.isEmpty()==false)
				{
					webServer.showMainMenuPage(socket, password, blockedMessage, "", "Advanced");
					return;
				}
				//get values, apply them and save them
				startingDateTag=(String)parameters.get("startingDate");
				
				//do we have a valid starting date to backup around
				boolean result,backupResult=false;
				// Month abbreviation, day, four-digit year, then 12-hour time with an AM/PM
				// marker, parsed in the default locale.
				String dateFormat="MMM dd, yyyy hh:mm a";
				if (startingDateTag!=null)
				{
					//we have a date
					backupResult=core.createBackupFile();
					// The backup is made before the date is parsed, so an invalid date still
					// leaves a backup file behind.
					if (backupResult)
					{
						//we have a backup
						try
						{
							SimpleDateFormat formatter=new SimpleDateFormat(dateFormat);
							Date date=formatter.parse(startingDateTag);
							startingDate=new Timestamp(date.getTime());
							//delete records after specified date
							result=core.deleteSalesRecords(startingDate);
							backupResult=true;
						}
						catch(Exception e)
						{
							result=false;
							errorMessage=core.getLiteral("Invalid Date");
						}
					}
					else
						result=false;
				}
				else
					result=false;
				
				if (backupResult==false)
				{
					//should display failed
					errorMessage=core.getLiteral("Backup of data before removal of all inventory records Failed.");					
				}
				else if (result)
				{
					//should display success
					successMessage=core.getLiteral("All inventory records have been successfully removed.");
				}
				else if (errorMessage.isEmpty())
				{
					//should display failed
					errorMessage=core.getLiteral("Removal of all inventory records Failed.");
				}

				Html=getClearSalesHtml();
				Html=Utility.replaceDataTag(Html, "Password", webServer.encryptData(password));
				Html=Utility.replaceDataTag(Html, "ErrorMessage", errorMessage);
				Html=Utility.replaceDataTag(Html, "SuccessMessage", successMessage);
				Html=Utility.replaceDataTag(Html, "SelectedTab", "Advanced");

				//display html
				webServer.sendResponse(socket, Html);			
			}
			else
			{
				//check for legal conditions
				//make sure no tills have existing orders
				POSDataContainer orders=core.getTillsWithOpenOrders(); 
				//make sure no tills are open
				POSDataContainer tills=core.getTillsList();
				String tillName="";
				Till till;
				int i,limit;
				limit=tills.size();
				// The first till with z set is treated as open and is named in the message. Tills
				// are checked before orders, so an open till is the one reported.
				for (i=0;i<limit;i++)
				{
					till=(Till)tills.get(i);
					if (till.z)
					{
						//till is open
						tillName=till.name;
						break;
					}
				}
				// Refusals return to the main menu on the Advanced tab instead of this page.
				if (tillName.isEmpty()==false)
				{
					//till is open, have to do Z out before clearing
					//build error message Indicating call not successful and till that was open
					errorMessage=core.getLiteral("Till")+" "+tillName+" "+core.getLiteral("is in use and must be reset before inventory data can be cleared.");
					//generate Advanced tab page
					webServer.showMainMenuPage(socket, password, errorMessage, "", "Advanced");
					//done
					return;
				}
				//check for orders
				if (orders.isEmpty()==false)
				{
					//we have orders so can't remove sales data if unpaid orders exist
					errorMessage=core.getLiteral("There are existing orders that are open and")+"\n"+core.getLiteral("must be closed before inventory data can be cleared.");
					//generate Advanced tab page
					webServer.showMainMenuPage(socket, password, errorMessage, "", "Advanced");
					//done
					return;					
				}
				
				//good to run job
				Html=getClearSalesHtml();
				Html=Utility.replaceDataTag(Html, "Password", webServer.encryptData(password));
				Html=Utility.replaceDataTag(Html, "ErrorMessage", errorMessage);
				Html=Utility.replaceDataTag(Html, "SuccessMessage", successMessage);
				Html=Utility.replaceDataTag(Html, "SelectedTab", "Advanced");
	
				//display html
				webServer.sendResponse(socket, Html);
			}
		}
		else
		{
			//invalid password, send login page
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getOpenTillOrOrderMessage()
	{
		POSDataContainer tills=core.getTillsList();
		for (int i=0;i<tills.size();i++)
		{
			Till till=(Till)tills.get(i);
			if (till.z)
			{
				if (till.name.isEmpty()==false)
					return core.getLiteral("Till")+" "+till.name+" "+core.getLiteral("is in use and must be reset before inventory data can be cleared.");
				break;
			}
		}
		if (core.getTillsWithOpenOrders().isEmpty()==false)
			return core.getLiteral("There are existing orders that are open and")+"\n"+core.getLiteral("must be closed before inventory data can be cleared.");
		return "";
	}

	private String getClearSalesHtml()
	{
		String Html;
		
		//get base Html
		Html=webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
		
		return Html;
	}

}
