/*
 * Serves the master Z-out (master reset) page. handle checks the password, then renders the exit
 * view, runs a reset for the tills the form selected, or lists the tills that can be reset. handle
 * loads users, tills with open orders and the till list into fields that getZOutHtml reads, so
 * those loads must come before any page is built. zOut resets the chosen tills under the Master
 * till, requests a sales export and builds a reset report, sending a no-data page itself when the
 * report is empty. Its error text goes into a field that sendZOutPage writes into the page.
 */
package QuameNix.Handlers;

import MilaRa.ResetReportBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ResetReport;

import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Till;
import QuasaLix.User;

import java.net.Socket;
import java.util.Hashtable;

public class MasterZOut {
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = null;
	Hashtable parameters = null;
	/**
	 * Holds the text returned by zOut; sendZOutPage puts it in the ErrorMessage tag, and an empty
	 * value means no error is shown.
	 */
	String errorMessage = "";
	/**
	 * Filled by handle before any page is built and read by getZOutHtml to list the servers
	 * assigned to each till.
	 */
	POSDataContainer users = null;
	/**
	 * Checked by till name in getZOutHtml: a till found here gets the open-order block instead of
	 * a Z-out button.
	 */
	POSDataContainer tillsWithOpenOrders = null;
	POSDataContainer tillsWithOrders = null;
	final static String REPORT_NO_DATA_PAGE = "report_no_data.html";
	public MasterZOut(ZenveRelWebServerNew webServer,ServerCore core,Socket socket,String path,Hashtable parameters){
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}
	public void handle(){
		String html = null;
		int i = 0;
 		// The password arrives encrypted; it is decrypted for validation and encrypted again
 		// before it is written back into any page.
 		String password = (String)parameters.get("password");
		password = webServer.decryptData(password);
		if(webServer.validPassword(password)){	
			String exitPage = (String)parameters.get("exit");
			String submitAction = (String)parameters.get("submitAction");
			// An exit request renders the template with exitPage set to true and no till rows, so
			// no till data is loaded on this path.
			if(exitPage != null){
				html = Utility.replaceDataTag(
					Utility.replaceDataTag(
						Utility.replaceDataTag(webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+this.path),"Password",webServer.encryptData(password)),
						"SelectedTab","Main"),
					"exitPage","true");
				webServer.sendResponse(socket, html);
			}else{
				users = core.getUserList();
				tillsWithOpenOrders = core.getTillsWithOpenOrders();
				tillsWithOrders = core.getTillsList();
				// After a ZOut submit this method sends the page itself only when no till was
				// selected. zOut sends only the no-data page, when the report is empty.
				if(submitAction != null && submitAction.equalsIgnoreCase("ZOut")){
					errorMessage = zOut(parameters, password);
					String selectedTill = (String)parameters.get("selectedTill");
					if(selectedTill == null || selectedTill.isEmpty()){
						sendZOutPage(password);
					}
				}else{
					if(this.errorMessage.isEmpty()){
						tillsWithOrders = core.getTillsList();
					}
					// A till list with no Master till blocks the page, but an empty list passes
					// the check and the page is rendered with no rows.
					int noOfTills = tillsWithOrders.size();
					boolean foundMaster = false;
					for(i=0;i<noOfTills;i++){
						Till till = (Till)tillsWithOrders.get(i);
						// The match ignores case, so a till named "master" also counts.
						if(till.name.equalsIgnoreCase("Master")){
							foundMaster = true;
							break;
						}
					}
					if(!tillsWithOrders.isEmpty() && !foundMaster){
						this.errorMessage = core.getLiteral("A Master Till must be defined before a Master Reset can be performed.");
						this.webServer.showMainMenuPage(this.socket,password,this.errorMessage,"","Main");
						return;
					}
					sendZOutPage(password);
				}
			}
		}else{
			webServer.sendInvalidLoginPage(socket);
		}
	}

	/**
	 * Sends the Z-out page on the Main tab with the current error message.
	 */
	private void sendZOutPage(String password){
		String html = Utility.replaceDataTag(
			Utility.replaceDataTag(
				Utility.replaceDataTag(
					Utility.replaceDataTag(getZOutHtml(),"Password",webServer.encryptData(password)),
					"ErrorMessage",this.errorMessage),
				"SelectedTab","Main"),
			"exitPage","false");
		webServer.sendResponse(socket, html);
	}

	/**
	 * Builds one row for each till whose z flag is set. rowNumber counts only those rows, so
	 * element ids stay contiguous (tillName0, tillName1, …) even when tills without the flag are
	 * skipped.
	 */
	private String getZOutHtml(){
		String html = webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
		StringBuilder tillRows = new StringBuilder();
		int i = 0;
		int rowNumber = 0;
		String divCheckName = "";
		String divSelectName = "";
		String divDeselectName = "";
		int noOfTills = tillsWithOrders.size();
		String zOutBlock = Utility.getDataBlockContents("ZOutBlock",html);
		String openOrderBlock = Utility.getDataBlockContents("OpenOrderBlock",html);
		String zOutButtonBlock = Utility.getDataBlockContents("ZOutButtonBlock",html);
		for(i=0;i<noOfTills;i++){
			Till till = (Till)tillsWithOrders.get(i);
			if(till.z){
				String tillRow = Utility.replaceDataTag(zOutBlock, "tillId", "tillName"+rowNumber);
				tillRow = Utility.replaceDataTag(tillRow, "tillIdName", till.name);
				// Any name containing "Master" is shown as is; other names get the translated
				// "Till" prefix, e.g. till "3" is shown as "Till 3".
				if(till.name.contains("Master")){
					tillRow = Utility.replaceDataTag(tillRow, "tillName", till.name);
				}else{
					tillRow = Utility.replaceDataTag(tillRow, "tillName", core.getLiteral("Till")+" "+till.name);
				}
				// A till with open orders shows the open-order notice and loses its Z-out button,
				// so it cannot be selected for the reset.
				if(tillsWithOpenOrders.contains(till.name)){
					tillRow = Utility.replaceBlock(tillRow, "OpenOrderBlock", openOrderBlock);
					tillRow = Utility.replaceBlock(tillRow, "ZOutButtonBlock", "");
				}else{
					tillRow = Utility.replaceBlock(tillRow, "OpenOrderBlock", "");
					divCheckName = "div" + rowNumber + "Check";
					tillRow = Utility.replaceDataTag(tillRow, "divCheckbox", divCheckName);
					divSelectName = "div" + rowNumber + "Select";
					divDeselectName = "div" + rowNumber + "Deselect";
					String zOutButton = Utility.replaceDataTag(zOutButtonBlock,"divSelect",divSelectName);
					zOutButton = Utility.replaceDataTag(zOutButton,"divDeselect",divDeselectName);					
					zOutButton = Utility.replaceDataTag(zOutButton,"divNumber","" + rowNumber);					
					tillRow = Utility.replaceBlock(tillRow, "ZOutButtonBlock", zOutButton);
				}
				rowNumber++;
				StringBuilder tillServers = new StringBuilder();
				int noOfServers = users.size();
				// Joins the ids of users whose till matches this till, ignoring case, e.g. users A
				// and B on till "2" give "A, B"; a till with no users gets an empty string.
				for(int ii=0;ii<noOfServers;ii++){
					User user = (User)users.get(ii);
					if(user.till.equalsIgnoreCase(till.name)){
						if(tillServers.length() > 0){
							tillServers.append(", ");
						}
						tillServers.append(user.id);
					}
				}
				tillRow = Utility.replaceDataTag(tillRow, "tillServers", tillServers.toString());
				tillRows.append(tillRow);
			}
		}
		// maxRow is set from the size of the whole till list, including tills that got no row.
		String mainHtml = Utility.replaceDataTag(html,"maxRow","" + noOfTills);		
		mainHtml = Utility.replaceBlock(mainHtml,"ZOutBlock",tillRows.toString());
		return mainHtml;
	}
	/**
	 * Returns the error text for the reset, or an empty string when no till was selected or
	 * nothing failed.
	 */
	private String zOut(Hashtable parameters, String password){
		String tills = (String)parameters.get("selectedTill");
		String errorMessage = "";
		String[] tillList = null;
		int i = 0;
		int noOfTills = 0;
		int noSaleCount = 0;
		if(tills != null && !tills.isEmpty()){
			POSDataContainer resetTills = new POSDataContainer();
			// selectedTill is a comma-separated list of till names; the parts are not trimmed, so
			// "1, 2" gives the names "1" and " 2".
			tillList = tills.split(",");
			noOfTills = tillList.length;
			for(i=0;i<noOfTills;i++){
				Till till = core.getTillByName(tillList[i]);
				resetTills.add(till.name);
				noSaleCount = Integer.valueOf(till.noSaleCount);
			}
			if(!resetTills.isEmpty()){
				// A positive sequence means the reset ran, and only then is a sales export tried.
				// -1 gives the card-tip message; any other value leaves the message empty.
				int reset_sequence = core.masterResetTills(resetTills);
				if(reset_sequence > 0){
					// A pending accounting request stops the export, and its message tells the
					// user to clear the old request file first.
					if(core.checkExistingApRequest()){
						errorMessage = core.getLiteral("A previous request was not processed.")+"<br><br>"+core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.")+"<br><br>"+core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");					
					}else{
						boolean status = core.exportSalesRequest(reset_sequence,"Master");
						if(!status){
							errorMessage = core.getLiteral("Export Sales Request Failed.")+"<br><br>"+core.getLiteral("A current Export of Sales may be in progress or")+"<br><br>"+core.getLiteral("check that the Accounting and adapter software are running.");
						}			
					}
				}else if(reset_sequence == -1){
					errorMessage = core.getLiteral("Credit Card Tip Processing not started.")+"<br><br>"+core.getLiteral("Server is missing Card Post Auth Processor module.")+"<br><br>"+core.getLiteral("Please contact technical support.");
				}	
				// The report is always built for the Master till with the returned sequence,
				// whichever branch set the message above.
				Reset resetRecord = new Reset();
				resetRecord.till = "Master";
				resetRecord.sequence = reset_sequence;
				ResetReportBase resetReport = new ResetReport();
				resetReport.initialize(core,socket,false);
				resetReport.setByReset(resetRecord);  
				resetReport.setXonly(false);
				resetReport.setErrorMessage(errorMessage);
				String showGraphsFlag = (String)parameters.get("showGraphs");
				// Graphs are shown only when showGraphs equals "true", ignoring case; any other
				// value, or none, turns them off.
				if((showGraphsFlag != null) && (!showGraphsFlag.isEmpty()) && (showGraphsFlag.equalsIgnoreCase("true"))){
					resetReport.setShowGraphs(true);
				}else{
					resetReport.setShowGraphs(false);
				}
				resetReport.loadData();
				boolean hasData = resetReport.getReportHtml();
				// When the report has no data this method sends the no-data page itself, with the
				// same error text.
				if(!hasData){
					String html = webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+webServer.pathSeparator+REPORT_NO_DATA_PAGE);
					html = Utility.replaceDataTag(html,"Password",webServer.encryptData(password));
					html = Utility.replaceDataTag(html,"ErrorMessage",errorMessage);
					webServer.sendResponse(socket,html);        						
				}
			}
		}
		return errorMessage;
	}
}
