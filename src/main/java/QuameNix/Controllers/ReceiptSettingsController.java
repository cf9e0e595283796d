/*
 * Serves the receipt-print settings over the web server. One handler returns the core's current
 * setup as JSON. The other decodes the posted settings and copies them field by field onto the
 * core's existing setup, then asks the core to store it. Both handlers first check the session
 * token and return without writing any response when the check fails. A save is reported as a JSON
 * object with a success flag, sent with status 500 when nothing was stored.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.ReceiptPrintSetup;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptSettingsController extends AbstractController {
	
	public ReceiptSettingsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, 
			String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}
	
	/**
	 * Reads the setup from the core on each call and sends its toJson form unchanged.
	 */
	public void getReceiptSettings() {
		if(!sessionTokenValid()) {
			return;
		}
		
		ReceiptPrintSetup setup = core.getReceiptPrintSetup();
    	JSONObject json = setup.toJson();
    	webServer.sendJsonResponse(socket, json.toString());
	}
	
	public void saveReceiptSettings() {
		if(!sessionTokenValid()) {
			return;
		}
		
		boolean saved = false;
		
		// Both parameters arrive URL-encoded. A missing or blank receiptSettings skips the save
		// entirely and yields the failure response.
		String receiptConfiguration = parameters.get("receiptSettings");
		String invoiceMessage = parameters.get("invoiceMessage");
		
		if (receiptConfiguration != null && !receiptConfiguration.trim().isEmpty()) {
			try {
				// invoiceMessage is optional; when absent it stays null and does not override the
				// value carried in the JSON.
				if (invoiceMessage != null) {
					invoiceMessage = URLDecoder.decode(invoiceMessage, "UTF-8");
				}
				receiptConfiguration = URLDecoder.decode(receiptConfiguration, "UTF-8");
				
				try {
					// The existing setup object is updated in place rather than replaced, so any
					// of its fields not copied below keep their current values.
					ReceiptPrintSetup currentSetup = core.getReceiptPrintSetup();
					// Malformed JSON throws here, before any field of the current setup is
					// overwritten, and the save is reported as failed.
					JSONObject receiptSetupJSON = new JSONObject(receiptConfiguration);

					// When present, the invoice message comes from its own parameter and replaces
					// whatever the receipt JSON held for it.
					ReceiptPrintSetup setup = new ReceiptPrintSetup(new JSONString(receiptSetupJSON.toString()));
					if (invoiceMessage != null) {
						setup.invoiceMessage = invoiceMessage;
					}

					currentSetup.companyName = setup.companyName;
					currentSetup.companyAddress1 = setup.companyAddress1;
					currentSetup.companyAddress2 = setup.companyAddress2;
					currentSetup.companyCity = setup.companyCity;
					currentSetup.companyState = setup.companyState;
					currentSetup.companyPhone = setup.companyPhone;
					currentSetup.companyEmail = setup.companyEmail;
					currentSetup.companyZip = setup.companyZip;
					currentSetup.companyFax = setup.companyFax;
					currentSetup.invoiceMessage = setup.invoiceMessage;
					currentSetup.savingsMessage = setup.savingsMessage;
					currentSetup.receiptDateTimeFormat = setup.receiptDateTimeFormat;
					currentSetup.printSKU = setup.printSKU;
					currentSetup.printCustomerBalance = setup.printCustomerBalance;
					currentSetup.receiptEmailFlag = setup.receiptEmailFlag;
					currentSetup.receiptEmailSMTPServer = setup.receiptEmailSMTPServer;
					currentSetup.receiptEmailAccount = setup.receiptEmailAccount;
					currentSetup.receiptEmailSMTPPort = setup.receiptEmailSMTPPort;
					currentSetup.receiptEmailSubject = setup.receiptEmailSubject;
					currentSetup.receiptEmailPassword = setup.receiptEmailPassword;
					currentSetup.printCompanyName = setup.printCompanyName;
					currentSetup.printCustomerName = setup.printCustomerName;
					currentSetup.printCustomerContact = setup.printCustomerContact;
					currentSetup.printCustomerPhone = setup.printCustomerPhone;
					currentSetup.printCustomerAddress = setup.printCustomerAddress;
					currentSetup.receiptDateTimeFormat = setup.receiptDateTimeFormat;
					currentSetup.receiptQuantityDecimalNumber = setup.receiptQuantityDecimalNumber;
					currentSetup.receiptCurrencyDecimalNumber = setup.receiptCurrencyDecimalNumber;

					// Reached only after parsing and copying succeeded.
					core.updateReceiptPrintSetup(currentSetup);

					saved = true;
				} catch (JSONException e) {
					saved = false;
				}
			} catch (UnsupportedEncodingException e) {
				saved = false;
			}
			
		}
		
		// A JSONException while building this object is swallowed by the empty catch below, so no
		// response is sent in that case.
		JSONObject json = new JSONObject();
		
		try {
			
			if (saved) {
				json.put("success", true);
				webServer.sendJsonResponse(socket, json.toString());
			}
			else {
				json.put("success", false);
				webServer.sendJsonResponse(socket, json.toString(), 500);
			}
			
		} catch (JSONException je) {
			
		}
	}
}
