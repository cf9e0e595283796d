/*
 * Builds the Z-out page, listing each till with z set, its assigned servers, and either an
 * open-order warning or a Z-out button. handle checks the password and loads users, tills with
 * open orders and the till list into fields. getZOutHtml then fills the template from those
 * fields. This class only renders the page and handles no submit action.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Till;
import QuasaLix.User;

import java.net.Socket;
import java.util.Hashtable;

public class ZOut
{
	static final String REPORT_NO_DATA_PAGE = "report_no_data.html";

	POSDataContainer users = null;
	POSDataContainer tillsWithOpenOrders = null;
	POSDataContainer tillsWithOrders = null;

	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;

	public ZOut(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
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

			String html = getZOutHtml();

			html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));

			webServer.sendResponse(socket, html);

		} else {
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getZOutHtml() {
		
		String cacheDir = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml";

		String html = webServer.getHtml(cacheDir + path);

		StringBuilder blocks = new StringBuilder();

		// The three sub-templates are copied from the unfilled page before the loop, so each till
		// starts from a clean copy.
		String zOutBlock = Utility.getDataBlockContents("ZOutBlock", html);
		String openOrderBlock = Utility.getDataBlockContents("OpenOrderBlock", html);
		String zOutButtonBlock = Utility.getDataBlockContents("ZOutButtonBlock", html);

		int count = tillsWithOrders.size();
		int id = 0;
		Till till;

		for (int i = 0; i < count; i++) {
			till = (Till)tillsWithOrders.get(i);
			// id counts only listed tills, giving tillName0, tillName1 and so on. Names containing
			// "Master" print as they are; others get the localized "Till" prefix.
			if (till.z) {
				String block = Utility.replaceDataTag(zOutBlock, "tillId", "tillName" + id++);
				block = Utility.replaceDataTag(block, "tillIdName", till.name);

				if(till.name.contains("Master"))
					block = Utility.replaceDataTag(block, "tillName", till.name);
				else
					block = Utility.replaceDataTag(block, "tillName", core.getLiteral("Till") + " " + till.name);

				StringBuilder servers = new StringBuilder();
				User user;

				// a till with open orders shows the warning instead of the Z-out button
				if (tillsWithOpenOrders.contains(till.name)) {

					block = Utility.replaceBlock(block, "OpenOrderBlock", openOrderBlock);
					block = Utility.replaceBlock(block, "ZOutButtonBlock", "");

				} else {

					block = Utility.replaceBlock(block, "OpenOrderBlock", "");
					block = Utility.replaceBlock(block, "ZOutButtonBlock", zOutButtonBlock);
				}

				int count2 = users.size();
				// Users whose till matches ignoring case are joined with ", "; the list is empty
				// when none match.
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

		html = Utility.replaceBlock(html, "ZOutBlock", blocks.toString());

		return html;
	}	
}
