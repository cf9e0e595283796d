/*
 * Connects the point-of-sale core to a card-payment service that drives payment terminals, each
 * addressed by a numeric lane id. initialize reads the configuration, settles the environment and
 * country, registers the handler with core and starts LoadTerminalThread, which fills the
 * terminals lookup from the service's lane list. Each card operation turns its arguments into a
 * JSON payload, or an XML document for stored-token sales, and passes it to sendQuery or
 * sendPatch; those choose the address, add the credential headers and run the HTTP exchange. Most
 * operations then flatten the reply into a string of XML-like elements such as <Result> and
 * <ErrorMessage> for the caller. Credentials, environment flags and the lane lookup are instance
 * state shared by every method, so lane ids and headers only mean something after initialize,
 * getTriPOSCredentials and queryTerminals have run.
 */
package DalneNia;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.TriPOSHandlerBase;
import MilaRa.Utility;

import QuasaLix.CardsSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves every paired terminal. Per-terminal data lives only in the terminals lookup,
 * and every environment, country and credential choice lives in the fields below, which initialize
 * and getTriPOSCredentials set.
 */
public class TriPOSCardHandler implements ServerObject, TriPOSHandlerBase {

	/**
	 * Set by initialize and used for the version header, country, literals, operator messages and
	 * raised exceptions, so every other method relies on initialize having run first.
	 */
	ServerCore core = null;
	/**
	 * Per-version transaction log obtained in initialize; output writes every request and reply
	 * line to it.
	 */
	private TriPOSTransactionLogger triPOSLogger = null;
	/**
	 * Read timeout in milliseconds for requests that do not use the lane address. initialize
	 * replaces it with the TimeOut setting times 1000, so a setting of 90 gives 90000; lane
	 * requests ignore it and wait without limit.
	 */
	int timeOut = 200000;
	SSLContext ssl_ctx = null;
	String postResponse = "";
	boolean waitingOnResponse = true;
	/**
	 * When true, output also sends every log line to core.input, and sendQuery and sendPatch
	 * report the timeout they are about to use.
	 */
	boolean debug = false;
	/**
	 * Chooses the test addresses at send time and, in initialize, the test credential set; it also
	 * turns off duplicate checking on sales, auths and completions and adds a tp-return-logs
	 * header to every request.
	 */
	boolean useTestingEnv = false;
	/**
	 * When false, a service fee passed to processSale or processAuth is taken out of the order
	 * total before the total is sent, so the fee travels only as creditSurchargeAmount.
	 */
	boolean includeServiceFeeInAmount = false;
	/**
	 * Controls whether the fee is sent as creditSurchargeAmount at all. Any SendSurcharge value
	 * other than true, ignoring case, turns it off, because Boolean.parseBoolean returns false for
	 * every other text.
	 */
	boolean sendSurcharge = true;
	/**
	 * Application identity sent as tp-application headers on every request and, for stored-token
	 * sales, in the XML body; Canadian stores send ca_tp_application_id instead of
	 * tp_application_id.
	 */
	String tp_application_id = "YOUR_APPLICATION_ID";
	String ca_tp_application_id = "YOUR_CA_APPLICATION_ID";
	String tp_application_name = "AccuPOS";
	/**
	 * The three live credential fields start empty. initialize fills them only in the test
	 * environment, and getTriPOSCredentials otherwise fills them from the cards setup; sendQuery
	 * and sendPatch put them in headers and processSaleToken writes them into its XML body.
	 */
	String tp_express_acceptor_id = "";
	String tp_express_account_id = "";
	String tp_express_account_token = "";
	/**
	 * Test credential sets. initialize copies one set into the live fields only when useTestingEnv
	 * is true, taking the Canadian set when the country code is Canadian.
	 */
	String test_tp_express_acceptor_id = "YOUR_TEST_ACCEPTOR_ID";
	String test_tp_express_account_id = "YOUR_TEST_ACCOUNT_ID";
	String test_tp_express_account_token = "YOUR_TEST_ACCOUNT_TOKEN";
	String ca_test_tp_express_acceptor_id = "YOUR_CA_TEST_ACCEPTOR_ID";
	String ca_test_tp_express_account_id = "YOUR_CA_TEST_ACCOUNT_ID";
	String ca_test_tp_express_account_token = "YOUR_CA_TEST_ACCOUNT_TOKEN";
	String tp_return_logs = "";
	
	//URL's
	String testTransactionUrl = "https://triposcert.vantiv.com/api/v1";
	/**
	 * Each address exists in a test and a production form, chosen by useTestingEnv each time a
	 * request is sent; initialize may replace both forms with one configured address.
	 */
	String productionTransactionUrl = "https://tripos.vantiv.com/api/v1";
	/**
	 * Lane addresses serve lane management only: listing, pairing, deleting, connection status and
	 * configuration changes.
	 */
	String testLaneUrl = "https://triposcert.vantiv.com/cloudapi/v1";
	String productionLaneUrl = "https://tripos.vantiv.com/cloudapi/v1";
	/**
	 * The reporting address is used only by queryTransaction.
	 */
	String testExpressReportingUrl = "https://certreporting.elementexpress.com";
	String productionExpressReportingUrl = "https://reporting.elementexpress.com";
	/**
	 * The XML transaction address is used only by processSaleToken, the one request sent as
	 * text/xml.
	 */
	String testExpressTransactionUrl = "https://certtransaction.elementexpress.com";
	String productionExpressTransactionUrl = "https://transaction.elementexpress.com";
	
	//Lookup Tables
	Hashtable terminals = null;
	
	/**
	 * Set in initialize from the core country code. It switches most payment requests to currency
	 * Cad, selects the Canadian application id in headers and XML, and sets processor and language
	 * when a lane is paired.
	 */
	boolean isCanadian = false;
	/**
	 * True only for the CF code; pairTerminal then asks for French on the new lane instead of
	 * English.
	 */
	boolean isCanadianFR = false;
	
	/**
	 * Lane id of the first entry in the service's lane list, filled by queryTerminals(true)
	 * alongside the terminals lookup, which maps terminal id text to Integer lane id; getLaneId
	 * falls back to this lane for a terminal id missing from a non-empty lookup.
	 */
	int firstTerminalLane=0;
	
	/**
	 * Other methods rely on core, the logger and an empty lookup being set here. Credentials are
	 * chosen only after the country because isCanadian decides which test set is copied. The
	 * handler registers itself with core before the loading thread starts, and the method returns
	 * without waiting for the lane list.
	 */
	public void initialize(ServerCore core, Hashtable configuration)
	{
		this.core = core;
		triPOSLogger = TriPOSTransactionLogger.getInstance(""+core.getApVersion());
		terminals = new Hashtable();
		
		// TimeOut is given in seconds, so "30" becomes 30000. A value that is not a number sets 0,
		// which HttpURLConnection.setReadTimeout treats as no limit.
		String timeOutValue = (String)configuration.get("TimeOut");
		if ( timeOutValue != null && !timeOutValue.isEmpty() )
		{
			try
			{
				timeOut = Integer.parseInt(timeOutValue)*1000; 
				core.input("TriPOS Timeout set to "+ timeOut);
			}
			catch (NumberFormatException nfe) {
				timeOut = 0;
			}
		}
		
		// Any value other than true, ignoring case, reads as false, including yes or 1.
		String debugValue = (String)configuration.get("Debug");
		if ( debugValue != null && !debugValue.isEmpty() )
		{
			try
			{
				debug = Boolean.parseBoolean(debugValue);
			}
			catch (NumberFormatException nfe) {debug = false;}
		}
		
		String useTestingEnvValue = (String)configuration.get("UseTestingEnv");
		if ( useTestingEnvValue != null && !useTestingEnvValue.isEmpty() )
		{
			try
			{
				useTestingEnv = Boolean.parseBoolean(useTestingEnvValue);
			}
			catch (NumberFormatException nfe) {useTestingEnv = false;}
		}
		
		core.getSerialNumber().compareToIgnoreCase("0624640055393");
		
		// The capitalised key wins; the key with a lower-case first letter is read only when the
		// capitalised one is missing or empty.
		String includeServiceFeeInAmountValue = (String)configuration.get("IncludeServiceFeeInAmount");
		if ( includeServiceFeeInAmountValue != null && !includeServiceFeeInAmountValue.isEmpty() )
		{
			try
			{
				includeServiceFeeInAmount = Boolean.parseBoolean(includeServiceFeeInAmountValue);
			}
			catch (NumberFormatException nfe) {includeServiceFeeInAmount = false;}
		}
		else
		{
			includeServiceFeeInAmountValue = (String)configuration.get("includeServiceFeeInAmount");
			if ( includeServiceFeeInAmountValue != null && !includeServiceFeeInAmountValue.isEmpty() )
			{
				try
				{
					includeServiceFeeInAmount = Boolean.parseBoolean(includeServiceFeeInAmountValue);
				}
				catch (NumberFormatException nfe) {includeServiceFeeInAmount = false;}
			}
		}
		
		String sendSurchargeValue = (String)configuration.get("SendSurcharge");
		if ( sendSurchargeValue != null && !sendSurchargeValue.isEmpty() )
		{
			try
			{
				sendSurcharge = Boolean.parseBoolean(sendSurchargeValue);
			}
			catch (NumberFormatException nfe) {sendSurcharge = true;}
		}
		
		// The service addresses may be set, e.g. to a service on this machine; a set address
		// serves both the testing and the production environment.
		String transactionUrlValue = (String)configuration.get("TransactionUrl");
		if ( transactionUrlValue != null && !transactionUrlValue.isEmpty() )
		{
			testTransactionUrl = transactionUrlValue;
			productionTransactionUrl = transactionUrlValue;
		}
		String laneUrlValue = (String)configuration.get("LaneUrl");
		if ( laneUrlValue != null && !laneUrlValue.isEmpty() )
		{
			testLaneUrl = laneUrlValue;
			productionLaneUrl = laneUrlValue;
		}
		String expressReportingUrlValue = (String)configuration.get("ExpressReportingUrl");
		if ( expressReportingUrlValue != null && !expressReportingUrlValue.isEmpty() )
		{
			testExpressReportingUrl = expressReportingUrlValue;
			productionExpressReportingUrl = expressReportingUrlValue;
		}
		String expressTransactionUrlValue = (String)configuration.get("ExpressTransactionUrl");
		if ( expressTransactionUrlValue != null && !expressTransactionUrlValue.isEmpty() )
		{
			testExpressTransactionUrl = expressTransactionUrlValue;
			productionExpressTransactionUrl = expressTransactionUrlValue;
		}
		
		// CA and CF, compared ignoring case, both mark the store Canadian, and only CF adds
		// French; any other code leaves both flags false.
		String country = core.getCountry();
		if ( country.compareToIgnoreCase("CA") == 0 || country.compareToIgnoreCase("CF") == 0 )
		{
			isCanadian = true;
			if ( country.compareToIgnoreCase("CF") == 0 )
			{
				isCanadianFR = true;
			}
		}
		
		// Outside the test environment the live credentials stay empty here and are filled later
		// by getTriPOSCredentials from the cards setup, which queryTerminals calls before its
		// first request.
		if ( useTestingEnv )
		{
			if ( isCanadian )
			{
				tp_express_acceptor_id = ca_test_tp_express_acceptor_id;
				tp_express_account_id = ca_test_tp_express_account_id;
				tp_express_account_token = ca_test_tp_express_account_token;
			}
			else
			{
				tp_express_acceptor_id = test_tp_express_acceptor_id;
				tp_express_account_id = test_tp_express_account_id;
				tp_express_account_token = test_tp_express_account_token;
			}
		}
		
		// Registered before the lane list has loaded, so calls can arrive while terminals is still
		// empty; getLaneId then returns -1 and that value ends up in request paths and payloads.
		core.setTriPOSCardHandler(this);
		// The lane lookup loads on a separate thread because queryTerminals may wait on
		// core.isBlockLogin and then on the network.
		new LoadTerminalThread().start();
		core.input("Vantiv triPOS Handler Successfully Started");
	}
	
