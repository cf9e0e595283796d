/*
 * Sends SMS messages through an HTTPS JSON API for the server core. initialize reads the Debug and
 * ServerUrl settings and waits while the core blocks login. It then registers the handler and
 * loads the sender name, sender phone and Basic credentials from the company records into fields.
 * sendSMS starts a SendSMSThread for each message, which calls sendRequest to POST it and map the
 * provider's status id to text. A result without "OK" is raised to the core as a failure, and
 * debug output reaches core.input only when debug is on.
 */
package Outputs;

import MilaRa.ZenveRelSMSHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class InforUMobileSMSHandler implements ServerObject, ZenveRelSMSHandlerBase {
	ServerCore core=null;
	String userDir="";
	String pathSeparator="";
	boolean debug=false;
	/**
	 * Read timeout in milliseconds for the reply; no connect timeout is set.
	 */
	int timeout=5000;

	/**
	 * Defaults used as campaign name and sender when the company has no name or phone.
	 */
	String companyName="PosVendor";
	String companyPhone="PosVendor";
	/**
	 * Credential part of the Authorization header, stored without spaces or the word Basic because
	 * sendRequest prepends "Basic ".
	 */
	String baseCredentials="";
	/**
	 * The InforU API address; the ServerUrl setting replaces it (e.g. a stand-in on this machine).
	 */
	String serverUrl="https://capi.inforu.co.il";

	@Override
	public void initialize(ServerCore core, Hashtable parameters) {
		this.core=core;

		userDir=System.getProperty("user.dir");
		pathSeparator=System.getProperty("file.separator");

		String debugSetting=(String)parameters.get("Debug");
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
		// turns debug off.
		if (debugSetting!=null && debugSetting.isEmpty()==false)
			debug=Boolean.parseBoolean(debugSetting);

		String serverUrlSetting=(String)parameters.get("ServerUrl");
		if (serverUrlSetting!=null && serverUrlSetting.isEmpty()==false)
			serverUrl=serverUrlSetting;

		// Polls once a second until the core stops blocking login, so the company data read below
		// is available. initialize does not return before then.
		while(core.isBlockLogin()) {
			try {Thread.sleep(1000);} catch(Exception e) {}
		};

		core.setSMSHandler(this);

		// Company data is read once here, so later company changes are not used unless
		// getCompanyData runs again.
		getCompanyData();
	}

	@Override
	public void output(String message) {
		if (debug)
			core.input(message);
	}

	public void getCompanyData() {

		Company company=core.getCompany();
		if (company!=null) {
			if (company.name!=null && company.name.isEmpty()==false) {
				// The campaign name keeps at most 11 characters; a 15-character name keeps its
				// first 11.
				if (company.name.length()>11)
					companyName=company.name.substring(0, 11);
				else
					companyName=company.name;
			}

			if (company.phone!=null && company.phone.isEmpty()==false) {
				// Keeps only digits and dots, so "(03) 123-45.6" becomes "0312345.6".
				companyPhone=company.phone.replaceAll("[^0-9.]", "");
			}
		}

		CompanySetupInfo setupInfo=core.getCompanySetup();
		if (setupInfo!=null && setupInfo.smsAuth1!=null && setupInfo.smsAuth1.isEmpty()==false) {
			// Removes every space and then every "Basic", so a stored value "Basic abc" becomes
			// "abc".
			baseCredentials=setupInfo.smsAuth1.replaceAll(" ", "");

			baseCredentials=baseCredentials.replaceAll("Basic", "");
		}
	}

	@Override
	public String sendSMS(String sendToNumber, String message) {
		try {
			SendSMSThread sendSMSThread=new SendSMSThread(sendToNumber, message);
			sendSMSThread.start();
		}
		catch(Exception e) {
			core.raiseException(e);
			return "Failed";
		}

		return "OK";
	}

	/**
	 * Returns "<Status>" + status + "</Status>" followed by any collected reply body. The status
	 * is the provider's mapped result, or "Failed" on a bad HTTP status or any exception.
	 */
	public String sendRequest(String sendToNumber, String message) {
		String inputNumber=sendToNumber;
		String response="";
		String statusCode="OK";
		
		try {
			String https_url=serverUrl + "/api/v2/SMS/SendSms";

			// Creates a TLS 1.2 context with default key and trust managers and also installs it
			// as the JVM-wide default SSLContext, which changes the default for other SSL users in
			// the process.
			SSLContext context        = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, null);
			SSLContext.setDefault(context);
			SSLSocketFactory factory=context.getSocketFactory();

			response="";
			String actualResponse="";

			boolean requestResponseComplete=false;
			// The loop ends after any non-200/201 status, or after a 200/201 reply with a
			// non-empty body. A success reply with an empty body also ends it.
			while (requestResponseComplete==false) {
				URL url;

				url=new URL(https_url);

  			    HttpURLConnection urlConnection=(HttpURLConnection)url.openConnection();
  			    
  			    // Only HTTPS connections get the TLS 1.2 factory; a plain http ServerUrl is used
  			    // without it.
  			    if (urlConnection instanceof HttpsURLConnection)
  			    	((HttpsURLConnection)urlConnection).setSSLSocketFactory(factory);
						
				try {
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				urlConnection.setRequestProperty("Authorization", "Basic "+ baseCredentials);
				urlConnection.setRequestMethod("POST");

				// With a null message no body is written, and the POST is sent empty.
				if (message!=null) {
					String sendToPhone=sendToNumber;
					if (sendToPhone==null || sendToPhone.isEmpty())
						sendToPhone=inputNumber;
					else
						sendToPhone=sendToPhone.replaceAll("[^0-9.]", "");
					
					// Request shape:
					// {"Data":{"Message":...,"Recipients":[{"Phone":...}],"Settings":{"Sender":companyPhone,"CampaignName":companyName,"CustomerParameter":serial
					// number}}}.
					JSONObject jsonObject = new JSONObject();
					JSONObject jsonDataObject = new JSONObject();

					jsonDataObject.put("Message", message);

					JSONArray jsonArrayRecipients=new JSONArray();
					JSONObject jsonObjectRecipient=new JSONObject();
					jsonObjectRecipient.put("Phone", sendToPhone);

					jsonArrayRecipients.put(jsonObjectRecipient);
					jsonDataObject.put("Recipients", jsonArrayRecipients);

					JSONObject jsonSettings=new JSONObject();
					jsonSettings.put("Sender", companyPhone);
					jsonSettings.put("CampaignName", companyName);
					jsonSettings.put("CustomerParameter", core.getSerialNumber());

					jsonDataObject.put("Settings", jsonSettings);
					
					jsonObject.put("Data", jsonDataObject);

					output("Request: POST "+https_url + "/" + jsonObject.toString());

					// setDoOutput must be set before getOutputStream, or the body cannot be
					// written.
					urlConnection.setDoOutput(true);

					int timeoutToUse=timeout;

					if (debug)
						core.input("using Timeout of "+timeoutToUse);

					urlConnection.setReadTimeout(timeoutToUse);

					OutputStream os=urlConnection.getOutputStream();
					os.write(jsonObject.toString().getBytes("UTF-8"));
					os.close();
				}

				StringBuilder sb=new StringBuilder();
				// getResponseCode sends the request if it has not gone yet and blocks until the
				// status arrives or the read timeout passes.
				int HttpResult=urlConnection.getResponseCode();
				if (HttpResult==200 || HttpResult==201) {
					BufferedReader br=new BufferedReader(
							new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
					String line=null;
					while ((line=br.readLine())!=null)
						sb.append(line + "\n");

					br.close();
					
					actualResponse=response + sb.toString();

					output("Response:");
					output(response+sb.toString());

					// If the body is not a JSON object, the parse below throws, and the outer
					// catch sets the status to Failed while response keeps this body.
					response=actualResponse;
					// The provider gives its own result as StatusId in the body; 1 is OK.
					statusCode=getResponseMessage(new JSONObject(sb.toString()).optInt("StatusId", 1));
					requestResponseComplete=true;
				}
				else {
					statusCode="Failed";
					// A 401 is always logged to core.input with its error body, which also becomes
					// the response. Other errors are logged only in debug mode, and the response
					// stays empty.
					if (HttpResult==401) {
						core.input("InforUMobile Credentials Invalid");

						BufferedReader br=new BufferedReader(
						new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
						String line=null;
						while ((line=br.readLine())!=null)
							sb.append(line + "\n");

						br.close();

						actualResponse=response + sb.toString();

						core.input(actualResponse);

						response=actualResponse;
					}
					else {
						output(""+urlConnection.getResponseMessage());

						BufferedReader br=new BufferedReader(
								new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
						String line=null;
						while ((line=br.readLine())!=null)
							sb.append(line + "\n");

						output(sb.toString());

						br.close();

						output(""+sb.toString());
					}

					requestResponseComplete=true;
				}

				} finally {
					// Runs even when reading or parsing throws, so each connection is released
					// before the exception reaches the outer catch.
					urlConnection.disconnect();
				}

				if (actualResponse!=null && actualResponse.isEmpty()==false)
					requestResponseComplete=true;
			inputNumber=sendToNumber;
			}
		}
		catch(Exception e) {
			// Bad URLs, I/O errors, timeouts and JSON parse errors all end here with status Failed
			// and whatever response was already collected.
			statusCode="Failed";
			core.input(e.getMessage());
			e.printStackTrace();
		}

		// A StatusId of 1 with reply body B gives "<Status>OK</Status>B".
		String envelopedResponse="<Status>" + statusCode + "</Status>" + response;
		return envelopedResponse;
	}

	/**
	 * Maps the provider's StatusId to text. 1 gives "OK", the listed negative ids give their
	 * names, and any other id, including 0, gives "Unknown Error".
	 */
	private String getResponseMessage(int statusCode) {
		switch (statusCode)
		{
		case -29:
			return "NotAllNetworkTypesSupported";

		case -28:
			return "NetworkTypeNotSupported";

		case -26:
			return "UserAuthenticationError";

		case -22:
			return "UserBlocked";

		case -21:
			return "InvalidSenderName";

		case -20:
			return "InvalidSenderNumber";

		case -18:
			return "No valid recipients";

		case -17:
			return "WrongNumberParameter";

		case -16:
			return "WrongDateTime";

		case -15:
			return "CustomerQuotaExceeded";

		case -14:
			return "ProjectQuotaExceeded";

		case -13:
			return "UserQuotaExceeded";

		case -11:
			return "IllegalXML";

		case -9:
			return "MessageTextNotExists";

		case -6:
			return "RecipientsDataNotExists";

		case -2:
			return "Bad user name or password";

		case -1:
			return "Failed";

		case 1:
			return "OK";

		case -94:
			return "SenderId is not in allow list";

		case -90:
			return "InvalidSenderIdentification";

		default:
			return "Unknown Error";
		}
	}

	private class SendSMSThread extends Thread {
		String message;
		String sendToNumber;

		public SendSMSThread(String sendToNumber, String message) {
			this.sendToNumber=sendToNumber;
			this.message = message;
		}

		public void run() {
			try {
				String response = sendRequest(sendToNumber, message);

				// Success is judged by "OK" appearing anywhere in the returned string; otherwise a
				// fixed "SMS Message Failed" error is raised to the core.
				if (response.contains("OK")==false)
					throw new RuntimeException("SMS Message Failed");
			}
			catch(Exception e) {
				core.raiseException(e);
			}

		}
	}
}
