/*
 * Builds the X-out page that lists tills and, on request, runs an X-only reset report for one
 * till. handle checks the password, then loads users, tills with open orders and the till list
 * into fields before branching, since both getXOutHtml and xOut read them. A submitAction of
 * "XOut", in any case, goes to xOut. Any other request gets the till list page.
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

public class XOut
{
	/**
	 * File name of the page sent when the report handler returns no report.
	 */
	static final String REPORT_NO_DATA_PAGE = "report_no_data.html"; 
			
	POSDataContainer users = null;
	POSDataContainer tillsWithOpenOrders = null;
	POSDataContainer tillsWithOrders = null;
	
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;

	public XOut(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle() {

		String encryptedPassword = (String)parameters.get("password");
		String password = webServer.decryptData(encryptedPassword);

		if (webServer.validPassword(password)) {

			users = core.getUserList();
			tillsWithOpenOrders = core.getTillsWithOpenOrders();
			tillsWithOrders = core.getTillsList();

			String SubmitAction = (String)parameters.get("submitAction");

			if (SubmitAction != null && SubmitAction.equalsIgnoreCase("XOut"))
				xOut(parameters, password);

			else {
				String html = getXOutHtml();

				html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
				html = Utility.replaceDataTag(html, "ErrorMessage", "");

				webServer.sendResponse(socket, html);
			}

		} else {
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getXOutHtml() {
		
		String cacheDir = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml";

		String html = webServer.getHtml(cacheDir + path);

		StringBuilder blocks = new StringBuilder();

		// Both templates are taken from the unfilled page before the loop; XOutBlock is then
		// replaced by one filled copy per listed till.
		String xOutBlock = Utility.getDataBlockContents("XOutBlock", html);
		String openOrderBlock = Utility.getDataBlockContents("OpenOrderBlock", html);

		int count = tillsWithOrders.size();
		int id = 0;
		Till till;

		for (int i = 0; i < count; i++) {
			till = (Till)tillsWithOrders.get(i);
			// Only tills with z set are listed; id counts just these, so field names run
			// tillName0, tillName1 and so on without gaps.
			if (till.z) {
				String block = Utility.replaceDataTag(xOutBlock, "tillId", "tillName" + id++);
				block = Utility.replaceDataTag(block, "tillIdName", till.name);

				// Names containing "Master" print as they are; others get the localized word
				// "Till" in front.
				if(till.name.contains("Master"))
					block = Utility.replaceDataTag(block, "tillName", till.name);
				else
					block = Utility.replaceDataTag(block, "tillName", core.getLiteral("Till") + " " + till.name);

				StringBuilder servers = new StringBuilder();
				User user;

				// The open-order warning block stays only for tills found in the open-order list.
				if (tillsWithOpenOrders.contains(till.name)) {

					block = Utility.replaceBlock(block, "OpenOrderBlock", openOrderBlock);

				} else {

					block = Utility.replaceBlock(block, "OpenOrderBlock", "");
				}

				int count2 = users.size();
				// Servers are users whose till name matches ignoring case, joined with ", ", and
				// left empty when none match.
				for (int j = 0; j < count2; j++) {
					user = (User)users.get(j);
					if (user.till.equalsIgnoreCase(till.name)) {
						if (servers.length() > 0)
							servers.append(", ");
						servers.append(user.id);					
					}
				}

				block = Utility.replaceDataTag(block, "tillServers", servers.toString());

				blocks.append(block);
			}
		}

		html = Utility.replaceBlock(html, "XOutBlock", blocks.toString());

		return html;
	}

	private String xOut(Hashtable parameters, String password) {

		String tillName = (String)parameters.get("selectedTill");
		boolean found = false;

		// With no till name or no tills, found stays false and the till list page is served again.
		if (tillName != null && !tillName.isEmpty() && tillsWithOrders != null && !tillsWithOrders.isEmpty()) {
			int count = tillsWithOrders.size();
			Till till;
			for (int i = 0; i < count; i++) {
				till = (Till)tillsWithOrders.get(i);			

				if (till != null && till.name.equalsIgnoreCase(tillName)) {
					found = true;

					// The Reset passed to the report carries only the till name, and X-only mode
					// is set before loadData.
					Reset result = new Reset();
					result.till = till.name;
					
					ResetReportBase reportHandler = new ResetReport();
					reportHandler.initialize(core, socket, false);
					reportHandler.setByReset(result);
					reportHandler.setXonly(true);
					// Graphs are shown only when showGraphs is "true", ignoring case.
					String showGraphs = (String)parameters.get("showGraphs");
					if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
						reportHandler.setShowGraphs(true);
					else 
						reportHandler.setShowGraphs(false);
					reportHandler.loadData();
					// When getReportHtml returns false, the no-data page is sent with the
					// password; when it returns true, nothing more is sent here. The loop does not
					// stop at a match, so each till whose name matches runs its own report.
					if (!reportHandler.getReportHtml()) {
						String html = webServer.getHtml(webServer.userDir +
									webServer.pathSeparator + "ZenveRelHtml" +
									webServer.pathSeparator + REPORT_NO_DATA_PAGE);
							
						html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
						webServer.sendResponse(socket, html);
					}
				}
			}
		}
		
		if (!found) {
			String html = getXOutHtml();

			html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
			html = Utility.replaceDataTag(html, "ErrorMessage", "");

			webServer.sendResponse(socket, html);
		}

		// The returned string is always empty and handle ignores it.
		return "";
	}
}
