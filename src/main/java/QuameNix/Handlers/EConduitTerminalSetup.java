/*
 * Manages terminals on the setup page. After the password check it can pair a new terminal through
 * the core, rename one, or unpair and remove one, then it saves the terminal list and re-renders
 * the page. The container loaded from the core is edited in place and passed back to
 * updateEConduitTerminals, so every action works on that one list. Renaming answers with an empty
 * body and stops there. The other actions, and a request with no action, render the setup page
 * with company details prefilled and one row per terminal.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Company;
import QuasaLix.EConduitTerminal;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

public class EConduitTerminalSetup {
	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	Hashtable parameters;
	String path;

	public EConduitTerminalSetup(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super();
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle() {

		String password = (String)parameters.get("password");
		// decrypt password
		password = webServer.decryptData(password);

		// Reject server connection with invalid password
		if (webServer.validPassword(password) == false) {
			webServer.sendInvalidLoginPage(socket);
			return;
		}

		POSDataContainer terminals = core.getEConduitTerminals();
		// count is taken before any action runs, and the loops below use it to search the list as
		// it was loaded.
		int count = 0;
		if (terminals != null && !terminals.isEmpty()) {
			count = terminals.size();
		}
		String errorMessage = "";
		String submitAction = (String)parameters.get("submitAction");
		if (submitAction != null && !submitAction.isEmpty()) {
			EConduitTerminal item;
			if (submitAction.equalsIgnoreCase("addNewTerminal")) {
				String companyName = (String)parameters.get("editCompanyName");
				String companyContact = (String)parameters.get("editContactName");
				String address = (String)parameters.get("editAddress");
				String city = (String)parameters.get("editCity");
				String state = (String)parameters.get("editState");
				String zipCode = (String)parameters.get("editZipCode");
				String email = (String)parameters.get("editEmail");
				String phone = (String)parameters.get("editPhoneNumber");
				String name = (String)parameters.get("editTerminalName");
				String serial = (String)parameters.get("editSerialNumber");
				// The core does the pairing with the serial number and contact details. Its reply
				// is read as tagged elements: Result, TerminalID, ApiKey, ApiPassword and
				// ErrorMessage.
				String response = core.pairEConduitTerminal(serial, companyName, companyContact, address, city, state, zipCode, email, phone);
				if (response != null && !response.isEmpty()) {
					String result = Utility.getElement("Result", response);
					// Only a Result of OK adds the terminal, with the id and API credentials from
					// the reply and the name typed on the form. Any other result is shown as the
					// result followed by the reply's ErrorMessage. A null or empty reply adds
					// nothing and leaves the error message empty.
					if (result.equalsIgnoreCase("OK")) {
						item = new EConduitTerminal();
						item.terminalName = name;
						item.serialNumber = serial;
						item.terminalId = Utility.getElement("TerminalID", response);
						item.apiKey = Utility.getElement("ApiKey", response);
						item.apiPswd = Utility.getElement("ApiPassword", response);
						terminals.add(item);
						core.updateEConduitTerminals(terminals);
					} else {
						errorMessage = result + "\n\n" + Utility.getElement("ErrorMessage", response);
					}
				}
			} else if (submitAction.equalsIgnoreCase("updateTerminal")) {
				String terminalId = (String)parameters.get("terminalIdSelected");
				String name = (String)parameters.get("editedTerminalName");
				// A blank or missing id or name leaves every terminal unchanged, but the list is
				// still saved and an empty response sent. Ids match case-insensitively, and only
				// the first match is renamed.
				if (terminalId != null && !terminalId.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
					for (int i=0; i<count; i++) {
						item = (EConduitTerminal)terminals.get(i);
						if (item.terminalId.equalsIgnoreCase(terminalId)) {
							item.terminalName = name;
							break;
						}
					}
				}
				core.updateEConduitTerminals(terminals);
				webServer.sendResponse(socket, "");
				return;
			} else if (submitAction.equalsIgnoreCase("deleteTerminal")) {
				String terminalId = (String)parameters.get("terminalIdSelected");
				if (terminalId != null && !terminalId.trim().isEmpty()) {
					// The core is told to unpair before the local entry is removed, and this call
					// runs even when no local terminal has that id.
					core.unpairEConduitTerminal(terminalId);
					for (int i=0; i<count; i++) {
						item = (EConduitTerminal)terminals.get(i);
						if (item.terminalId.equalsIgnoreCase(terminalId)) {
							// Removing by index shifts later entries, so the loop must stop at the
							// first match.
							terminals.remove(i);
							break;
						}
					}
				}
			}
			// Reached after add, delete or any other non-empty action, so the list as it now
			// stands is written back before rendering.
			core.updateEConduitTerminals(terminals);
		}

		String html = getEConduitSetupHtml(terminals);
		html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
		html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);

		webServer.sendResponse(socket, html);
	}

	public String getEConduitSetupHtml(POSDataContainer terminals) {
		// The template is the request path under the html folder, so this handler fills whatever
		// page the path names.
		String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

		// Contact name and email start blank; the other pairing fields default to the company
		// record.
		Company company = core.getCompany();
		html = Utility.replaceDataTag(html, "editCompanyName", company.name);
		html = Utility.replaceDataTag(html, "editContactName", "");
		html = Utility.replaceDataTag(html, "editAddress", company.address1);
		html = Utility.replaceDataTag(html, "editCity", company.city);
		html = Utility.replaceDataTag(html, "editState", company.state);
		html = Utility.replaceDataTag(html, "editZipCode", company.zip);
		html = Utility.replaceDataTag(html, "editEmail", "");
		html = Utility.replaceDataTag(html, "editPhoneNumber", company.phone);

		StringBuilder sb = new StringBuilder();
		String rowHtml = Utility.getDataBlockContents("TerminalBlock", html);
		String terminalId;
		if (terminals != null && !terminals.isEmpty()) {
			int count = terminals.size();
			// Each row gets ids suffixed with its index next to its values. For example, the third
			// terminal gets terminalId2, terminalName2 and serialNumber2 along with its id, name
			// and serial number.
			for (int i=0; i<count; i++) {
				EConduitTerminal terminal = (EConduitTerminal)terminals.get(i);
				terminalId = "terminalId" + i;
				String terminalHtml = Utility.replaceDataTag(rowHtml, "terminalIdId", terminalId);
				terminalHtml = Utility.replaceDataTag(terminalHtml, "terminalId", terminal.terminalId);
				terminalHtml = Utility.replaceDataTag(terminalHtml, "terminalNameId", "terminalName" + i);
				terminalHtml = Utility.replaceDataTag(terminalHtml, "terminalName", terminal.terminalName);
				terminalHtml = Utility.replaceDataTag(terminalHtml, "serialNumberId", "serialNumber" + i);
				terminalHtml = Utility.replaceDataTag(terminalHtml, "serialNumber", terminal.serialNumber);
				sb.append(terminalHtml);
			}
		}
		html = Utility.replaceBlock(html, "TerminalBlock", sb.toString());
		return html;
	}
}