	/**
	 * Single logging sink used by every method: each line goes to standard output and the
	 * transaction log, and to the operator through core.input only while debug is on.
	 */
	public void output(String data)
	{
		System.out.println(data);
		triPOSLogger.log(data);
		if ( debug )
		{
			core.input(data);
		}
	}
	
	// Hides the express account token before data is written to the logs
	String maskCredentials(String data)
	{
		// An empty token is returned early because String.replace with an empty target would put
		// the mask between every character of data.
		if ( data == null || tp_express_account_token == null || tp_express_account_token.isEmpty() )
		{
			return data;
		}
		// Every occurrence is replaced, so the XML from processSaleToken is logged with ********
		// inside <AccountToken> while the request actually sent keeps the token.
		return data.replace(tp_express_account_token, "********");
	}
	
	/**
	 * Puts a backslash before each double quote, so a"b becomes a\"b. The escapes are doubled
	 * because a backslash is special both in the Java literal and in a replaceAll replacement
	 * string.
	 */
	public String fixQuotes(String data)
	{
		return data.replaceAll("\"", "\\\\\"");
	}
	
	/**
	 * Maps a brand name, ignoring case, to the numeric logo code written into the XML CardLogo
	 * element by processSaleToken. An unknown brand gets the same code as Visa, and type must not
	 * be null because compareToIgnoreCase is called on it.
	 */
	public String convertCardLogo(String type)
	{
		if ( type.compareToIgnoreCase("Visa") == 0 )
		{
			return "1";
		}
		else if ( type.compareToIgnoreCase("Mastercard") == 0 )
		{
			return "2";
		}
		else if ( type.compareToIgnoreCase("American Express") == 0 )
		{
			return "3";
		}
		else if ( type.compareToIgnoreCase("Discover") == 0 )
		{
			return "4";
		}
		
		return "1";
	}
	
	/**
	 * Maps a brand name from a reply to the short card-type code put in <CardType>. "American
	 * Express" and "Amex" give different codes, AMEX and AE. An empty name, which optString gives
	 * for a missing cardLogo, or any unknown name is reported to the operator and becomes VI.
	 */
	public String convertCardType(String type)
	{
		if ( type.compareToIgnoreCase("Mastercard") == 0 )
		{
			return "MC";
		}
		else if ( type.compareToIgnoreCase("Visa") == 0 )
		{
			return "VI";
		}
		else if ( type.compareToIgnoreCase("Discover") == 0 )
		{
			return "DI";
		}
		else if ( type.compareToIgnoreCase("American Express") == 0 )
		{
			return "AMEX";
		}
		else if ( type.compareToIgnoreCase("Amex") == 0 )
		{
			return "AE";
		}
		else if ( type.compareToIgnoreCase("Interac") == 0 )
		{
			return "Interac";
		}
		core.input("No Match for Card Type: "+type+" Defaulting to Visa (VI)");
		return "VI";
	}
	
	/**
	 * Maps the reply's _type to a display name for <TransactionType>. Token and plain sale replies
	 * both become Sale, and any type not listed, including the empty string optString gives for a
	 * missing _type, is passed through unchanged.
	 */
	public String convertTransactionType(String type)
	{
		if ( type.compareToIgnoreCase("tokenSaleResponse") == 0 )
		{
			return "Sale";
		}
		else if ( type.compareToIgnoreCase("saleResponse") == 0 )
		{
			return "Sale";
		}
		else if ( type.compareToIgnoreCase("authorizationResponse") == 0 )
		{
			return "Authorization";
		}
		else if ( type.compareToIgnoreCase("authorizationCompletionResponse") == 0 )
		{
			return "Sale Completion";
		}
		else if ( type.compareToIgnoreCase("voidResponse") == 0 )
		{
			return "Void";
		}
		else if ( type.compareToIgnoreCase("refundResponse") == 0 )
		{
			return "Refund";
		}
		else if ( type.compareToIgnoreCase("returnResponse") == 0 )
		{
			return "Return";
		}
		else if ( type.compareToIgnoreCase("reversalResponse") == 0 )
		{
			return "Void/Reversal";
		}
		
		return type;
	}
	
