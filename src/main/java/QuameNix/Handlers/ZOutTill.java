/*
 * Serves the till Z-out page and carries out a Z-out for one till. handle checks the password. An
 * exit parameter returns the page in exit mode, and a submitAction of "ZOut" calls zOut. Otherwise
 * the page is served with the selected till, the showGraphs flag and any error text. zOut records
 * the till total, tries to start a sales export and runs a full reset report carrying any error.
 * errorMessage and zOutResponseSent are fields written by zOut and read by handle, and they are
 * never reset, so an instance serves one request.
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

import java.net.Socket;
import java.util.Hashtable;

public class ZOutTill
{
	static final String REPORT_NO_DATA_PAGE = "report_no_data.html";

	POSDataContainer tillsWithOrders = null;
	/**
	 * Error text shown on the page; zOut fills it, and it is still empty when the exit branch
	 * runs.
	 */
	String errorMessage = "";
	/**
	 * Set by zOut just before the report runs, telling handle not to send its own page.
	 */
	boolean zOutResponseSent = false;

	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;

	public ZOutTill(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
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

			String selectedTillName = (String)parameters.get("selectedTill");

			String exitPage = (String)parameters.get("exit");

			String SubmitAction = (String)parameters.get("submitAction");

			// Any exit value, even an empty one, takes this branch; it serves the page with
			// exitPage true and skips loading tills.
			if (exitPage != null) {

				String html = webServer.getHtml(webServer.userDir +
						webServer.pathSeparator + "ZenveRelHtml" + path);

				html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
				html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
				html = Utility.replaceDataTag(html, "exitPage", "true");

				webServer.sendResponse(socket, html);

				return;
			}

			tillsWithOrders = core.getTillsList();

			// On a Z-out of a known till the response is sent from within zOut, so handle returns
			// without sending its own page; otherwise the page is served with any error text.
			if (SubmitAction != null && SubmitAction.equalsIgnoreCase("ZOut")) {

				errorMessage = zOut(parameters, password);

				// When no till matched, zOutResponseSent stays false, and the page below is served
				// with the error zOut returned, which is empty in that case.
				if (zOutResponseSent)
					return;
			}

			String showGraphs = (String)parameters.get("showGraphs");

			// showGraphs defaults to "false" so the tag always gets a value; other values pass
			// through as sent.
			if (showGraphs == null)
				showGraphs = "false";

			String html = webServer.getHtml(webServer.userDir +
						webServer.pathSeparator + "ZenveRelHtml" + path);

			html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
			html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
			// The till name comes from the request, so it is escaped before it goes into the page.
			html = Utility.replaceDataTag(html, "selectedTill", escapeHtml(selectedTillName));
			html = Utility.replaceDataTag(html, "exitPage", "false");
			html = Utility.replaceDataTag(html, "showGraphs", showGraphs);

			webServer.sendResponse(socket, html);

		} else {
			webServer.sendInvalidLoginPage(socket);

		}
	}

	/**
	 * Turns &, <, >, double and single quotes into entities, so "x" & y becomes &quot;x&quot;
	 * &amp; y; null stays null.
	 */
	private static String escapeHtml(String value) {

		if (value == null)
			return null;

		StringBuilder escaped = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}

		return escaped.toString();
	}

	private String zOut(Hashtable parameters, String password) {

		String tillName = (String)parameters.get("selectedTill");
		String error = "";

		if (tillName != null && !tillName.isEmpty() && tillsWithOrders != null && !tillsWithOrders.isEmpty()) {
			int count = tillsWithOrders.size();
			Till till;
			for (int i = 0; i < count; i++) {
				till = (Till)tillsWithOrders.get(i);			

				if (till != null && till.name.equalsIgnoreCase(tillName)) {

					String tillTotal = (String)parameters.get("tillTotal");

					// A missing or empty tillTotal is recorded as "0.0".
					if (tillTotal == null || tillTotal.isEmpty())
						tillTotal = "0.0";

					// The return value picks the branch: a value above 0 is the till id and leads
					// to the export steps, -1 gives the card-tip error, and any other value adds
					// no error text.
					int tillID = core.updateZOutData(till.name, tillTotal);

					if (tillID > 0) {
						// A pending earlier request blocks the export; otherwise a failed
						// exportSalesRequest sets its own error. Each message is built from
						// localized pieces joined with <br><br>.
						if (core.checkExistingApRequest()) {
							error = core.getLiteral("A previous request was not processed.") + "<br><br>";
							error = error + core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.") + "<br><br>";
							error = error + core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");
						} else {
							if (!core.exportSalesRequest(tillID, till.name)) {
								error = core.getLiteral("Export Sales Request Failed.") + "<br><br>";
								error = error + core.getLiteral("A current Export of Sales may be in progress or") + "<br><br>";
								error = error + core.getLiteral("check that the Accounting and adapter software are running.");
							}
						}
					} else if (tillID == -1) {
						error = core.getLiteral("Credit Card Tip Processing not started.") + "<br><br>";
						error = error + core.getLiteral("Server is missing Card Post Auth Processor module.") + "<br><br>";
						error = error + core.getLiteral("Please contact technical support.");
					}

					// The report runs whatever the outcome above, using tillID even when it is not
					// positive, in full Z mode with the error text passed in.
					Reset result = core.getReset(till.name, tillID);

					ResetReportBase reportHandler = new ResetReport();
					zOutResponseSent = true;

					reportHandler.initialize(core, socket, false);
					reportHandler.setByReset(result);
					reportHandler.setXonly(false);
					reportHandler.setErrorMessage(error);

					String showGraphs = (String)parameters.get("showGraphs");

					if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
						reportHandler.setShowGraphs(true);

					else
						reportHandler.setShowGraphs(false);

					reportHandler.loadData();

					// When the handler returns no report, the no-data page is sent here with the
					// password and error text.
					if (!reportHandler.getReportHtml()) {
						String html = webServer.getHtml(webServer.userDir +
								webServer.pathSeparator + "ZenveRelHtml" +
								webServer.pathSeparator + REPORT_NO_DATA_PAGE);

						html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
						html = Utility.replaceDataTag(html, "ErrorMessage", error);

						webServer.sendResponse(socket, html);
					}
				}
			}
		}

		// handle only uses this value when no till matched, and then it is empty.
		return error;
	}
}
