/*
 * Serves the server configuration page of the web management interface. It checks the posted
 * password, loads the configuration text from the core, and then does one of four things: render
 * the full settings form, render a single printer or VAT block for a partial refresh, restart the
 * server, or save the posted form back into the configuration. All reading and editing works on
 * the configXml string held by the instance. Rendering parses that string into per-module
 * attribute tables and fills template placeholders, while saving rewrites attributes in place and
 * hands the final text to core.updateZenveRelConfigFile. The printer lists and the powered-by flag
 * are shared by the parsing, rendering and saving steps, so the order of calls matters.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.PrinterConfigSetup;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ServerConfiguration
{
	/**
	 * Parallel with taxCalculatorNames. The entry at index i is the class name that follows the
	 * "TorroRio." prefix in a Module element, and the name at the same index is its drop-down
	 * label. saveData builds "TorroRio." + value to add or remove calculator modules, so both
	 * arrays must keep the same length and order.
	 */
	static final String[] taxCalculatorValues = {"TorroRio", "TorroRioWithAlternates",
												"TorroRioWithMaximum", "TorroRioOntario",
												"AccuServerTaxCalculatorWithVat2", "TorroRioWithVatIncluded"};
	
	static final String[] taxCalculatorNames = {"Standard Taxes", "Taxes With Alternates", "Taxes With Maximum",
											"Taxes for Ontario", "Taxes With VAT1/VAT2", "Taxes With VAT Included"};
	
	/**
	 * Parallel with integratorNames in the same way. Each value is the class after the "VallaNor."
	 * prefix and each name is its option label. saveData loops over these values to remove every
	 * integrator module other than the chosen one.
	 */
	static final String[] integratorValues = {"VallaNor", "ZenveRelQBOIntegrator", "ZenveRelSageLiveIntegrator"};
	static final String[] integratorNames = {"Standard (QuickBooks Desktop, Sage Line 50 (UK), Sage 50 US/Peachtree, "
				+ "Sage 50 CA/Simply, Sage 100/MAS90)", "QuickBooks Online", "Sage Live"};
	
	/**
	 * Supplies request parameter lookup, password encryption, template loading and response
	 * sending; every reply this handler produces goes out through it on socket.
	 */
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	/**
	 * Request parameters as posted by the form. handle, saveData and the printer editors read
	 * fields from it by name, and getParameterValue supplies the default when a field is missing.
	 */
	Hashtable parameters = null;
	/**
	 * The whole configuration text, loaded in handle before any action runs. The add, remove and
	 * edit helpers change only this string. saveData is the one place that passes it back to
	 * core.updateZenveRelConfigFile, so other actions that edit it affect only what they render.
	 */
	String configXml = "";
	/**
	 * Filled by getOrderPrinterSetup and getShiftPrinterSetup from Module elements, and read by
	 * the block renderers and by the delete and save paths. getAllPrinterSetups clears both lists
	 * before reparsing, while getServerConfigurationHtml appends to them without clearing.
	 */
	Vector orderPrinterSetups = new Vector();
	Vector shiftPrinterSetups = new Vector();
	/**
	 * Shared powered-by flag. getEmailReceiptHtml sets it from the stored email receipt module
	 * while rendering, and saveData sets it from the posted radio. Its current value is copied
	 * into each parsed order printer setup and written to every saved order printer and to the
	 * email receipt module.
	 */
	boolean showPoweredByAccuPOS = true;
	
	public ServerConfiguration(ZenveRelWebServerNew aWebServer, ServerCore aCore, Socket aSocket, String aPath, Hashtable someParameters)
	{
		webServer = aWebServer;
		core = aCore;
		socket = aSocket;
		path = aPath;
		parameters = someParameters;
	}
	
	/**
	 * Entry point for one request. The password must validate before anything else runs; only then
	 * is configXml loaded and submitAction used to pick a branch. Each branch sends one response
	 * and returns. With no action, or an action no branch names, control falls through to
	 * rendering the full page.
	 */
	public void handle()
	{
		// The posted password arrives encrypted. decryptData turns it into the form validPassword
		// checks, and the decrypted value is encrypted again at the end so the rendered page can
		// carry it into the next request.
		String password = webServer.getParameterValue(parameters, "password", "");
		String encPassword = webServer.decryptData(password);
		String html = "";
		
		if (!webServer.validPassword(encPassword))
		{
			webServer.sendInvalidLoginPage(socket);
			return;
		}
		// Loaded only after the password check, so a failed login never reads the configuration.
		// Every branch below works on this fresh copy.
		configXml = core.getZenveRelConfigFileContents();
		
		String action = (String) parameters.get("submitAction");
		if (action != null && !action.isEmpty())
		{
			if (action.equalsIgnoreCase("saveData"))
			{
				// saveData writes the configuration file itself; the client gets an empty body as
				// the acknowledgement.
				saveData();
				html = "";
				webServer.sendResponse(socket, html);
				return;
			}
			if (action.equalsIgnoreCase("addNewVatCode"))
			{
				// Rebuilds the VAT code pairs from the rows currently on the form. Row n
				// contributes key "Vat"+n with value "first;second" only when both of its fields
				// were posted. That is the same key and value format stored in the integrator
				// module, so getIntegratorVatCodeHtml treats posted and stored rows alike.
				// Example: rows 1 and 2 posted give Vat1 and Vat2, and the true flag below adds a
				// blank row 3.
				Hashtable vatCodes = new Hashtable();
				
				for (int index = 1; index < 100; index++)
				{
					String vat1 = (String) parameters.get("integratorVatCode" + index);
					String vat2 = (String) parameters.get("integratorSageLiveVatCode" + index);
					if (vat1 != null && vat2 != null)
						vatCodes.put("Vat" + index, vat1 + ";" + vat2);
				}
				// path is appended directly after "ZenveRelHtml", so it must carry its own leading
				// separator for the template file to resolve.
				String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
				html = webServer.getHtml(templateFile);
				// The reply is only the expanded DivIntegratorVatBlock section, not the whole
				// page, so the client replaces just the VAT table.
				html = getIntegratorVatCodeHtml(html, vatCodes, true);
				webServer.sendResponse(socket, html);
				return;
			}
			
			if (action.equalsIgnoreCase("restart"))
			{
				// The login page goes out before restartZenveRel is called, so the browser
				// receives a reply before the restart begins. The empty ErrorMessage clears that
				// placeholder.
				String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "login.html"; 
		        html = webServer.getHtml(templateFile);
		        html = Utility.replaceDataTag(html, "ErrorMessage", "");
		        webServer.sendResponse(socket, html);
		        core.restartZenveRel();
		        return;
			}
			
			if (action.equalsIgnoreCase("editOrderPrinter") || action.equalsIgnoreCase("addOrderPrinter"))
			{
				// editOrderPrinter changes configXml, and getAllPrinterSetups must come after it
				// so the reparsed list, and the block drawn from it, include the added or edited
				// printer. This branch does not write the file; that happens only in saveData.
				editOrderPrinter(action);
				getAllPrinterSetups();
				String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
				html = webServer.getHtml(templateFile);
				// Only the DivOrderPrinterBlock section of the template is rendered and sent, so
				// the client can redraw the printer table without reloading the page.
				html = Utility.getDataBlockContents("DivOrderPrinterBlock", html);
				html = getOrderPrinterBlockHtml(html);
				webServer.sendResponse(socket, html);
				return;
			}
			
			if (action.equalsIgnoreCase("deleteOrderPrinter"))
			{
				String deletePrinterName = webServer.getParameterValue(parameters, "posPrinterName", "");
				// The printer lists are rebuilt from the current configXml before searching,
				// because nothing has filled them yet in this branch.
				getAllPrinterSetups();
				if (!orderPrinterSetups.isEmpty())
				{
					int printerCount = orderPrinterSetups.size();
					// Matches the POS name ignoring case and stops at the first match. That
					// printer is removed from the list used for the redraw and, through
					// removePrinterModuleLine, from configXml. "Outputs." + printerType rebuilds
					// the module class that getOrderPrinterSetup stripped. If no name matches, the
					// block is redrawn unchanged.
					for (int index = 0; index < printerCount; index++)
					{
						PrinterConfigSetup printerSetup = (PrinterConfigSetup) orderPrinterSetups.get(index);
						if (printerSetup.printerPOSName.equalsIgnoreCase(deletePrinterName))
						{
							orderPrinterSetups.remove(index);
							removePrinterModuleLine("Outputs." + printerSetup.printerType, printerSetup.printerPOSName);
							break;
						}
					}
					String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
					html = webServer.getHtml(templateFile);
					html = Utility.getDataBlockContents("DivOrderPrinterBlock", html);
					html = getOrderPrinterBlockHtml(html);
					webServer.sendResponse(socket, html);
					return;
				}
				// Reached only when the configuration holds no order printers at all; the client
				// receives an empty body.
				html = "";
				webServer.sendResponse(socket, html);
				return;
			}

			if (action.equalsIgnoreCase("editShiftPrinter") || action.equalsIgnoreCase("addShiftPrinter"))
			{
				// Same flow as the order printer branch, using the shift printer editor,
				// shiftPrinterSetups and the DivShiftPrinterBlock section.
				editShiftPrinter(action);
				getAllPrinterSetups();
				String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
				html = webServer.getHtml(templateFile);
				html = Utility.getDataBlockContents("DivShiftPrinterBlock", html);
				html = getShiftPrinterBlockHtml(html);
				webServer.sendResponse(socket, html);
				return;
			}
			if (action.equalsIgnoreCase("deleteShiftPrinter"))
			{
				// Mirrors the order printer delete above, but searches shiftPrinterSetups and
				// redraws the shift printer block.
				String deletePrinterName = webServer.getParameterValue(parameters, "posPrinterName", "");
				getAllPrinterSetups();
				if (!shiftPrinterSetups.isEmpty())
				{
					int printerCount = shiftPrinterSetups.size();
					for (int index = 0; index < printerCount; index++)
					{
						PrinterConfigSetup printerSetup = (PrinterConfigSetup) shiftPrinterSetups.get(index);
						if (printerSetup.printerPOSName.equalsIgnoreCase(deletePrinterName))
						{
							shiftPrinterSetups.remove(index);
							removePrinterModuleLine("Outputs." + printerSetup.printerType, printerSetup.printerPOSName);
							break;
						}
					}
					String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
					html = webServer.getHtml(templateFile);
					html = Utility.getDataBlockContents("DivShiftPrinterBlock", html);
					html = getShiftPrinterBlockHtml(html);
					webServer.sendResponse(socket, html);
					return;
				}
				html = "";
				webServer.sendResponse(socket, html);
				return;
			}
		}
		
		// Default path: the full form. The two server addresses are echoed back from the request
		// parameters, not read from the configuration.
		html = getServerConfigurationHtml();
		html = Utility.replaceDataTag(html, "serverInternalIp", webServer.getParameterValue(parameters, "serverInternalIp", ""));
		html = Utility.replaceDataTag(html, "serverExternalIp", webServer.getParameterValue(parameters, "serverExternalIp", ""));
		// Re-encrypts the decrypted password so the form posts it back in the same encrypted shape
		// that the first step of handle expects.
		html = Utility.replaceDataTag(html, "Password", webServer.encryptData(encPassword));
        webServer.sendResponse(socket, html);
	}
	
	/**
	 * Builds the whole settings page in three stages. First it fills the global Settings
	 * attributes and the tips tender. Next, one pass over every Module element lets each
	 * recognised class fill its own section and set a presence flag. Finally it fills the sections
	 * of absent optional modules with defaults and renders both printer tables. Without the last
	 * stage, the radios of missing optional modules would get no value from this method.
	 */
	private String getServerConfigurationHtml()
	{
		String templateFile = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path; 
        String html = webServer.getHtml(templateFile);
        // This local table shadows the request parameters field and receives only the attributes
        // of the Settings element.
        Hashtable parameters = new Hashtable();
        boolean foundCommand = false;
        
    	Utility.getElement("Settings", configXml, parameters);
    	html = getSystemSettingsHtml(html, parameters);
    	html = getTipsTenderCodeHtml(html);
    	Vector moduleSettings = new Vector();
    	// getElementList returns the module class names and fills moduleSettings with one
    	// attribute table per module. The loop reads both lists by the same index, so entry i of
    	// each describes the same Module element.
    	Vector modules = Utility.getElementList("Module", configXml, moduleSettings);
    	int moduleCount = modules.size();
    	boolean hasAccounting = false, hasAd2POS = false, hasCloudSync = false, hasComoLoyalty = false, hasLoyalty = false;
    	boolean hasNetReports = false, hasRegionalServers = false, hasRemoteDisplay = false, hasIntegratedRemoteDisplay = false;
    	boolean hasCardHandler = false, hasGiftCardHandler = false, hasCardPostAuth = false, hasCibusCardHandler = false;
    	boolean hasTenbis = false, hasEconduit = false, hasAccuShift = false, hasTimeClockPrinter = false, hasEmailException = false;
        int index1 = 0;
    	for (index1 = 0; index1 < moduleCount; index1++)
        {
        	String moduleClass = (String) modules.get(index1);
        	Hashtable moduleParameters = (Hashtable) moduleSettings.get(index1);
        	// Branch order matters where contains is used: a class containing "TorroRio." or
        	// "VallaNor." is caught by those tests before the exact-name tests further down. The
        	// equalsIgnoreCase tests ignore case, but the contains tests are case sensitive.
        	if (moduleClass.equalsIgnoreCase("AlleLix.ZenveRelSocketConnector"))
				{
					String socketPort = (String) moduleParameters.get("port");
					// A connector module without a port attribute shows 10000, the same value
					// saveData writes when the port field is missing.
					if (socketPort == null || socketPort.isEmpty())
						socketPort = "10000";
					html = Utility.replaceDataTag(html, "socketPort", socketPort);
				}
				else if (moduleClass.equalsIgnoreCase("Security.UserSecurityHandler"))
				{
					// The security handler module has no attributes to show; its presence is the
					// setting itself. foundCommand records it so the No radio is checked only when
					// the module is absent.
					html = Utility.replaceDataTag(html, "secureLoginNoChecked", "");
					html = Utility.replaceDataTag(html, "secureLoginYesChecked", "checked");
					foundCommand = true;
				}
				else if (moduleClass.equalsIgnoreCase("DraneRelAccess.POSDataAccess"))
				{
					html = getDataAccessHtml(html, moduleParameters);
				}
				else if (moduleClass.contains("TorroRio."))
				{
					// getTaxCalculatorHtml strips the nine-character "TorroRio." prefix to find
					// which option to select and fills the carry-out fields from this module's
					// attributes.
					html = getTaxCalculatorHtml(html, moduleClass, moduleParameters);
				}
				else if (moduleClass.contains("VallaNor."))
				{
					// Passing true marks accounting as enabled, which makes getIntegratorHtml fill
					// the integrator options, VAT rows and the other accounting fields from this
					// module.
					html = getIntegratorHtml(html, moduleClass, moduleParameters, true);
					hasAccounting = true;
				}
				else if (moduleClass.equalsIgnoreCase("DataHandlers.Ad2POSWebServiceClient"))
				{
					html = getAd2POSWebServiceHtml(html, moduleParameters, true);
					hasAd2POS = true;
				}
				else if (moduleClass.equalsIgnoreCase("DraneRelAccess.CloudDataAccess"))
				{
					html = getCloudSyncHtml(html, moduleParameters, true);
					hasCloudSync = true;
				}
				else if (moduleClass.contains("DraneRen.ComoLoyaltyHandler"))
				{
					html = getComoLoyaltyHtml(html, moduleParameters, true);
					hasComoLoyalty = true;
				}
				else if (moduleClass.equalsIgnoreCase("DraneRen.LoyaltyHandler"))
				{
					html = getLoyaltyHandlerHtml(html, moduleParameters, true);
					hasLoyalty = true;
				}
				else if (moduleClass.equalsIgnoreCase("DataHandlers.NetReportServer"))
				{
					html = getNetReportServerHtml(html, moduleParameters, true);
					hasNetReports = true;
				}
				else if (moduleClass.equalsIgnoreCase("DataHandlers.ZenveRelRegionalSyncHandler"))
				{
					html = getRegionalServersHtml(html, moduleParameters, true);
					hasRegionalServers = true;
				}
				else if (moduleClass.equalsIgnoreCase("QuameNix.ZenveRelWebServerNew"))
				{
					html = getWebManagementHtml(html, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.ClientOrderPrinter"))
				{
					// Printer modules add no HTML here. They are collected into orderPrinterSetups
					// or shiftPrinterSetups and rendered after the loop, once every printer has
					// been seen.
					getOrderPrinterSetup(moduleClass, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.ClientOrderPrinterVat"))
				{
					getOrderPrinterSetup(moduleClass, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.ShiftReportPrinter"))
				{
					getShiftPrinterSetup(moduleClass, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.ShiftReportPrinterVat"))
				{
					getShiftPrinterSetup(moduleClass, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.RemoteDisplay"))
				{
					html = getRemoteDisplayHtml(html, moduleParameters, true);
					hasRemoteDisplay = true;
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.RemoteDisplayHandler"))
				{
					html = getIntegratedRemoteDisplayHtml(html, moduleParameters, true);
					hasIntegratedRemoteDisplay = true;
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.EmailReceipt"))
				{
					// No presence flag is kept for the email receipt module because saveData adds
					// it whenever it is missing. This call also sets the powered-by flag, which
					// order printers parsed later in this loop copy.
					html = getEmailReceiptHtml(html, moduleParameters);
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.EmailException"))
				{
					html = getEmailExceptionHtml(html, moduleParameters, true);
					hasEmailException = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.CardHandler"))
				{
					html = getCardHandlerHtml(html, moduleParameters, true);
					hasCardHandler = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.GiftCardHandler"))
				{
					html = getGiftCardHandlerHtml(html, moduleParameters, true);
					hasGiftCardHandler = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.CardPostAuthProcessor"))
				{
					html = getCardPostAuthHandlerHtml(html, moduleParameters, true);
					hasCardPostAuth = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.CibusCardHandler"))
				{
					html = getCibusCardHandlerHtml(html, moduleParameters, true);
					hasCibusCardHandler = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.TenbisCardHandler"))
				{
					html = getTenbisCardHandlerHtml(html, moduleParameters, true);
					hasTenbis = true;
				}
				else if (moduleClass.equalsIgnoreCase("DalneNia.EConduitCardHandler"))
				{
					html = getEconduitCardHandlerHtml(html, moduleParameters, true);
					hasEconduit = true;
				}
				else if (moduleClass.contains("ElbeVel"))
				{
					// contains("ElbeVel") catches both ElbeVel module classes. The class name is
					// passed on so getAccuShiftHtml can tell which generation is configured.
					html = getAccuShiftHtml(html, moduleClass, moduleParameters, true);
					hasAccuShift = true;
				}
				else if (moduleClass.equalsIgnoreCase("Outputs.TimeClockPrinter"))
				{
					html = getTimeClockPrinterHtml(html, moduleParameters, true);
					hasTimeClockPrinter = true;
				}
        }
    	// Without the security handler module, the secure login radios default to No.
    	if (!foundCommand)
    	{
    		html = Utility.replaceDataTag(html, "secureLoginNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "secureLoginYesChecked", "");
    	}
    	// Each optional section whose module was absent is filled with null parameters and a false
    	// flag, so its No radio is checked and its text fields come out blank. The socket
    	// connector, data access, tax calculator, web server and email receipt sections have no
    	// such fallback in this method.
    	if (!hasAccounting)
    		html = getIntegratorHtml(html, null, null, hasAccounting);
    	if (!hasAd2POS)
    		html = getAd2POSWebServiceHtml(html, null, hasAd2POS);
    	if (!hasCloudSync)
    		html = getCloudSyncHtml(html, null, hasCloudSync);
    	if (!hasComoLoyalty)
    		html = getComoLoyaltyHtml(html, null, hasComoLoyalty);
    	if (!hasLoyalty)
    		html = getLoyaltyHandlerHtml(html, null, hasLoyalty);
    	if (!hasNetReports)
    		html = getNetReportServerHtml(html, null, hasNetReports);
    	if (!hasRegionalServers)
    		html = getRegionalServersHtml(html, null, hasRegionalServers);
    	// The printer tables are built only now, after the loop has collected every printer
    	// module. Each block is cut out of the page, expanded once per printer and put back in
    	// place. The lists are appended to without being cleared, so they hold only this pass's
    	// printers when they start empty.
    	String orderPrinterBlock = Utility.getDataBlockContents("DivOrderPrinterBlock", html);
    	orderPrinterBlock = getOrderPrinterBlockHtml(orderPrinterBlock);
    	html = Utility.replaceBlock(html, "DivOrderPrinterBlock", orderPrinterBlock);
    	orderPrinterBlock = Utility.getDataBlockContents("DivShiftPrinterBlock", html);
    	orderPrinterBlock = getShiftPrinterBlockHtml(orderPrinterBlock);
    	html = Utility.replaceBlock(html, "DivShiftPrinterBlock", orderPrinterBlock);
    	if (!hasRemoteDisplay)
    		html = getRemoteDisplayHtml(html, null, hasRemoteDisplay);
    	if (!hasIntegratedRemoteDisplay)
    		html = getIntegratedRemoteDisplayHtml(html, null, hasIntegratedRemoteDisplay);
    	if (!hasEmailException)
    		html = getEmailExceptionHtml(html, null, hasEmailException);
    	if (!hasCardHandler)
    		html = getCardHandlerHtml(html, null, hasCardHandler);
    	if (!hasGiftCardHandler)
    		html = getGiftCardHandlerHtml(html, null, hasGiftCardHandler);
    	if (!hasCardPostAuth)
    		html = getCardPostAuthHandlerHtml(html, null, hasCardPostAuth);
    	if (!hasCibusCardHandler)
    		html = getCibusCardHandlerHtml(html, null, hasCibusCardHandler);
    	if (!hasTenbis)
    		html = getTenbisCardHandlerHtml(html, null, hasTenbis);
    	if (!hasEconduit)
    		html = getEconduitCardHandlerHtml(html, null, hasEconduit);
    	if (!hasAccuShift)
    		html = getAccuShiftHtml(html, null, null, hasAccuShift);
    	if (!hasTimeClockPrinter)
    		html = getTimeClockPrinterHtml(html, null, hasTimeClockPrinter);
        return html;
	}
	
	/**
	 * Fills the global settings part of the form from the Settings element's attributes. When the
	 * table is empty every value stays an empty string, so no country is selected and all four
	 * radios fall to No. When the table has entries but no Country, US is selected.
	 */
	private String getSystemSettingsHtml(String html, Hashtable parameters)
	{
    	String countryCode = "";
    	String autoUpdates = "";
    	String debugLog = "";
    	String removeFoodService = "";
    	String printReportsRTL = "";
    	
    	if (!parameters.isEmpty())
    	{
    		countryCode = (String) parameters.get("Country");
    		if (countryCode == null || countryCode.isEmpty())
    			countryCode = "US";
    		autoUpdates = (String) parameters.get("AutoUpdates");
    		debugLog = (String) parameters.get("DebugLog");
    		removeFoodService = (String) parameters.get("RemoveFoodService");
    		printReportsRTL = (String) parameters.get("PrintReportsRTL");
    	}
        // The option list is fixed. A stored code outside it, or one in different case, leaves
        // every option unselected because equals is case sensitive.
        String[] countryCodes = {"US", "CA", "FR", "IL", "UK"};
    	StringBuilder countryCodeOptions = new StringBuilder();
    	int index = 0;
        
    	for (index = 0; index < countryCodes.length; index++)
    	{
    		countryCodeOptions.append("<option value=\"" + countryCodes[index] + "\"");
    		if (countryCode.equals(countryCodes[index]))
    			countryCodeOptions.append(" selected>" + countryCodes[index] + "</option>");
    		else
    			countryCodeOptions.append(">" + countryCodes[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "countryCodeOptions", countryCodeOptions.toString());
    	// Only the text "true", in any case, checks Yes; a missing attribute or any other text
    	// checks No. The same rule holds for the three radios below.
    	if (autoUpdates != null && autoUpdates.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "autoUpdatesNoChecked", "");
    		html = Utility.replaceDataTag(html, "autoUpdatesYesChecked", "checked");
    	}
    	else
    	{
    		html = Utility.replaceDataTag(html, "autoUpdatesNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "autoUpdatesYesChecked", "");
    	}
    	if (debugLog != null && debugLog.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "debugLogNoChecked", "");
    		html = Utility.replaceDataTag(html, "debugLogYesChecked", "checked");
    	}
    	else    	{
    		html = Utility.replaceDataTag(html, "debugLogNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "debugLogYesChecked", "");
    	}
    	if (removeFoodService != null && removeFoodService.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "removeFoodServiceNoChecked", "");
    		html = Utility.replaceDataTag(html, "removeFoodServiceYesChecked", "checked");
    	}
    	else    	{
    		html = Utility.replaceDataTag(html, "removeFoodServiceNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "removeFoodServiceYesChecked", "");
    	}
    	if (printReportsRTL != null && printReportsRTL.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "reportsRTLNoChecked", "");
    		html = Utility.replaceDataTag(html, "reportsRTLYesChecked", "checked");
    	}
    	else    	{
    		html = Utility.replaceDataTag(html, "reportsRTLNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "reportsRTLYesChecked", "");
    	}
    	return html;
	}

	/**
	 * Fills the database section from the data access module's attributes. Missing attributes
	 * become empty fields, dbDriver falls back to "Standard", and the SQL host is read from Host
	 * first and from HostName only when Host is absent.
	 */
	private String getDataAccessHtml(String html, Hashtable parameters)
	{
    	String dbDriver = "";
    	String databasePath = "";
    	String backupPath = "";
    	String msAccessPath = "";
    	String sqlHost = "";
    	String sqlDbName = "";
    	String sqlUser = "";
    	String sqlPassword = "";
    	String verifyOrders = "";
    	String clearCustomers = "";
    	
    	if (!parameters.isEmpty())
    	{
    		dbDriver = (String) parameters.get("dbDriver");
    		if (dbDriver == null || dbDriver.isEmpty())
    			dbDriver = "Standard";
    		databasePath = (String) parameters.get("path");
    		if (databasePath == null)
    			databasePath = "";
    		backupPath = (String) parameters.get("backupPath");
    		if (backupPath == null)
    			backupPath = "";
    		msAccessPath = (String) parameters.get("MsAccessPath");
    		if (msAccessPath == null)
    			msAccessPath = "";
    		sqlHost = (String) parameters.get("Host");
    		if (sqlHost == null)
    			sqlHost = (String) parameters.get("HostName");
    		if (sqlHost == null)
    			sqlHost = "";
    		sqlDbName = (String) parameters.get("DatabaseName");
    		if (sqlDbName == null)
    			sqlDbName = "";
    		sqlUser = (String) parameters.get("User");
    		if (sqlUser == null)
    			sqlUser = "";
    		sqlPassword = (String) parameters.get("Password");
    		if (sqlPassword == null)
    			sqlPassword = "";
    		// These two default to "0" through getParameterValue. Because the radios below test
    		// for "true", both a missing attribute and "0" show No.
    		verifyOrders = webServer.getParameterValue(parameters, "VerifyOrders", "0");
    		clearCustomers = webServer.getParameterValue(parameters, "ClearCustomersOnClosedSales", "0");
    	}
    	// Parallel arrays of driver ids and labels. The stored dbDriver must equal an id exactly
    	// to preselect its option; the "Standard" fallback matches neither, so no option is marked
    	// selected in that case.
    	String[] driverId = {"JadoZoom", "SQLExpress"};
    	String[] driverName = {"Microsoft Access", "Microsoft SQL Server"};
    	StringBuilder dbDriverOptions = new StringBuilder();
    	int index = 0;
    	
    	for (index = 0; index < driverId.length; index++)
    	{
    		dbDriverOptions.append("<option value=\"" + driverId[index] + "\"");
    		if (dbDriver.equals(driverId[index]))
    			dbDriverOptions.append(" selected>" + driverName[index] + "</option>");
    		else
    			dbDriverOptions.append(">" + driverName[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "dbDriverOptions", dbDriverOptions.toString());
    	html = Utility.replaceDataTag(html, "databasePath", databasePath);
    	html = Utility.replaceDataTag(html, "backupPath", backupPath);
    	html = Utility.replaceDataTag(html, "msAccessPath", msAccessPath);
    	html = Utility.replaceDataTag(html, "sqlHost", sqlHost);
    	html = Utility.replaceDataTag(html, "sqlDbName", sqlDbName);
    	html = Utility.replaceDataTag(html, "sqlUser", sqlUser);
    	html = Utility.replaceDataTag(html, "sqlPassword", sqlPassword);
    	if (verifyOrders != null && verifyOrders.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "verifyOrdersNoChecked", "");
    		html = Utility.replaceDataTag(html, "verifyOrdersYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "verifyOrdersNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "verifyOrdersYesChecked", "");
    	}
    	if (clearCustomers != null && clearCustomers.equalsIgnoreCase("true"))
    	{
    		html = Utility.replaceDataTag(html, "clearCustomersNoChecked", "");
    		html = Utility.replaceDataTag(html, "clearCustomersYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "clearCustomersNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "clearCustomersYesChecked", "");
    	}
    	return html;
	}

	/**
	 * Renders the calculator choice and its options. The class name arrives with its "TorroRio."
	 * prefix, and substring(9) removes exactly those nine characters. For example,
	 * "TorroRio.TorroRioWithMaximum" becomes "TorroRioWithMaximum" and selects "Taxes With
	 * Maximum". The carry-out fields are filled from this module's attributes whatever calculator
	 * is chosen.
	 */
	private String getTaxCalculatorHtml(String html, String taxCalculator, Hashtable parameters)
	{
		int index = 0;
		
		taxCalculator = taxCalculator.substring(9);
    	StringBuilder taxCalculatorOptions = new StringBuilder();
    	for (index = 0; index < taxCalculatorValues.length; index++)
    	{
    		taxCalculatorOptions.append("<option value=\"" + taxCalculatorValues[index] + "\"");
    		if (taxCalculator.equals(taxCalculatorValues[index]))
    			taxCalculatorOptions.append(" selected>" + taxCalculatorNames[index] + "</option>");
    		else
    			taxCalculatorOptions.append(">" + taxCalculatorNames[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "taxCalculatorOptions", taxCalculatorOptions.toString());
    	
		String carryOutNotTaxable = (String) parameters.get("CarryOutNontaxable");
		// Only a stored "true", in any case, marks carry-out as not taxable; anything else,
		// including a missing attribute, checks No.
		if (carryOutNotTaxable != null && carryOutNotTaxable.equalsIgnoreCase("true"))
		{
			html = Utility.replaceDataTag(html, "carryOutNotTaxableNoChecked", "");
			html = Utility.replaceDataTag(html, "carryOutNotTaxableYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "carryOutNotTaxableNoChecked", "checked");
			html = Utility.replaceDataTag(html, "carryOutNotTaxableYesChecked", "");
		}
		// The attribute keeps the stored spelling ThreshholdAmount, matching what saveData writes.
		// A missing attribute shows 4.00.
		String maxTaxableAmount = (String) parameters.get("ThreshholdAmount");
		if (maxTaxableAmount == null)
			maxTaxableAmount = "4.00";
		html = Utility.replaceDataTag(html, "maxTaxableAmount", maxTaxableAmount);
		
		// The carry-out VAT code list is built only when the module already stores a code and the
		// core returns at least one VAT code; otherwise carryOutTaxCodeOptions is not replaced
		// here. Each option's value and label are the VAT code itself, and the stored code is
		// preselected by exact match.
		String carryOutTaxCode = (String) parameters.get("CarryOutTaxCode");
		if (carryOutTaxCode != null && !carryOutTaxCode.isEmpty())
		{
			POSDataContainer vatCodes = core.getVatCodes();
			if (vatCodes != null && !vatCodes.isEmpty())
			{
				StringBuilder vatCodeOptions = new StringBuilder();
				int vatCodeCount = vatCodes.size();
				for (index = 0; index < vatCodeCount; index++)
				{
					ValueAddedTax vatCode = (ValueAddedTax) vatCodes.get(index);
					vatCodeOptions.append("<option value=\"" + vatCode.code + "\"");
					if (carryOutTaxCode.equals(vatCode.code))
						vatCodeOptions.append(" selected>" + vatCode.code + "</option>");
					else
						vatCodeOptions.append(">" + vatCode.code + "</option>");
				}
				html = Utility.replaceDataTag(html, "carryOutTaxCodeOptions", vatCodeOptions.toString());
			}
		}
		return html;
	}

	/**
	 * Shows which tender tips are booked to. An empty stored code shows "Cash". Any other code
	 * shows the label "Tips Tender" and preselects that tender's GL account in the account list.
	 */
	private String getTipsTenderCodeHtml(String html)
	{
		TenderCode tipsTender = null;
		String tipsTenderCode = core.getTipsTenderCode();
		if (tipsTenderCode == null || tipsTenderCode.isEmpty())
		{
			html = Utility.replaceDataTag(html, "tipsTenderCode", "Cash");
		}
		else
		{
			tipsTender = core.getTenderCode(tipsTenderCode);
			html = Utility.replaceDataTag(html, "tipsTenderCode", "Tips Tender");
		}
		StringBuilder glAccountOptions = new StringBuilder();
		Vector glAccounts = core.getSalesAccounts();
		if (glAccounts != null)
		{
			// Collections.sort reorders the Vector returned by the core in place, alphabetically
			// since the entries are Strings, so the drop-down lists accounts in order.
			Collections.sort(glAccounts);
			int accountCount = glAccounts.size();
			for (int index = 0; index < accountCount; index++)
			{
				String account = (String) glAccounts.get(index);
				glAccountOptions.append("<option value=\"" + account + "\"");
				// With no tips tender configured, tipsTender stays null and no account is marked
				// selected.
				if (tipsTender != null && tipsTender.glAccount.equals(account))
					glAccountOptions.append(" selected>" + account + "</option>");
				else
					glAccountOptions.append(">" + account + "</option>");
			}
		}
		html = Utility.replaceDataTag(html, "glAccountOptions", glAccountOptions.toString());
		return html;
	}
	
	/**
	 * Renders the accounting section. integratorType is the full module class or null, and
	 * parameters is its attribute table or null. When hasAccounting is false, only the options and
	 * path are filled and every other accounting field and the VAT rows are blanked. When it is
	 * true, parameters must be non-null because its values are read without a null check.
	 */
	private String getIntegratorHtml(String html, String integratorType, Hashtable parameters, boolean hasAccounting)
	{
		int index = 0;
		
		// "VallaNor." is nine characters, so substring(9) leaves the value as listed in
		// integratorValues; "VallaNor.VallaNor" becomes "VallaNor" and selects the first option.
		if (integratorType != null)
			integratorType = integratorType.substring(9);
    	StringBuilder integratorOptions = new StringBuilder();
    	for (index = 0; index < integratorValues.length; index++)
    	{
    		integratorOptions.append("<option value=\"" + integratorValues[index] + "\"");
    		if (integratorType != null && integratorType.equals(integratorValues[index]))
    			integratorOptions.append(" selected>" + integratorNames[index] + "</option>");
    		else
    			integratorOptions.append(">" + integratorNames[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "integratorOptions", integratorOptions.toString());
    	
    	String integratorPath = "";
    	// The folder can be stored under any of four attribute names. They are tried in this fixed
    	// order and the first one present wins.
    	if (parameters != null)
    	{
    		integratorPath = (String) parameters.get("integrationPath");
    		if (integratorPath == null)
    		{
    			integratorPath = (String) parameters.get("IntegrationPath");
    			if (integratorPath == null)
    			{
    				integratorPath = (String) parameters.get("AdapterFolder");
    				if (integratorPath == null)
    					integratorPath = (String) parameters.get("AdapterPath");
    			}
    		}
    	}
    	html = Utility.replaceDataTag(html, "integratorPath", integratorPath);
    	if (hasAccounting)
    	{
    		html = Utility.replaceDataTag(html, "hasAccountingNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasAccountingYesChecked", "checked");
    		
    		// ItemUpdate is read first, and itemUpdate only when the first is missing or empty,
    		// since Hashtable keys are case sensitive.
    		String updatePrices = (String) parameters.get("ItemUpdate");
    		if (updatePrices == null || updatePrices.isEmpty())
    			updatePrices = (String) parameters.get("itemUpdate");
    		if (updatePrices != null && updatePrices.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "updatePricesNoChecked", "");
    			html = Utility.replaceDataTag(html, "updatePricesYesChecked", "checked");
    		}
    		else
    		{
    			html = Utility.replaceDataTag(html, "updatePricesNoChecked", "checked");
    			html = Utility.replaceDataTag(html, "updatePricesYesChecked", "");
    		}
    		String skipItemsOver20 = (String) parameters.get("SkipItemsOver20");
    		if (skipItemsOver20 != null && skipItemsOver20.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "skipOver20NoChecked", "");
    			html = Utility.replaceDataTag(html, "skipOver20YesChecked", "checked");
    		}
    		else
    		{
    			html = Utility.replaceDataTag(html, "skipOver20NoChecked", "checked");
    			html = Utility.replaceDataTag(html, "skipOver20YesChecked", "");
    		}
    		String summarizeAllCash = (String) parameters.get("SummarizeAllCashSales");
    		if (summarizeAllCash != null && summarizeAllCash.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "summarizeCashSalesNoChecked", "");
    			html = Utility.replaceDataTag(html, "summarizeCashSalesYesChecked", "checked");
    		}
    		else
    		{
    			html = Utility.replaceDataTag(html, "summarizeCashSalesNoChecked", "checked");
    			html = Utility.replaceDataTag(html, "summarizeCashSalesYesChecked", "");
    		}
    		// This radio is inverted: a stored "true" checks No, and anything else checks Yes.
    		// saveData writes the negation of the posted answer, so a Yes on the form is stored as
    		// false and shows as Yes again on the next render.
    		String updateItemTypes = (String) parameters.get("UpdateItemTypes");
    		if (updateItemTypes != null && updateItemTypes.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "updateItemTypesNoChecked", "checked");
    			html = Utility.replaceDataTag(html, "updateItemTypesYesChecked", "");
    		}
    		else
    		{
    			html = Utility.replaceDataTag(html, "updateItemTypesNoChecked", "");
    			html = Utility.replaceDataTag(html, "updateItemTypesYesChecked", "checked");
    		}
    		String taxTreatment = (String) parameters.get("TaxTreatment");
    		if (taxTreatment != null)
    			html = Utility.replaceDataTag(html, "integratorTaxTreatment", taxTreatment);
    		else
    			html = Utility.replaceDataTag(html, "integratorTaxTreatment", "");
    		String bankAccount = (String) parameters.get("BankAccount");
    		if (bankAccount != null)
    			html = Utility.replaceDataTag(html, "integratorBankAccount", bankAccount);
    		else
    			html = Utility.replaceDataTag(html, "integratorBankAccount", "");
    		String taxableCode = (String) parameters.get("TaxableCode");
    		if (taxableCode != null)
    			html = Utility.replaceDataTag(html, "integratorTaxableCode", taxableCode);
    		else
    			html = Utility.replaceDataTag(html, "integratorTaxableCode", "");
    		String nonTaxableCode = (String) parameters.get("NonTaxableCode");
    		if (nonTaxableCode != null)
    			html = Utility.replaceDataTag(html, "integratorNonTaxableCode", nonTaxableCode);
    		else
    			html = Utility.replaceDataTag(html, "integratorNonTaxableCode", "");
    		// The VAT rows come from the same attribute table, which holds them as Vat1, Vat2 and
    		// so on. No blank row is added on a normal page render.
    		html = Utility.replaceBlock(html, "DivIntegratorVatBlock", getIntegratorVatCodeHtml(html, parameters, false));
    	}
    	else
    	{
    		html = Utility.replaceDataTag(html, "hasAccountingNoChecked", "checked");
    		html = Utility.replaceDataTag(html, "hasAccountingYesChecked", "");
    		html = Utility.replaceDataTag(html, "integratorTaxTreatment", "");
    		html = Utility.replaceDataTag(html, "integratorBankAccount", "");
    		html = Utility.replaceDataTag(html, "integratorTaxableCode", "");
    		html = Utility.replaceDataTag(html, "integratorNonTaxableCode", "");
    		html = Utility.replaceBlock(html, "DivIntegratorVatBlock", "");
    	}
		return html;
	}
	
	/**
	 * Expands the VAT row template. It cuts the DivIntegratorVatBlock section out of the page,
	 * takes the IntegratorVatBlock row template inside it, and emits one row per key Vat1, Vat2
	 * and so on up to Vat99, stopping at the first missing key. Each value must split on ";" into
	 * exactly two codes, which fill the first and second field of the row. Values with any other
	 * count produce no row but do not stop the scan. Only the expanded section is returned.
	 */
	private String getIntegratorVatCodeHtml(String html, Hashtable parameters, boolean addBlank)
	{
		String templateBlock = Utility.getDataBlockContents("DivIntegratorVatBlock", html);
		String vatCodeBlock = Utility.getDataBlockContents("IntegratorVatBlock", templateBlock);
		StringBuilder buffer = new StringBuilder();
		int index = 1;
		
		// Example: with Vat1="A;B", Vat2="C" and Vat3 missing, row 1 is emitted with A and B. Vat2
		// gives no row because it has one segment, and the scan stops at index 3.
		for (index = 1; index < 100; index++)
		{
			String vatCode = (String) parameters.get("Vat" + index);
			if (vatCode != null)
			{
				String[] vatSegments = vatCode.split(";");
				if (vatSegments.length == 2)
				{
					vatCode = Utility.replaceDataTag(vatCodeBlock, "integratorVatCodeId", "integratorVatCode" + index);
					vatCode = Utility.replaceDataTag(vatCode, "integratorVatCode", vatSegments[0]);
					vatCode = Utility.replaceDataTag(vatCode, "integratorSageLiveVatCodeId", "integratorSageLiveVatCode" + index);
					vatCode = Utility.replaceDataTag(vatCode, "integratorSageLiveVatCode", vatSegments[1]);
					buffer.append(vatCode);
				}
			}
			else
				break;
		}
		// The blank row takes the index where the scan stopped, so its field ids continue the
		// numbering. After Vat1 and Vat2 the blank row is numbered 3, which handle and saveData
		// read back as row 3.
		if (addBlank)
		{
			String blankVatCode = Utility.replaceDataTag(vatCodeBlock, "integratorVatCodeId", "integratorVatCode" + index);
			blankVatCode = Utility.replaceDataTag(blankVatCode, "integratorVatCode", "");
			blankVatCode = Utility.replaceDataTag(blankVatCode, "integratorSageLiveVatCodeId", "integratorSageLiveVatCode" + index);
			blankVatCode = Utility.replaceDataTag(blankVatCode, "integratorSageLiveVatCode", "");
			buffer.append(blankVatCode);
		}
		templateBlock = Utility.replaceBlock(templateBlock, "IntegratorVatBlock", buffer.toString());
		return templateBlock;
	}
	
	/**
	 * Sets the presence radios from the flag and fills the merchant id field, which is blank when
	 * parameters is null or holds no MerchantId.
	 */
	private String getAd2POSWebServiceHtml(String html, Hashtable parameters, boolean hasAd2POS)
	{
    	String merchantId = "";
    	
    	if (hasAd2POS)
    	{
    		html = Utility.replaceDataTag(html, "hasAd2POSNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasAd2POSYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasAd2POSNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasAd2POSYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		String storedValue = (String) parameters.get("MerchantId");
    		if (storedValue != null)
    			merchantId = storedValue;
    	}
    	html = Utility.replaceDataTag(html, "ad2POSMerchantId", merchantId);
    	return html;
	}
	
	/**
	 * The presence radios follow the flag. The one-connection radios are set only from a stored
	 * module, where a missing or non-"true" OneConnection checks No; with null parameters they are
	 * not set here.
	 */
	private String getCloudSyncHtml(String html, Hashtable parameters, boolean hasCloudSync)
	{
    	if (hasCloudSync)
    	{
    		html = Utility.replaceDataTag(html, "hasCloudSyncNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasCloudSyncYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasCloudSyncNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasCloudSyncYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		String oneConnection = (String) parameters.get("OneConnection");
    		if (oneConnection != null && oneConnection.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "useOneConnectionNoChecked", "");
    			html = Utility.replaceDataTag(html, "useOneConnectionYesChecked", "checked");
    		}
    		else
    		{
                	html = Utility.replaceDataTag(html, "useOneConnectionNoChecked", "checked");
                	html = Utility.replaceDataTag(html, "useOneConnectionYesChecked", "");
    		}
    	}
    	return html;
	}
	
	/**
	 * Merchant id and location are blank when missing or when parameters is null. The points
	 * radios are set only from a stored module, where only "true" checks Yes.
	 */
	private String getComoLoyaltyHtml(String html, Hashtable parameters, boolean hasComoLoyalty)
	{
    	String merchantId = "";
    	String location = "";
    	
    	if (hasComoLoyalty)
    	{
    		html = Utility.replaceDataTag(html, "hasComoLoyaltyNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasComoLoyaltyYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasComoLoyaltyNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasComoLoyaltyYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		merchantId = (String) parameters.get("MerchantId");
    		if (merchantId == null)
    			merchantId = "";
    		location = (String) parameters.get("Location");
    		if (location == null)
    			location = "";
    		String usePoints = (String) parameters.get("UsePoints");
    		if (usePoints != null && usePoints.equalsIgnoreCase("true"))
    		{
        		html = Utility.replaceDataTag(html, "useComoPointsNoChecked", "");
        		html = Utility.replaceDataTag(html, "useComoPointsYesChecked", "checked");
    		}
    		else
    		{
            	html = Utility.replaceDataTag(html, "useComoPointsNoChecked", "checked");
            	html = Utility.replaceDataTag(html, "useComoPointsYesChecked", "");
    		}
    	}
    	html = Utility.replaceDataTag(html, "comoLoyaltyMerchantId", merchantId);
    	html = Utility.replaceDataTag(html, "comoLoyaltyLocation", location);
    	return html;
	}
	
	/**
	 * Fills three text fields from the module, each blank when its attribute is missing or
	 * parameters is null. The presence radios follow the flag alone.
	 */
	private String getLoyaltyHandlerHtml(String html, Hashtable parameters, boolean hasLoyalty)
	{
    	String merchantId = "";
    	String location = "";
    	String compReason = "";
    	
    	if (hasLoyalty)
    	{
    		html = Utility.replaceDataTag(html, "hasLoyaltyNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasLoyaltyYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasLoyaltyNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasLoyaltyYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		merchantId = (String) parameters.get("MerchantId");
    		if (merchantId == null)
    			merchantId = "";
    		location = (String) parameters.get("Location");
    		if (location == null)
    			location = "";
    		compReason = (String) parameters.get("CompReason");
    		if (compReason == null)
    			compReason = "";
    	}
    	html = Utility.replaceDataTag(html, "loyaltyMerchantId", merchantId);
    	html = Utility.replaceDataTag(html, "loyaltyLocation", location);
    	html = Utility.replaceDataTag(html, "loyaltyCompReason", compReason);
    	return html;
	}
	
	/**
	 * Company and station ids are blank when missing or when parameters is null; the presence
	 * radios follow the flag.
	 */
	private String getNetReportServerHtml(String html, Hashtable parameters, boolean hasNetReports)
	{
    	String companyId = "";
    	String stationId = "";
    	
    	if (hasNetReports)
    	{
    		html = Utility.replaceDataTag(html, "hasNetReportsNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasNetReportsYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasNetReportsNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasNetReportsYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		companyId = (String) parameters.get("CompanyId");
    		if (companyId == null)
    			companyId = "";
    		stationId = (String) parameters.get("StationId");
    		if (stationId == null)
    			stationId = "";
    	}
    	html = Utility.replaceDataTag(html, "netReportsCompanyId", companyId);
    	html = Utility.replaceDataTag(html, "netReportsStationId", stationId);
    	return html;
	}
	
	/**
	 * The secure radios are set only from a stored module and check Yes only for "true". The sync
	 * interval field is blank when the attribute is missing or parameters is null.
	 */
	private String getRegionalServersHtml(String html, Hashtable parameters, boolean hasRegionalServers)
	{
    	String syncInterval = "";
    	
    	if (hasRegionalServers)
    	{
    		html = Utility.replaceDataTag(html, "hasRegionalServersNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasRegionalServersYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasRegionalServersNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasRegionalServersYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		String secure = (String) parameters.get("Secure");
    		if (secure != null && secure.equalsIgnoreCase("true"))
    		{
        		html = Utility.replaceDataTag(html, "regionalServersSecureNoChecked", "");
        		html = Utility.replaceDataTag(html, "regionalServersSecureYesChecked", "checked");
    		}
    		else
    		{
            		html = Utility.replaceDataTag(html, "regionalServersSecureNoChecked", "checked");
            		html = Utility.replaceDataTag(html, "regionalServersSecureYesChecked", "");
    		}
    		String storedValue = (String) parameters.get("SyncInterval");
    		if (storedValue != null)
    			syncInterval = storedValue;
    	}
    	html = Utility.replaceDataTag(html, "regionalServersSyncInterval", syncInterval);
    	return html;
	}
	
	/**
	 * Called only for a web server module found in the configuration, so parameters is never null
	 * here. Missing attributes fall back as follows: port shows blank, session timeout shows 15,
	 * and the two date formats select their first pattern.
	 */
	private String getWebManagementHtml(String html, Hashtable parameters)
	{
    	String port = "";
    	
		String secure = (String) parameters.get("Secure");
		if (secure != null && secure.equalsIgnoreCase("true"))
		{
			html = Utility.replaceDataTag(html, "webServerSecureNoChecked", "");
			html = Utility.replaceDataTag(html, "webServerSecureYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "webServerSecureNoChecked", "checked");
			html = Utility.replaceDataTag(html, "webServerSecureYesChecked", "");
		}
		String timeFormatDecimal = (String) parameters.get("TimeFormatDecimal");
		if (timeFormatDecimal != null && timeFormatDecimal.equalsIgnoreCase("true"))
		{
			html = Utility.replaceDataTag(html, "decimalTimeFormatNoChecked", "");
			html = Utility.replaceDataTag(html, "decimalTimeFormatYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "decimalTimeFormatNoChecked", "checked");
			html = Utility.replaceDataTag(html, "decimalTimeFormatYesChecked", "");
		}
		String showGraphs = (String) parameters.get("ShowGraphs");
		if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
		{
			html = Utility.replaceDataTag(html, "showGraphsNoChecked", "");
			html = Utility.replaceDataTag(html, "showGraphsYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "showGraphsNoChecked", "checked");
			html = Utility.replaceDataTag(html, "showGraphsYesChecked", "");
		}
		port = (String) parameters.get("Port");
		if (port != null)
			html = Utility.replaceDataTag(html, "webManagementPort", port);
		else
			html = Utility.replaceDataTag(html, "webManagementPort", "");
		String sessionTimeout = (String) parameters.get("SessionTimeout");
		if (sessionTimeout != null)
			html = Utility.replaceDataTag(html, "webManagementTimeout", sessionTimeout);
		else
			html = Utility.replaceDataTag(html, "webManagementTimeout", "15");
		String dateFormat = (String) parameters.get("DateFormat");
		if (dateFormat == null)
			dateFormat = "MMM dd, yyyy";
    	// The stored pattern must equal one of these SimpleDateFormat patterns exactly to be
    	// preselected. Any other stored text leaves no option selected, though the stored value
    	// still decides the comparison.
    	String[] displays = {"MMM dd, yyyy", "dd-MM-yyyy", "dd/MM/yyyy", "MM-dd-yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "yyyy/MM/dd"};
    	StringBuilder dateFormatOptions = new StringBuilder();
    	int index = 0;
    	
    	for (index = 0; index < displays.length; index++)
    	{
    		dateFormatOptions.append("<option value=\"" + displays[index] + "\"");
    		if (dateFormat.equals(displays[index]))
    			dateFormatOptions.append(" selected>" + displays[index] + "</option>");
    		else
    			dateFormatOptions.append(">" + displays[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "dateFormatOptions", dateFormatOptions.toString());
		String dateTimeFormat = (String) parameters.get("DateTimeFormat");
		if (dateTimeFormat == null)
			dateTimeFormat = "MMM dd, yyyy HH:mm";
    	// The array variable is reused for the date-time patterns; the index counter restarts at
    	// zero in the loop below.
    	displays = new String[]{"MMM dd, yyyy HH:mm", "dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", "yyyy/MM/dd HH:mm"};
    	StringBuilder dateTimeFormatOptions = new StringBuilder();
    	
    	for (index = 0; index < displays.length; index++)
    	{
    		dateTimeFormatOptions.append("<option value=\"" + displays[index] + "\"");
    		if (dateTimeFormat.equals(displays[index]))
    			dateTimeFormatOptions.append(" selected>" + displays[index] + "</option>");
    		else
    			dateTimeFormatOptions.append(">" + displays[index] + "</option>");
    	}
    	html = Utility.replaceDataTag(html, "dateTimeFormatOptions", dateTimeFormatOptions.toString());
    	return html;
	}
	
	/**
	 * Expands the OrderPrinterBlock row template once per entry in orderPrinterSetups, in list
	 * order. Every field id gets the row index appended; row 0, for example, uses
	 * orderPrinterType0 and orderPrinterName0, the names saveData reads back. orderPrinterCount
	 * tells saveData how many rows to read.
	 */
	private String getOrderPrinterBlockHtml(String html)
	{
		String processedHtml = "";
		StringBuilder orderPrinterHtml = new StringBuilder();
		
    	String templateBlock = Utility.getDataBlockContents("OrderPrinterBlock", html);
    	int orderPrinters = orderPrinterSetups.size();
    	for (int index = 0; index < orderPrinters; index++)
    	{
    		PrinterConfigSetup printerSetup = (PrinterConfigSetup) orderPrinterSetups.get(index);
    		processedHtml = Utility.replaceDataTag(templateBlock, "orderPrinterTypeId", "orderPrinterType" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterType", printerSetup.printerType);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterId", "orderPrinter" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPosPrinterName", printerSetup.printerPOSName);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterNameId", "orderPrinterName" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterName", printerSetup.printerName);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterPosTypeId", "orderPrinterPosType" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterPosType", printerSetup.printerPOSType);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterReceiptTemplateId", "orderPrinterReceiptTemplate" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterReceiptTemplate", printerSetup.printerReceiptTemplate);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterWidthId", "orderPrinterWidth" + index);
    		// A zero or negative width, length or delay is shown as an empty field. Saving an
    		// empty field then removes the attribute instead of storing 0.
    		if (printerSetup.printerPrintWidth > 0)
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterWidth", "" + printerSetup.printerPrintWidth);
    		else
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterWidth", "");
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterLengthId", "orderPrinterLength" + index);
    		if (printerSetup.printerPrintLength > 0)
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterLength", "" + printerSetup.printerPrintLength);
    		else
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterLength", "");
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterAdDelayId", "orderPrinterAdDelay" + index);
    		if (printerSetup.printerAdDelay > 0)
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterAdDelay", "" + printerSetup.printerAdDelay);
    		else
    			processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterAdDelay", "");
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterSummarizeItemsId", "orderPrinterSummarizeItems" + index);
    		// The summary flags are written as the text of the boolean, true or false, and posted
    		// back unchanged into SummarizeItems and SummarizeTaxes.
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterSummarizeItems", "" + printerSetup.printerSummarizeItems);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterSummarizeTaxesId", "orderPrinterSummarizeTaxes" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterSummarizeTaxes", "" + printerSetup.printerSummarizeTaxes);
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterTipPercentageId", "orderPrinterTipPercentage" + index);
    		// Joins the tip slots with a ";" after each slot, writing nothing for a null slot.
    		// Slots "15", "18" and three nulls give "15;18;;;;". saveData and editOrderPrinter
    		// split this on ";", where Java drops the trailing empty pieces, so only TipPercent1
    		// and TipPercent2 are written.
    		String tipPercentage = "";
    		for (int index2 = 0; index2 < printerSetup.printerTipPercentage.length; index2++)
    		{
    			if (printerSetup.printerTipPercentage[index2] != null)
    				tipPercentage += printerSetup.printerTipPercentage[index2] + ";";
    			else
    				tipPercentage += ";";
    		}
    		processedHtml = Utility.replaceDataTag(processedHtml, "orderPrinterTipPercentage", tipPercentage);
    		orderPrinterHtml.append(processedHtml);
    	}
		html = Utility.replaceDataTag(html, "orderPrinterCount", "" + orderPrinters);
		html = Utility.replaceBlock(html, "OrderPrinterBlock", orderPrinterHtml.toString());
		return html;
	}
	
	/**
	 * Same row expansion for shift printers, with ids such as shiftPrinterName0 and a
	 * shiftPrinterCount for saveData. Shift rows carry a server and a read/reset report template
	 * in place of the receipt template and have no delay, summary or tip fields.
	 */
	private String getShiftPrinterBlockHtml(String html)
	{
		String processedHtml = "";
		StringBuilder shiftPrinterHtml = new StringBuilder();
		
    	String templateBlock = Utility.getDataBlockContents("ShiftPrinterBlock", html);
    	int shiftPrinters = shiftPrinterSetups.size();
    	for (int index = 0; index < shiftPrinters; index++)
    	{
    		PrinterConfigSetup printerSetup = (PrinterConfigSetup) shiftPrinterSetups.get(index);
    		processedHtml = Utility.replaceDataTag(templateBlock, "shiftPrinterTypeId", "shiftPrinterType" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterType", printerSetup.printerType);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterId", "shiftPrinter" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPosPrinterName", printerSetup.printerPOSName);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterNameId", "shiftPrinterName" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterName", printerSetup.printerName);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterPosTypeId", "shiftPrinterPosType" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterPosType", printerSetup.printerPOSType);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterServerTemplateId", "shiftPrinterServerTemplate" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterServerTemplate", printerSetup.printerServerReportTemplate);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterReadResetTemplateId", "shiftPrinterReadResetTemplate" + index);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterReadResetTemplate", printerSetup.printerResetReportTemplate);
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterWidthId", "shiftPrinterWidth" + index);
    		if (printerSetup.printerPrintWidth > 0)
    			processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterWidth", "" + printerSetup.printerPrintWidth);
    		else
    			processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterWidth", "");
    		processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterLengthId", "shiftPrinterLength" + index);
    		if (printerSetup.printerPrintLength > 0)
    			processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterLength", "" + printerSetup.printerPrintLength);
    		else
    			processedHtml = Utility.replaceDataTag(processedHtml, "shiftPrinterLength", "");
    		shiftPrinterHtml.append(processedHtml);
    	}
		html = Utility.replaceDataTag(html, "shiftPrinterCount", "" + shiftPrinters);
		html = Utility.replaceBlock(html, "ShiftPrinterBlock", shiftPrinterHtml.toString());
		return html;
	}
	
	/**
	 * Writes the whole posted form into configXml and then to the file. modules is parsed once at
	 * the start, so every contains check below sees the modules as they were before this save, not
	 * those added or removed earlier in the same call. An optional module is added if enabled and
	 * absent, removed if disabled and present, and has its attributes edited only when enabled.
	 * Editing must follow adding, because editModuleLine does nothing for a line not in configXml.
	 */
	private void saveData()
	{
		Vector modules = Utility.getElementList("Module", configXml);
    	String data = webServer.getParameterValue(parameters, "countryCode", "US");
    	editModuleLine("Settings", "Country", data.trim());
		// Each global setting is written to the Settings element and also passed to the matching
		// core setter; the file copy is written only at the end of this method.
		core.setCountry(data.trim());
    	data = webServer.getParameterValue(parameters, "autoUpdatesYesNo", "0");
    	// Radios post "1" for Yes. The stored attribute is "true" or "false", the form the
    	// renderers test for.
    	editModuleLine("Settings", "AutoUpdates", "" + data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "debugLogYesNo", "0");
    	editModuleLine("Settings", "DebugLog", "" + data.equalsIgnoreCase("1"));
		core.setDebugLogging(data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "removeFoodServiceYesNo", "0");
    	editModuleLine("Settings", "RemoveFoodService", "" + data.equalsIgnoreCase("1"));
		core.setRemoveFoodService(data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "reportsRTLYesNo", "0");
    	editModuleLine("Settings", "PrintReportsRTL", "" + data.equalsIgnoreCase("1"));
		core.setPrintReportsRTL(data.equalsIgnoreCase("1"));
    	// The flag is set before the printers and the email receipt module are written below,
    	// since both copy it.
    	data = webServer.getParameterValue(parameters, "poweredByAccuPOSYesNo", "1");
		showPoweredByAccuPOS = data.equalsIgnoreCase("1");

		// A tips tender is kept only when the form chose something other than Cash and named a
		// non-blank GL account. An existing tips tender gets the new account; otherwise a new code
		// is created with the "Tips Tender" literal as its names and type "O". Either way the
		// tender is saved through updateTenderCode, and its code is stored in Settings and in the
		// core. In every other case both are cleared.
		String tipsTender = (String) parameters.get("tipsTenderCode");
		if (tipsTender != null && !tipsTender.equalsIgnoreCase("Cash"))
		{
			String glAccount = (String) parameters.get("glAccounts");
			if (glAccount != null && !glAccount.trim().isEmpty())
			{
				String tipsTenderCode = core.getTipsTenderCode();
				TenderCode tenderCode;
				if (!tipsTenderCode.isEmpty())
				{
					tenderCode = core.getTenderCode(tipsTenderCode);
					tenderCode.glAccount = glAccount;
				}
				else
				{
					String newCode = core.createTenderCode();
					tenderCode = new TenderCode(newCode, core.getLiteral("Tips Tender"), "O", glAccount,
							core.getLiteral("Tips Tender"), false, 0.0, "", "", "", "");
				}
				core.updateTenderCode(tenderCode);
				editModuleLine("Settings", "TipsTenderCode", tenderCode.code);
				core.setTipsTenderCode(tenderCode.code);
			}
			else
			{
				editModuleLine("Settings", "TipsTenderCode", "");
				core.setTipsTenderCode("");
			}
		}
		else
		{
			editModuleLine("Settings", "TipsTenderCode", "");
			core.setTipsTenderCode("");
		}

    	String command = "";
    	data = webServer.getParameterValue(parameters, "secureLoginYesNo", "0");
    	// The security handler has no attributes; its presence alone turns secure login on.
    	command = "Security.UserSecurityHandler";
    	if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains(command))
    			addModuleLine(command);
    	}
    	else
    	{
    		if (modules.contains(command))
    			removeModuleLine(command);
    	}
    	command = "AlleLix.ZenveRelSocketConnector";
		// The socket connector's secure attribute is always written as true; only the port comes
		// from the form, defaulting to 10000.
		editModuleLine(command, "secure", "true");
		data = webServer.getParameterValue(parameters, "socketPort", "10000");
		editModuleLine(command, "port", data);
    	// Only when the chosen calculator is not yet a module is it added and every other listed
    	// calculator that was present removed. A calculator that was already present is left in
    	// place and only has its attributes edited.
    	String taxCalculatorType = webServer.getParameterValue(parameters, "taxCalculatorType", "TorroRio");
    	command = "TorroRio." + taxCalculatorType;
		if (!modules.contains(command))
		{
			addModuleLine(command);
			for (int index = 0; index < taxCalculatorValues.length; index++)
			{
				String otherCommand = "TorroRio." +  taxCalculatorValues[index];
				if (!otherCommand.equalsIgnoreCase(command) && modules.contains(otherCommand))
				{
					removeModuleLine(otherCommand);
				}
			}
		}
		// The three optional attributes are first cleared, since an empty value removes an
		// attribute, and then only those that apply to the chosen calculator are written back. For
		// TorroRioWithMaximum, CarryOutNontaxable and ThreshholdAmount are set and CarryOutTaxCode
		// stays removed. For TorroRioOntario none of the three remain.
		editModuleLine(command, "CarryOutNontaxable", "");
		editModuleLine(command, "ThreshholdAmount", "");
		editModuleLine(command, "CarryOutTaxCode", "");
		if (taxCalculatorType.equalsIgnoreCase("TorroRio") || taxCalculatorType.equalsIgnoreCase("TorroRioWithAlternates") ||
				taxCalculatorType.equalsIgnoreCase("TorroRioWithMaximum"))
		{
			// Carry-out taxability is saved for the first three calculators. The threshold applies
			// only to the maximum variant, with "4" used when the field is missing.
			data = webServer.getParameterValue(parameters, "carryOutNotTaxableYesNo", "0");
			editModuleLine(command, "CarryOutNontaxable", "" + data.equalsIgnoreCase("1"));
			if (taxCalculatorType.equalsIgnoreCase("TorroRioWithMaximum"))
			{
				data = webServer.getParameterValue(parameters, "maxTaxableAmount", "4");
				editModuleLine(command, "ThreshholdAmount", data);
			}
		}
		else if (taxCalculatorType.equalsIgnoreCase("AccuServerTaxCalculatorWithVat2") ||
				taxCalculatorType.equalsIgnoreCase("TorroRioWithVatIncluded"))
		{
			data = webServer.getParameterValue(parameters, "carryOutTaxCode", "");
			editModuleLine(command, "CarryOutTaxCode", data);
		}
    	// The data access fields are written every time. The module is never added here, so these
    	// edits take effect only when it already exists in configXml.
    	command = "DraneRelAccess.POSDataAccess";
    	data = webServer.getParameterValue(parameters, "dbDriver", "Standard");
		editModuleLine(command, "dbDriver", data);
    	data = webServer.getParameterValue(parameters, "databasePath", "C://ZenveRel");
		editModuleLine(command, "path", data);
    	data = webServer.getParameterValue(parameters, "msAccessPath", "");
		editModuleLine(command, "MsAccessPath", data);
    	data = webServer.getParameterValue(parameters, "backupPath", "");
		editModuleLine(command, "backupPath", data);
    	data = webServer.getParameterValue(parameters, "sqlHost", "");
		editModuleLine(command, "Host", data);
    	data = webServer.getParameterValue(parameters, "sqlDbName", "");
		editModuleLine(command, "DatabaseName", data);
    	data = webServer.getParameterValue(parameters, "sqlUser", "");
		editModuleLine(command, "User", data);
    	data = webServer.getParameterValue(parameters, "sqlPassword", "");
		editModuleLine(command, "Password", data);
    	data = webServer.getParameterValue(parameters, "verifyOrdersYesNo", "1");
		editModuleLine(command, "VerifyOrders", "" + data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "clearCustomersYesNo", "0");
		editModuleLine(command, "ClearCustomersOnClosedSales", "" + data.equalsIgnoreCase("1"));
		
		// With accounting off, every integrator module that was present is removed. With
		// accounting on, the chosen type becomes the only integrator when it is newly selected,
		// and its options are then written.
		boolean hasAccounting = webServer.getParameterValue(parameters, "hasAccountingYesNo", "0").equalsIgnoreCase("1");
		if (!hasAccounting)
		{
			for (int index = 0; index < integratorValues.length; index++)
			{
				command = "VallaNor." +  integratorValues[index];
				if (modules.contains(command))
				{
					removeModuleLine(command);
				}
			}
		}
		else if (hasAccounting)
		{
	    	// A missing type field defaults to "VallaNor", giving the module class
	    	// "VallaNor.VallaNor", the first integrator value.
	    	String integratorType = webServer.getParameterValue(parameters, "integratorType", "VallaNor");
	    	command = "VallaNor." + integratorType;
			if (!modules.contains(command))
			{
				addModuleLine(command);
				for (int index = 0; index < integratorValues.length; index++)
				{
					String otherCommand = "VallaNor." +  integratorValues[index];
					if (!otherCommand.equalsIgnoreCase(command) && modules.contains(otherCommand))
					{
						removeModuleLine(otherCommand);
					}
				}
			}
	    	data = webServer.getParameterValue(parameters, "updatePricesYesNo", "1");
			// Attributes are written in the capitalisation ItemUpdate and IntegrationPath, which
			// the renderer reads first among its alternatives.
			editModuleLine(command, "ItemUpdate", "" + data.equalsIgnoreCase("1"));
	    	data = webServer.getParameterValue(parameters, "integratorPath", "");
			editModuleLine(command, "IntegrationPath", data);
	    	data = webServer.getParameterValue(parameters, "summarizeCashSalesYesNo", "0");
			editModuleLine(command, "SummarizeAllCashSales", "" + data.equalsIgnoreCase("1"));
			// The option sets differ by type. Every type except the third integrator value gets
			// SkipItemsOver20. Only the second gets the inverted UpdateItemTypes. Only the third
			// gets tax treatment, bank account, and either US tax codes or VAT pairs.
			if (!integratorType.equalsIgnoreCase("ZenveRelSageLiveIntegrator"))
			{
		    	data = webServer.getParameterValue(parameters, "skipOver20YesNo", "0");
				editModuleLine(command, "SkipItemsOver20", "" + data.equalsIgnoreCase("1"));
			}
			if (integratorType.equalsIgnoreCase("ZenveRelQBOIntegrator"))
			{
		    	data = webServer.getParameterValue(parameters, "updateItemTypesYesNo", "0");
				editModuleLine(command, "UpdateItemTypes", "" + !data.equalsIgnoreCase("1"));
			}
			if (integratorType.equalsIgnoreCase("ZenveRelSageLiveIntegrator"))
			{
		    	data = webServer.getParameterValue(parameters, "integratorTaxTreatment", "");
				editModuleLine(command, "TaxTreatment", data);
		    	data = webServer.getParameterValue(parameters, "integratorBankAccount", "");
				editModuleLine(command, "BankAccount", data);
		    	// The posted country decides the tax fields. US stores a taxable and a non-taxable
		    	// code. Any other country stores each posted VAT row n as Vat n = "first;second",
		    	// the format getIntegratorVatCodeHtml splits again, and rows missing either field
		    	// are skipped.
		    	String countryCode = (String) parameters.get("countryCode");
		    	if (countryCode.equalsIgnoreCase("US"))
		    	{
			    	data = webServer.getParameterValue(parameters, "integratorTaxableCode", "");
					editModuleLine(command, "TaxableCode", data);
			    	data = webServer.getParameterValue(parameters, "integratorNonTaxableCode", "");
					editModuleLine(command, "NonTaxableCode", data);
		    	}
		    	else
		    	{
					for (int index = 1; index < 100; index++)
					{
						String vat1 = (String) parameters.get("integratorVatCode" + index);
						String vat2 = (String) parameters.get("integratorSageLiveVatCode" + index);
						if (vat1 != null && vat2 != null)
							editModuleLine(command, "Vat" + index, vat1 + ";" + vat2);
					}
		    	}
			}
		}
		
    	// The same pattern repeats for each optional module below. A disabled module is removed
    	// only if it was loaded; an enabled one is added if missing, and then its attributes are
    	// written.
    	data = webServer.getParameterValue(parameters, "hasAd2POSYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DataHandlers.Ad2POSWebServiceClient"))
    	{
			removeModuleLine("DataHandlers.Ad2POSWebServiceClient");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DataHandlers.Ad2POSWebServiceClient"))
    			addModuleLine("DataHandlers.Ad2POSWebServiceClient");
    		data = webServer.getParameterValue(parameters, "ad2POSMerchantId", "");
    		editModuleLine("DataHandlers.Ad2POSWebServiceClient", "MerchantId", data);
    	}
    	data = webServer.getParameterValue(parameters, "hasCloudSyncYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DraneRelAccess.CloudDataAccess"))
    	{
			removeModuleLine("DraneRelAccess.CloudDataAccess");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DraneRelAccess.CloudDataAccess"))
    		{
    			addModuleLine("DraneRelAccess.CloudDataAccess");
    			// The sync start date is written only when the module is first added, as today's
    			// date in SimpleDateFormat "MMddyyyy": month, day and four-digit year with no
    			// separators. Later saves keep the stored date.
    			Date today = new Date();
    			SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyy");
    			editModuleLine("DraneRelAccess.CloudDataAccess", "SyncStartDate", formatter.format(today));
    		}
    		data = webServer.getParameterValue(parameters, "useOneConnectionYesNo", "1");
    		editModuleLine("DraneRelAccess.CloudDataAccess", "OneConnection", "" + data.equalsIgnoreCase("1"));
    	}
    	data = webServer.getParameterValue(parameters, "hasComoLoyaltyYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DraneRen.ComoLoyaltyHandler"))
    	{
			removeModuleLine("DraneRen.ComoLoyaltyHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DraneRen.ComoLoyaltyHandler"))
    			addModuleLine("DraneRen.ComoLoyaltyHandler");
    		// Merchant id and location are stored as posted, and UsePoints as true or false from
    		// the radio.
    		data = webServer.getParameterValue(parameters, "comoLoyaltyMerchantId", "");
    		editModuleLine("DraneRen.ComoLoyaltyHandler", "MerchantId", data);
    		data = webServer.getParameterValue(parameters, "comoLoyaltyLocation", "");
    		editModuleLine("DraneRen.ComoLoyaltyHandler", "Location", data);
    		data = webServer.getParameterValue(parameters, "useComoPointsYesNo", "0");
    		editModuleLine("DraneRen.ComoLoyaltyHandler", "UsePoints", "" + data.equalsIgnoreCase("1"));
    	}
    	data = webServer.getParameterValue(parameters, "hasLoyaltyYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DraneRen.LoyaltyHandler"))
    	{
			removeModuleLine("DraneRen.LoyaltyHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DraneRen.LoyaltyHandler"))
    			addModuleLine("DraneRen.LoyaltyHandler");
    		data = webServer.getParameterValue(parameters, "loyaltyMerchantId", "");
    		editModuleLine("DraneRen.LoyaltyHandler", "MerchantId", data);
    		data = webServer.getParameterValue(parameters, "loyaltyLocation", "");
    		editModuleLine("DraneRen.LoyaltyHandler", "Location", data);
    		data = webServer.getParameterValue(parameters, "loyaltyCompReason", "");
    		editModuleLine("DraneRen.LoyaltyHandler", "CompReason", data);
    	}
    	data = webServer.getParameterValue(parameters, "hasNetReportsYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DataHandlers.NetReportServer"))
    	{
			removeModuleLine("DataHandlers.NetReportServer");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DataHandlers.NetReportServer"))
    			addModuleLine("DataHandlers.NetReportServer");
    		data = webServer.getParameterValue(parameters, "netReportsCompanyId", "");
    		editModuleLine("DataHandlers.NetReportServer", "CompanyId", data);
    		data = webServer.getParameterValue(parameters, "netReportsStationId", "");
    		// Prepending "" leaves the value unchanged, since data is already a String.
    		editModuleLine("DataHandlers.NetReportServer", "StationId", "" + data);
    	}
    	data = webServer.getParameterValue(parameters, "hasRegionalServersYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DataHandlers.ZenveRelRegionalSyncHandler"))
    	{
			removeModuleLine("DataHandlers.ZenveRelRegionalSyncHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DataHandlers.ZenveRelRegionalSyncHandler"))
    			addModuleLine("DataHandlers.ZenveRelRegionalSyncHandler");
    		// Secure defaults to Yes and the interval to 15 when those fields are not posted.
    		data = webServer.getParameterValue(parameters, "regionalServersSecureYesNo", "1");
    		editModuleLine("DataHandlers.ZenveRelRegionalSyncHandler", "Secure", "" + data.equalsIgnoreCase("1"));
    		data = webServer.getParameterValue(parameters, "regionalServersSyncInterval", "15");
    		editModuleLine("DataHandlers.ZenveRelRegionalSyncHandler", "SyncInterval", data);
    	}
    	// The web server module's attributes are always written. Like the data access module, it
    	// is never added here, so the edits need it to exist.
    	data = webServer.getParameterValue(parameters, "webServerSecureYesNo", "1");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "Secure", "" + data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "decimalTimeFormatYesNo", "0");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "TimeFormatDecimal", "" + data.equalsIgnoreCase("1"));
    	data = webServer.getParameterValue(parameters, "showGraphsYesNo", "1");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "ShowGraphs", "" + data.equalsIgnoreCase("1"));
		data = webServer.getParameterValue(parameters, "webManagementPort", "443");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "Port", data);
		data = webServer.getParameterValue(parameters, "webManagementTimeout", "15");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "SessionTimeout", data);
		data = webServer.getParameterValue(parameters, "dateFormat", "MMM dd, yyyy");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "DateFormat", data);
		data = webServer.getParameterValue(parameters, "dateTimeFormat", "MMM dd, yyyy HH:mm");
		editModuleLine("QuameNix.ZenveRelWebServerNew", "DateTimeFormat", data);

		// Printers are saved by replacement, not by editing. The current printer lines are read
		// from configXml and each is removed. Then one line per posted row, 0 through
		// orderPrinterCount-1, is appended and filled. A printer missing from the posted rows is
		// therefore dropped from the configuration.
		getAllPrinterSetups();
		if (!orderPrinterSetups.isEmpty())
		{
			int printerCount = orderPrinterSetups.size();
			for (int index = 0; index < printerCount; index++)
			{
				PrinterConfigSetup printerSetup = (PrinterConfigSetup) orderPrinterSetups.get(index);
				removePrinterModuleLine("Outputs." + printerSetup.printerType, printerSetup.printerPOSName);
			}
		}
		// The count must be a decimal integer string. Otherwise Integer.valueOf throws
		// NumberFormatException and the method leaves before the configuration is written.
		int printerCount = Integer.valueOf(webServer.getParameterValue(parameters, "orderPrinterCount", "0"));
		for (int index = 0; index < printerCount; index++)
		{
			command = "Outputs." + webServer.getParameterValue(parameters, "orderPrinterType" + index, "ClientOrderPrinter");
			// The printer id becomes the Name attribute set by addPrinterModuleLine.
			// editPrinterModuleLine locates the line through that name, so the line has to be
			// added before the edits that follow.
			String printerId = webServer.getParameterValue(parameters, "orderPrinter" + index, "ClientPrinter1");
			addPrinterModuleLine(command, printerId);
			editPrinterModuleLine(command, printerId, "Name", printerId);
			editPrinterModuleLine(command, printerId, "Printer", webServer.getParameterValue(parameters, "orderPrinterName" + index, "ClientPrinter1"));
			editPrinterModuleLine(command, printerId, "POSType", webServer.getParameterValue(parameters, "orderPrinterPosType" + index, "PC"));
			editPrinterModuleLine(command, printerId, "Template", webServer.getParameterValue(parameters, "orderPrinterReceiptTemplate" + index, ""));
			editPrinterModuleLine(command, printerId, "PageWidth", webServer.getParameterValue(parameters, "orderPrinterWidth" + index, ""));
			editPrinterModuleLine(command, printerId, "PageLength", webServer.getParameterValue(parameters, "orderPrinterLength" + index, ""));
			editPrinterModuleLine(command, printerId, "AdDelay", webServer.getParameterValue(parameters, "orderPrinterAdDelay" + index, ""));
			editPrinterModuleLine(command, printerId, "SummarizeItems", webServer.getParameterValue(parameters, "orderPrinterSummarizeItems" + index, "0"));
			editPrinterModuleLine(command, printerId, "SummarizeTaxes", webServer.getParameterValue(parameters, "orderPrinterSummarizeTaxes" + index, "0"));
			String tipPercentage = webServer.getParameterValue(parameters, "orderPrinterTipPercentage" + index, "");
			// Example: "10;15;20" writes TipPercent1 to TipPercent3. An empty piece between two
			// semicolons writes an empty value, which leaves that attribute off the freshly added
			// line.
			String[] tipValues = tipPercentage.split(";");
			for (int index2 = 0; index2 < tipValues.length; index2++)
			{
				editPrinterModuleLine(command, printerId, "TipPercent" + (index2 + 1), tipValues[index2]);
			}
			editPrinterModuleLine(command, printerId, "PoweredByAccuPOS", "" + showPoweredByAccuPOS);
		}
		// Shift printers use the same remove-then-recreate scheme, based on the list filled by the
		// getAllPrinterSetups call above.
		if (!shiftPrinterSetups.isEmpty())
		{
			int printerCount2 = shiftPrinterSetups.size();
			for (int index = 0; index < printerCount2; index++)
			{
				PrinterConfigSetup printerSetup = (PrinterConfigSetup) shiftPrinterSetups.get(index);
				removePrinterModuleLine("Outputs." + printerSetup.printerType, printerSetup.printerPOSName);
			}
		}
		int printerCount3 = Integer.valueOf(webServer.getParameterValue(parameters, "shiftPrinterCount", "0"));
		for (int index = 0; index < printerCount3; index++)
		{
			command = "Outputs." + webServer.getParameterValue(parameters, "shiftPrinterType" + index, "ShiftReportPrinter");
			// A missing id falls back to a name built from the row index, so row 2 without a
			// posted id becomes ShiftPrinter2. The printer name uses the same fallback.
			String printerId = webServer.getParameterValue(parameters, "shiftPrinter" + index, "ShiftPrinter" + index);
			addPrinterModuleLine(command, printerId);
			editPrinterModuleLine(command, printerId, "Name", printerId);
			editPrinterModuleLine(command, printerId, "Printer", webServer.getParameterValue(parameters, "shiftPrinterName" + index, "ShiftPrinter" + index));
			editPrinterModuleLine(command, printerId, "POSType", webServer.getParameterValue(parameters, "shiftPrinterPosType" + index, "PC"));
			editPrinterModuleLine(command, printerId, "ServerTemplate", webServer.getParameterValue(parameters, "shiftPrinterServerTemplate" + index, ""));
			editPrinterModuleLine(command, printerId, "ReadResetTemplate", webServer.getParameterValue(parameters, "shiftPrinterReadResetTemplate" + index, ""));
			editPrinterModuleLine(command, printerId, "PageWidth", webServer.getParameterValue(parameters, "shiftPrinterWidth" + index, ""));
			editPrinterModuleLine(command, printerId, "PageLength", webServer.getParameterValue(parameters, "shiftPrinterLength" + index, ""));
		}
    	// Show defaults to Yes and Host to "local" when those fields are not posted.
    	data = webServer.getParameterValue(parameters, "hasRemoteDisplayYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("Outputs.RemoteDisplay"))
    	{
			removeModuleLine("Outputs.RemoteDisplay");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("Outputs.RemoteDisplay"))
    			addModuleLine("Outputs.RemoteDisplay");
    		data = webServer.getParameterValue(parameters, "showRemoteDisplayYesNo", "1");
    		editModuleLine("Outputs.RemoteDisplay", "Show", "" + data.equalsIgnoreCase("1"));
    		data = webServer.getParameterValue(parameters, "remoteDisplayHost", "local");
    		editModuleLine("Outputs.RemoteDisplay", "Host", data);
    	}
    	// The integrated display stores only its Log attribute, as true or false from the radio.
    	data = webServer.getParameterValue(parameters, "hasIntegratedRemoteDisplayYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("Outputs.RemoteDisplayHandler"))
    	{
			removeModuleLine("Outputs.RemoteDisplayHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("Outputs.RemoteDisplayHandler"))
    			addModuleLine("Outputs.RemoteDisplayHandler");
    		data = webServer.getParameterValue(parameters, "logRemoteDisplayDataYesNo", "0");
    		editModuleLine("Outputs.RemoteDisplayHandler", "Log", "" + data.equalsIgnoreCase("1"));
    	}
		// The email receipt module is always kept. It is added when missing, and its subject,
		// signature and powered-by attributes are rewritten on every save.
		if (!modules.contains("Outputs.EmailReceipt"))
			addModuleLine("Outputs.EmailReceipt");
		data = webServer.getParameterValue(parameters, "emailReceiptSubjectLine", "AccuPOS Receipt");
		editModuleLine("Outputs.EmailReceipt", "EmailSubject", data);
		data = webServer.getParameterValue(parameters, "emailSignatureYesNo", "0");
		editModuleLine("Outputs.EmailReceipt", "EmailSignature", "" + data.equalsIgnoreCase("1"));
		editModuleLine("Outputs.EmailReceipt", "PoweredByAccuPOS", "" + showPoweredByAccuPOS);
		
    	data = webServer.getParameterValue(parameters, "emailExceptionsYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("Outputs.EmailException"))
    	{
			removeModuleLine("Outputs.EmailException");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("Outputs.EmailException"))
    			addModuleLine("Outputs.EmailException");
    		// Joins up to five non-empty addresses with ";", skipping blanks without leaving gaps.
    		// Addresses 1="a", 2="" and 3="b" give "a;b", which getEmailExceptionHtml splits back
    		// into fields 1 and 2.
    		data = "";
    		for (int index = 1; index <= 5; index++)
    		{
    			String emailAccount = (String) parameters.get("emailExceptionAddress" + index);
    			if (emailAccount != null && !emailAccount.isEmpty())
    			{
    				if (!data.isEmpty())
    					data += ";" + emailAccount;
    				else
    					data += emailAccount;
    			}
    		}
    		editModuleLine("Outputs.EmailException", "Email", data);
    	}
    	// The card and gift card handlers have no attributes here; only their presence is saved.
    	data = webServer.getParameterValue(parameters, "hasCardHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.CardHandler"))
    	{
			removeModuleLine("DalneNia.CardHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.CardHandler"))
    			addModuleLine("DalneNia.CardHandler");
    	}
    	data = webServer.getParameterValue(parameters, "hasGiftCardHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.GiftCardHandler"))
    	{
			removeModuleLine("DalneNia.GiftCardHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.GiftCardHandler"))
    			addModuleLine("DalneNia.GiftCardHandler");
    	}
    	data = webServer.getParameterValue(parameters, "hasCardPostAuthHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.CardPostAuthProcessor"))
    	{
			removeModuleLine("DalneNia.CardPostAuthProcessor");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.CardPostAuthProcessor"))
    			addModuleLine("DalneNia.CardPostAuthProcessor");
    		// The post-authorisation addresses are joined with the same rule as the exception
    		// addresses: at most five, blanks skipped, separated by ";".
    		data = "";
    		for (int index = 1; index <= 5; index++)
    		{
    			String emailAccount = (String) parameters.get("postAuthEmailAddress" + index);
    			if (emailAccount != null && !emailAccount.isEmpty())
    			{
    				if (!data.isEmpty())
    					data += ";" + emailAccount;
    				else
    					data += emailAccount;
    			}
    		}
    		editModuleLine("DalneNia.CardPostAuthProcessor", "Email", data);
    	}
    	data = webServer.getParameterValue(parameters, "hasCibusCardHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.CibusCardHandler"))
    	{
			removeModuleLine("DalneNia.CibusCardHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.CibusCardHandler"))
    			addModuleLine("DalneNia.CibusCardHandler");
    		// The restaurant and device ids are stored as ResId and PosId, the attribute names
    		// getCibusCardHandlerHtml reads.
    		data = webServer.getParameterValue(parameters, "cibusRestaurantId", "");
    		editModuleLine("DalneNia.CibusCardHandler", "ResId", data);
    		data = webServer.getParameterValue(parameters, "cibusDeviceId", "");
    		editModuleLine("DalneNia.CibusCardHandler", "PosId", data);
    		data = webServer.getParameterValue(parameters, "cibusDebugYesNo", "0");
    		editModuleLine("DalneNia.CibusCardHandler", "Debug", "" + data.equalsIgnoreCase("1"));
    	}
    	data = webServer.getParameterValue(parameters, "hasTenbisCardHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.TenbisCardHandler"))
    	{
			removeModuleLine("DalneNia.TenbisCardHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.TenbisCardHandler"))
    			addModuleLine("DalneNia.TenbisCardHandler");
    		// Each field is stored as posted, and Debug as true or false from the radio.
    		data = webServer.getParameterValue(parameters, "tenbisUserName", "");
    		editModuleLine("DalneNia.TenbisCardHandler", "UserName", data);
    		data = webServer.getParameterValue(parameters, "tenbisUserPassword", "");
    		editModuleLine("DalneNia.TenbisCardHandler", "UserPassword", data);
    		data = webServer.getParameterValue(parameters, "tenbisRestaurantId", "");
    		editModuleLine("DalneNia.TenbisCardHandler", "ResId", data);
    		data = webServer.getParameterValue(parameters, "tenbisVendor", "");
    		editModuleLine("DalneNia.TenbisCardHandler", "Vendor", data);
    		data = webServer.getParameterValue(parameters, "tenbisDebugYesNo", "0");
    		editModuleLine("DalneNia.TenbisCardHandler", "Debug", "" + data.equalsIgnoreCase("1"));
    	}
    	data = webServer.getParameterValue(parameters, "hasEconduitCardHandlerYesNo", "0");
    	if (!data.equalsIgnoreCase("1") && modules.contains("DalneNia.EConduitCardHandler"))
    	{
			removeModuleLine("DalneNia.EConduitCardHandler");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		if (!modules.contains("DalneNia.EConduitCardHandler"))
    			addModuleLine("DalneNia.EConduitCardHandler");
    		data = webServer.getParameterValue(parameters, "econduitDebugYesNo", "0");
    		editModuleLine("DalneNia.EConduitCardHandler", "Debug", "" + data.equalsIgnoreCase("1"));
    	}
		// The time clock printer depends on this setting. Turning it off also removes the time
		// clock printer module, and the printer's own fields are saved only while it is on.
		data = webServer.getParameterValue(parameters, "hasAccuShiftYesNo", "0");
    	if (!data.equalsIgnoreCase("1"))
    	{
    		if (modules.contains("ElbeVel.ElbeVel"))
    			removeModuleLine("ElbeVel.ElbeVel");
    		if (modules.contains("ElbeVel.ElbeVelNG"))
    			removeModuleLine("ElbeVel.ElbeVelNG");
    		if (modules.contains("Outputs.TimeClockPrinter"))
    			removeModuleLine("Outputs.TimeClockPrinter");
    	}
    	else if (data.equalsIgnoreCase("1"))
    	{
    		// The two module generations exclude each other: the one not chosen is removed if
    		// present. The older one takes its driver and path as posted, where an empty value
    		// removes the attribute. The newer one falls back to the main database driver and path
    		// when its own fields are empty.
    		data = webServer.getParameterValue(parameters, "newGenerationYesNo", "1");
    		if (!data.equalsIgnoreCase("1"))
    		{
        		if (modules.contains("ElbeVel.ElbeVelNG"))
        			removeModuleLine("ElbeVel.ElbeVelNG");
        		if (!modules.contains("ElbeVel.ElbeVel"))
        			addModuleLine("ElbeVel.ElbeVel");
        		data = webServer.getParameterValue(parameters, "accuShiftDbDriver", "");
        		editModuleLine("ElbeVel.ElbeVel", "dbDriver", data);
        		data = webServer.getParameterValue(parameters, "accuShiftDbPath", "");
        		editModuleLine("ElbeVel.ElbeVel", "path", data);
    		}
    		else
    		{
        		if (modules.contains("ElbeVel.ElbeVel"))
        			removeModuleLine("ElbeVel.ElbeVel");
        		if (!modules.contains("ElbeVel.ElbeVelNG"))
        			addModuleLine("ElbeVel.ElbeVelNG");
        		data = webServer.getParameterValue(parameters, "accuShiftDbDriver", "");
        		if (!data.isEmpty())
            		editModuleLine("ElbeVel.ElbeVelNG", "dbDriver", data);
        		else
        		{
    	    		data = webServer.getParameterValue(parameters, "dbDriver", "Standard");
            		editModuleLine("ElbeVel.ElbeVelNG", "dbDriver", data);
        		}
        		data = webServer.getParameterValue(parameters, "accuShiftDbPath", "");
        		if (!data.isEmpty())
            		editModuleLine("ElbeVel.ElbeVelNG", "path", data);
        		else
        		{
                	data = webServer.getParameterValue(parameters, "databasePath", "C://ZenveRel");
            		editModuleLine("ElbeVel.ElbeVelNG", "path", data);
        		}
    		}
			// The time clock printer module follows the same add, remove and edit pattern, with
			// POS type defaulting to "PC".
			data = webServer.getParameterValue(parameters, "hasTimeClockPrinterYesNo", "0");
			if (!data.equalsIgnoreCase("1"))
			{
				if (modules.contains("Outputs.TimeClockPrinter"))
					removeModuleLine("Outputs.TimeClockPrinter");
			}
			else
			{
				if (!modules.contains("Outputs.TimeClockPrinter"))
	    			addModuleLine("Outputs.TimeClockPrinter");
	    		data = webServer.getParameterValue(parameters, "timeClockPosPrinterName", "");
				editModuleLine("Outputs.TimeClockPrinter", "Name", data);
	    		data = webServer.getParameterValue(parameters, "timeClockPrinterName", "");
				editModuleLine("Outputs.TimeClockPrinter", "Printer", data);
	    		data = webServer.getParameterValue(parameters, "timeClockPosType", "PC");
				editModuleLine("Outputs.TimeClockPrinter", "POSType", data);
	    		data = webServer.getParameterValue(parameters, "timeClockTemplate", "");
				editModuleLine("Outputs.TimeClockPrinter", "Template", data);
	    		data = webServer.getParameterValue(parameters, "timeClockPageWidth", "");
				editModuleLine("Outputs.TimeClockPrinter", "PageWidth", data);
				data = webServer.getParameterValue(parameters, "timeClockPageLength", "");
				editModuleLine("Outputs.TimeClockPrinter", "PageLength", data);
			}
    	}
		// The only write of the configuration. Every change above existed only in configXml until
		// this call.
		core.updateZenveRelConfigFile(configXml);
	}
	
	/**
	 * Appends a bare module element at the very end of configXml, between CRLF line breaks, so
	 * getModuleLine can find it at once for the edits that follow.
	 */
	private void addModuleLine(String module)
	{
		configXml += "\r\n<Module>" + module + "</Module>\r\n";
	}
	
	/**
	 * The printer id is written unquoted as Name=id, the exact text getPrinterModuleLine searches
	 * for.
	 */
	private void addPrinterModuleLine(String module, String printer)
	{
		configXml += "\r\n<Module Name=" + printer + ">" + module + "</Module>\r\n";
	}
	
	/**
	 * Removes every copy of the module's element text. When the module is absent, getModuleLine
	 * returns "", and replacing an empty target with "" leaves configXml unchanged. The line
	 * breaks around the element stay behind.
	 */
	public void removeModuleLine(String module)
	{
		String configLine = getModuleLine(module);
		configXml = configXml.replace(configLine, "");
	}

	/**
	 * Removes the one printer element found by class and Name, with the same empty-string
	 * behaviour when nothing matches.
	 */
	public void removePrinterModuleLine(String module, String printer)
	{
		String configLine = getPrinterModuleLine(module, printer);
		configXml = configXml.replace(configLine, "");
	}
	
	/**
	 * Does nothing when the module line cannot be found, which is why callers add a module before
	 * editing it.
	 */
	private void editModuleLine(String module, String parameter, String value)
	{
		String configLine = getModuleLine(module);
		if (!configLine.isEmpty())
			setParameterTag(configLine, parameter, value);
	}
	
	/**
	 * Same as editModuleLine, but the line is located by both class and Name, so several printers
	 * of one class can be edited separately.
	 */
	private void editPrinterModuleLine(String module, String printer, String parameter, String value)
	{
		String configLine = getPrinterModuleLine(module, printer);
		if (!configLine.isEmpty())
			setParameterTag(configLine, parameter, value);
	}
	
	/**
	 * Sets, replaces or removes one name=value attribute in the opening tag of configLine, then
	 * substitutes the changed line into configXml. A non-empty value replaces the existing pair
	 * or, if there is none, is inserted before the first ">". An empty value removes the pair and
	 * one space before it. Values are unquoted and may span several space-separated words; the
	 * loop below finds where the value ends.
	 */
	private void setParameterTag(String configLine, String parameter, String value)
	{
		StringBuilder buffer = new StringBuilder(configLine);
		
		if (!parameter.isEmpty())
		{
			// index1 is where "parameter=" starts and index2 is the first ">", the end of the
			// opening tag; the attribute search covers only that span.
			int index1 = configLine.indexOf(parameter + "=");
			int index2 = configLine.indexOf(">");
			String replaceText = "";
			String modifiedLine;
	        if (index1 > -1)
	        {
	        	// Extend the existing value over any space-separated words up to the next name=value pair
		        String[] segments = configLine.substring(index1, index2).split(" ");
		        int count = segments.length;
		        String command = "";
		        boolean foundMatch = false;
		        // Example: with configLine "<Module Name=Bar Printer=Front Desk
		        // Template=r.txt>Outputs.ClientOrderPrinter</Module>" and parameter Printer, the
		        // span splits into "Printer=Front", "Desk" and "Template=r.txt". The first piece
		        // matches and starts command. "Desk" has no "=", so it is appended, giving
		        // "Printer=Front Desk". "Template=r.txt" contains "=" after the match, which ends
		        // the loop, and index2 is set just past "Desk".
		        for (int index = 0; index < count; index++)
	        	{
	        		if (!foundMatch || !segments[index].contains("="))
	        		{
	        			String[] subSegments = segments[index].split("=");
	        			if (!foundMatch && subSegments[0].compareToIgnoreCase(parameter) == 0)
	        				foundMatch = true;
	        			if (subSegments.length > 1)
	        				modifiedLine = subSegments[0].trim() + "=" + subSegments[1];
	        			else
	        				modifiedLine = command + " " + subSegments[0];
	        			command = modifiedLine;
	        		}
	        		else
	        			break;
	        	}
	        	if (foundMatch)
	        		index2 = command.length() + index1;
	        }

			// With an empty value the pair is cut out together with the space before it, so
			// "Name=Bar Printer=Front Desk Template=r.txt" becomes "Name=Bar Template=r.txt".
			if (index1 > -1 && index2 > index1)
			{
				if (!value.isEmpty())
					replaceText = parameter + "=" + value;
				else if (index1 > 0)
				{
					if (configLine.substring(index1 - 1, index1).compareTo(" ") == 0)
						index1--;
				}
				buffer.replace(index1, index2, replaceText);
			}
			else if (value != null && !value.isEmpty())
				buffer.insert(configLine.indexOf(">"), " " + parameter + "=" + value);
			// String.replace swaps every identical copy of the old line in configXml, not only the
			// one that was found.
			configXml = configXml.replace(configLine, buffer.toString());
		}
	}
	
	/**
	 * Returns the complete element text for a module class, from its "<" to the end of
	 * "</Module>", or "" when none is found; "Settings" instead matches the element ending in
	 * "</Settings>". For each occurrence of the closing text it steps back to the nearest ">" and
	 * then the nearest "<", and accepts the text only if it starts with "<Module" or "<Settings";
	 * otherwise it tries the next occurrence. In "<Module
	 * port=10000>AlleLix.ZenveRelSocketConnector</Module>", the whole element is returned.
	 */
	private String getModuleLine(String module)
	{
		String moduleTag = "";
		
		if (module.compareToIgnoreCase("Settings") == 0)
			moduleTag = "</Settings>";
		else
			moduleTag = module + "</Module>";
		int index1 = configXml.indexOf(moduleTag);
		while (index1 >= 0)
		{
			int index2 = configXml.lastIndexOf(">", index1);
			int index3 = configXml.lastIndexOf("<", index2);
			String moduleLine = "";
			if (index1 > index3)
				moduleLine = configXml.substring(index3, moduleTag.length() + index1);
			if (moduleLine.startsWith("<Module") || moduleLine.startsWith("<Settings"))
				return moduleLine;
			index1 = configXml.indexOf(moduleTag, index1 + 1);
		}
		return "";
	}
	
	/**
	 * Uses the same step-back search, but the element must also contain "Name=" followed by the
	 * printer id. That is how several printers of one class are told apart.
	 */
	private String getPrinterModuleLine(String module, String printer)
	{
		String moduleTag = module + "</Module>";
		String printerTag = "Name=" + printer;
		int index1 = configXml.indexOf(moduleTag);
		while (index1 >= 0)
		{
			int index2 = configXml.lastIndexOf(">", index1);
			int index3 = configXml.lastIndexOf("<", index2);
			String moduleLine = "";
			if (index1 > index3)
				moduleLine = configXml.substring(index3, moduleTag.length() + index1);
			if (moduleLine.startsWith("<Module") && moduleLine.contains(printerTag))
				return moduleLine;
			index1 = configXml.indexOf(moduleTag, index1 + 1);
		}
		return "";
	}

	/**
	 * Rebuilds both printer lists from the current configXml, so they include any edits already
	 * made in this request. It runs before deleting, redrawing and saving printers.
	 */
	private void getAllPrinterSetups()
	{
		orderPrinterSetups.clear();
		shiftPrinterSetups.clear();
		if (configXml == null)
			return;
		Vector moduleSettings = new Vector();
        Vector modules = Utility.getElementList("Module", configXml, moduleSettings);
        int moduleCount = modules.size();
        for (int index = 0; index < moduleCount; index++)
    	{
        	String moduleClass = (String) modules.get(index);
        	Hashtable moduleParameters = (Hashtable) moduleSettings.get(index);
        	if (moduleClass.contains("Outputs.ClientOrderPrinter"))
				getOrderPrinterSetup(moduleClass, moduleParameters);
        	else if (moduleClass.contains("Outputs.ClientOrderPrinterVat"))
				getOrderPrinterSetup(moduleClass, moduleParameters);
        	else if (moduleClass.contains("Outputs.ShiftReportPrinter"))
        		getShiftPrinterSetup(moduleClass, moduleParameters);
        	else if (moduleClass.contains("Outputs.ShiftReportPrinterVat"))
        		getShiftPrinterSetup(moduleClass, moduleParameters);
    	}
	}
	
	/**
	 * Turns one order printer module into a PrinterConfigSetup and appends it to
	 * orderPrinterSetups. substring(8) removes "Outputs.", so "Outputs.ClientOrderPrinterVat" is
	 * kept as "ClientOrderPrinterVat" and rebuilt with the prefix when its line is removed. Empty
	 * or missing text attributes leave the setup's own defaults. Numeric attributes go through
	 * Integer.valueOf, which throws NumberFormatException on non-numeric text. TipPercent1 to
	 * TipPercent5 fill slots 0 to 4.
	 */
	private void getOrderPrinterSetup(String moduleClass, Hashtable parameters)
	{
		PrinterConfigSetup printerSetup = new PrinterConfigSetup();
		printerSetup.printerType = moduleClass.substring(8);
		String printerName = (String) parameters.get("Name");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerPOSName = printerName;
		printerName = (String) parameters.get("Printer");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerName = printerName;
		printerName = (String) parameters.get("POSType");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerPOSType = printerName;
		printerName = (String) parameters.get("Template");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerReceiptTemplate = printerName;
		String commandTag = (String) parameters.get("SummarizeItems");
		if (commandTag != null && commandTag.equalsIgnoreCase("true"))
			printerSetup.printerSummarizeItems = true;
		else
			printerSetup.printerSummarizeItems = false;
		commandTag = (String) parameters.get("SummarizeTaxes");
		if (commandTag != null && commandTag.equalsIgnoreCase("true"))
			printerSetup.printerSummarizeTaxes = true;
		else
			printerSetup.printerSummarizeTaxes = false;
		commandTag = (String) parameters.get("PageWidth");
		if (commandTag != null && !commandTag.isEmpty())
			printerSetup.printerPrintWidth = Integer.valueOf(commandTag);
		commandTag = (String) parameters.get("PageLength");
		if (commandTag != null && !commandTag.isEmpty())
			printerSetup.printerPrintLength = Integer.valueOf(commandTag);
		commandTag = (String) parameters.get("AdDelay");
		if (commandTag != null && !commandTag.isEmpty())
			printerSetup.printerAdDelay = Integer.valueOf(commandTag);
		for (int index = 0; index < 5; index++)
		{
			String tipValue = (String) parameters.get("TipPercent" + (index + 1));
			if (tipValue != null && tipValue.length() > 0)
				printerSetup.printerTipPercentage[index] = tipValue;
		}
		// Copies the flag as it stands now. The render loop may still change it when it reaches
		// the email receipt module later in the file.
		printerSetup.poweredByAccuPOS = showPoweredByAccuPOS;
		orderPrinterSetups.add(printerSetup);
	}
	
	/**
	 * Same conversion for shift printers into shiftPrinterSetups. It reads the two report
	 * templates and the page size, but no delay, summary or tip attributes.
	 */
	private void getShiftPrinterSetup(String moduleClass, Hashtable parameters)
	{
		PrinterConfigSetup printerSetup = new PrinterConfigSetup();
		printerSetup.printerType = moduleClass.substring(8);
		String printerName = (String) parameters.get("Name");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerPOSName = printerName;
		printerName = (String) parameters.get("Printer");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerName = printerName;
		printerName = (String) parameters.get("POSType");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerPOSType = printerName;
		printerName = (String) parameters.get("ServerTemplate");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerServerReportTemplate = printerName;
		printerName = (String) parameters.get("ReadResetTemplate");
		if (printerName != null && !printerName.isEmpty())
			printerSetup.printerResetReportTemplate = printerName;
		String commandTag = (String) parameters.get("PageWidth");
		if (commandTag != null && !commandTag.isEmpty())
			printerSetup.printerPrintWidth = Integer.valueOf(commandTag);
		commandTag = (String) parameters.get("PageLength");
		if (commandTag != null && !commandTag.isEmpty())
			printerSetup.printerPrintLength = Integer.valueOf(commandTag);
		shiftPrinterSetups.add(printerSetup);
	}
	
	/**
	 * Applies the single-printer edit form, whose fields carry no row index. For "addOrderPrinter"
	 * the line is appended first so the edits can find it. For an edit, the line must already
	 * exist under that class and Name, otherwise each edit is skipped.
	 */
	private void editOrderPrinter(String action)
	{
		String printerId = webServer.getParameterValue(parameters, "orderPrinter", "ClientPrinter");
		String command = "Outputs." + webServer.getParameterValue(parameters, "orderPrinterType", "ClientOrderPrinter");
		if (action.equalsIgnoreCase("addOrderPrinter"))
			addPrinterModuleLine(command, printerId);
		editPrinterModuleLine(command, printerId, "Name", printerId);
		editPrinterModuleLine(command, printerId, "Printer", webServer.getParameterValue(parameters, "orderPrinterName", "ClientPrinter"));
		editPrinterModuleLine(command, printerId, "POSType", webServer.getParameterValue(parameters, "orderPrinterPosType", "PC"));
		editPrinterModuleLine(command, printerId, "Template", webServer.getParameterValue(parameters, "orderPrinterReceiptTemplate", ""));
		editPrinterModuleLine(command, printerId, "PageWidth", webServer.getParameterValue(parameters, "orderPrinterWidth", ""));
		editPrinterModuleLine(command, printerId, "PageLength", webServer.getParameterValue(parameters, "orderPrinterLength", ""));
		editPrinterModuleLine(command, printerId, "AdDelay", webServer.getParameterValue(parameters, "orderPrinterAdDelay", ""));
		editPrinterModuleLine(command, printerId, "SummarizeItems", webServer.getParameterValue(parameters, "orderPrinterSummarizeItems", "0"));
		editPrinterModuleLine(command, printerId, "SummarizeTaxes", webServer.getParameterValue(parameters, "orderPrinterSummarizeTaxes", "0"));
		// All five tip slots are cleared first so a shorter posted list leaves no old values
		// behind. With "10;15" posted, TipPercent3 to TipPercent5 are removed and TipPercent1 and
		// TipPercent2 rewritten.
		for (int index = 0; index < 5; index++)
		{
			editPrinterModuleLine(command, printerId, "TipPercent" + (index + 1), "");
		}
		String tipPercent = webServer.getParameterValue(parameters, "orderPrinterTipPercentage", "");
		String[] tipValues = tipPercent.split(";");
		for (int index = 0; index < tipValues.length; index++)
		{
			editPrinterModuleLine(command, printerId, "TipPercent" + (index + 1), tipValues[index]);
		}
		editPrinterModuleLine(command, printerId, "PoweredByAccuPOS", "" + showPoweredByAccuPOS);
	}
	
	/**
	 * The shift printer counterpart of editOrderPrinter, without tip, delay or summary fields. The
	 * id and printer name default to "ShiftPrinter".
	 */
	private void editShiftPrinter(String action)
	{
		String printerId = webServer.getParameterValue(parameters, "shiftPrinter", "ShiftPrinter");
		String command = "Outputs." + webServer.getParameterValue(parameters, "shiftPrinterType", "ShiftReportPrinter");
		if (action.equalsIgnoreCase("addShiftPrinter"))
			addPrinterModuleLine(command, printerId);
		editPrinterModuleLine(command, printerId, "Name", printerId);
		editPrinterModuleLine(command, printerId, "Printer", webServer.getParameterValue(parameters, "shiftPrinterName", "ShiftPrinter"));
		editPrinterModuleLine(command, printerId, "POSType", webServer.getParameterValue(parameters, "shiftPrinterPosType", "PC"));
		editPrinterModuleLine(command, printerId, "ServerTemplate", webServer.getParameterValue(parameters, "shiftPrinterServerTemplate", ""));
		editPrinterModuleLine(command, printerId, "ReadResetTemplate", webServer.getParameterValue(parameters, "shiftPrinterReadResetTemplate", ""));
		editPrinterModuleLine(command, printerId, "PageWidth", webServer.getParameterValue(parameters, "shiftPrinterWidth", ""));
		editPrinterModuleLine(command, printerId, "PageLength", webServer.getParameterValue(parameters, "shiftPrinterLength", ""));
	}
	
	/**
	 * The presence radios follow the flag, and the host is blank when missing or when parameters
	 * is null. The Show radios are set only from a stored module, where anything but "true" checks
	 * No.
	 */
	private String getRemoteDisplayHtml(String html, Hashtable parameters, boolean hasRemoteDisplay)
	{
    	String host = "";
    	
    	if (hasRemoteDisplay)
    	{
    		html = Utility.replaceDataTag(html, "hasRemoteDisplayNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasRemoteDisplayYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasRemoteDisplayNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasRemoteDisplayYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		String show = (String) parameters.get("Show");
    		if (show != null && show.equalsIgnoreCase("true"))
    		{
        		html = Utility.replaceDataTag(html, "showRemoteDisplayNoChecked", "");
        		html = Utility.replaceDataTag(html, "showRemoteDisplayYesChecked", "checked");
    		}
    		else
            {
                html = Utility.replaceDataTag(html, "showRemoteDisplayNoChecked", "checked");
                html = Utility.replaceDataTag(html, "showRemoteDisplayYesChecked", "");
            }
            host = (String) parameters.get("Host");
    		if (host != null)
            {
    			html = Utility.replaceDataTag(html, "remoteDisplayHost", host);
            }
    		else
    			html = Utility.replaceDataTag(html, "remoteDisplayHost", "");
    	}
    	else
    		html = Utility.replaceDataTag(html, "remoteDisplayHost", "");
    	return html;
	}
	
	/**
	 * The presence radios follow the flag. The Log radios are set only from a stored module, where
	 * only "true" checks Yes.
	 */
	private String getIntegratedRemoteDisplayHtml(String html, Hashtable parameters, boolean hasIntegratedRemoteDisplay)
	{
		if (hasIntegratedRemoteDisplay)
		{
			html = Utility.replaceDataTag(html, "hasIntegratedRemoteDisplayNoChecked", "");
			html = Utility.replaceDataTag(html, "hasIntegratedRemoteDisplayYesChecked", "checked");
		}
		else
		{
				html = Utility.replaceDataTag(html, "hasIntegratedRemoteDisplayNoChecked", "checked");
				html = Utility.replaceDataTag(html, "hasIntegratedRemoteDisplayYesChecked", "");
		}
		if (parameters != null)
		{
			String log = (String) parameters.get("Log");
			if (log != null && log.equalsIgnoreCase("true"))
			{
				html = Utility.replaceDataTag(html, "logRemoteDisplayDataNoChecked", "");
				html = Utility.replaceDataTag(html, "logRemoteDisplayDataYesChecked", "checked");
			}
			else
			{
				html = Utility.replaceDataTag(html, "logRemoteDisplayDataNoChecked", "checked");
				html = Utility.replaceDataTag(html, "logRemoteDisplayDataYesChecked", "");
			}
		}
		return html;
	}
	
    /**
     * Fills the receipt email fields and, as a side effect, sets the powered-by flag. The flag
     * becomes false only when the stored attribute exists and is not "true", so a module without
     * the attribute shows Yes. With null parameters neither the signature nor the powered-by
     * radios are set here, and the subject is blank.
     */
    private String getEmailReceiptHtml(String html, Hashtable parameters)
    {
    	String emailSubject = "";
    	
    	if (parameters != null)
    	{
    		emailSubject = (String) parameters.get("EmailSubject");
    		if (emailSubject == null)
    			emailSubject = "";
    		String emailSignature = (String) parameters.get("EmailSignature");
    		if (emailSignature != null && emailSignature.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "emailSignatureNoChecked", "");
    			html = Utility.replaceDataTag(html, "emailSignatureYesChecked", "checked");
    		}
    		else
    		{
        		html = Utility.replaceDataTag(html, "emailSignatureNoChecked", "checked");
        		html = Utility.replaceDataTag(html, "emailSignatureYesChecked", "");
    		}
    		emailSignature = (String) parameters.get("PoweredByAccuPOS");
    		if (emailSignature != null && !emailSignature.equalsIgnoreCase("true"))
    		{
    			showPoweredByAccuPOS = false;
        		html = Utility.replaceDataTag(html, "poweredByAccuPOSNoChecked", "checked");
        		html = Utility.replaceDataTag(html, "poweredByAccuPOSYesChecked", "");
    		}
    		else
    		{
    			showPoweredByAccuPOS = true;
        		html = Utility.replaceDataTag(html, "poweredByAccuPOSNoChecked", "");
        		html = Utility.replaceDataTag(html, "poweredByAccuPOSYesChecked", "checked");
    		}
    	}
    	html = Utility.replaceDataTag(html, "emailReceiptSubjectLine", emailSubject);
    	return html;
    }
    
	/**
	 * Splits the stored ";"-joined list into the five address fields in order. Fields past the
	 * last address are blanked, and with null parameters all five start blank. Addresses beyond
	 * the fifth are not shown.
	 */
	private String getEmailExceptionHtml(String html, Hashtable parameters, boolean hasEmail)
	{
		if (hasEmail)
		{
			html = Utility.replaceDataTag(html, "emailExceptionsNoChecked", "");
			html = Utility.replaceDataTag(html, "emailExceptionsYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "emailExceptionsNoChecked", "checked");
			html = Utility.replaceDataTag(html, "emailExceptionsYesChecked", "");
		}
		String[] emails = {"", "", "", "", ""};
		if (parameters != null)
		{
			String storedValue = (String) parameters.get("Email");
			if (storedValue == null)
				storedValue = "";
			emails = storedValue.split(";");
		}
		for (int index = 0; index < 5; index++)
		{
			String placeHolder = "emailExceptionAddress" + (index + 1);
			if (index < emails.length)
				html = Utility.replaceDataTag(html, placeHolder, emails[index]);
			else
				html = Utility.replaceDataTag(html, placeHolder, "");
		}
		return html;
	}
	
	/**
	 * This handler has no settings besides its presence, so parameters is not read.
	 */
	private String getCardHandlerHtml(String html, Hashtable parameters, boolean hasCardHandler)
	{
		if (hasCardHandler)
		{
			html = Utility.replaceDataTag(html, "hasCardHandlerNoChecked", "");
			html = Utility.replaceDataTag(html, "hasCardHandlerYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "hasCardHandlerNoChecked", "checked");
			html = Utility.replaceDataTag(html, "hasCardHandlerYesChecked", "");
		}
		return html;
	}
	
	/**
	 * Like the card handler, only the presence radios are set; parameters is not read.
	 */
	private String getGiftCardHandlerHtml(String html, Hashtable parameters, boolean hasGiftCardHandler)
	{
		if (hasGiftCardHandler)
		{
			html = Utility.replaceDataTag(html, "hasGiftCardHandlerNoChecked", "");
			html = Utility.replaceDataTag(html, "hasGiftCardHandlerYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "hasGiftCardHandlerNoChecked", "checked");
			html = Utility.replaceDataTag(html, "hasGiftCardHandlerYesChecked", "");
		}
		return html;
	}
	
	/**
	 * Sets the presence radios, then splits the stored ";"-joined Email list into
	 * postAuthEmailAddress1 to postAuthEmailAddress5, the fields saveData joins again.
	 */
	private String getCardPostAuthHandlerHtml(String html, Hashtable parameters, boolean hasCardPostAuth)
	{
		if (hasCardPostAuth)
		{
			html = Utility.replaceDataTag(html, "hasCardPostAuthHandlerNoChecked", "");
			html = Utility.replaceDataTag(html, "hasCardPostAuthHandlerYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "hasCardPostAuthHandlerNoChecked", "checked");
			html = Utility.replaceDataTag(html, "hasCardPostAuthHandlerYesChecked", "");
		}
		String[] emails = {"", "", "", "", ""};
		if (parameters != null)
		{
			String storedValue = (String) parameters.get("Email");
			if (storedValue == null)
				storedValue = "";
			emails = storedValue.split(";");
		}
		for (int index = 0; index < 5; index++)
		{
			String placeHolder = "postAuthEmailAddress" + (index + 1);
			if (index < emails.length)
				html = Utility.replaceDataTag(html, placeHolder, emails[index]);
			else
				html = Utility.replaceDataTag(html, placeHolder, "");
		}
		return html;
	}
	
	/**
	 * Restaurant and device ids come from ResId and PosId and are blank when missing. The debug
	 * radios are set only from a stored module.
	 */
	private String getCibusCardHandlerHtml(String html, Hashtable parameters, boolean hasCibusCardHandler)
	{
    	String resId = "";
    	String deviceId = "";
    	
    	if (hasCibusCardHandler)
    	{
    		html = Utility.replaceDataTag(html, "hasCibusCardHandlerNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasCibusCardHandlerYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasCibusCardHandlerNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasCibusCardHandlerYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		resId = (String) parameters.get("ResId");
    		if (resId == null)
    			resId = "";
    		deviceId = (String) parameters.get("PosId");
    		if (deviceId == null)
    			deviceId = "";
    		String debug = (String) parameters.get("Debug");
    		if (debug != null && debug.equalsIgnoreCase("true"))
    		{
        		html = Utility.replaceDataTag(html, "cibusDebugNoChecked", "");
        		html = Utility.replaceDataTag(html, "cibusDebugYesChecked", "checked");
    		}
    		else
    		{
            	html = Utility.replaceDataTag(html, "cibusDebugNoChecked", "checked");
            	html = Utility.replaceDataTag(html, "cibusDebugYesChecked", "");
    		}
    	}
    	html = Utility.replaceDataTag(html, "cibusRestaurantId", resId);
    	html = Utility.replaceDataTag(html, "cibusDeviceId", deviceId);
		return html;
	}
	
	/**
	 * The four text fields come from UserName, UserPassword, ResId and Vendor, each blank when
	 * missing or when parameters is null. The debug radios are set only from a stored module.
	 */
	private String getTenbisCardHandlerHtml(String html, Hashtable parameters, boolean hasTenbisCardHandler)
	{
    	String userName = "";
    	String password = "";
    	String resId = "";
    	String vendor = "";
    	
    	if (hasTenbisCardHandler)
    	{
    		html = Utility.replaceDataTag(html, "hasTenbisCardHandlerNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasTenbisCardHandlerYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasTenbisCardHandlerNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasTenbisCardHandlerYesChecked", "");
    	}
    	if (parameters != null)
    	{
    		userName = (String) parameters.get("UserName");
    		if (userName == null)
    			userName = "";
    		password = (String) parameters.get("UserPassword");
    		if (password == null)
    			password = "";
    		resId = (String) parameters.get("ResId");
    		if (resId == null)
    			resId = "";
    		vendor = (String) parameters.get("Vendor");
    		if (vendor == null)
    			vendor = "";
    		String debug = (String) parameters.get("Debug");
    		if (debug != null && debug.equalsIgnoreCase("true"))
    		{
    			html = Utility.replaceDataTag(html, "tenbisDebugNoChecked", "");
    			html = Utility.replaceDataTag(html, "tenbisDebugYesChecked", "checked");
    		}
    		else
    		{
            	html = Utility.replaceDataTag(html, "tenbisDebugNoChecked", "checked");
            	html = Utility.replaceDataTag(html, "tenbisDebugYesChecked", "");
    		}
    	}
    	html = Utility.replaceDataTag(html, "tenbisUserName", userName);
    	html = Utility.replaceDataTag(html, "tenbisUserPassword", password);
    	html = Utility.replaceDataTag(html, "tenbisRestaurantId", resId);
    	html = Utility.replaceDataTag(html, "tenbisVendor", vendor);
		return html;
	}
	
	/**
	 * The presence radios follow the flag. The debug radios are set only from a stored module,
	 * where only "true" checks Yes.
	 */
	private String getEconduitCardHandlerHtml(String html, Hashtable parameters, boolean hasEconduitCardHandler)
	{
		if (hasEconduitCardHandler)
		{
			html = Utility.replaceDataTag(html, "hasEconduitCardHandlerNoChecked", "");
			html = Utility.replaceDataTag(html, "hasEconduitCardHandlerYesChecked", "checked");
		}
		else
		{
			html = Utility.replaceDataTag(html, "hasEconduitCardHandlerNoChecked", "checked");
			html = Utility.replaceDataTag(html, "hasEconduitCardHandlerYesChecked", "");
		}
		if (parameters != null)
		{
			String debug = (String) parameters.get("Debug");
			if (debug != null && debug.equalsIgnoreCase("true"))
			{
				html = Utility.replaceDataTag(html, "econduitDebugNoChecked", "");
				html = Utility.replaceDataTag(html, "econduitDebugYesChecked", "checked");
			}
			else
			{
				html = Utility.replaceDataTag(html, "econduitDebugNoChecked", "checked");
        		html = Utility.replaceDataTag(html, "econduitDebugYesChecked", "");
			}
		}
		return html;
	}
	
	/**
	 * The generation radio depends only on the class name: a name containing "ElbeVelNG" checks
	 * Yes, and a null name leaves it unset here. Driver and path come from the module's dbDriver
	 * and path attributes and are blank when absent.
	 */
	private String getAccuShiftHtml(String html, String moduleName, Hashtable parameters, boolean hasAccuShift)
	{
    	String dbDriver = "";
    	String dbPath = "";
    	
    	if (hasAccuShift)
    	{
    		html = Utility.replaceDataTag(html, "hasAccuShiftNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasAccuShiftYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasAccuShiftNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasAccuShiftYesChecked", "");
    	}
    	if (moduleName != null)
    	{
    		if (moduleName.contains("ElbeVelNG"))
    		{
        		html = Utility.replaceDataTag(html, "newGenerationNoChecked", "");
        		html = Utility.replaceDataTag(html, "newGenerationYesChecked", "checked");
    		}
    		else
            {
        		html = Utility.replaceDataTag(html, "newGenerationNoChecked", "checked");
        		html = Utility.replaceDataTag(html, "newGenerationYesChecked", "");
            }
    	}
    	if (parameters != null)
    	{
    		dbDriver = (String) parameters.get("dbDriver");
    		if (dbDriver == null)
    			dbDriver = "";
    		dbPath = (String) parameters.get("path");
    		if (dbPath == null)
    			dbPath = "";
    	}
    	html = Utility.replaceDataTag(html, "accuShiftDbDriver", dbDriver);
    	html = Utility.replaceDataTag(html, "accuShiftDbPath", dbPath);
		return html;
	}
	
	/**
	 * Builds the POS type list from three fixed choices, PC, Mobile and Server, preselecting the
	 * stored one ignoring case. A missing or unknown type, or null parameters, selects none. The
	 * Name attribute goes to timeClockPosPrinterName and Printer to timeClockPrinterName, the same
	 * pairing saveData uses when it writes them back.
	 */
	private String getTimeClockPrinterHtml(String html, Hashtable parameters, boolean hasTimeClockPrinter)
	{
    	String printerName = "";
    	String posPrinterName = "";
    	String template = "";
    	String pageWidth = "";
    	String pageLength = "";
    	
    	if (hasTimeClockPrinter)
    	{
    		html = Utility.replaceDataTag(html, "hasTimeClockPrinterNoChecked", "");
    		html = Utility.replaceDataTag(html, "hasTimeClockPrinterYesChecked", "checked");
    	}
    	else
    	{
        	html = Utility.replaceDataTag(html, "hasTimeClockPrinterNoChecked", "checked");
        	html = Utility.replaceDataTag(html, "hasTimeClockPrinterYesChecked", "");
    	}
    	StringBuilder posTypeOptions = new StringBuilder();
    	if (parameters != null)
    	{
    		printerName = (String) parameters.get("Name");
    		if (printerName == null)
    			printerName = "";
    		posPrinterName = (String) parameters.get("Printer");
    		if (posPrinterName == null)
    			posPrinterName = "";
    		String posType = (String) parameters.get("POSType");
    		if (posType == null)
    			posType = "";
    		if (posType.equalsIgnoreCase("PC"))
    			posTypeOptions.append("<option value=\"PC\" selected>PC</option>");
    		else
    			posTypeOptions.append("<option value=\"PC\">PC</option>");
    		if (posType.equalsIgnoreCase("Mobile"))
    			posTypeOptions.append("<option value=\"Mobile\" selected>Mobile</option>");
    		else
    			posTypeOptions.append("<option value=\"Mobile\">Mobile</option>");
    		if (posType.equalsIgnoreCase("Server"))
    			posTypeOptions.append("<option value=\"Server\" selected>Server</option>");
    		else
    			posTypeOptions.append("<option value=\"Server\">Server</option>");
    		template = (String) parameters.get("Template");
    		if (template == null)
    			template = "";
    		pageWidth = (String) parameters.get("PageWidth");
    		if (pageWidth == null)
    			pageWidth = "";
    		pageLength = (String) parameters.get("PageLength");
    		if (pageLength == null)
    			pageLength = "";
    	}
    	else
    		posTypeOptions.append("<option value=\"PC\">PC</option><option value=\"Mobile\">Mobile</option><option value=\"Server\">Server</option>");
    	html = Utility.replaceDataTag(html, "timeClockPosPrinterName", printerName);
    	html = Utility.replaceDataTag(html, "timeClockPrinterName", posPrinterName);
    	html = Utility.replaceDataTag(html, "posTypeOptions", posTypeOptions.toString());
    	html = Utility.replaceDataTag(html, "timeClockTemplate", template);
    	html = Utility.replaceDataTag(html, "timeClockPageWidth", pageWidth);
    	html = Utility.replaceDataTag(html, "timeClockPageLength", pageLength);
		return html;
	}
}