	/**
	 * Fills the three live credential fields from the cards setup only when at least one is empty,
	 * so test credentials set in initialize are kept. If any field is still missing afterwards the
	 * handler unregisters itself from core and returns false, and queryTerminals then gives up
	 * with an empty array.
	 */
	public boolean getTriPOSCredentials()
	{
		if ( tp_express_acceptor_id.isEmpty() || tp_express_account_id.isEmpty() || tp_express_account_token.isEmpty() )
		{
			String cardSetupData = core.getCardsSetup();
			CardsSetup cardSetup = null;
			
			// No cards setup text leaves cardSetup null, the fields stay empty and the check below
			// fails.
			if ( cardSetupData != null && !cardSetupData.isEmpty() )
			{
				cardSetup = new CardsSetup(cardSetupData);
			}
			
			if ( cardSetup !=  null )
			{
				tp_express_acceptor_id = cardSetup.triPosAcceptor;
				tp_express_account_id = cardSetup.merchantId;
				tp_express_account_token = cardSetup.triPosToken;
			}
		}
		
		// The null checks cover fields copied from a cards setup that does not carry them.
		if ( tp_express_account_id == null || tp_express_account_id.isEmpty()
				|| tp_express_acceptor_id == null || tp_express_acceptor_id.isEmpty() || tp_express_account_token == null || tp_express_account_token.isEmpty() )
		{
			core.input(core.getLiteral("Invalid TriPOS Setup Information - Unable to start TriPOS Card Handler"));
			core.setTriPOSCardHandler(null);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Lists the lanes the service knows. It polls once a second while core reports login as
	 * blocked, checks credentials, sends a GET to /lanes (a null payload makes sendQuery use GET)
	 * and parses the array. With setLookup true each lane is added to terminals as terminalId to
	 * laneId; a lane without terminalId is stored under "Terminal " plus its id, so lane 5 becomes
	 * "Terminal 5". Returns null for an empty reply and an empty array when credentials are
	 * missing.
	 */
	public JSONArray queryTerminals(boolean setLookup)
	{
		// An interrupt is printed and the wait goes on, so the loop ends only when core stops
		// blocking login.
		while (core.isBlockLogin()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ( !getTriPOSCredentials() )
		{
			return new JSONArray();
		}
		
		String response = "";
		
		try
		{
			String path = "/lanes";
			output("triPOS Request Data: " + path);
			response = sendQuery(true,false,path, null);
			output("triPOS Response Data: " + response);	
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Registering triPOS Terminal");
		}
		
		JSONArray lanes = null;
		
		if ( response != null && !response.isEmpty() )
		{
		    try
		    {
		    	lanes = new JSONArray(response);
		    	
		    	// Entries are added to the existing lookup, never cleared first. A terminal id
		    	// that appears on two lanes keeps the later lane, since put overwrites.
		    	if ( setLookup )
		    	{
		    		int laneCount = lanes.length();
			    	for ( int i = 0; i<laneCount; i++)
			    	{
			    		JSONObject lane = lanes.getJSONObject(i);
			    		int laneId = lane.getInt("laneId");
			    		String terminalId = lane.optString("terminalId", "Terminal " + laneId);
		    			
		    			terminals.put(terminalId, laneId);
		    			// The first lane in the service's order, not the lowest id, becomes the
		    			// fallback lane.
		    			if ( i == 0 )
		    			{
		    				firstTerminalLane = laneId;
		    			}
			    	}
		    	}
		    }
			catch (Exception ex)
			{
				// A failure part-way through leaves the lanes read so far in the lookup; if the
				// array itself could not be parsed, lanes stays null and null is returned.
				core.raiseException(ex);
			}
		}
		
		return lanes;
	}
	
	/**
	 * Resolves a terminal id to its lane. An empty or never-loaded lookup gives -1. In a non-empty
	 * lookup an unknown id makes get return null, and unboxing null throws, so the catch returns
	 * firstTerminalLane: with {T1=3, T2=7} and first lane 3, T9 gives 3. A null terminalId also
	 * throws, from Hashtable.get, and takes the same fallback.
	 */
	public int getLaneId(String terminalId)
	{
		if ( terminals != null && terminals.size() > 0 )
		{
			try
			{
				int laneId = (Integer)terminals.get(terminalId);
				return laneId;
			}
			catch (Exception ex)
			{
				// Unknown terminal falls back to the first lane
				return firstTerminalLane;
			}
		}
		
		return -1;
	}
	
	/**
	 * Asks the lane address for the connection status of the terminal's lane with a GET. A reply
	 * without status still gives <Result>Success</Result>, with Failed inside <Status>; only an
	 * empty reply gives <Result>Failed</Result>.
	 */
	public String queryTerminalStatus(String TerminalId)
	{
		String returnString = "";
		String response = "";
		String path = "/lanes/" + getLaneId(TerminalId) + "/connectionstatus";
		
		try
		{
			output("triPOS Request Data: " + path);
			response = sendQuery(true, false, path, null); 
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Registering triPOS Terminal");
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				// status defaults to Failed and timeStamp to an empty string when the reply lacks
				// them.
				String status = jsonResponse.optString("status", "Failed");
				String statusTime = jsonResponse.optString("timeStamp");
				
				returnString = "<Result>Success</Result>";
				returnString = "<Result>Success</Result><Status>"+status+"</Status>";
				returnString += "<LastStatusTime>"+statusTime+"</LastStatusTime>";
				
			}
			catch (Exception ex)
			{
				// On a reply that is not JSON, returnString stays empty and that empty string is
				// returned.
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Registers a new lane for a terminal, sending topazId as the activation code and customerCode
	 * as the terminal id. The lane list is read with setLookup false so the lookup is not touched
	 * before the new lane is known. The new lane id is one more than the largest existing id:
	 * lanes 1, 2 and 5 give 6, and no lanes give 1.
	 */
	public String pairTerminal(String topazId, String customerCode, String description)
	{
		String returnString = "";
		// queryTerminals may return null or an empty array; both leave largestLaneId at 0, so the
		// new lane becomes 1.
		JSONArray lanes = queryTerminals(false);
		String response = "";
		int largestLaneId = 0;
		
		if ( lanes != null )
		{
			try
			{
				for ( int i = 0; i<lanes.length(); i++ )
				{
					JSONObject lane = lanes.getJSONObject(i);
					if ( lane != null )
					{
						int laneId = lane.getInt("laneId");
						if ( laneId > largestLaneId )
						{
							largestLaneId = laneId;
						}
					}
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		
		try
		{
			// The new lane gets the next free lane id
			largestLaneId++;
			JSONObject data = new JSONObject();
			data.put("activationCode", topazId);
			// These lane settings are fixed at pairing: contactless chip on, contactless stripe
			// off, quick chip off with a data lifetime of 30.
			data.put("contactlessEmvEnabled", true);
			data.put("contactlessMsdEnabled", false);
			data.put("description", description);
			data.put("laneId", largestLaneId);
			// Canadian stores name the Canadian processor and a display language; other stores
			// name the default processor and send no language.
			if ( isCanadian )
			{
				data.put("processor", "VantivCanada");
				if ( isCanadianFR )
				{
					data.put("language", "French");
				}
				else
				{
					data.put("language", "English");
				}
			}
			else
			{
				data.put("processor", "Vantiv");
			}
			
			data.put("quickChipDataLifetime", 30);
			data.put("quickChipEnabled", false);
			data.put("terminalId", customerCode);
			
			String path = "/lanes";
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			// The payload goes to the lane address as a POST. sendQuery would switch to PATCH if
			// the text contained the word configuration anywhere, including inside the description
			// value.
			response = sendQuery(true, false, path, data.toString());
			output("triPOS Response Data: " + response);	
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Registering triPOS Terminal");
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				
				int laneId = jsonResponse.optInt("laneId");
				String terminalId = jsonResponse.optString("terminalId");
				String terminalDescription = jsonResponse.optString("description");
				String serialNumber = jsonResponse.optString("serialNumber");
				String result = "";

				// Success is judged only by terminalId being present in the reply; laneId defaults
				// to 0 when the reply lacks it.
				if ( terminalId.isEmpty() )
				{
					result = "Failed";
				}
				else
				{
					result = "Success";
				}
				
				if ( result.contains("Success") )
				{
					returnString = "<Result>"+result+"</Result>";
					returnString += "<LaneId>"+laneId+"</LaneId>";
					returnString += "<TerminalId>"+terminalId+"</TerminalId>";
					returnString += "<TerminalDescription>"+terminalDescription+"</TerminalDescription>";
					returnString += "<TerminalSerialNumber>"+serialNumber+"</TerminalSerialNumber>";
					
					// The lookup gains the pair at once, so getLaneId resolves the new terminal
					// without reloading the lane list; firstTerminalLane is not changed.
					terminals.put(terminalId, laneId);
				}
				else
				{
					returnString = "<Result>"+result+"</Result>";
				}
				
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Deletes the lane mapped to terminalId. The lookup entry is left as is.
	 */
	public String unpairTerminal(String terminalId)
	{
		String returnString = "";
		// With an unknown terminal id this path holds firstTerminalLane, or -1 when the lookup is
		// empty, as getLaneId returns them.
		String path = "/lanes/" + getLaneId(terminalId);
		String response = "";
		String result = "";
		
		try
		{
			output("triPOS Request Data: " + path);
			// The <DELETELANE> marker makes sendQuery issue a DELETE request
			response = sendQuery(true,false,path, "<DELETELANE>"); 
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Registering triPOS Terminal");
		}

		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				// optBoolean gives false when laneDeleted is missing, so any reply without it
				// counts as Failed.
				boolean laneDeleted = jsonResponse.optBoolean("laneDeleted");
				
				if ( laneDeleted )
				{
					result = "Success";
				}
				else
				{
					result = "Failed";
				}
			}
			catch (Exception ex)
			{
				// If the reply is not JSON, result stays empty and the method returns
				// <Result></Result>.
				core.raiseException(ex);
			}
			returnString = "<Result>"+result+"</Result>";	
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Turns off the surcharge confirmation and surcharge amount screens on the terminal's lane
	 * and, when core.getRemoveFoodService is true, turns on both EBT benefit types. The body goes
	 * through sendPatch, which uses PATCH for any non-null payload.
	 */
	public String modifyTerminal(String terminalId)
	{
		String path = "/lanes/" + getLaneId(terminalId) + "/configuration";
		String response = "";
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("isConfirmCreditSurchargeScreenDisplayed", false);
			data.put("isSurchargeAmountToBeDisplayed", false);
			if ( core.getRemoveFoodService() )
			{
				data.put("isEbtFoodStampSupported", true);
				data.put("isEbtCashBenefitSupported", true);
			}
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendPatch(true, path, data.toString());
			output("triPOS Response Data: " + response);	
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Updating triPOS Terminal");
		}
		
		// sendPatch answers an empty string when the PATCH failed or got no reply.
		String returnString = response.isEmpty() ? "<Result>Failed</Result>" : "<Result>Success</Result>";
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Sends an empty PATCH, then sets the lane's user input timeout. The reply is Failed when the
	 * timeout PATCH got no reply.
	 */
	public String modifyTerminalTimeOut(String terminalId)
	{
		String path = "/lanes/" + getLaneId(terminalId) + "/configuration";
		String response = "";
		try
		{
			output("triPOS Request Data: " + path);
			// An empty string rather than null keeps sendPatch on its PATCH path with an empty
			// body; null would turn the request into a GET.
			response = sendPatch(true, path, "");
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Updating triPOS Terminal");
		}
		
		try
		{
			JSONObject data = new JSONObject();
			// Only this second PATCH decides the result, because its reply overwrites the first
			// one's response.
			data.put("userInputTimeout", 60000);
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendPatch(true, path, data.toString());
			output("triPOS Response Data: " + response);	
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Updating triPOS Terminal");
		}
		
		String returnString = response.isEmpty() ? "<Result>Failed</Result>" : "<Result>Success</Result>";
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Looks up an earlier transaction by id through the reporting address, sending the lane id
	 * under the TerminalId key. The reply is flattened much like a sale reply, but ApprovedAmount
	 * comes from totalAmount and no _hasErrors handling or response-code checks are applied, so
	 * <Result> is the raw statusCode, or Failed when it is absent.
	 */
	public String queryTransaction(String TransactionId, String terminalId)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("TerminalId", laneId);
			data.put("TransactionId", TransactionId);
			
			output("triPOS Request Data: /TransactionQuery Payload:" + data.toString(4));
			// The second flag selects the reporting address, and the payload is non-null, so this
			// goes out as a POST with the configured read timeout.
			response = sendQuery(false, true, "/TransactionQuery", data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Query Transaction Command to triPOS Terminal");
			// sendQuery catches its own exceptions, so this fallback follows only a failure while
			// building the payload. The XML text it stores is not JSON, so the parse below throws,
			// raiseException runs and an empty string is returned.
			response = "<Result>ERROR</Result>" +
						"<ErrorMessage>Error Sending Query Transaction to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				// Masking asterisks become X, so ************1234 becomes XXXXXXXXXXXX1234.
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					// Escaped slashes in the raw processor text are unescaped, so a\/b becomes
					// a/b, before the text is embedded in <ResponseData>.
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					// Both messages are kept only when they differ ignoring case: Approved and
					// APPROVED give Approved, while Declined and Insufficient Funds give Declined
					// - Insufficient Funds.
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				// ResponseData is added only when the reply had a _processor object.
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Runs a sale on the terminal lane for terminalId and returns an XML-like result string. A
	 * stored token bypasses the terminal and is charged through processSaleToken.
	 */
	public String processSale(double orderTotal, double serviceFeeAmount, boolean prompForTip, boolean confirmAmount, String description, String transactionNumber, String terminalId, boolean foodService, Vector tipOptions, String tokenNumber, String cardLogo, String networkTransactionId)
	{
		boolean useInitialToken = false;
		
		// Stored tokens go straight to Express; INITIAL and OBTAIN_TOKEN requests use the terminal
		if ( tokenNumber != null && !tokenNumber.isEmpty() && !tokenNumber.contains("**OBTAIN_TOKEN**") )
		{
			// A token containing INITIAL stays on the terminal path and only sets useInitialToken,
			// which adds the submission and recurring-payment fields further down.
			if ( tokenNumber.contains("INITIAL") )
			{
				useInitialToken = true;
			}
			else
			{
				// The stored-token sale gets empty expiry arguments and never sees confirmAmount;
				// its reply layout is the one processSaleToken builds, not the one built below.
				return processSaleToken(orderTotal, serviceFeeAmount, prompForTip, description, transactionNumber, terminalId, foodService, tipOptions, tokenNumber, cardLogo, "", "", networkTransactionId);
			}
		}
		
		if ( tokenNumber != null )
		{
			// Trimming happens after the routing above, so surrounding spaces do not change the
			// path taken; a token of only spaces is not empty there and has already been sent to
			// processSaleToken.
			tokenNumber = tokenNumber.trim();
		}
		
		// obtainToken asks the terminal sale to return a token as well; the reply's tokenId is
		// then read below because tokenNumber is non-empty.
		boolean obtainToken = tokenNumber != null && tokenNumber.contains("**OBTAIN_TOKEN**");
		
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		boolean ebtCash = false;
		boolean ebtCard = false;
		
		// The sale description decides EBT handling; when both markers appear, EBTCash wins
		// because it is tested first.
		if ( description != null )
		{
			if ( description.contains("EBTCash") )
			{
				ebtCash = true;
			}
			else if ( description.contains("EBTCard") )
			{
				ebtCard = true;
			}
		}
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			data.put("displayTransactionAmount", true);
			if ( obtainToken )
			{
				data.put("getToken", "OmniToken");
			}
			
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			
			JSONObject configuration = new JSONObject();
			
			// EBT sales send no allowDebit at all. Other sales allow debit only when there is no
			// service fee, so a fee of 2.50 sends allowDebit false.
			if ( !ebtCard && !ebtCash )
			{
				if ( serviceFeeAmount > 0 )
				{
					configuration.put("allowDebit", false);
				}
				else
				{
					configuration.put("allowDebit", true);
				}
			}
			
			// foodService picks the market code sent with the sale; the same choice is made in
			// every payment operation.
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			// confirmAmount asks the customer to confirm the original amount on the device.
			configuration.put("confirmOriginalAmount", confirmAmount);
			configuration.put("promptForSignature", "Never");
			
			// Tip choices are offered as percentages with an other option. A non-empty tipOptions
			// vector is joined with ", ", so 15, 18 and 20 become "15, 18, 20", while a null or
			// empty vector uses "10, 15, 20". Each element is cast to String, so any other element
			// type throws and the sale falls into the catch below.
			if ( prompForTip )
			{
				String tipAmounts = "";
				if ( tipOptions != null )
				{
					if ( tipOptions.size() > 0 )
					{
						int i = 0;
						int tipCount = tipOptions.size();
						while ( i < tipCount )
						{
							tipAmounts += (String)tipOptions.get(i);
							if ( i < tipCount-1)
							{
								tipAmounts += ", ";
							}
							i++;
						}
						
						JSONObject tipPrompt = new JSONObject();
						tipPrompt.put("otherOption", "other");
						tipPrompt.put("tipSelections", tipAmounts);
						tipPrompt.put("type", "percentage");
						configuration.put("tipOptions", tipPrompt);
					}
					else
					{
						JSONObject tipPrompt = new JSONObject();
						tipPrompt.put("otherOption", "other");
						tipPrompt.put("tipSelections", "10, 15, 20");
						tipPrompt.put("type", "percentage");
						configuration.put("tipOptions", tipPrompt);
					}
				}
				else
				{
					JSONObject tipPrompt = new JSONObject();
					tipPrompt.put("otherOption", "other");
					tipPrompt.put("tipSelections", "10, 15, 20");
					tipPrompt.put("type", "percentage");
					configuration.put("tipOptions", tipPrompt);
				}
			}
			
			// Only the test environment turns duplicate checking off; production leaves the
			// service's own setting.
			if ( useTestingEnv )
			{
				configuration.put("checkForDuplicateTransactions", false);
			}
			
			data.put("configuration", configuration);
			
			// A food-stamp sale also sends the whole order total as foodStampAmount; a
			// cash-benefit sale sends only the EBT type.
			if ( ebtCash )
			{
				data.put("ebtType", "CashBenefit");
			}
			else if ( ebtCard )
			{
				data.put("ebtType", "FoodStamp");
				data.put("foodStampAmount", orderTotal);
			}
			
			// With a fee, the amount sent is the total minus the fee unless
			// includeServiceFeeInAmount is set, and the fee goes separately as
			// creditSurchargeAmount when sendSurcharge is on. A total of 103.00 with a fee of 3.00
			// sends 100.0 and 3.0, or 103.0 and 3.0 when the fee is included.
			if ( serviceFeeAmount > 0 )
			{
				double transactionAmount = orderTotal;
				if ( !includeServiceFeeInAmount )
				{
					transactionAmount -= serviceFeeAmount;
				}
				
				// Rounding works in whole cents, so a difference such as 9.6500000000001 is sent
				// as 9.65; without it the subtraction could send extra decimal digits.
				transactionAmount = (double) Math.round(transactionAmount * 100) / 100;
				
				data.put("transactionAmount", transactionAmount);
				if ( sendSurcharge )
				{
					data.put("creditSurchargeAmount", serviceFeeAmount);
				}
			}
			else
			{
				data.put("transactionAmount", orderTotal);
			}
			// The transaction number serves as both reference and ticket number.
			data.put("referenceNumber", transactionNumber);
			data.put("ticketNumber", transactionNumber);
			// Partial approvals are accepted; the reply's approvedAmount, not the total sent, is
			// what the result reports as ApprovedAmount.
			data.put("partialApprovedFlag", true);
			
			// Every terminal sale posts to /sale; INITIAL and OBTAIN_TOKEN requests add
			// submissionType 1 and recurringPaymentType 3 to the same path.
			String path = "/sale";
			if ( tokenNumber != null && !tokenNumber.isEmpty() && !obtainToken )
			{
				if ( useInitialToken )
				{
					data.put("submissionType", "1");
					data.put("recurringPaymentType", "3");
				}
				else
				{
					path += "/token";
					data.put("tokenId", tokenNumber);
					data.put("tokenProvider", "OmniToken");
					data.put("cardLogo", cardLogo);
					data.put("submissionType", "2");
					data.put("recurringPaymentType", "3");
					if ( networkTransactionId != null && !networkTransactionId.isEmpty() )
					{
						data.put("networkTransactionID", networkTransactionId);
					}
				}
			}
			else if ( obtainToken )
			{
				data.put("submissionType", "1");
				data.put("recurringPaymentType", "3");
			}
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			// Neither the lane nor the reporting flag is set, so the sale goes to the general
			// transaction address as a POST with the configured read timeout.
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			// As in queryTransaction, this text is not JSON, so the parse below throws and an
			// empty string is returned.
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				// A reply without statusCode reports Failed.
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				String cryptogram = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
						cryptogram = emvDetails.optString("cryptogram");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("approvedAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				
				String tokenProvider = jsonResponse.optString("tokenProvider");
				String tokenId = "";
				// tokenId is reported only when the request involved a token; a plain sale leaves
				// <TokenId> empty even if the reply carries one.
				if ( tokenNumber != null && !tokenNumber.isEmpty() )
				{
					tokenId = jsonResponse.optString("tokenId");
				}
				String expirationMonth = jsonResponse.optString("expirationMonth");
				String expirationYear = jsonResponse.optString("expirationYear");
				
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				// optString never returns null, so only the comparison matters. An Ebt payment
				// type gets its ebtType appended, so Ebt with FoodStamp gives EbtFoodStamp.
				if ( paymentType != null )
				{
					if ( paymentType.compareToIgnoreCase("Ebt") == 0 )
					{
						paymentType = paymentType + jsonResponse.optString("ebtType");
					}
				}
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				String networkTxnId = jsonResponse.optString("networkTransactionId");
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				returnString = "";
				
				String quickChipMessage = jsonResponse.optString("quickChipMessage", "");
				boolean isDebit = false;
				String ebtBalance = "";
				// The pattern always shows two decimals and a minus sign for negatives: 12.5
				// becomes 12.50 and -3 becomes -3.00.
				DecimalFormat df = new DecimalFormat("####0.00;-####0.00");
				if ( ebtCash || ebtCard )
				{
					double balanceAmount = jsonResponse.optDouble("balanceAmount", 0.0);
					// A zero or missing balance leaves the EBT balance element empty.
					if ( balanceAmount != 0.0 )
					{
						ebtBalance += df.format(balanceAmount);
					}
				}
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
					
					int expressResponseCode = processor.optInt("expressResponseCode");
					
					// The listed express response codes, or a status containing HostError, force
					// Failed and append the code on a new line, so code 1002 adds a line reading
					// Code 1002 to the message.
					if ( expressResponseCode == 1001 || expressResponseCode == 1002 || expressResponseCode == 1003 || statusCode.contains("HostError") )
					{
						errorMessage += "\nCode " + expressResponseCode;
						statusCode = "Failed";
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
				
				// When _hasErrors is set but quickChipMessage is non-empty, nothing here changes
				// and the status and processor message stay as they were. Otherwise the first
				// entry of _errors supplies the message: a PinPadException gets a fixed reboot
				// hint, otherwise its developerMessage or a generic text is used, and the status
				// becomes Failed.
				if ( hasErrors )
				{
					String emvError = quickChipMessage;
					if ( emvError.isEmpty() )
					{
						JSONArray errors = jsonResponse.optJSONArray("_errors");
						if ( errors != null )
						{
							// Only the first error is read; an empty _errors array makes
							// getJSONObject(0) throw, and the outer catch then leaves returnString
							// empty.
							JSONObject error = errors.getJSONObject(0);
							String errorType = error.optString("exceptionTypeShortName", "");
							String detail = error.optString("developerMessage", "");
							
							if ( errorType.contains("PinPadException") )
							{
								errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
							}
							else
							{
								if ( !detail.isEmpty() )
								{
									errorMessage = detail;
								}
								else
								{
									errorMessage = "Transaction Failed due to unknown error";
								}
							}
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
						statusCode = "Failed";
					}
				}
				
				// DebitCard comes from the card's BIN attributes and is false when the reply has
				// none.
				JSONObject binAttributes = jsonResponse.optJSONObject("binAttributes");
				if ( binAttributes != null )
				{
					isDebit = binAttributes.optBoolean("DebitCard");
				}
				
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				// OriginalAmount echoes the orderTotal argument as Java prints a double, such as
				// 103.0, while ApprovedAmount is the service's own text.
				returnString += "<OriginalAmount>"+orderTotal+"</OriginalAmount>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<ServiceFeeAmount>"+serviceFeeAmount+"</ServiceFeeAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<ExpiryMonth>"+expirationMonth+"</ExpiryMonth>";
				returnString += "<ExpiryYear>"+expirationYear+"</ExpiryYear>";
				returnString += "<TokenProvider>"+tokenProvider+"</TokenProvider>";
				returnString += "<TokenId>"+tokenId+"</TokenId>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<DebitCard>"+isDebit+"</DebitCard>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				returnString += "<TerminalId>"+terminalId+"</TerminalId>";
				returnString += "<TransactionId>"+refNumber+"</TransactionId>";
				returnString += "<Cryptogram>"+cryptogram+"</Cryptogram>";
				returnString += "<NetworkTransactionId>"+networkTxnId+"</NetworkTransactionId>";
				// The EBT balance element is added only for EBT sales, and may be empty.
				if ( ebtCash || ebtCard )
				{
					returnString += "<EbtBalanceMessage>"+ebtBalance+"</EbtBalanceMessage>";
				}
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Charges a stored card token directly through the XML transaction address, without the
	 * terminal. Credentials, application identity, constant terminal codes, the amount and the
	 * token are written into one CreditCardSale document. Reply elements are read with
	 * Utility.getElement and flattened into a result close to processSale's, with the whole XML
	 * reply in ResponseData.
	 */
	public String processSaleToken(double orderTotal, double serviceFeeAmount, boolean prompForTip, String description, String transactionNumber, String terminalId, boolean foodService, Vector tipOptions, String tokenNumber, String cardLogo, String expiryMonth, String expiryYear, String networkTransactionId)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			String xmlRequest = "<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">";
			xmlRequest += "<Credentials>";
			xmlRequest += "<AccountID>"+tp_express_account_id+"</AccountID>";
			xmlRequest += "<AccountToken>"+tp_express_account_token+"</AccountToken>";
			xmlRequest += "<AcceptorID>"+tp_express_acceptor_id+"</AcceptorID>";
			xmlRequest += "</Credentials>";
			xmlRequest += "<Application>";
			// Canadian stores send the Canadian application id in the body, matching the header
			// sendQuery adds to the same request.
			if ( isCanadian )
			{
				xmlRequest += "<ApplicationID>"+ca_tp_application_id+"</ApplicationID>";
			}
			else
			{
				xmlRequest += "<ApplicationID>"+tp_application_id+"</ApplicationID>";
			}
			xmlRequest += "<ApplicationName>"+tp_application_name+"</ApplicationName>";
			xmlRequest += "<ApplicationVersion>"+core.getVersion()+"</ApplicationVersion>";
			xmlRequest += "</Application>";
			xmlRequest += "<Terminal>";
			xmlRequest += "<TerminalID>"+terminalId+"</TerminalID>";
			xmlRequest += "<LaneNumber>"+laneId+"</LaneNumber>";
			// The terminal codes are constants and do not depend on the arguments or the terminal.
			xmlRequest += "<CardPresentCode>3</CardPresentCode>";
			xmlRequest += "<CardholderPresentCode>3</CardholderPresentCode>";
			xmlRequest += "<CardInputCode>4</CardInputCode>";
			xmlRequest += "<TerminalType>3</TerminalType>";
			xmlRequest += "<TerminalCapabilityCode>5</TerminalCapabilityCode>";
			xmlRequest += "<TerminalEnvironmentCode>2</TerminalEnvironmentCode>";
			xmlRequest += "<CVVPresenceCode>0</CVVPresenceCode>";
			xmlRequest += "<MotoECICode>2</MotoECICode>";
			xmlRequest += "</Terminal>";
			xmlRequest += "<Card>";
			// The brand name becomes the numeric logo code through convertCardLogo; an
			// unrecognised brand is sent with Visa's code.
			xmlRequest += "<CardLogo>"+convertCardLogo(cardLogo)+"</CardLogo>";
			xmlRequest += "</Card>";
			xmlRequest += "<Transaction>";
			xmlRequest += "<MarketCode>2</MarketCode>";
			// Only the test environment disables duplicate checking.
			if ( useTestingEnv )
			{
				xmlRequest += "<DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>";
			}
			// The amount always carries two decimals: 103 becomes 103.00 and 7.5 becomes 7.50.
			xmlRequest += "<TransactionAmount>"+new DecimalFormat("####0.00;-####0.00").format(orderTotal)+"</TransactionAmount>";
			xmlRequest += "<ReferenceNumber>"+transactionNumber+"</ReferenceNumber>";
			xmlRequest += "<TicketNumber>"+transactionNumber+"</TicketNumber>";
			xmlRequest += "<PartialApprovedFlag>1</PartialApprovedFlag>";
			// A network transaction id switches the submission type to 2 and is sent along;
			// without one the sale goes as submission type 1.
			if ( networkTransactionId != null && !networkTransactionId.isEmpty() )
			{
				xmlRequest += "<SubmissionType>2</SubmissionType>";
				xmlRequest += "<PaymentType>3</PaymentType>";
				xmlRequest += "<NetworkTransactionID>"+networkTransactionId+"</NetworkTransactionID>";
			}
			else
			{
				xmlRequest += "<SubmissionType>1</SubmissionType>";
				xmlRequest += "<PaymentType>3</PaymentType>";
			}
			xmlRequest += "</Transaction>";
			
			// Calls from processSale always carry a non-empty token, so this block is written for
			// them.
			if ( tokenNumber != null && !tokenNumber.isEmpty() )
			{
				xmlRequest += "<Token>";
				xmlRequest += "<TokenID>"+tokenNumber+"</TokenID>";
				xmlRequest += "<TokenProvider>2</TokenProvider>";
				xmlRequest += "</Token>";
			}
			
			xmlRequest += "</CreditCardSale>";
			
			// The logged copy has the account token masked; the request actually sent keeps it.
			output("Express Request Data: "+"" + " Payload:" + maskCredentials(xmlRequest));
			// The third flag with an empty path sends a POST of text/xml to the XML transaction
			// address itself, with the configured read timeout.
			response = sendQuery(false, false, true, "", xmlRequest);
			output("Express Response Data: "+response);	
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				// The reply's ExpressResponseMessage text is used as <Result>, so the caller sees
				// the service's message text rather than a statusCode.
				String statusCode = Utility.getElement("ExpressResponseMessage", response);
				String applicationId = "";
				
				// ApplicationId in the result is this program's own id, not a value read from the
				// reply.
				if ( isCanadian )
				{
					applicationId += ca_tp_application_id;
				}
				else
				{
					applicationId += tp_application_id;
				}
				
				String authCode = Utility.getElement("ApprovalNumber", response);
				String originalAmount = Utility.getElement("TotalAmount", response);
				String approvedAmount = Utility.getElement("ApprovedAmount", response);
				String gratuityAmount = Utility.getElement("TipAmount", response);
				String cardType = convertCardType(Utility.getElement("CardLogo", response));
				// Masked numbers are normalised, so xxxx-xxxx-xxxx-1234 becomes XXXXXXXXXXXX1234.
				String account = Utility.getElement("CardNumberMasked", response);
				account = account.replace("x", "X");
				account = account.replace("-", "");
				String refNumber = Utility.getElement("TransactionID", response);
				// A token sale is always reported as Sale.
				String transType = convertTransactionType("tokenSaleResponse");
				String hostResponseCode = Utility.getElement("HostResponseCode", response);
				String expressResponseMessage = Utility.getElement("ExpressResponseMessage", response);
				String networkTxnId = Utility.getElement("NetworkTransactionID", response);
				
				String errorMessage = "" + expressResponseMessage;
				int expressResponseCode = Utility.getIntElement("ExpressResponseCode", response);
				
				// Unlike processSale, code 1001 is not in this list, so only 1002, 1003 or a
				// HostError message force Failed.
				if ( expressResponseCode == 1002 || expressResponseCode == 1003 || statusCode.contains("HostError") )
				{
					errorMessage += "\nCode " + expressResponseCode;
					statusCode = "Failed";
				}
				
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<OriginalAmount>"+originalAmount+"</OriginalAmount>";
				returnString += "<ApprovedAmount>"+approvedAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<ApplicationId>"+applicationId+"</ApplicationId>";
				returnString += "<ApplicationName></ApplicationName>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				returnString += "<TerminalId>"+terminalId+"</TerminalId>";
				returnString += "<TransactionId>"+refNumber+"</TransactionId>";
				returnString += "<NetworkTransactionId>"+networkTxnId+"</NetworkTransactionId>";
				if ( response != null )
				{
					// The whole XML reply is returned inside ResponseData.
					returnString += "<ResponseData>"+response+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Cancels an earlier sale. refNumber becomes processReversal's transactionNumber, which forms
	 * its path, and transactionNumber becomes its referenceNumber; a void to /void/{refNumber}
	 * follows only when the reversal does not come back approved. Whichever reply came last,
	 * reversal or void, is flattened into the result.
	 */
	public String processVoid(String transactionNumber, String refNumber, String terminalId, boolean foodService, boolean isDebit, String cardDescription, double originalAmount)
	{
		int laneId = getLaneId(terminalId);
		
		String path = "/void/" + refNumber;
		
		// A full reversal is tried first; a void is only sent if it is not approved
		String response = processReversal(originalAmount, refNumber, terminalId,"Full", cardDescription, isDebit, transactionNumber, foodService);
		
		String returnString = "";
		
		String statusCode = "";
		
		// A reversal reply that is empty or not JSON leaves statusCode empty, which also sends the
		// void.
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				statusCode = jsonResponse.optString("statusCode", "Failed");
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		
		// The comparison ignores case, so APPROVED also skips the void.
		if ( statusCode.compareToIgnoreCase("Approved") != 0 )
		{
			try
			{
				JSONObject data = new JSONObject();
				data.put("laneId", laneId);
				data.put("referenceNumber", transactionNumber);
				data.put("ticketNumber", transactionNumber);
				
				JSONObject configuration = new JSONObject();
				
				if ( foodService )
				{
					configuration.put("marketCode", "FoodRestaurant");
				}
				else
				{
					configuration.put("marketCode", "Retail");
				}
				data.put("configuration", configuration);
				
				output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
				response = sendQuery(false, false, path, data.toString());
				output("triPOS Response Data: " + response);
			}
			catch (Exception e)
			{
				output(e.toString());
				output("Error Sending Sale Command to triPOS Terminal");
				response = "<Result>ERROR</Result>" +
						"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
			}
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				// statusCode is read again from the final reply, replacing the reversal's value
				// when a void was sent.
				JSONObject jsonResponse = new JSONObject(response);
				statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String totalAmount = jsonResponse.optString("totalAmount");
				String approvedAmount = jsonResponse.optString("approvedAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String transactionId = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Unlike processSale, any error forces Failed here, regardless of a quick chip
				// message, and only the PIN pad case gets its own text.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+transactionId+"</RefID>";
				returnString += "<OriginalAmount>"+totalAmount+"</OriginalAmount>";
				returnString += "<ApprovedAmount>"+approvedAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Void Reply: "+ returnString);
		
		return returnString;
	}
	
	/**
	 * Voids an authorization in one step with a POST to /void/{refNumber}, with no reversal
	 * attempted first. The reply is flattened and errors are handled the same way as in
	 * processVoid.
	 */
	public String processAuthVoid(String transactionNumber, String refNumber, String terminalId, boolean foodService, boolean isDebit, double originalAmount)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		// refNumber forms the path, while transactionNumber fills the reference and ticket numbers
		// in the body.
		String path = "/void/" + refNumber;
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			data.put("referenceNumber", transactionNumber);
			data.put("ticketNumber", transactionNumber);
			
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			data.put("configuration", configuration);
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String totalAmount = jsonResponse.optString("totalAmount");
				String approvedAmount = jsonResponse.optString("approvedAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String transactionId = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Any reported error forces Failed; a PinPadException gets the reboot hint and
				// every other error the generic text.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+transactionId+"</RefID>";
				returnString += "<OriginalAmount>"+totalAmount+"</OriginalAmount>";
				returnString += "<ApprovedAmount>"+approvedAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Auth Void Reply: "+ returnString);	
		
		return returnString;
	}
	
	/**
	 * Refunds an amount on the terminal without referring to an earlier transaction. A negative
	 * total is sent as positive, so -25.0 goes out as 25.0, and the reply's totalAmount is
	 * reported as a negative ApprovedAmount, so 25.00 comes back as -25.0.
	 */
	public String processRefund(double orderTotal, String transactionNumber, String terminalId, boolean foodService)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			double transactionAmount = orderTotal;
			// Only the sign is changed; the amount is not rounded here.
			if ( orderTotal < 0 )
			{
				transactionAmount = orderTotal * -1;
			}
			data.put("displayTransactionAmount", true);
			data.put("transactionAmount", transactionAmount);
			data.put("referenceNumber", transactionNumber);
			data.put("ticketNumber", transactionNumber);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			configuration.put("promptForSignature", "Never");
			data.put("configuration", configuration);
			
			output("triPOS Request Data: /refund Payload:" + data.toString(4));
			response = sendQuery(false, false, "/refund", data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				
				// Refunds are reported as negative amounts
				double approvedAmount = 0.0;
				try
				{
					double parsedAmount = Double.parseDouble(originalAmount);
					// A zero or already negative amount is kept as is, and a missing or unparsable
					// totalAmount leaves approvedAmount at 0.0.
					if ( parsedAmount > 0 )
					{
						parsedAmount *= -1;
					}
					approvedAmount = parsedAmount;
				}
				catch (Exception e) {}
				
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Any reported error forces Failed; unlike processSale, the developer message is
				// never used.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+approvedAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Returns money against an earlier transaction at /return/{transactionId}/Credit; the path
	 * always names Credit. orderTotal is sent as given, with no sign change, and ApprovedAmount is
	 * the reply's totalAmount text.
	 */
	public String processReturn(double orderTotal, String transactionId, String terminalId, boolean foodService)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		String path = "/return/" + transactionId + "/Credit";
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			// The amount goes out exactly as passed, so a negative total is sent negative here,
			// unlike processRefund.
			data.put("transactionAmount", orderTotal);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			configuration.put("promptForSignature", "Never");
			data.put("configuration", configuration);
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Error handling matches processRefund: any reported error forces Failed.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Reverses an earlier transaction at /reversal/{transactionNumber}/{kind}. kind is EBT when
	 * cardType contains EBTCash or EBTCard, else Debit when isDebit, else Credit. It returns the
	 * raw reply text, and the flattened string built below is only written to the log.
	 */
	public String processReversal(double orderTotal, String transactionNumber, String terminalId, String ReversalType, String cardType, boolean isDebit, String referenceNumber, boolean foodService)
	{
		int laneId = getLaneId(terminalId);
		
		// A missing type defaults to Full, the type processVoid asks for.
		if ( ReversalType == null || ReversalType.isEmpty() )
		{
			ReversalType = "Full";
		}
		
		boolean ebtCash = false;
		boolean ebtCard = false;
		
		if ( cardType != null )
		{
			if ( cardType.contains("EBTCash") )
			{
				ebtCash = true;
			}
			else if ( cardType.contains("EBTCard") )
			{
				ebtCard = true;
			}
		}
		
		String path = "/reversal/" + transactionNumber + "/";
		// EBT is checked before isDebit, so an EBT card with isDebit true still reverses as EBT.
		if ( ebtCash )
		{
			path += "EBT";
		}
		else if ( ebtCard )
		{
			path += "EBT";
		}
		else if ( isDebit )
		{
			path += "Debit";
		}
		else
		{
			path += "Credit";
		}
		
		String response = "";
			
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			// Food-stamp reversals omit transactionAmount; all others send orderTotal.
			if ( !ebtCard )
			{
				data.put("transactionAmount", orderTotal);
			}
			data.put("type", ReversalType);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			data.put("configuration", configuration);
			// referenceNumber fills both reference and ticket number, while transactionNumber only
			// forms the path.
			data.put("referenceNumber", referenceNumber);
			data.put("ticketNumber", referenceNumber);
			
			if ( ebtCash )
			{
				data.put("ebtType", "CashBenefit");
			}
			else if ( ebtCard )
			{
				data.put("ebtType", "FoodStamp");
			}
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		// This string is built for the log only; callers never receive it.
		String returnString = "";
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String type = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Any reported error forces Failed in the logged string, but the returned raw
				// reply is unchanged, so a caller reading statusCode from it sees the service's
				// value.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+type+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		// The raw response is returned so processVoid can inspect the status
		return response;
	}
	
	/**
	 * Sends a tip as a completion of an earlier authorization at
	 * /authorization/{approvalNumber}/completion, the same endpoint processAuthCompletion uses.
	 */
	public String processTip(double tipAmount, String transactionNumber, String approvalNumber, String terminalId, boolean foodService)
	{
		String returnString = "";
		
		String response = "";
		int laneId = getLaneId(terminalId);
		String path = "/authorization/" + approvalNumber + "/completion";
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			// Here transactionAmount carries the tip amount alone, and no tipAmount field is sent,
			// unlike processAuthCompletion.
			data.put("transactionAmount", tipAmount);
			data.put("referenceNumber", transactionNumber);
			data.put("ticketNumber", transactionNumber);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			data.put("configuration", configuration);
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Sale to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Any reported error forces Failed, as in processRefund.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Requests an authorization on the terminal at /authorization; processAuthCompletion and
	 * processTip later post to a completion path under /authorization with an approval number from
	 * the caller. Fee handling matches processSale, but error text is chosen differently, as
	 * described below.
	 */
	public String processAuth(double orderTotal, double serviceFeeAmount, String TransactionNumber, String terminalId, boolean foodService)
	{
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			data.put("displayTransactionAmount", true);
			
			// With a fee, a total of 50.00 and a fee of 1.50 with includeServiceFeeInAmount false
			// send 48.5 plus creditSurchargeAmount 1.5; with it true they send 50.0 plus 1.5.
			if ( serviceFeeAmount > 0 )
			{
				double transactionAmount = orderTotal;
				if ( !includeServiceFeeInAmount )
				{
					transactionAmount -= serviceFeeAmount;
				}
				transactionAmount = (double) Math.round(transactionAmount * 100) / 100;
				data.put("transactionAmount", transactionAmount);
				if ( sendSurcharge )
				{
					data.put("creditSurchargeAmount", serviceFeeAmount);
				}
			}
			else
			{
				data.put("transactionAmount", orderTotal);
			}
			data.put("referenceNumber", TransactionNumber);
			data.put("ticketNumber", TransactionNumber);
			data.put("partialApprovedFlag", true);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			JSONObject configuration = new JSONObject();
			
			// allowDebit is set for every authorization, false whenever a fee exists; there is no
			// EBT case here as in processSale.
			if ( serviceFeeAmount > 0 )
			{
				configuration.put("allowDebit", false);
			}
			else
			{
				configuration.put("allowDebit", true);
			}
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			
			// Only the test environment turns duplicate checking off.
			if ( useTestingEnv )
			{
				configuration.put("checkForDuplicateTransactions", false);
			}
			configuration.put("promptForSignature", "Never");
			data.put("configuration", configuration);
			String path = "/authorization";
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Auth Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Auth to triPOS Terminal</ErrorMessage>";
		}
		
		String returnString = "";
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String type = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber");
				String expiryMonth = jsonResponse.optString("expirationMonth");
				String expiryYear = jsonResponse.optString("expirationYear");
				account = account.replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				String quickChipMessage = jsonResponse.optString("quickChipMessage", "");
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				String emvError = "";
				
				// A quick chip message takes precedence over any other error text
				if ( !quickChipMessage.isEmpty() || hasErrors )
				{
					emvError = quickChipMessage;
					// Only with no quick chip message is the text taken from _errors and the
					// status forced to Failed; a quick chip message alone becomes the error text
					// and keeps the service's status.
					if ( emvError.isEmpty() )
					{
						JSONArray errors = jsonResponse.optJSONArray("_errors");
						if ( errors != null )
						{
							JSONObject error = errors.getJSONObject(0);
							String errorType = error.optString("exceptionTypeShortName", "");
							String detail = error.optString("developerMessage", "");
							
							if ( errorType.contains("PinPadException") )
							{
								emvError = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
							}
							else
							{
								if ( !detail.isEmpty() )
								{
									emvError = detail;
								}
								else
								{
									emvError = "Transaction Failed due to unknown error";
								}
							}
						}
						else
						{
							emvError = "Transaction Failed due to unknown error";
						}
						statusCode = "Failed";
					}
				}
				else
				{
					// With neither a quick chip message nor errors, the combined processor message
					// is reported.
					emvError = errorMessage;
				}
					
				boolean isDebit = false;
				JSONObject binAttributes = jsonResponse.optJSONObject("binAttributes");
				if ( binAttributes != null )
				{
					isDebit = binAttributes.optBoolean("DebitCard");
				}
				
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<OriginalAmount>"+orderTotal+"</OriginalAmount>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<ServiceFeeAmount>"+serviceFeeAmount+"</ServiceFeeAmount>";
				returnString += "<CardType>"+type+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				// The month text and year text are joined with no separator into one Expiry
				// element.
				returnString += "<Expiry>"+expiryMonth+expiryYear+"</Expiry>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<DebitCard>"+isDebit+"</DebitCard>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+emvError+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Auth Reply: " + returnString);	
		
		return returnString;
	}
	
	/**
	 * Completes an earlier authorization at /authorization/{approvalNumber}/completion with the
	 * final amount and the tip as separate fields. The result adds SignatureRequired, which is
	 * true when the reply carries a signature object whose statusCode lacks SignatureNotRequired,
	 * so an empty statusCode also counts as required; no signature object gives false.
	 */
	public String processAuthCompletion(double orderTotal, double tipTotal, String approvalNumber, String terminalId, String transNumber, boolean foodService)
	{
		String returnString = "";
		
		String response = "";
		int laneId = getLaneId(terminalId);
		String path = "/authorization/" + approvalNumber + "/completion";
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			data.put("displayTransactionAmount", true);
			data.put("transactionAmount", orderTotal);
			// The tip is sent apart from transactionAmount; this method does not add them
			// together.
			data.put("tipAmount", tipTotal);
			if ( isCanadian )
			{
				data.put("currencyCode", "Cad");
			}
			JSONObject configuration = new JSONObject();
			
			if ( foodService )
			{
				configuration.put("marketCode", "FoodRestaurant");
			}
			else
			{
				configuration.put("marketCode", "Retail");
			}
			
			if ( useTestingEnv )
			{
				configuration.put("checkForDuplicateTransactions", false);
			}
			configuration.put("promptForSignature", "Never");
			data.put("configuration", configuration);
			
			data.put("referenceNumber", transNumber);
			data.put("ticketNumber", transNumber);
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response); 
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Auth Completion Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Auth Completion to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String statusCode = jsonResponse.optString("statusCode", "Failed");
				
				String applicationIdentifier = "";
				String applicationLabel = "";
				if ( jsonResponse.has("emv") )
				{
					JSONObject emvDetails = jsonResponse.getJSONObject("emv");
					if ( emvDetails != null )
					{
						applicationIdentifier = emvDetails.optString("applicationIdentifier");
						applicationLabel = emvDetails.optString("applicationPreferredName");
					}
				}
				
				String authCode = jsonResponse.optString("approvalNumber");
				String originalAmount = jsonResponse.optString("totalAmount");
				String gratuityAmount = jsonResponse.optString("tipAmount");
				String cardType = convertCardType(jsonResponse.optString("cardLogo"));
				String account = jsonResponse.optString("accountNumber").replace("*", "X");
				String paymentType = jsonResponse.optString("paymentType");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String refNumber = jsonResponse.optString("transactionId");
				String entryMode = jsonResponse.optString("entryMode");
				String language = jsonResponse.optString("language");
				String accountType = jsonResponse.optString("accountType");
				boolean pinVerified = jsonResponse.optBoolean("pinVerified");
				JSONObject signatureObject = jsonResponse.optJSONObject("signature");
				boolean signatureRequired = false;
				if ( signatureObject != null )
				{
					String signatureStatusCode = signatureObject.optString("statusCode");
					if ( !signatureStatusCode.contains("SignatureNotRequired") )
					{
						signatureRequired = true;
					}
				}
				String transType = convertTransactionType(jsonResponse.optString("_type"));
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String hostResponseCode = "";
				String processorRawResponse = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					hostResponseCode = processor.optString("hostResponseCode");
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
				}
				
				boolean hasErrors = jsonResponse.optBoolean("_hasErrors", false);
					
				// Any reported error forces Failed, as in processRefund.
				if ( hasErrors )
				{
					JSONArray errors = jsonResponse.optJSONArray("_errors");
					if ( errors != null )
					{
						JSONObject error = errors.getJSONObject(0);
						String errorType = error.optString("exceptionTypeShortName", "");
						
						if ( errorType.contains("PinPadException") )
						{
							errorMessage = "Failed transaction request due to PIN Pad error.\r\nIf problem persists, please reboot device and try again.";
						}
						else
						{
							errorMessage = "Transaction Failed due to unknown error";
						}
					}
					else
					{
						errorMessage = "Transaction Failed due to unknown error";
					}
					statusCode = "Failed";
				}
				
				boolean debitCard = false;
				JSONObject binAttributes = jsonResponse.optJSONObject("binAttributes");
				if ( binAttributes != null )
				{
					debitCard = binAttributes.optBoolean("DebitCard");
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<AuthCode>"+authCode+"</AuthCode>";
				returnString += "<RefID>"+refNumber+"</RefID>";
				returnString += "<ApprovedAmount>"+originalAmount+"</ApprovedAmount>";
				returnString += "<OriginalAmount>"+orderTotal+"</OriginalAmount>";
				returnString += "<GratuityAmount>"+gratuityAmount+"</GratuityAmount>";
				returnString += "<CardType>"+cardType+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<PaymentType>"+paymentType+"</PaymentType>";
				returnString += "<DebitCard>"+debitCard+"</DebitCard>";
				returnString += "<TransactionType>"+transType+"</TransactionType>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<PinVerified>"+pinVerified+"</PinVerified>";
				returnString += "<SignatureRequired>"+signatureRequired+"</SignatureRequired>";
				returnString += "<ApplicationId>"+applicationIdentifier+"</ApplicationId>";
				returnString += "<ApplicationName>"+applicationLabel+"</ApplicationName>";
				returnString += "<Language>"+language+"</Language>";
				returnString += "<AccountType>"+accountType+"</AccountType>";
				returnString += "<HostResponseCode>"+hostResponseCode+"</HostResponseCode>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Auth Completion Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Reads a card without a payment. The lane's input timeout is set first through
	 * modifyTerminalTimeOut, then a GET to /card/nonfinancial/{lane} on the general transaction
	 * address returns the card data, of which only track2 is reported.
	 */
	public String processReadCard(String terminalId)
	{
		String returnString = "";
		String response = "";
		String path = "/card/nonfinancial/" + getLaneId(terminalId);
		
		// Its result is ignored, so a failed configuration change does not stop the read.
		modifyTerminalTimeOut(terminalId);
		
		try
		{
			output("triPOS Request Data: " + path);
			// The null payload makes this a GET, and sendQuery's GET branch sets no read timeout
			// of its own.
			response = sendQuery(false, false,path, null);
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Read Card Command to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Read Card to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				// A reply without track2 still gives OK, with an empty Track2Data element.
				String track2 = jsonResponse.optString("track2", "");
				
				returnString = "<Result>OK</Result>";
				returnString = "<Result>OK</Result><Track2Data>"+track2+"</Track2Data>";
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);	
		
		return returnString;
	}
	
	/**
	 * Shows Request Cancelled on the lane's display with a POST to /display; the reply is only
	 * logged.
	 */
	public String processReadCardCancel(String terminalId)
	{
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			data.put("text", "Request Cancelled");
			output("triPOS Request Data: /display Payload:" + data.toString(4));
			response = sendQuery(false, false, "/display", data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Sale Command to triPOS Terminal");
		}
		
		// An empty string is always returned, whatever the service answered.
		String returnString = "";
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Asks the terminal to capture a card and return a reusable token. <Result> is the processor's
	 * express response message, which stays empty when the reply has no _processor. The account
	 * number is passed through with its masking characters unchanged, unlike the payment
	 * operations.
	 */
	public String createOmniToken(String terminalId, boolean cscSupported)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		
		try
		{
			JSONObject data = new JSONObject();
			// cscSupported drives both manual entry and the security-code prompt.
			data.put("invokeManualEntry", cscSupported);
			data.put("isCscSupported", cscSupported);
			data.put("laneId", laneId);
			
			output("triPOS Request Data: /token/omni Payload:" + data.toString(4));
			response = sendQuery(false, false, "/token/omni", data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Request Token to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Request Token to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String account = jsonResponse.optString("accountNumber");
				String expiryMonth = jsonResponse.optString("expirationMonth");
				String expiryYear = jsonResponse.optString("expirationYear");
				String tokenProvider = jsonResponse.optString("tokenProvider");
				String tokenId = jsonResponse.optString("tokenId");
				String type = convertCardType(jsonResponse.optString("cardLogo"));
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String entryMode = jsonResponse.optString("entryMode");
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String processorRawResponse = "";
				String statusCode = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					// There is no statusCode fallback here; the express message text becomes the
					// result.
					statusCode = processor.optString("expressResponseMessage");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
					
					int expressResponseCode = processor.optInt("expressResponseCode");
					
					// Codes 1002 and 1003 or a HostError message replace the result with Failed
					// and append the code to the message.
					if ( expressResponseCode == 1002 || expressResponseCode == 1003 || statusCode.contains("HostError") )
					{
						errorMessage += "\nCode " + expressResponseCode;
						statusCode = "Failed";
					}
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<CardType>"+type+"</CardType>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<ExpiryMonth>"+expiryMonth+"</ExpiryMonth>";
				returnString += "<ExpiryYear>"+expiryYear+"</ExpiryYear>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<TokenProvider>"+tokenProvider+"</TokenProvider>";
				returnString += "<TokenId>"+tokenId+"</TokenId>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Creates a token from an earlier transaction at /token/omni/{transactionId} with only the
	 * lane in the body. The result follows createOmniToken but reports the brand name unconverted
	 * as CardLogo.
	 */
	public String createOmniTokenFromTransaction(String terminalId, String transactionId, String receiptId)
	{
		String returnString = "";
		String response = "";
		int laneId = getLaneId(terminalId);
		String path = "/token/omni/" + transactionId;
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("laneId", laneId);
			
			output("triPOS Request Data: " + path + " Payload:" + data.toString(4));
			response = sendQuery(false, false, path, data.toString());
			output("triPOS Response Data: " + response);
		}
		catch (Exception e)
		{
			output(e.toString());
			output("Error Sending Request Token to triPOS Terminal");
			response = "<Result>ERROR</Result>" +
					"<ErrorMessage>Error Sending Request Token to triPOS Terminal</ErrorMessage>";
		}
		
		if ( response != null && !response.isEmpty() )
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(response);
				String account = jsonResponse.optString("accountNumber");
				String expiryMonth = jsonResponse.optString("expirationMonth");
				String expiryYear = jsonResponse.optString("expirationYear");
				String tokenProvider = jsonResponse.optString("tokenProvider");
				String tokenId = jsonResponse.optString("tokenId");
				// The brand name is kept raw here, not mapped through convertCardType.
				String cardLogo = jsonResponse.optString("cardLogo");
				String cardHolderName = jsonResponse.optString("cardHolderName");
				String entryMode = jsonResponse.optString("entryMode");
				JSONObject processor = jsonResponse.optJSONObject("_processor");
				
				String processorRawResponse = "";
				String statusCode = "";
				String errorMessage = "";
				
				if ( processor != null )
				{
					processorRawResponse = processor.optString("processorRawResponse").replace("\\/", "/");
					statusCode = processor.optString("expressResponseMessage");
					String expressResponseMessage = processor.optString("expressResponseMessage");
					String processorResponseMessage = processor.optString("processorResponseMessage");
					
					errorMessage += expressResponseMessage;
					if ( processorResponseMessage.compareToIgnoreCase(expressResponseMessage) != 0 )
					{
						errorMessage += " - " + processorResponseMessage;
					}
					
					int expressResponseCode = processor.optInt("expressResponseCode");
					
					if ( expressResponseCode == 1002 || expressResponseCode == 1003 || statusCode.contains("HostError") )
					{
						errorMessage += "\nCode " + expressResponseCode;
						statusCode = "Failed";
					}
				}
					
				returnString = "<Result>"+statusCode+"</Result>";
				returnString += "<CardLogo>"+cardLogo+"</CardLogo>";
				returnString += "<AcctNumber>"+account+"</AcctNumber>";
				returnString += "<ExpiryMonth>"+expiryMonth+"</ExpiryMonth>";
				returnString += "<ExpiryYear>"+expiryYear+"</ExpiryYear>";
				returnString += "<CardHolderName>"+cardHolderName+"</CardHolderName>";
				returnString += "<EntryMode>"+entryMode+"</EntryMode>";
				returnString += "<TokenProvider>"+tokenProvider+"</TokenProvider>";
				returnString += "<TokenId>"+tokenId+"</TokenId>";
				returnString += "<ErrorMessage>"+errorMessage+"</ErrorMessage>";
				if ( processor != null )
				{
					returnString += "<ResponseData>"+processorRawResponse+"</ResponseData>";
				}
				// receiptId is echoed back as CustomerCode at the very end, after ResponseData.
				returnString += "<CustomerCode>"+receiptId+"</CustomerCode>";
			}
			catch (Exception ex)
			{
				core.raiseException(ex);
			}
		}
		else
		{
			returnString = "<Result>Failed</Result>";
		}
		
		output("triPOS Reply: " + returnString);
		
		return returnString;
	}
	
	/**
	 * Shorthand for the five-argument form with the XML transaction address turned off.
	 */
	public String sendQuery(boolean useLaneUrl, boolean useExpressReportingUrl, String path, String data)
	{
		return sendQuery(useLaneUrl, useExpressReportingUrl, false, path, data);
	}
	
	/**
	 * Performs one HTTP exchange and returns the reply body as text. The address is chosen in this
	 * order: lane, then reporting, then XML transaction, then the general transaction address,
	 * each in its test or production form. Only 200 and 201 bodies, and 401 error bodies, reach
	 * the caller; any other status gives an empty string, which callers report as Failed.
	 */
	public String sendQuery(boolean useLaneUrl, boolean useExpressReportingUrl, boolean useExpressTransactionUrl, String path, String data)
    {
        String result = "";

		try
        {
			// Spaces and apostrophes in the path are percent-encoded, so /lanes/Front Desk's
			// becomes /lanes/Front%20Desk%27s; no other characters are encoded.
			path = path.replace(" ", "%20");
    		path = path.replace("'", "%27");
			
			String postUrl = "";
			if ( useLaneUrl )
			{
				if ( useTestingEnv )
				{
					postUrl = testLaneUrl;
				}
				else
				{
					postUrl = productionLaneUrl;
				}
			}
			else if ( useExpressReportingUrl )
			{
				if ( useTestingEnv )
				{
					postUrl = testExpressReportingUrl;
				}
				else
				{
					postUrl = productionExpressReportingUrl;
				}
			}
			else if ( useExpressTransactionUrl )
			{
				if ( useTestingEnv )
				{
					postUrl = testExpressTransactionUrl;
				}
				else
				{
					postUrl = productionExpressTransactionUrl;
				}
			}
			else
			{
				if ( useTestingEnv )
				{
					postUrl = testTransactionUrl;
				}
				else
				{
					postUrl = productionTransactionUrl;
				}
			}
			
			// A fresh TLS 1.2 context with default keys and trust is built on every call and also
			// installed as the process-wide default through setDefault, which affects later
			// connections in the JVM that use the default.
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
			SSLContext.setDefault(sslcontext);
        	
            SSLSocketFactory SocketFactory = sslcontext.getSocketFactory();
            
			String payload = data;
            String line = "";
            boolean done = false;

            // A 200 or 201 reply with an empty body sets no flag, so the request is sent again on
            // a new connection with a new request id; the loop repeats until a body arrives or
            // another status ends it.
            while (!done)
            {
                // A new connection is opened for each attempt
                HttpURLConnection con = (HttpURLConnection) new URL(postUrl + path).openConnection();
                // An http address (a service on this machine) has no TLS to set up.
                if ( con instanceof HttpsURLConnection )
                    ((HttpsURLConnection) con).setSSLSocketFactory(SocketFactory);
				// Only the XML transaction address is sent as text/xml; every other request is
				// JSON.
				if ( useExpressTransactionUrl )
				{
					con.setRequestProperty("Accept", "*/*");
					con.setRequestProperty("Content-Type", "text/xml");
				}
				else
				{
					con.setRequestProperty("Accept", "application/json");
					con.setRequestProperty( "Content-Type", "application/json");
				}
				// Every request carries the application identity and the three live credentials as
				// headers, so initialize or getTriPOSCredentials must have filled them first.
				con.setRequestProperty("Authorization", "Version=2.0");
				if ( isCanadian )
				{
					con.setRequestProperty("tp-application-id", ca_tp_application_id);
				}
				else
				{
					con.setRequestProperty("tp-application-id", tp_application_id);
				}
				con.setRequestProperty("tp-application-name", tp_application_name);
				con.setRequestProperty("tp-application-version", core.getVersion()); 
				con.setRequestProperty("tp-authorization", "Version=2.0");
				con.setRequestProperty("tp-express-acceptor-id", tp_express_acceptor_id);
				con.setRequestProperty("tp-express-account-id", tp_express_account_id);
				con.setRequestProperty("tp-express-account-token", tp_express_account_token);
				// A new random request id is made for each attempt, so a resend is not tagged with
				// the previous id.
				con.setRequestProperty("tp-request-id", UUID.randomUUID().toString());
				if ( useTestingEnv )
				{
					con.setRequestProperty("tp-return-logs", "true");
				}

				String dataString = null;

				if ( payload != null )
				{
					output("Request: POST "+postUrl+path);
					output(maskCredentials(payload));
					// The method is picked by scanning the payload text: with the lane address,
					// <DELETELANE> selects DELETE and the word configuration anywhere, even inside
					// a value, selects PATCH; everything else is POST.
					if ( useLaneUrl && payload.contains("<DELETELANE>") )
					{
						con.setRequestMethod("DELETE");
						// DELETE sends no body, but output stays enabled and zero bytes are
						// written.
						dataString = "";
					}
					else if ( useLaneUrl && payload.contains("configuration") )
					{
						con.setRequestMethod("PATCH");
						dataString = payload;
					}
					else
					{
						con.setRequestMethod("POST");
						dataString = payload;
					}
					con.setDoOutput(true);
					if ( useLaneUrl )
					{
						// Lane requests wait without a read limit, since a read timeout of 0 means
						// none.
						con.setReadTimeout(0);
					}
					else
					{
						if ( debug )
						{
							core.input("using TriPOS Timeout of "+timeOut);
						}
						// Other requests use timeOut, 200000 ms unless TimeOut was configured.
						con.setReadTimeout(timeOut);
					}

					OutputStream dos = con.getOutputStream();
					dos.write(dataString.getBytes("UTF-8"));
					dos.close();
				}
				else
				{
					output("Request: Get "+postUrl+path);
					con.setRequestMethod("GET");
					con.setDoOutput(false);
					
					output("RequestId: "+con.getRequestProperty("tp-request-id"));
				}

				StringBuilder responseBss = new StringBuilder();

				int respCode = con.getResponseCode();
				// Both 200 and 201 count as success and their bodies are returned.
				if ( respCode == HttpsURLConnection.HTTP_OK || respCode == HttpsURLConnection.HTTP_CREATED )
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
					try
					{
						while ((line = reader.readLine()) != null)
						{
							responseBss.append(line + "\n");
						}
					}
					finally
					{
						// The finally block closes the stream and disconnects even if reading
						// fails part-way.
						reader.close();
						con.disconnect();
					}
					result += responseBss.toString();

					output("Response:");
					output(result);
				}
				else if ( respCode == HttpsURLConnection.HTTP_UNAUTHORIZED )
				{
					// A 401 body is read from the error stream and returned, so callers receive
					// the service's error reply, and the loop stops.
					output("TriPOS Credentials Invalid");
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
					while ((line = reader.readLine()) != null)
					{
						responseBss.append(line + "\n");
					}
					reader.close();
					result += responseBss.toString();

					output("Response:");
					output(result);
					
					done = true;
				}
				else
				{
					// Any other status logs the message and body, but the body is not added to
					// result, so the caller gets an empty string.
					output(""+con.getResponseMessage());
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
					while ((line = reader.readLine()) != null)
					{
						responseBss.append(line + "\n");
					}

					output(responseBss.toString());
					reader.close();
					output(""+responseBss.toString());

					done = true;
				}

				// Any non-empty body ends the loop. Only one body is ever appended to result, even
				// though it is built with +=.
				if ( (result != null) && (!result.isEmpty()) )
				{
					done = true;
				}
			}
            return result;
		}
        catch (Exception e) {
			// Exceptions never reach the caller. The message is logged, and whatever result holds is
			// returned, which is normally empty.
			output(e.getMessage());
        	e.printStackTrace();
		}

        return result;
    }
	
	/**
	 * Sends a request to the lane or general transaction address with the same headers as
	 * sendQuery, for lane configuration changes. Every non-null payload, including an empty
	 * string, goes as PATCH, and null gives a GET. The body of a 200 or 201 reply is returned;
	 * other statuses give an empty string.
	 */
	public String sendPatch(boolean isLane, String path, String data)
    {
		String result = "";

		try
		{
			path = path.replace(" ", "%20");
			path = path.replace("'", "%27");

			String postUrl = "";
			if ( isLane )
			{
				if ( useTestingEnv )
				{
					postUrl = testLaneUrl;
				}
				else
				{
					postUrl = productionLaneUrl;
				}
			}
			else
			{
				if ( useTestingEnv )
				{
					postUrl = testTransactionUrl;
				}
				else
				{
					postUrl = productionTransactionUrl;
				}
			}
			
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
			SSLContext.setDefault(sslcontext);
        	
            SSLSocketFactory SocketFactory = sslcontext.getSocketFactory();
            
			String payload = data;
            String line = "";
            boolean done = false;

            // As in sendQuery, a new connection and a new request id are used on each pass of the
            // loop.
            while (!done)
            {
                // A new connection is opened for each attempt
                HttpURLConnection con = (HttpURLConnection) new URL(postUrl + path).openConnection();
                // An http address (a service on this machine) has no TLS to set up.
                if ( con instanceof HttpsURLConnection )
                    ((HttpsURLConnection) con).setSSLSocketFactory(SocketFactory);
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty( "Content-Type", "application/json");
				con.setRequestProperty("Authorization", "Version=2.0");
				if ( isCanadian )
				{
					con.setRequestProperty("tp-application-id", ca_tp_application_id);
				}
				else
				{
					con.setRequestProperty("tp-application-id", tp_application_id);
				}
				con.setRequestProperty("tp-application-name", tp_application_name);
				con.setRequestProperty("tp-application-version", core.getVersion()); 
				con.setRequestProperty("tp-authorization", "Version=2.0");
				con.setRequestProperty("tp-express-acceptor-id", tp_express_acceptor_id);
				con.setRequestProperty("tp-express-account-id", tp_express_account_id);
				con.setRequestProperty("tp-express-account-token", tp_express_account_token);
				con.setRequestProperty("tp-request-id", UUID.randomUUID().toString());
				if ( useTestingEnv )
				{
					con.setRequestProperty("tp-return-logs", "true");
				}

				String dataString = null;

				if ( payload != null )
				{
					output("Request: PATCH "+postUrl+path);
					output(payload);
					// All three branches choose PATCH with the payload as body; the configuration
					// test does not change the method here.
					if ( isLane )
					{
						if ( payload.contains("configuration") )
						{
							con.setRequestMethod("PATCH");
							dataString = payload;
						}
						else
						{
							con.setRequestMethod("PATCH");
							dataString = payload;
						}
					}
					else
					{
						con.setRequestMethod("PATCH");
						dataString = payload;
					}
					
					con.setDoOutput(true);
					// Lane requests have no read limit; other requests use timeOut.
					if ( isLane )
					{
						con.setReadTimeout(0);
					}
					else
					{
						if ( debug )
						{
							core.input("using TriPOS Timeout of "+timeOut);
						}
						con.setReadTimeout(timeOut);
					}

					OutputStream dos = con.getOutputStream();
					dos.write(dataString.getBytes("UTF-8"));
					dos.close();
				}
				else
				{
					output("Request: Get "+postUrl+path);
					con.setRequestMethod("GET");
					con.setDoOutput(false);
					
					output("RequestId: "+con.getRequestProperty("tp-request-id"));
				}
				
				StringBuilder responseBss = new StringBuilder();

				int respCode = con.getResponseCode();
				if ( respCode == HttpsURLConnection.HTTP_OK || respCode == HttpsURLConnection.HTTP_CREATED )
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
					while ((line = reader.readLine()) != null)
					{
						responseBss.append(line + "\n");
					}
					reader.close();
					result += responseBss.toString();

					output("Response:");
					output(result);
				}
				else if ( respCode == HttpsURLConnection.HTTP_UNAUTHORIZED )
				{
					output("TriPOS Credentials Invalid");
					// For 401 the reply is read from the input stream rather than the error stream
					// used by sendQuery.
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
					while ((line = reader.readLine()) != null)
					{
						responseBss.append(line + "\n");
					}
					reader.close();
					result += responseBss.toString();

					output("Response:");
					output(result);
					
					done = true;
				}
				else {
					output(""+con.getResponseMessage());
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
					while ((line = reader.readLine()) != null)
					{
						responseBss.append(line + "\n");
					}

					output(responseBss.toString());
					reader.close();
					output(""+responseBss.toString());

					done = true;
				}

				// Same loop rule as sendQuery: a successful reply with an empty body sends the
				// request again.
				if ( (result != null) && (!result.isEmpty()) )
				{
					done = true;
				}
			}
            return result;
		}
        catch (Exception e) {
			output(e.getMessage());
        	e.printStackTrace();
		}

        return result;
    }

	/**
	 * Reports this object to core as a cards handler, using a constant from an implemented
	 * interface.
	 */
	public int getType() {
		return CARDS_HANDLER;
	}
	
	/**
	 * Runs queryTerminals(true) once, off the thread that called initialize, to fill the terminals
	 * lookup and firstTerminalLane.
	 */
	class LoadTerminalThread extends Thread
	{
		public LoadTerminalThread()
		{
			
		}
		
		public void run()
		{
			queryTerminals(true);
		}
	}
	
	/**
	 * Waits ten seconds and then shows the cancel message on the terminal's lane through
	 * processReadCardCancel.
	 */
	class ReadCardCancelThread extends Thread
	{
		String terminalId;
		
		public ReadCardCancelThread(String terminal)
		{
			terminalId = terminal;
		}
		
		public void run()
		{
			// An interrupted sleep is ignored and the cancel still runs.
			try {Thread.sleep(10000);} catch (Exception ex) {}
			
			processReadCardCancel(terminalId);
		}
	}

}
